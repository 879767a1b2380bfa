/*
 * Shows a web page in a WebView with pull-to-refresh. onCreate reads the URL argument and prepares
 * an extra request header; onCreateView clears cookies and wires up both clients; onViewCreated
 * loads the page with the spinner running. The chrome client stops the spinner at full progress,
 * and both clients copy the page title, upper-cased, into the activity title. Every link followed
 * is loaded in this WebView with the same header, and goBack steps back through page history and
 * reports whether it did.
 */
package com.symetia.products.telstraone.panels;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import au.com.boost.products.boostgo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * WebViewFragment
 * 
 * A fragment for displaying web content from a server.
 *
 */
public class WebViewFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView webView;
    private LinearLayout emptyErrorLayout;
    SwipeRefreshLayout refreshLayout;

    private String webViewUrl;
    /**
     * Headers sent with the initial load and with each link followed through
     * shouldOverrideUrlLoading.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestHeaders.put("x-requested-with", "au.com.boost.products.boostgo");

        webViewUrl = getArguments().getString("WebViewURLKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_webview, container, false);

        webView = (WebView) rootLayout.findViewById(R.id.webView);
        CookieManager cm = CookieManager.getInstance();

        // CookieManager is app-wide, so clearing here empties the cookies of every WebView in the
        // app. On Lollipop and later, third-party cookies must also be allowed for each WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.setAcceptThirdPartyCookies(webView, true);
            cm.removeAllCookies(null);
        }
        else {
            cm.setAcceptCookie(true);
            cm.removeAllCookie();
        }

        webView.setWebChromeClient(new WebPageChromeClient());
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);

        emptyErrorLayout = (LinearLayout) rootLayout.findViewById(R.id.emptyErrorStateLinearLayout);
        refreshLayout = (SwipeRefreshLayout)rootLayout.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        webView.loadUrl(webViewUrl, requestHeaders);
        
        int actionBarHeight = 0;

        // number of pixels corresponding to 24dp
        actionBarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());  
        
        // 24 dp is converted to pixels for the current density, for example 48 px at density 2.0,
        // and used as the spinner's end offset.
        refreshLayout.setProgressViewOffset(false, 0, actionBarHeight);
        // The spinner starts with the load and is stopped by onProgressChanged when progress
        // reaches 100.
        refreshLayout.setRefreshing(true);
        
        emptyErrorLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh()
    {
    	// Reloads the current page; the spinner started by the swipe stops when progress reaches
    	// 100.
    	webView.reload();
    }

    public boolean goBack()
    {
        boolean retval = false;

        // Returns true only when there was history to go back through; false leaves the back press
        // to the caller.
        if (webView.canGoBack()) 
        {
            webView.goBack();
            retval = true;
        }

        return retval;
    }

    private final class WebPageChromeClient extends WebChromeClient 
    {
        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            // The title is set only while the fragment is visible and attached and the title is
            // non-empty; for example, "Forecast" becomes "FORECAST".
            if (isVisible() && getActivity() != null && org.apache.commons.lang3.StringUtils.isNotEmpty(title)) getActivity().setTitle(title.toUpperCase()); 
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) 
        {
            if (newProgress >= 100)
            	refreshLayout.setRefreshing(false);
            super.onProgressChanged(view, newProgress);
        }
    }

    private final class WebPageClient extends WebViewClient 
    {
        @Override
        public void onPageFinished(WebView view, String finishedUrl) 
        {
            // Applies the same title rule as onReceivedTitle, this time when the page finishes
            // loading.
            if (isVisible() && view != null && org.apache.commons.lang3.StringUtils.isNotEmpty(view.getTitle()))
                if (getActivity() != null) getActivity().setTitle(view.getTitle().toUpperCase());
        }

        @Override
        public void onPageStarted(WebView view, String startUrl, Bitmap favicon) 
        {
            super.onPageStarted(view, startUrl, favicon);
         }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) 
        {
            // Every navigation is loaded here with the extra headers and shows the spinner;
            // returning true tells the WebView not to load the URL itself.
            view.loadUrl(overrideUrl, requestHeaders);
            refreshLayout.setRefreshing(true);
            return true;
       }
    }
}
