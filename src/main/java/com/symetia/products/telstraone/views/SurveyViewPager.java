/*
 * ViewPager whose touch handling depends on defaultSwipe. While it is true, onInterceptTouchEvent
 * returns false and onTouchEvent consumes each event without calling ViewPager, so a finger does
 * not move pages. Otherwise both methods share fields for the active pointer, gesture start and
 * isDragging, and refuse events by direction before deferring to ViewPager: interception is
 * declined when x has dropped below the reference, and touch events are declined when x has risen,
 * or has dropped once dragging. While attached to a window the pager listens on the shared bus and
 * steps back one page on a move-to-previous event.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewParent;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.events.SurveySwipeRightInterceptionEvent;
import com.symetia.products.telstraone.events.SurveyViewPagerMoveToPreviousEvent;
import com.symetia.products.telstraone.util.BusProvider;

public class SurveyViewPager extends ViewPager
{
    /**
     * true gives the consuming mode, false the direction-filtered mode.
     */
    private boolean defaultSwipe = true;

    private int touchSlop;
    /**
     * Shared by both touch methods for the gesture in progress; activePointerId -1 means no
     * pointer is tracked.
     */
    private float lastMotionX;
    private float lastMotionY;
    private float initialMotionX;
    private float initialMotionY;
    private boolean isDragging;
    private int activePointerId = -1;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * Obtained lazily in onTouchEvent and fed each event there; released and cleared in
     * onInterceptTouchEvent on up or cancel.
     */
    private VelocityTracker velocityTracker;

    private Bus bus;

    public SurveyViewPager(Context context)
    {
        super(context);
        initBus();
    }

    public SurveyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initBus();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {

        boolean handled;
        if (defaultSwipe)
        {
            handled = false;
        } else
        {
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            // Drag state and tracker are reset before ViewPager sees the end of the gesture, so
            // the next down starts fresh.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
            {
                Log.v("SurveyViewPager", "Intercept done!");
                isDragging = false;
                activePointerId = -1;
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return super.onInterceptTouchEvent(ev);
            }

            // lastMotionX is not updated in this block, so dx is measured from the reference fixed
            // when the drag began; any leftward offset from it declines interception.
            if (action != MotionEvent.ACTION_DOWN && isDragging)
            {
                try
                { /* Special Dual onTouch Checking */

                    final int activePointerIndex = ev.findPointerIndex(activePointerId);
                    float x = ev.getX(activePointerIndex);
                    float dx = x - lastMotionX;
                    final float xDiff = Math.abs(dx);
                    float y = ev.getY(activePointerIndex);
                    Log.v("SurveyViewPager", "Moved x to " + x + "," + y + " diff=" + xDiff + "," + Math.abs(y - initialMotionY));
                    if (dx < 0)
                    {
                        Log.v("SurveyViewPager", "...DETECTED RIGHT DRAG!");
                        return false;
                    }
                    Log.v("SurveyViewPager", "Intercept returning true!");
                    return super.onInterceptTouchEvent(ev);

                } catch (IllegalArgumentException e)
                { /* In case there was a double touch on screen, the pointer index can not be filtered or used to validate the touch */

                    // If the active pointer could not be read, ViewPager decides; if that throws
                    // as well, handling falls through to the switch below.
                    try
                    {
                        Log.v("SurveyViewPager", "Intercept returning true!");
                        return super.onInterceptTouchEvent(ev);
                    } catch (IllegalArgumentException e1)
                    {
                    }
                }
            }

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // Down records the start point on both axes and the first pointer's id.
                    initialMotionX = ev.getX();
                    lastMotionX = initialMotionX;
                    initialMotionY = ev.getY();
                    lastMotionY = initialMotionY;
                    activePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    final int activePointerId = this.activePointerId;

                    if (activePointerId != -1)
                    {
                        // A failed read lands in the empty catch below and leaves the event to the
                        // default interception at the end.
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        try
                        {
                            float x = ev.getX(pointerIndex);
                            final float dx = x - lastMotionX;
                            final float xDiff = Math.abs(dx);
                            final float y = ev.getY(pointerIndex);
                            final float yDiff = Math.abs(y - initialMotionY);
                            Log.v("SurveyViewPager", "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);

                            // x below the last reference declines interception at once, so the
                            // child keeps the gesture.
                            if (dx < 0)
                            {
                                Log.v("SurveyViewPager", "...DETECTED RIGHT DRAG!");
                                return false;
                            }
                            // ViewPager's canScroll with checkV false asks only the descendants
                            // under (x, y) whether they can scroll horizontally by dx.
                            if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) y))
                            {
                                // Nested view has scrollable area under this point.
                                lastMotionX = x;
                                lastMotionY = y;
                                return super.onInterceptTouchEvent(ev);
                            }
                            // A drag needs more than touchSlop across and a horizontal move over
                            // twice the vertical one. Example: xDiff 30 with yDiff 10 starts it,
                            // since 15 > 10; with yDiff 20 it does not.
                            if (xDiff > touchSlop && 0.5f * xDiff > yDiff)
                            {
                                Log.v("SurveyViewPager", "Starting drag!");
                                isDragging = true;
                                // dx is positive here, because negative dx has returned and zero
                                // cannot exceed touchSlop, so the reference becomes start plus
                                // touchSlop: start 100 with slop 8 gives 108.
                                final float initialDiff = dx > 0 ? initialMotionX + touchSlop : initialMotionX - touchSlop;
                                lastMotionX = initialDiff;
                                lastMotionY = y;
                                break;
                            }
                            if (yDiff > touchSlop)
                            {
                                // Moved too far on the Y axis to start a horizontal drag.
                                Log.v("SurveyViewPager", "Starting unable to drag!");
                            }
                        } catch (IllegalArgumentException e)
                        { /* In case there was a double touch on screen, the pointer index can not be filtered or used to validate the touch */
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // Anything not returned above ends in ViewPager's own interception; an exception there
            // leaves false.
            handled = false;
            try
            {
                handled = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e)
            { /* In case there was a double touch on screen, the pointer index can not be filtered or used to validate the touch */
            }
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Starts true, so in the defaultSwipe mode every event is reported consumed without
        // reaching ViewPager.
        boolean handled = true;
        if (!defaultSwipe)
        {
            int action = ev.getAction();
            // Compares the unmasked action, which equals ACTION_DOWN only for the first pointer's
            // down.
            if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)
            {
                // Edge touches go straight to the default handling.
                handled = super.onTouchEvent(ev);
            } else
            {
                if (getAdapter() == null || getAdapter().getCount() == 0)
                {
                    // Nothing to present or scroll; nothing to touch.
                    handled = super.onTouchEvent(ev);
                } else
                {
                    // Every event reaching this point is added to the tracker.
                    if (velocityTracker == null)
                    {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    velocityTracker.addMovement(ev);

                    switch (ev.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            initialMotionX = ev.getX();
                            lastMotionX = initialMotionX;
                            initialMotionY = ev.getY();
                            lastMotionY = initialMotionY;

                            activePointerId = ev.getPointerId(0);
                            break;
                        }
                        case MotionEvent.ACTION_POINTER_DOWN:
                        {
                            final int index = ev.getActionIndex();
                            final float x = ev.getX(index);
                            lastMotionX = x;
                            activePointerId = ev.getPointerId(index);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                        {
                            if (!isDragging)
                            {
                                // If the tracked pointer is missing from the event, x is read at
                                // the index packed in the action bits; y still uses the looked-up
                                // index.
                                final int pointerIndex = ev.findPointerIndex(activePointerId);
                                final int defaultPointer = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                                final int properPointer = pointerIndex != -1 ? pointerIndex : defaultPointer;
                                try
                                { /* Special Dual onTouch Checking */

                                    final float x = ev.getX(properPointer);
                                    final float dx = x - lastMotionX;
                                    final float xDiff = Math.abs(x - lastMotionX);
                                    final float y = ev.getY(pointerIndex);
                                    final float yDiff = Math.abs(y - lastMotionY);
                                    Log.v("SurveyViewPager", "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);
                                    // Rightward movement from the reference before a drag returns
                                    // false without ViewPager seeing the event.
                                    if (dx > 0)
                                    {
                                        return false;
                                    }
                                    if (xDiff > touchSlop && xDiff > yDiff)
                                    {
                                        Log.v("SurveyViewPager", "Starting drag!");
                                        isDragging = true;
                                        final ViewParent parent = getParent();
                                        if (parent != null)
                                        {
                                            // Once dragging, ancestors are stopped from
                                            // intercepting the rest of the gesture.
                                            parent.requestDisallowInterceptTouchEvent(true);
                                        }
                                    }

                                } catch (IllegalArgumentException e)
                                { /* In case there was a double touch on screen, the pointer index can not be filtered or used to validate the touch */

                                }
                            }
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Only the pointer id is cleared; isDragging is reset in
                            // onInterceptTouchEvent on up or cancel.
                            if (isDragging)
                            {
                                activePointerId = -1;
                            }
                            break;

                        case MotionEvent.ACTION_POINTER_UP:
                            try
                            {
                                // Moves the reference to the still-tracked pointer's x; a failed
                                // read leaves it unchanged.
                                final int index = ev.findPointerIndex(activePointerId);
                                final float x = ev.getX(index);
                                lastMotionX = x;
                            } catch (IllegalArgumentException e)
                            { /* In case there was a double touch on screen, the pointer index can not be filtered or used to validate the touch */

                            }
                            break;
                        default:
                            break;
                    }

                    // Each event is checked again before ViewPager sees it: x above the reference
                    // returns false, and x below it returns false once dragging. Example: while
                    // dragging with reference 300, a move to 288 gives dx -12 and is declined;
                    // only dx 0, or leftward movement before a drag, reaches ViewPager.
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    final int defaultPointer = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int properPointer = pointerIndex != -1 ? pointerIndex : defaultPointer;
                    try
                    { /* Special Dual onTouch Checking */

                        final float x = ev.getX(properPointer);
                        final float dx = x - lastMotionX;
                        final float xDiff = Math.abs(x - lastMotionX);
                        final float y = ev.getY(pointerIndex);
                        final float yDiff = Math.abs(y - lastMotionY);
                        Log.v("SurveyViewPager", "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);
                        if (dx > 0)
                        {
                            return false;
                        }

                        if (dx < 0 && isDragging)
                        {
                            return false;
                        }

                    } catch (IllegalArgumentException e)
                    { /* In case there was a double touch on screen, the pointer index can not be filtered or used to validate the touch */

                    } catch (ArrayIndexOutOfBoundsException e) {

                    }
                    // Also reached when a read above failed, which skips both direction checks.
                    handled = super.onTouchEvent(ev);
                }
            }
        }
        return handled;
    }

    private void initBus()
    {
        // Registering while attached to a window lets the @Subscribe methods below receive events
        // from the shared bus; a pager whose view is gone, e.g. after a rotation, no longer does.
        bus = BusProvider.getBus();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered after super here and unregistered before super on detach, so each register is
        // matched by one unregister, as the Otto bus expects.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        bus.unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onSurveyViewPagerMoveToPreviousEvent(SurveyViewPagerMoveToPreviousEvent event)
    {
        // Moves one page toward lower indices, as a left arrow key would; the boolean result is
        // not used.
        arrowScroll(FOCUS_LEFT);
    }

    @Subscribe
    public void onSurveySwipeRightInterceptionEvent(SurveySwipeRightInterceptionEvent event)
    {
    }
}
