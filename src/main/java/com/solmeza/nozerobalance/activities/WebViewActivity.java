/*
 * Shows the page named by the LINK extra in an in-app WebView with JavaScript on, titles the
 * action bar from the LOAD extra, and tears the WebView down when the activity is destroyed.
 */
package com.solmeza.nozerobalance.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.solmeza.nozerobalance.R;

public class WebViewActivity extends CustomActivity {

	/**
	 * Extra keys: LOAD picks the title and LINK holds the URL; the next three are the LOAD values
	 * that set a title.
	 */
	public static final String LOAD = "LOAD";
	public static final String LINK = "LINK";
	public static final String PRIVACY_LINK = "PRIVACY_LINK";
	public static final String CONDITION_LINK = "CONDITION_LINK";
	public static final String CONTACT_US = "CONTACT_US";

	private WebView mWebView;
	private String linkUrl = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_support;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (toolbar != null) {
			toolbar.setTitleTextColor(Color.WHITE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			ActionBar ab = getSupportActionBar();
			mWebView = findViewById(R.id.webView);
			// A plain WebViewClient keeps followed links inside this view instead of handing them
			// to another app.
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.getSettings().setJavaScriptEnabled(true);
			String load = null;
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				load = intent.getStringExtra(LOAD);
				// LOAD values other than the three listed, or no LOAD, keep the default title. The
				// title is set only when an action bar exists.
				switch (load == null ? "" : load) {
					case CONDITION_LINK: {
						ab.setTitle(R.string.terms_conditions);
					}
					break;

					case PRIVACY_LINK: {
						ab.setTitle(R.string.privacy_policy);
					}
					break;

					case CONTACT_US: {
						ab.setTitle(R.string.menu_contact_us_title);
					}
					break;
				}
			}

			// The URL is loaded whether or not an action bar was found.
			mWebView.loadUrl(intent.getStringExtra(LINK));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Child views are removed before destroy, and the field is set to null so later code sees no
	 * WebView.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}
}
