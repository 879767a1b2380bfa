/*
 * Horizontal strip of three label/value cells for data, expiry and calls, built once at
 * construction from one item layout. Setters reach a cell by its child position, so their indexes
 * depend on the order in which initialize adds the items. The hidden flag mirrors the visibility
 * set by hidePanel and showPanel.
 */
package com.symetia.products.telstraone.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import java.util.ArrayList;
import java.util.List;

public class UsagePanel extends LinearLayout {

    /**
     * Only hidePanel and showPanel keep this flag in step; calling setVisibility directly leaves
     * it stale.
     */
    public boolean hidden = false;

    public UsagePanel(Context context) {
        super(context);
        initialize();
    }

    public UsagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public UsagePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Every value starts at the default placeholder, and the first two cells show a divider
        // while the calls cell does not.
        List<UsageItem> usageItems = new ArrayList<>();
        usageItems.add(new UsageItem(
                getContext().getString(R.string.usage_item_field_data),
                getContext().getString(R.string.default_value),
                true
        ));
        usageItems.add(new UsageItem(
                getContext().getString(R.string.usage_item_field_expiry),
                getContext().getString(R.string.default_value),
                true
        ));
        usageItems.add(new UsageItem(
                getContext().getString(R.string.usage_item_field_calls),
                getContext().getString(R.string.default_value),
                false
        ));

        for (UsageItem item : usageItems) {
            // Inflated with this panel as parent so it gets layout params, but not attached, so
            // addView places it in insertion order.
            View view = inflater.inflate(R.layout.usage_panel_item, this, false);
            ((TextView) view.findViewById(R.id.text_view_field)).setText(item.label);
            ((TextView) view.findViewById(R.id.text_view_value)).setText(item.value);

            if (item.showDivider) {
                // The divider is only made visible here; other cells keep whatever visibility the
                // layout gives it.
                view.findViewById(R.id.divider).setVisibility(VISIBLE);
            }

            addView(view);
        }
    }

    public void setDataValue(String value) {
        // Child 0 is the data cell, and the null check covers a panel with no child at that
        // position.
        View view = getChildAt(0);
        if (view != null) {
            ((TextView) view.findViewById(R.id.text_view_value)).setText(value);
        }
    }

    public void setExpiryValue(String value) {
        View view = getChildAt(1);
        if (view != null) {
            ((TextView) view.findViewById(R.id.text_view_value)).setText(value);
        }
    }

    public void setCallsValue(String value) {
        View view = getChildAt(2);
        if (view != null) {
            ((TextView) view.findViewById(R.id.text_view_value)).setText(value);
        }
    }

    public void setTextValue(String value) {
        // Index 3 is past the three cells that initialize adds, so with only those cells this
        // lookup is null and nothing changes.
        View view = getChildAt(3);
        if (view != null) {
            ((TextView) view.findViewById(R.id.text_view_value)).setText(value);
        }
    }

    public final void resetValues() {
        // Expects every child to hold a text_view_value view, and resets each one to the default
        // placeholder.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            ((TextView) view.findViewById(R.id.text_view_value)).
                    setText(getContext().getString(R.string.default_value));
        }
    }

    public final void hidePanel() {
        if (!hidden) {
            // GONE also frees the panel's layout space, and the flag check skips repeated calls.
            setVisibility(GONE);
            hidden = true;
        }
    }

    public final void showPanel() {
        if (hidden) {
            setVisibility(VISIBLE);
            hidden = false;
        }
    }

    /**
     * Holds one cell's initial label, value and divider choice; it is used only while building the
     * panel.
     */
    private final class UsageItem {
        String label;
        String value;
        boolean showDivider = false;

        UsageItem(String label, String value, boolean showDivider) {
            this.label = label;
            this.value = value;
            this.showDivider = showDivider;
        }
    }
}
