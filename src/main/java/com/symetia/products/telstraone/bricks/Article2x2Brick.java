/*
 * Builds the 2x2 article brick. The constructor inflates the v32210_2x2 layout, creates a Volley
 * ImageLoader and hands the inflated view to Article2x2ViewHolder. Its bindData fills the
 * headline, source, date and body text, and keeps the body hidden until a one-shot layout listener
 * has fitted its line count to the height it was given. It then splits the height between image
 * and text by weight, depending on whether an image URL is set. When a URL is present, the image
 * is requested at no more than 160dp square.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.LogTag;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

/**
 * Brick V32210:2x2
 */
public final class Article2x2Brick extends BrickViewBase {
    private ImageView mediaImage;
    private TextView headline;
    private TextView source;
    private TextView date;
    private TextView article;
    private LinearLayout rootLayout;
    private boolean ready = false;

    /**
     * The layout root must be a LinearLayout or the cast throws. Inflating with attachToRoot false
     * applies the parent's layout params without adding the view to the parent.
     */
    public Article2x2Brick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout)inflater.inflate(R.layout.v32210_2x2, parent, false);
        mediaImage = (ImageView)rootLayout.findViewById(R.id.mediaImageView);
        headline = (TextView)rootLayout.findViewById(R.id.headlineTextView);
        source = (TextView)rootLayout.findViewById(R.id.sourceTextView);
        date = (TextView)rootLayout.findViewById(R.id.dateTextView);
        article = (TextView)rootLayout.findViewById(R.id.articleTextView);

        view = rootLayout;

        // Every brick built here gets a new ImageLoader, but each one draws on ContentManager's
        // request queue and on the cache returned by BitmapLruCache.getInstance.
        RequestQueue queue = ContentManager.getRequestQueue();
        ImageLoader imageLoader = new ImageLoader(queue, BitmapLruCache.getInstance(parent.getContext()));

        holder = new Article2x2ViewHolder(view, imageLoader);
    }

    /**
     * V2x2 holder
     */
    public static final class Article2x2ViewHolder extends BrickViewHolder {
        public LinearLayout rootLayout;
        public LinearLayout nonMediaLayout;

        public ImageView mediaImage;
        public TextView headline;
        public TextView source;
        public TextView date;
        public TextView article;
        LogTag populateTimer = new LogTag("V32210_2x2$ViewHolder.populateView()");
        LogTag dateTimer = new LogTag("V32210_2x2$ViewHolder.populateView()>prepareDateString()");
        LogTag bgColorTimer = new LogTag("V32210_2x2$ViewHolder.populateView()>prepareBgColor()");
        LogTag brickBaseTimer = new LogTag("V32210_2x2$ViewHolder.populateView()>prepareBrickBase()");
        LogTag noMediaTimer = new LogTag("V32210_2x2$ViewHolder.populateView()>prepareForMediaNotProvided()");
        LogTag imageTimer = new LogTag("V32210_2x2$ViewHolder.populateView()>imageLoader.get()");

        /**
         * Starts as a 50x50 placeholder that is never applied. Each bind with an image URL
         * replaces it with fresh weighted params before it is set on a view.
         */
        private LinearLayout.LayoutParams mediaLayoutParams = new LinearLayout.LayoutParams(50, 50);
        private Context context;

        /**
         * The holder looks up its own references to the same child views the brick found, and
         * passes the whole root to setClickListener.
         */
        public Article2x2ViewHolder(View itemView, ImageLoader imageLoader) {
            super(itemView);

            this.imageLoader = imageLoader;
            context = itemView.getContext();
            rootLayout = (LinearLayout)itemView;
            nonMediaLayout = (LinearLayout)itemView.findViewById(R.id.brickNonMediaLinearLayout);
            mediaImage = (ImageView)itemView.findViewById(R.id.mediaImageView);
            headline = (TextView)itemView.findViewById(R.id.headlineTextView);
            source = (TextView)itemView.findViewById(R.id.sourceTextView);
            date = (TextView)itemView.findViewById(R.id.dateTextView);
            article = (TextView)itemView.findViewById(R.id.articleTextView);

            setClickListener(rootLayout);
        }

        @Override
        public final void bindData(BaseBrickViewData d, boolean last) {
            super.bindData(d, last);

            // Only the start time of the bind is recorded here; this method never ends
            // populateTimer.
            populateTimer.timestamp = System.currentTimeMillis();


            headline.setText(d.title);
            // INVISIBLE rather than GONE keeps the body in the layout pass, so it gets a real
            // height for the listener below to measure.
            article.setVisibility(View.INVISIBLE);
            article.setText(d.text);


            omnitureAction = d.omnitureAction;
            omnitureDetail = d.omnitureDetail;

            // The listener runs after the next layout, when the body's final height is known. That
            // height decides how many lines it may show.
            ViewTreeObserver vto = article.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        // Counts the whole lines that fit. For example, a 200px-tall body with
                        // 38px lines gives 200 / 38 = 5 lines. A 30px body gives 0, so it is
                        // removed with GONE instead of showing a clipped line.
                        int maxLines = article.getHeight() / article.getLineHeight();
                        if (maxLines <= 0) {
                            article.setVisibility(View.GONE);
                        } else {
                            article.setVisibility(View.VISIBLE);
                            article.setMaxLines(maxLines);
                        }
                        // Removing itself makes the listener fire on the first layout pass only;
                        // each bindData registers a new one.
                        article.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
            dateTimer.timestamp = System.currentTimeMillis();
            // Whether a source is present is passed to prepareDateString together with the raw
            // timestamp and the display date.
            boolean hasSource = !TextUtils.isEmpty(d.source);
            CharSequence dateString = prepareDateString(d.timestamp, d.displayDate, hasSource);
            dateTimer.end();
            source.setText(d.source);
            date.setText(dateString);
            actionURL = d.actionUrl;
            // Only a non-null d.imageURL replaces imageURL. For example, "img/a b.jpg" becomes
            // "img/a%20b.jpg".
            if (d.imageURL != null) {
                imageURL = d.imageURL.replace(" ", "%20"); // encode spaces in the image URL
            }
            // With no URL, the image is cleared and setManualHeights gets the no-media weight
            // dimensions for the image and text areas.
            if (imageURL == null) {
                mediaImage.setImageDrawable(null);
                setManualHeights(context, mediaImage, d.bgcolor, nonMediaLayout, R.dimen.bricks_2x2_article_media_height_weight_media_notpresent, R.dimen.bricks_2x2_article_nonmedia_height_weight_media_notpresent);
            } else {
                // A height of 0 with a weight lets the weights share out the space: 0.66 goes to
                // the image and 0.34 to the text, so 300px splits into about 198px and 102px.
                mediaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.66f);
                mediaImage.setLayoutParams(mediaLayoutParams);
                mediaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.34f);
                nonMediaLayout.setLayoutParams(mediaLayoutParams);

            }

            // The last two arguments are the maximum width and height for the decoded bitmap:
            // 160dp in pixels, which is 320px at density 2. d.bgcolor fills both colour arguments
            // of the listener.
            if ((imageURL != null) && (imageLoader != null)) {
                imageLoader.get(imageURL,
                                UiHelper.getImageListener(mediaImage,
                                                          d.bgcolor,
                                                          d.bgcolor),
                                UiHelper.dpToPx(160), UiHelper.dpToPx(160));
            }
        }
    }
}
