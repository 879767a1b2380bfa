/*
 * Page indicator for a ViewPager that tracks touch pointers and movement itself, hands down, move
 * and pointer events on to the base indicator, and answers up and cancel on its own. The pager
 * reference kept by setViewPager gates all touch handling and is the target for ending a fake
 * drag. With no pager, or an adapter with no pages, onTouchEvent returns false and leaves the
 * event unconsumed.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Circle page indicator that consumes up and cancel events itself instead of
 * passing them on, so taps on it do not change the page.
 */
public class SurveyPageIndicator extends CirclePageIndicator
{

    /**
     * Set only through setViewPager; null until then.
     */
    private ViewPager viewPager;
    private boolean isDragging;
    private float lastMotionX = -1;
    private int activePointerId = -1;
    private int touchSlop;


    public SurveyPageIndicator(Context context)
    {
        super(context);
    }

    public SurveyPageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SurveyPageIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setViewPager(ViewPager view)
    {
        // Stored before super so onTouchEvent can check the adapter and end a fake drag.
        this.viewPager = view;
        super.setViewPager(view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {

        boolean handled = true;
        if (viewPager != null && viewPager.getAdapter().getCount() != 0)
        {
            switch (ev.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // Start of a gesture: pointer index 0 becomes the tracked pointer and its x
                    // the reference.
                    activePointerId = ev.getPointerId(0);
                    lastMotionX = ev.getX();
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    final int activePointerIndex = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(activePointerIndex);
                    final float deltaX = x - lastMotionX;

                    // A drag starts once x moves more than touchSlop from the reference; after
                    // that the reference follows each move.
                    if (!isDragging)
                    {
                        if (Math.abs(deltaX) > touchSlop)
                        {
                            isDragging = true;
                        }
                    }

                    if (isDragging)
                    {
                        // Follow the motion while dragging
                        lastMotionX = x;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    // Returns true without calling super, so the base indicator never sees up or
                    // cancel; a drag it began on the pager is ended here.
                    if (viewPager.isFakeDragging()) viewPager.endFakeDrag();
                    return handled;

                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    final float x = ev.getX(ev.getActionIndex());
                    lastMotionX = x;
                    activePointerId = ev.getPointerId(ev.getActionIndex());
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:
                    // Example: with two fingers down, lifting the one at index 0 makes index 1
                    // active, and lifting index 1 makes index 0 active.
                    if (ev.getPointerId(ev.getActionIndex()) == activePointerId)
                    {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = ev.getActionIndex() == 0 ? 1 : 0;
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    // Then falls through to default, which only breaks.
                    final float x = ev.getX(ev.findPointerIndex(activePointerId));
                    lastMotionX = x;

                default:
                    break;
            }

            // handled is still true here, so the result is the base indicator's own answer.
            handled = handled & super.onTouchEvent(ev);
        } else
        {
            handled = false;
        }
        return handled;
    }
}
