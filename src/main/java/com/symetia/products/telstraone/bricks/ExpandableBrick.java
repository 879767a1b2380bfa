/*
 * Provides the shared expand and collapse behaviour for drawer rows: a header that toggles a
 * detail area whose height is animated between zero and a measured height. The holder measures the
 * detail view once after its first layout and then hides it. Header clicks call expand or
 * collapse, which subclasses may override, and then post a click event on the shared bus. The
 * expanded flag changes as soon as an animation starts, not when it ends.
 */
package com.symetia.products.telstraone.bricks;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.events.BrickViewItemClickEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ExpandableBrick extends BrickViewBase {

    public static class ExpandableViewHolder extends BrickViewHolder {

        public LinearLayout sectionHeader;
        public ImageView toggleArrow;
        public View detailView;
        /**
         * Height of the detail view after its first layout. It stays 0 until that pass, so an
         * earlier expand animates from 0 to 0.
         */
        public int contentHeight;
        public boolean expanded=false;

        public ExpandableViewHolder(View view) {
            super(view);
            detailView = view.findViewById(R.id.about_detail);
            sectionHeader = (LinearLayout) view.findViewById(R.id.sectionHeader);
            toggleArrow = (ImageView) view.findViewById(R.id.about_togglearrow);
            // Measure the detail view once after layout, then hide it until expanded
            detailView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentHeight = detailView.getHeight();
                    // Removing the listener here stops later layouts, including those driven by
                    // the animation, from overwriting the measured height or hiding the view
                    // again.
                    detailView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    detailView.setVisibility(View.GONE);
                }
            });

            sectionHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These calls go to any subclass overrides, so a subclass hook runs on each
                    // click. Only opening is tracked, while the click event is posted in both
                    // directions.
                    if(expanded)
                        collapse(v);
                    else {
                        expand(v);
                        OmnitureTracker.trackClick(getOmnitureScreen(), omnitureAction, omnitureDetail);
                    }

                    BusProvider.getBus().post(new BrickViewItemClickEvent());
                }
            });
        }

        public void expand(View view) {
            toggleArrow.setImageResource(UiHelper.getThemeAttribute(view.getContext(),R.attr.nav_arrow_up));
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Each frame writes the animated value as the detail view's layout height; for
                // example, with contentHeight 300 the height rises from 0 to 300 over 200 ms.
                ValueAnimator mAnimator = ValueAnimator.ofInt(0, contentHeight);
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int animatedValue = (Integer)valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = detailView.getLayoutParams();
                        layoutParams.height = animatedValue;
                        detailView.setLayoutParams(layoutParams);
                    }
                });
                mAnimator.setDuration(200);
                // The view is made visible before the start, so the growing height is seen from
                // the first frame.
                detailView.setVisibility(View.VISIBLE);
                mAnimator.start();
            }else{
                // Without the animator, the measured height is applied in a single step.
                ViewGroup.LayoutParams layoutParams = detailView.getLayoutParams();
                layoutParams.height = contentHeight;
                detailView.setVisibility(View.VISIBLE);
                detailView.setLayoutParams(layoutParams);
            }
            expanded = true;
        }

        public void collapse(View view) {

            toggleArrow.setImageResource(UiHelper.getThemeAttribute(view.getContext(),R.attr.nav_arrow_down));
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Runs the expand animation in reverse, from contentHeight down to 0. The view is
                // hidden only when the animation ends or is cancelled, so the shrinking stays
                // visible.
                ValueAnimator mAnimator = ValueAnimator.ofInt(contentHeight,0);
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int animatedValue = (Integer)valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = detailView.getLayoutParams();
                        layoutParams.height = animatedValue;
                        detailView.setLayoutParams(layoutParams);
                    }
                });
                mAnimator.setDuration(200);
                mAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        detailView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        detailView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                mAnimator.start();
            }else{
                // Without the animator, the view is hidden at once and its layout height is left
                // as it was.
                detailView.setVisibility(View.GONE);
            }

            expanded = false;
        }
    }
}
