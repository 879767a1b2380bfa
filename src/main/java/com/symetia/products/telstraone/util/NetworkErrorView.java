/*
 * Drives an error panel from network status updates, showing or hiding the container, progress bar
 * and status text, and reports each change to the StateCallback given at construction.
 * Pull-to-refresh on the panel calls that callback's onCleared as well, so the callback decides
 * when to fetch again.
 */
package com.symetia.products.telstraone.util;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.NetworkResponseStatus;

public class NetworkErrorView {

	private LinearLayout container;

	private StateCallback listener;

	private ProgressBar progressBar;

	private TextView statusText;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	public static final String TAG = NetworkErrorView.class.getSimpleName();

	public NetworkErrorView(StateCallback listener, LinearLayout container, ProgressBar progressBar, TextView statusText) {
		this.listener = listener;
		this.container = container;
		this.progressBar = progressBar;
		this.statusText = statusText;

		// The container must hold a SwipeRefreshLayout with this id; otherwise the lookup returns
		// null and the next line throws NullPointerException.
		mSwipeRefreshLayout = (SwipeRefreshLayout) this.container.findViewById(R.id.error_swipe_container);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.SymetiaBlue);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public final void onRefresh() {
				NetworkErrorView.this.listener.onCleared();
			}
		});
	}

	public final void updateView(NetworkResponseStatus networkState) {
		// A status that matches no case below and has no content available leaves the views
		// unchanged and makes no callback.
		switch (networkState.getStatus()){
			case NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHING:
				listener.onFailed();
				break;
			case NetworkResponseStatus.STATUS_CACHED_CANT_FETCH:
				// Both cannot-fetch cases stop the refresh spinner, reset and hide the progress
				// bar, show the message and the panel, and then call onReady.
				mSwipeRefreshLayout.setRefreshing(false);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
				listener.onReady();
				break;
			case NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH:
				mSwipeRefreshLayout.setRefreshing(false);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
				listener.onReady();
				break;
			default:
				// When content is available, the panel is hidden and the progress reset before
				// onFailed is called.
				if(NetworkResponseStatus.isContentAvailable(networkState.getStatus())){
					progressBar.setProgress(0);
					container.setVisibility(View.GONE);
					listener.onFailed();
				}
				break;
		}
	}
}
