/*
 * Feeds an expandable navigation drawer: groups and their children are read by position from two
 * parallel lists, and each row is colored by comparing its position with the selected group and
 * child that navState reports. Group rows request their icon through the shared Volley image
 * loader, and NavDrawerIconListener sets the bitmap or a bundled fallback when the load answers.
 * Groups with children get an arrow indicator whose click listener expands or collapses the group
 * on navState's list view, plus a touch delegate that widens its hit area to the row's right edge.
 * The public inflater field must be set before the list asks for any row, since the constructor
 * leaves it null.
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
import com.symetia.products.telstraone.BaseFragmentActivity;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;

import java.util.ArrayList;

public final class NavDrawerAdapter extends BaseExpandableListAdapter {
    /**
     * Log tag, also read by NavDrawerIconListener when a fallback icon lookup fails.
     */
    final String TAG = this.getClass().getSimpleName();
    /**
     * Package-private so NavDrawerIconListener can resolve drawables and the package name through
     * it.
     */
    Context mContext;
    public LayoutInflater inflater;
    private final int groupLayoutRes;
    private final int altGroupLayoutRes;
    private final int childLayoutRes;
    /**
     * Source of the selected group and child positions used for highlighting, and of the list view
     * that indicator clicks expand or collapse.
     */
    private BaseFragmentActivity.DrawerPositionProvider navState;
    /**
     * Indexed in step with groups; the outer list may be shorter or hold null entries, and
     * getChildrenCount reports 0 for both.
     */
    private ArrayList<ArrayList<BaseFragmentActivity.ArticleItem>> childrenByGroup;
    private ArrayList<BaseFragmentActivity.SectionItem> groups;
    private ImageLoader mImageLoader;

    public NavDrawerAdapter(Context context, ArrayList<BaseFragmentActivity.SectionItem> navDrawerGroups,
                            ArrayList<ArrayList<BaseFragmentActivity.ArticleItem>> navDrawerChildren,
                            BaseFragmentActivity.DrawerPositionProvider state) {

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

    public final BaseFragmentActivity.ArticleItem getChildItem(int groupPosition, int childPosition) {
        return this.childrenByGroup.get(groupPosition).get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Every child shares id 0, so ids cannot tell rows apart; hasStableIds reports false to
        // match.
        return 0;
    }

    @Override
    public final int getChildrenCount(int i) {
        // With 3 child lists, group 3 or 5 yields 0 instead of an index error; a negative index is
        // not guarded here.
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
        // A recycled row is reused when given, so the label, background and text color below are
        // set on every call to replace the previous child's state.
        if (view == null) {
            view = this.inflater.inflate(R.layout.drawer_list_item_child_greyclean, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.drawer_label);
        String label = getChildItem(groupPosition, childPosition).label;
        textView.setText(label);

        // Padding is read before the background changes and written back afterwards, so the row
        // keeps its inset whichever color is applied.
        int paddingBottom = view.getPaddingBottom();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingLeft = view.getPaddingLeft();

        // A child is highlighted only when both positions match navState; child 2 of group 1 stays
        // unselected while child 2 of group 0 is selected.
        if (this.navState.getChildPosition() != childPosition || this.navState.getGroupPosition() != groupPosition) {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.BoostBlack));
            textView.setTextColor(ContextCompat.getColor(mContext, UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.unselectedText)));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.BoostOrange));
            textView.setTextColor(ContextCompat.getColor(mContext, UiHelper.resolveThemeAttribute(mContext.getTheme(), R.attr.highlightText)));
        }

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The content description template takes the label as its format argument.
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

    public final BaseFragmentActivity.SectionItem getGroupItem(int i) {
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

        int paddingBottom = convertView.getPaddingBottom();
        int paddingTop = convertView.getPaddingTop();
        int paddingRight = convertView.getPaddingRight();
        int paddingLeft = convertView.getPaddingLeft();

        // A group is highlighted only when it is selected itself, which navState signals with
        // child position -1; a group whose child is selected keeps white text.
        boolean isHighlighted = this.navState.getGroupPosition() == groupPosition && this.navState.getChildPosition() == -1;

        if (isHighlighted) {
            drawerLabel.setTextColor(ContextCompat.getColor(mContext, R.color.BoostOrange));
        } else {
            drawerLabel.setTextColor(ContextCompat.getColor(mContext, R.color.White));
        }

        // Every group loads its icon; the highlighted group loads its selected icon.
        String iconUrl = getGroupItem(groupPosition).iconUrl;
        // Empty URLs are skipped as well as null ones; such a group leaves drawerImage as the
        // layout or a recycled row last set it.
        if(iconUrl != null && !iconUrl.isEmpty()) {
            // Every ".png" in the URL is swapped, so "icons/home.png" becomes
            // "icons/home_selected.png"; a URL without ".png" is requested unchanged.
            if (isHighlighted) iconUrl = iconUrl.replace(".png", "_selected.png");
            // The listener holds this row's image view and highlight flag, so its fallback icon
            // matches the row's state whenever the load answers.
            this.mImageLoader.get(iconUrl, new NavDrawerIconListener(this, drawerImage, isHighlighted));
        }

        convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        String description;
        String drawerLabelText = getGroupItem(groupPosition).label;
        // Only groups with children get the arrow, its click listener and the widened touch area.
        if (getChildrenCount(groupPosition) > 0) {
            groupIndicatorImage.setVisibility(View.VISIBLE);
            int attrId;
            if (isExpanded) {
                attrId = R.attr.nav_arrow_up;
            } else {
                attrId = R.attr.nav_arrow_down;
            }
            // The arrow drawable comes from the current theme: up while expanded, down while
            // collapsed.
            groupIndicatorImage.setImageResource(UiHelper.resolveThemeAttribute(mContext.getTheme(), attrId));
            // A new listener is bound on each call so it carries this row's current group
            // position.
            groupIndicatorImage.setOnClickListener(new GroupClickListener(groupPosition));

            if (isExpanded) {
                description = this.mContext.getResources().getString(R.string.contentdescription_navdrawer_left_group_indicator_expanded);
            } else {
                description = mContext.getResources().getString(R.string.contentdescription_navdrawer_left_group_indicator_collapsed);
            }
            // The touch area runs from the indicator's left edge to the row's right edge over the
            // full height, using sizes from the row's last layout.
            Rect rect = new Rect(groupIndicatorImage.getLeft(), 0, convertView.getWidth(), convertView.getHeight());
            convertView.setTouchDelegate(new ExpandTouchDelegate(rect, groupIndicatorImage));
        } else {
            groupIndicatorImage.setVisibility(View.GONE);
            description = this.mContext.getResources().getString(R.string.contentdescription_navdrawer_left_item);
            // Clearing the delegate stops a recycled row from forwarding touches to an indicator
            // now hidden.
            convertView.setTouchDelegate(null);
        }
        drawerLabel.setText(drawerLabelText);
        // The indicator announces expanded, collapsed, or the plain item text when hidden, each
        // formatted with the group label.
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
     * Toggles its group on navState's list view; a screen view is tracked only when the group
     * opens, not when it closes.
     */
    public final class GroupClickListener implements View.OnClickListener {
        private int groupPosition;

        public GroupClickListener(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        @Override
        public final void onClick(View view) {
            if (NavDrawerAdapter.this.navState.getDrawerListView().isGroupExpanded(this.groupPosition)) {
                NavDrawerAdapter.this.navState.getDrawerListView().collapseGroup(this.groupPosition);
            } else {
                NavDrawerAdapter.this.navState.getDrawerListView().expandGroup(this.groupPosition);

                OmnitureTracker.trackScreenView(groups.get(groupPosition).omnitureScreen);
            }
        }
    }

    /**
     * Forwards touches inside the given rectangle to the indicator view, so taps to the right of
     * it also toggle the group.
     */
    protected final class ExpandTouchDelegate extends TouchDelegate {
        public ExpandTouchDelegate(Rect rect, View view) {
            super(rect, view);
        }
    }

}
