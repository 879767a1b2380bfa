/*
 * WebView subclass whose constructors and postUrl override all forward unchanged to WebView, so it
 * behaves as a plain WebView; the two-argument constructor is the one XML inflation calls.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView
{

    public CustomWebView(Context context)
    {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing)
    {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Loads url with postData as the POST body through WebView, with nothing added.
     */
    @Override
    public void postUrl(String url, byte[] postData)
    {
        super.postUrl(url, postData);
    }
}
