/*
 * Feeds an expandable navigation drawer from parallel group and child lists, styling each row by
 * comparing its position with the selected group and child that navState reports. Selected rows
 * get the highlight background drawable and highlight text color; other rows take their background
 * and text color from theme attributes. Every group row requests its icon through the shared
 * Volley image loader, and SharedNavDrawerIconListener sets the bitmap or a bundled fallback when
 * it answers. Groups with children get an arrow indicator that toggles the group on navState's
 * list view, widened by a touch delegate; the public inflater must be set before any row is
 * requested.
 */
package com.symetia.products.telstraone.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.SharedBaseFragmentActivity;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;

import java.util.ArrayList;

public final class SharedNavDrawerAdapter extends BaseExpandableListAdapter {
    /**
     * Log tag, read by SharedNavDrawerIconListener when its fallback lookup fails.
     */
    final String TAG = this.getClass().getSimpleName();
    /**
     * Package-private so SharedNavDrawerIconListener can look up drawables and the package name
     * through it.
     */
    Context mContext;
    public LayoutInflater inflater;
    private final int groupLayoutRes;
    private final int altGroupLayoutRes;
    private final int childLayoutRes;
    /**
     * Supplies the selected group and child positions and the list view that indicator clicks
     * expand or collapse.
     */
    private SharedBaseFragmentActivity.NavDrawerState navState;
    /**
     * Parallel to groups by index; a missing or null entry counts as no children.
     */
    private ArrayList<ArrayList<SharedBaseFragmentActivity.DrawerChildItem>> childrenByGroup;
    private ArrayList<SharedBaseFragmentActivity.DrawerGroupItem> groups;
    private ImageLoader mImageLoader;

