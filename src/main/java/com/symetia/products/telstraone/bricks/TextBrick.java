/*
 * Builds a plain text brick: the constructor inflates the text layout and wraps it in a holder
 * whose bindData copies the data's text into one view. No click listener is set and the base
 * binding is not called, so binding changes only the text.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

//*****************************************************************************
// Text Panel Brick:
// Display text.
//*****************************************************************************

public final class TextBrick extends BrickViewBase {

    /**
     * The brick keeps its own references to the layout and text view; the holder looks up the same
     * text view separately from the root it receives.
     */
    private TextView textView;
    private LinearLayout textLayout;

    public TextBrick(ViewGroup parent) {
        super();

        // Create the views for the Text Panel brick!
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        textLayout = (LinearLayout) inflater.inflate(R.layout.v2001_text, parent, false);
        textView = (TextView) textLayout.findViewById(R.id.panel_text);
        view = textLayout;

        holder = new TextHolder(view);
    }

    public static final class TextHolder extends BrickViewHolder {
        public TextView textView;

        public TextHolder(View itemView){
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.panel_text);
        }


        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            // Null text is replaced by an empty string, so data without text leaves the view empty
            // instead of showing text from an earlier bind.
            if (data.text != null) {
                textView.setText(data.text);
            } else {
                textView.setText("");
            }
        }
    }
}
