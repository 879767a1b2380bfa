/*
 * Base for swipe-to-refresh fragments: a pull gesture is routed to the subclass's refresh, and
 * stopRefreshing hides the spinner afterwards.
 */
package com.symetia.products.telstraone.panels;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;

import com.squareup.otto.Bus;
import com.symetia.products.telstraone.views.BrickView;

public abstract class BaseRefreshFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener
{

    /**
     * We also use a refresh layout for the content
     */
    protected SwipeRefreshLayout refreshLayout;

    protected BrickView brickView;

    protected String serviceType;

    protected String feedUrl;

    private static final String TAG = BaseRefreshFragment.class.getSimpleName();
    protected Bus bus;

    public abstract void refresh(boolean userClicked);

    @Override
    public void onRefresh()
    {
        // A pull gesture always passes false, so true is left for other callers.
        refresh(false);
    }

    /**
     * Stops the refresh indicator after a short delay if it is showing.
     */
    protected final void stopRefreshing()
    {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            // The spinner is cleared 300 ms later through a Handler on the calling thread's
            // looper; isRefreshing is checked only when posting.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public final void run()
                {
                    refreshLayout.setRefreshing(false);
                }
            }, 300);
        }
    }
}