    public SharedNavDrawerAdapter(Context context, ArrayList<SharedBaseFragmentActivity.DrawerGroupItem> navDrawerGroups,
                                  ArrayList<ArrayList<SharedBaseFragmentActivity.DrawerChildItem>> navDrawerChildren,
                                  SharedBaseFragmentActivity.NavDrawerState state) {

        groupLayoutRes = R.layout.drawer_list_item_group_greyclean;
        altGroupLayoutRes = R.layout.drawer_list_item_group_greyclean;
        childLayoutRes = R.layout.drawer_list_item_child_greyclean;

        mContext = context;
        groups = navDrawerGroups;
        childrenByGroup = navDrawerChildren;
        navState = state;

        mImageLoader = ContentManager.getImageLoader();
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    public final SharedBaseFragmentActivity.DrawerChildItem getChildItem(int groupPosition, int childPosition) {
        return this.childrenByGroup.get(groupPosition).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // All children share id 0; hasStableIds reports false to match.
        return 0;
    }

    @Override
    public final int getChildrenCount(int i) {
        // Past the end or at a null entry the count is 0, e.g. group 4 with 3 child lists;
        // negative indexes are not guarded.
        if (i >= this.childrenByGroup.size()) {
            return 0;
        }
        if (this.childrenByGroup.get(i) == null) {
            return 0;
        }
        return this.childrenByGroup.get(i).size();
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        // Recycled rows are reused, so label, background and text color are reset on every call.
        if (view == null) {
            view = this.inflater.inflate(R.layout.drawer_list_item_child_greyclean, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.drawer_label);
        String label = getChildItem(groupPosition, childPosition).label;
        textView.setText(label);

        int paddingBottom = view.getPaddingBottom();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingLeft = view.getPaddingLeft();

        // Highlighted only when both positions match navState; any mismatch gives the themed child
        // background and unselected text color.
        if (this.navState.getChildPosition() != childPosition || this.navState.getGroupPosition() != groupPosition) {
            view.setBackgroundDrawable(mContext.getResources().getDrawable(UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.left_nav_child_background)));
            textView.setTextColor(ContextCompat.getColor(mContext, UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.unselectedText)));
        } else {
            view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.leftnavhighlight_bckgrnd));
            textView.setTextColor(ContextCompat.getColor(mContext, UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.highlightText)));
        }

        // Setting a background resets the padding, so restore it.
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        view.setContentDescription(String.format(mContext.getResources().getString(R.string.contentdescription_navdrawer_left_item), label));
        return view;
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final Object getGroup(int i) {
        return getGroupItem(i);
    }

    public final SharedBaseFragmentActivity.DrawerGroupItem getGroupItem(int i) {
        return groups.get(i);
    }

    @Override
    public final long getGroupId(int i) {
        return 0;
    }

    @Override
    public final View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.drawer_list_item_group_greyclean, parent, false);
        }
        ImageView drawerImage = (ImageView) convertView.findViewById(R.id.drawer_image);
        ImageView groupIndicatorImage = (ImageView) convertView.findViewById(R.id.group_indicator_image);
        TextView drawerLabel = (TextView) convertView.findViewById(R.id.drawer_label);

        // Captured before the background drawable is replaced below, and restored after the icon
        // request.
        int paddingBottom = convertView.getPaddingBottom();
        int paddingTop = convertView.getPaddingTop();
        int paddingRight = convertView.getPaddingRight();
        int paddingLeft = convertView.getPaddingLeft();

        // Child position -1 means the group itself is selected; a group with a selected child is
        // drawn unselected.
        boolean isHighlighted = this.navState.getGroupPosition() == groupPosition && this.navState.getChildPosition() == -1;

        if (isHighlighted) {
            convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.leftnavhighlight_bckgrnd));
            drawerLabel.setTextColor(ContextCompat.getColor(mContext, UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.highlightText)));
        } else {
            convertView.setBackgroundDrawable(mContext.getResources().getDrawable(UiHelper.resolveThemeAttribute(this.mContext.getTheme(), R.attr.left_nav_background)));
            drawerLabel.setTextColor(ContextCompat.getColor(mContext, UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.unselectedText)));
        }

        String iconUrl = getGroupItem(groupPosition).iconUrl;
        // The null check guards only the ".png" swap, e.g. "icons/home.png" to
        // "icons/home_selected.png" for the highlighted group; the request below goes out for
        // every group.
        if(iconUrl!=null && isHighlighted) {
            iconUrl = iconUrl.replace(".png", "_selected.png");
        }
        // The listener keeps this row's image view and highlight flag so its fallback matches the
        // row's state.
        this.mImageLoader.get(iconUrl, new SharedNavDrawerIconListener(this, drawerImage, isHighlighted));

        convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        String description;
        String drawerLabelText = getGroupItem(groupPosition).label;
        // Only groups with children show the arrow, bind a click listener and widen the touch
        // area.
        if (getChildrenCount(groupPosition) > 0) {
            groupIndicatorImage.setVisibility(View.VISIBLE);
            int attrId;
            if (isExpanded) {
                attrId = R.attr.nav_arrow_up;
            } else {
                attrId = R.attr.nav_arrow_down;
            }
            groupIndicatorImage.setImageResource(UiHelper.resolveThemeAttribute(mContext.getTheme(), attrId));
            // Bound anew on each call so the listener carries this row's current group position.
            groupIndicatorImage.setOnClickListener(new SharedGroupClickListener(groupPosition));

            if (isExpanded) {
                description = this.mContext.getResources().getString(R.string.contentdescription_navdrawer_left_group_indicator_expanded);
            } else {
                description = mContext.getResources().getString(R.string.contentdescription_navdrawer_left_group_indicator_collapsed);
            }
            // Spans from the indicator's left edge to the row's right edge at full height, using
            // sizes from the row's last layout.
            Rect rect = new Rect(groupIndicatorImage.getLeft(), 0, convertView.getWidth(), convertView.getHeight());
            convertView.setTouchDelegate(new SharedExpandTouchDelegate(rect, groupIndicatorImage));
        } else {
            groupIndicatorImage.setVisibility(View.GONE);
            description = this.mContext.getResources().getString(R.string.contentdescription_navdrawer_left_item);
            // Cleared so a recycled row cannot forward touches to an indicator that is now hidden.
            convertView.setTouchDelegate(null);
        }
        drawerLabel.setText(drawerLabelText);
        // Expanded, collapsed or plain-item text, each formatted with the group label.
        groupIndicatorImage.setContentDescription(String.format(description, drawerLabelText));
        convertView.setContentDescription(String.format(mContext.getResources().getString(R.string.contentdescription_navdrawer_left_item), drawerLabelText));
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Collapses an open group or expands a closed one; only expansion records a screen view for
     * that group.
     */
    public final class SharedGroupClickListener implements View.OnClickListener {
        private int groupPosition;

        public SharedGroupClickListener(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        @Override
        public final void onClick(View view) {
            if (SharedNavDrawerAdapter.this.navState.getListView().isGroupExpanded(this.groupPosition)) {
                SharedNavDrawerAdapter.this.navState.getListView().collapseGroup(this.groupPosition);
            } else {
                SharedNavDrawerAdapter.this.navState.getListView().expandGroup(this.groupPosition);

                OmnitureTracker.trackScreenView(groups.get(groupPosition).omnitureScreen);
            }
        }
    }

    /**
     * Forwards touches inside its rectangle to the indicator, so taps to its right also toggle the
     * group.
     */
    protected final class SharedExpandTouchDelegate extends TouchDelegate {
        public SharedExpandTouchDelegate(Rect rect, View view) {
            super(rect, view);
        }
    }

}
