package com.solmeza.nozerobalance.utils;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web client for pages opened inside a screen's web view: once a page has finished loading or
 * failed, it shows the web view and tells the listener to stop its progress indicator.
 */
public class NZBWebViewClient extends WebViewClient {

    private final NZBWebClientListener mListener;

    public NZBWebViewClient(NZBWebClientListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setVisibility(View.VISIBLE);
        mListener.stopProgress();
    }

    /**
     * Also reached for main-frame errors on API 23 and newer, through WebViewClient's default
     * onReceivedError(WebView, WebResourceRequest, WebResourceError).
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        view.setVisibility(View.VISIBLE);
        mListener.stopProgress();
    }
}
