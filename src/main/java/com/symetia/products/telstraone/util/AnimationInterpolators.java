/*
 * Holds shared easing curves, each built once when the class loads and reused by any animation
 * that references it. Every field is a cubic Bézier curve from (0,0) to (1,1). The four arguments
 * to PathInterpolatorCompat.create are its two control points (x1, y1, x2, y2). The resulting
 * Interpolator maps the elapsed fraction of an animation's duration to the fraction of its change
 * to apply.
 */
package com.symetia.products.telstraone.util;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

/**
 * Interpolators for common animation functions
 */
public final class AnimationInterpolators {

    /**
     * Every x control value lies within 0..1, which keeps each curve a function of elapsed time; y
     * values may leave that range, as the Back curves below do.
     */
    public static final Interpolator easeInSine = PathInterpolatorCompat.create(0.470f, 0.000f, 0.745f, 0.715f);
    public static final Interpolator easeOutSine = PathInterpolatorCompat.create(0.390f, 0.575f, 0.565f, 1.000f);
    public static final Interpolator easeInOutSine = PathInterpolatorCompat.create(0.445f, 0.050f, 0.550f, 0.950f);
    public static final Interpolator easeInQuad = PathInterpolatorCompat.create(0.550f, 0.085f, 0.680f, 0.530f);
    public static final Interpolator easeOutQuad = PathInterpolatorCompat.create(0.250f, 0.460f, 0.450f, 0.940f);
    public static final Interpolator easeInOutQuad = PathInterpolatorCompat.create(0.455f, 0.030f, 0.515f, 0.955f);
    public static final Interpolator easeInCubic = PathInterpolatorCompat.create(0.550f, 0.055f, 0.675f, 0.190f);
    public static final Interpolator easeOutCubic = PathInterpolatorCompat.create(0.215f, 0.610f, 0.355f, 1.000f);
    public static final Interpolator easeInOutCubic = PathInterpolatorCompat.create(0.645f, 0.045f, 0.355f, 1.000f);
    public static final Interpolator easeInQuart = PathInterpolatorCompat.create(0.895f, 0.030f, 0.685f, 0.220f);
    public static final Interpolator easeOutQuart = PathInterpolatorCompat.create(0.165f, 0.840f, 0.440f, 1.000f);
    public static final Interpolator easeInOutQuart = PathInterpolatorCompat.create(0.770f, 0.000f, 0.175f, 1.000f);
    public static final Interpolator easeInQuint = PathInterpolatorCompat.create(0.755f, 0.050f, 0.855f, 0.060f);
    public static final Interpolator easeOutQuint = PathInterpolatorCompat.create(0.230f, 1.000f, 0.320f, 1.000f);
    public static final Interpolator easeInOutQuint = PathInterpolatorCompat.create(0.860f, 0.000f, 0.070f, 1.000f);
    public static final Interpolator easeInExpo = PathInterpolatorCompat.create(0.950f, 0.050f, 0.795f, 0.035f);
    public static final Interpolator easeOutExpo = PathInterpolatorCompat.create(0.190f, 1.000f, 0.220f, 1.000f);
    /**
     * With control points (1,0) and (0,1) the curve is almost flat at both ends and steepest in
     * the middle, and by symmetry progress is exactly 0.5 when half the time has passed.
     */
    public static final Interpolator easeInOutExpo = PathInterpolatorCompat.create(1.000f, 0.000f, 0.000f, 1.000f);
    public static final Interpolator easeInCirc = PathInterpolatorCompat.create(0.600f, 0.040f, 0.980f, 0.335f);
    public static final Interpolator easeOutCirc = PathInterpolatorCompat.create(0.075f, 0.820f, 0.165f, 1.000f);
    public static final Interpolator easeInOutCirc = PathInterpolatorCompat.create(0.785f, 0.135f, 0.150f, 0.860f);
    /**
     * A negative y1 makes progress briefly drop below 0 just after the start, so the animated
     * value first moves away from its target; a y2 above 1, as in the next two curves, makes it
     * pass the end value before settling back.
     */
    public static final Interpolator easeInBack = PathInterpolatorCompat.create(0.600f,-0.280f, 0.735f, 0.045f);
    public static final Interpolator easeOutBack = PathInterpolatorCompat.create(0.175f, 0.885f, 0.320f, 1.275f);
    public static final Interpolator easeInOutBack = PathInterpolatorCompat.create(0.680f, -0.550f, 0.265f, 1.550f);

}
