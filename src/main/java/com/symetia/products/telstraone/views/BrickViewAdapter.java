/*
 * Turns a flat list of brick data into bricks placed on a grid spanCount columns wide (8 unless
 * layoutBricks is given another width) and supplies them to a RecyclerView. setData stores the
 * list, runs layoutBricks and only then marks the adapter valid, so getItemCount stays 0 until the
 * first layout. layoutBricks adjusts a leading notification's height from stored alert settings,
 * drops weather bricks for hidden locations, then packs the rest row by row, writing wallCol,
 * wallRow and wallOrder into each item. The image loader, panel and analytics screen are copied
 * into each holder as it is created, so they should be set before the list is first shown.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.bricks.AboutDrawerView;
import com.symetia.products.telstraone.bricks.AboutSwitchBrick;
import com.symetia.products.telstraone.bricks.AboutVersionBrick;
import com.symetia.products.telstraone.bricks.Article2x2Brick;
import com.symetia.products.telstraone.bricks.Article2x4Brick;
import com.symetia.products.telstraone.bricks.Article4x2Brick;
import com.symetia.products.telstraone.bricks.ButtonBrick;
import com.symetia.products.telstraone.bricks.DataHeaderBrick;
import com.symetia.products.telstraone.bricks.DataUsageBrick;
import com.symetia.products.telstraone.bricks.HeadingBrick;
import com.symetia.products.telstraone.bricks.IconButtonBrick;
import com.symetia.products.telstraone.bricks.IconTextButtonBrick;
import com.symetia.products.telstraone.bricks.ImagePanelBrick;
import com.symetia.products.telstraone.bricks.NotificationBrick;
import com.symetia.products.telstraone.bricks.PrepaidDataBrick;
import com.symetia.products.telstraone.bricks.TextBrick;
import com.symetia.products.telstraone.bricks.TextButtonView;
import com.symetia.products.telstraone.bricks.WeatherDetailView;
import com.symetia.products.telstraone.bricks.WeatherWidgetLargeView;
import com.symetia.products.telstraone.bricks.WeatherWidgetSmallView;
import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.panels.BaseRefreshFragment;

import nl.qbusict.cupboard.CupboardFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class BrickViewAdapter extends RecyclerView.Adapter<BrickViewHolder> {

    private final String TAG = this.getClass().getSimpleName();

    Context mContext;

    protected ArrayList<BaseBrickViewData> sourceData;

    protected boolean valid;

    protected ArrayList<BaseBrickViewData> items;

    protected ArrayList<BaseBrickViewData> pendingItems;

    protected OmnitureScreen omnitureScreen;

    protected ImageLoader mImageLoader;
    protected BaseRefreshFragment panel;

    BrickDataTypes brickTypes;
    /**
     * One VisibilityFlags per grid row; seekFreeSlot treats a true flag as a free cell, and
     * placing a brick sets its cells to false.
     */
    ArrayList<BrickViewLayoutManager.VisibilityFlags> rows;
    BrickViewLayoutManager.VisibilityFlags currentRow;
    /**
     * colIndex and rowIndex form the cursor that layoutBricks, seekFreeSlot and countFreeCells
     * share; currentRow is the row at rowIndex.
     */
    int colIndex = 0;
    int rowIndex = 0;

    protected int spanCount = 8;

    public BrickViewAdapter(Context mContext, ArrayList  dataArrayList) {
        this.mContext = mContext;
        this.sourceData = dataArrayList;

        brickTypes = new BrickDataTypes(this.mContext);
    }

    @Override
    public final BrickViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BrickViewHolder holder = null;

        // An unknown viewType passes through the switch twice: the first pass only sets failed and
        // restarts, the second logs an error and falls back to a TextBrick, so a holder is always
        // returned.
        boolean failed = false;
        while(true) {
            switch (viewType) {
                case BrickDataTypes.BRICK_TYPE_IMAGE_PANEL:
                    holder = new ImagePanelBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_TEXT_HEADING:
                    holder = new HeadingBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_SIMPLE_TEXT:
                    holder = new TextBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_TEXT_BUTTON:
                    holder = new ButtonBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_NOTIFICATION:
                    holder = new NotificationBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_DATA_USAGE:
                    holder = new DataUsageBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_ICON_BUTTON:
                    holder = new IconButtonBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_DATA_HEADER:
                    holder = new DataHeaderBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_PREPAID_DATA_USAGE:
                    holder = new PrepaidDataBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_ICON_TEXT_BUTTON:
                    holder = new IconTextButtonBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_ARTICLE_S:
                    holder = new Article2x2Brick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_ARTICLE_M:
                    holder = new Article2x4Brick(parent).attachHolder();
                    break;
                case BrickDataTypes.BRICK_TYPE_ARTICLE_L:
                    holder = new Article4x2Brick(parent).attachHolder();
                    break;
                // Weather Bricks
                case BrickDataTypes.WEATHER_DETAIL_SMALL:
                    holder = new WeatherWidgetSmallView(parent).attachHolder();
                    break;
                case BrickDataTypes.WEATHER_DETAIL_LARGE:
                    holder = new WeatherWidgetLargeView(parent).attachHolder();
                    break;
                case BrickDataTypes.WEATHER_BUTTON:
                    holder = new TextButtonView(parent).attachHolder();
                    break;
                case BrickDataTypes.WEATHER_DETAIL_ADVANCED:
                    holder = new WeatherDetailView(parent).attachHolder();
                    break;

                // About Panel
                case BrickDataTypes.ABOUT_DRAWER:
                    holder = new AboutDrawerView(parent).attachHolder();
                    break;
                case BrickDataTypes.ABOUT_VERSION:
                    holder = new AboutVersionBrick(parent).attachHolder();
                    break;
                case BrickDataTypes.ABOUT_SWITCH:
                    holder = new AboutSwitchBrick(parent).attachHolder();
                    break;

                default:
                    if (!failed) {
                        failed = true;
                        continue;
                    }
                    Log.e(brickTypes.TAG, "We do not know what type this is " + viewType);
                    holder = new TextBrick(parent).attachHolder();
                    break;
            }
            // Leaves the while loop after any case that built a holder.
            break;
        }

        // The holder records its view type and receives the adapter's current image loader, panel
        // and analytics screen; later changes to these adapter fields do not reach holders already
        // created.
        holder.type = viewType;
        holder.imageLoader = mImageLoader;
        holder.setPanel(panel);
        holder.setOmnitureScreen(omnitureScreen);
        return holder;
    }

    @Override
    public void onBindViewHolder(BrickViewHolder brick, int i) {
        // Only the final position is bound with last set to true.
        if (i == (this.getItemCount() - 1))
            brick.bindData(this.getItem(i), true);
        else {
            brick.bindData(this.getItem(i), false);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // The view type is the item's layout code, which onCreateViewHolder turns into a brick
        // class.
        return this.getItem(position).layoutType_normal;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so an item's id changes when earlier items are added or removed.
        return position;
    }

    @Override
    public final int getItemCount() {
        // Stays 0 until setData has set valid, even if layoutBricks was called directly.
        if (valid && items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public final void setData(ArrayList newData) {
        this.sourceData = newData;
        // Layout must finish before valid is set and observers are notified, because getItemCount
        // and getItem read the rebuilt items list.
        this.layoutBricks(this.spanCount);
        this.valid = true;
        notifyDataSetChanged();
    }

    public final void setImageLoader(ImageLoader loader) {
        this.mImageLoader = loader;
    }

    /**
     * Reads the laid-out list, not sourceData, so positions follow wallOrder; items is null until
     * layoutBricks has run.
     */
    public final BaseBrickViewData getItem(int i) {
        return items.get(i);
    }

    public final void layoutBricks(int spanCount) {
        // Alert settings come from the first stored row; when none exists, a default AlertSettings
        // decides the notification height.
        AlertSettings settings = CupboardFactory.getInstance().withContext(mContext).query(AlertSettings.CONTENT_URI, AlertSettings.class).query().get(true);
        if (settings == null) {
            settings = new AlertSettings();
        }
        settings.doPostPopulatedProcessing(mContext);

        // This changes the first source item itself; each layout starts again from the height the
        // server gave, so an expanded or re-enabled notification gets it back.
        if (sourceData != null && !sourceData.isEmpty()) {
            // Only index 0 is checked, so a notification brick anywhere else keeps its height.
            BaseBrickViewData temp = sourceData.get(0);
            if (temp.layoutType_normal == BrickDataTypes.BRICK_TYPE_NOTIFICATION) {
                if (temp.serverWallHeight == null) {
                    temp.serverWallHeight = temp.wallHeight;
                }
                temp.wallHeight = temp.serverWallHeight;
                if (!settings.willNotifyInApp) {
                    // if notification is disabled for the app, then get rid of that row cause you can't see it
                    temp.wallHeight = 0;
                }
                else if (!settings.isNotificationExpanded) {
                    // if notification is collapsed
                    temp.wallHeight = 1;
                }
            }
        }
        this.spanCount = spanCount;
        this.rowIndex = 0;
        this.colIndex = 0;
        // Every layout starts from a single row and empty pending and item lists, so repeated
        // calls do not accumulate.
        this.rows = new ArrayList<>();
        this.currentRow = new BrickViewLayoutManager.VisibilityFlags(spanCount);
        this.rows.add(this.currentRow);

        this.pendingItems = new ArrayList<>();
        this.items = new ArrayList<>();

        // With null or empty source data, items ends empty and getItemCount returns 0 once valid.
        if (sourceData == null) return;

        this.pendingItems.addAll(sourceData);
        if (pendingItems.size() <= 0) return;

        // Leave out weather bricks whose location is not shown in the panel
        ArrayList<BaseBrickViewData> shownItems = new ArrayList<>(pendingItems);
        // Iterates pendingItems while removing from the copy, so the list being iterated never
        // changes. A brick is dropped only when a WeatherLocation row with its postcode exists and
        // is not shown; a missing row keeps it, and an item that is not a WeatherData instance is
        // kept through the ignored ClassCastException.
        for (BaseBrickViewData data : pendingItems) {

            if (BrickDataTypes.getDataClass(data.layoutType_normal) == WeatherData.class) {
                try {
                    WeatherData weather = (WeatherData)data;
                    WeatherLocation loc = CupboardFactory
                            .getInstance()
                            .withContext(mContext)
                            .query(WeatherLocation.CONTENT_URI, WeatherLocation.class)
                            .withSelection("postcode=?", String.valueOf(weather.postcode))
                            .query()
                            .get(true);

                    if (loc != null && !loc.isShownInPanel) {
                        shownItems.remove(data);
                    }
                } catch (ClassCastException ex) {
                    // ignore
                }
            }
        }
        pendingItems = shownItems;
        if (pendingItems.isEmpty()) return;

        // The first item always goes at column 0, row 0; widths above spanCount are clamped here
        // and after each later poll, for example width 10 with spanCount 8 becomes 8.
        BaseBrickViewData data = pendingItems.remove(0);
        data.wallWidth = (data.wallWidth > this.spanCount ? this.spanCount : data.wallWidth);
        // order counts placements from 1, so each wallOrder equals the item's index in items plus
        // one.
        int order = 0;
        while (data != null) {
            order++;
            data.wallOrder = order;
            data.wallCol = this.colIndex;
            data.wallRow = this.rowIndex;

            int iRowLen = data.wallRow + data.wallHeight;

            items.add(data);

            // mark the cells covered by this brick as taken, adding rows where needed
            BrickViewLayoutManager.VisibilityFlags currFlags;
            // Marks height rows by width columns as taken, appending rows below as needed and
            // stopping at the grid edge. A height of 0, as for a hidden notification, marks
            // nothing, so the next brick lands on the same cell.
            for (int row = this.rowIndex; row < (this.rowIndex + data.wallHeight); row++) {

                if (row < rows.size()) {
                    currFlags = rows.get(row);
                } else {
                    currFlags = new BrickViewLayoutManager.VisibilityFlags(this.spanCount);
                    rows.add(currFlags);
                }

                for (int j = this.colIndex; j < this.colIndex + data.wallWidth && j < this.spanCount; j = j + 1) {
                    currFlags.flags[j] = false;
                }
            }
            // Example with spanCount 8: a 4-wide, 2-high first brick covers columns 0 to 3 of rows
            // 0 and 1; seekFreeSlot moves to column 4 of row 0, countFreeCells gives 4, and the
            // first pending item at most 4 wide is taken, even if a wider one precedes it.
            this.seekFreeSlot();
            data = this.pollItemForWidth(this.countFreeCells());
            if (data == null) {
                // When nothing fits, the cursor steps one column at a time, wrapping to the next
                // row and adding it if needed, and retries with each new gap. It stops once an
                // item is found or a whole row is free from column 0; a full-width gap takes the
                // next item whatever its width, so data is null only when pendingItems is empty,
                // which ends the outer loop.
                while (true) {
                    this.colIndex++;
                    if (this.colIndex >= this.spanCount) {
                        this.colIndex = 0;
                        this.rowIndex = this.rowIndex + 1;
                        if (this.rowIndex == this.rows.size()) {
                            this.currentRow = new BrickViewLayoutManager.VisibilityFlags(this.spanCount);
                            this.rows.add(this.currentRow);
                        }
                    }
                    this.seekFreeSlot();
                    int freeCells = this.countFreeCells();
                    data = this.pollItemForWidth(freeCells);
                    if (data == null && freeCells < spanCount) continue;
                    break;
                }
            }
            if (data != null) {
                data.wallWidth = (data.wallWidth > this.spanCount ? this.spanCount : data.wallWidth);
            }
        }
    }

    // Takes the first pending item that fits the given width; a full-width gap takes the next item in order.
    private BaseBrickViewData pollItemForWidth(int width) {
        // A gap narrower than the grid scans in list order for the first item whose wallWidth
        // fits; returning right after the removal keeps the iterator from advancing over the
        // changed list.
        if (width != this.spanCount || pendingItems.size() <= 0) {
            Iterator<BaseBrickViewData> iter = pendingItems.iterator();
            while (iter.hasNext()) {
                BaseBrickViewData candidate = iter.next();

                if (candidate.wallWidth > width)
                    continue;

                pendingItems.remove(candidate);
                return candidate;
            }
        } else {
            // A full-width gap takes the head of the list without checking it; the caller clamps
            // its width.
            return pendingItems.remove(0);
        }
        return null;
    }

    private int countFreeCells() {
        int position = this.colIndex;
        int iMax = this.currentRow.flags.length;
        int iFreeCells = 0;

        // Counts contiguous free cells from colIndex rightward in currentRow only; a taken cell
        // ends the count, so free cells beyond it are not included.
        while(position < iMax && this.currentRow.flags[position]) {
            position = position + 1;
            iFreeCells = iFreeCells + 1;
        }
        return iFreeCells;
    }

    // Moves colIndex/rowIndex to the next free cell (flag true), adding rows as needed.
    private void seekFreeSlot() {
        boolean free;
        do {

            // Scans the current row from colIndex; if every remaining cell is taken, it restarts
            // at column 0 of the next row, appending a row when past the end.
            this.currentRow = this.rows.get(this.rowIndex);
            do {
                free = this.currentRow.flags[this.colIndex];
                if (!free) {
                    this.colIndex = this.colIndex + 1;
                }
            } while (this.colIndex < this.spanCount && !free);

            if (!free) {
                this.colIndex = 0;
                this.rowIndex = this.rowIndex + 1;
                if (this.rowIndex >= this.rows.size()) {
                    this.rows.add(new BrickViewLayoutManager.VisibilityFlags(this.spanCount));
                }
            }
        } while (!free);
    }

    public final void setPanel(BaseRefreshFragment mPanel) {
        this.panel = mPanel;
    }

    public final void setOmnitureScreen(OmnitureScreen mScreen) {
        this.omnitureScreen = mScreen;
    }
}
