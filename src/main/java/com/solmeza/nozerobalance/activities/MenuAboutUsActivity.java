/*
 * Builds the About screen: it shows the version and the stored operator's country, underlines
 * three link labels that load a page into the in-screen WebView and start the progress dialog, and
 * opens social pages through ACTION_VIEW intents. The activity passes itself as
 * NZBWebClientListener to the WebView's client, and its stopProgress callback closes that dialog.
 * Back first hides a visible WebView and closes the dialog. Only when the WebView is already
 * hidden does Back leave the screen.
 */
package com.solmeza.nozerobalance.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.NZBWebClientListener;
import com.solmeza.nozerobalance.utils.NZBWebViewClient;
import com.google.gson.Gson;

@SuppressWarnings("deprecation")
public class MenuAboutUsActivity extends CustomActivity implements NZBWebClientListener {

	private String TAG = MenuAboutUsActivity.class.getSimpleName();

	private WebView webView;
	/**
	 * Reused for each underlined label; each TextView keeps the Spanned it was given, so
	 * overwriting the field later does not change earlier labels.
	 */
	private Spanned textUnderline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("SSS", "onCreate()");

		if (toolbar != null)
			toolbar.setTitleTextColor(Color.WHITE);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.menu_about_us_title);
		}

		this.webView = (WebView) findViewById(R.id.web_view);
		// The client gets this activity as its listener so page events can reach stopProgress;
		// JavaScript is enabled before any link can load a page.
		webView.setWebViewClient(new NZBWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);

		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		// The version resource is a format pattern filled with the version name resource.
		tvVersion.setText(String.format(getString(R.string.version), getString(R.string.version_name)));

		TextView tvLink = (TextView) findViewById(R.id.tvLink);
		textUnderline = Html.fromHtml("<u>" + getString(R.string.link_nzb) + "</u>");
		tvLink.setText(textUnderline);
		tvLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.loadUrl(getString(R.string.no_zero_balance));
				startProgressDialog();
			}
		});

		TextView tvPrivacyPolicy = (TextView) findViewById(R.id.tvPolicyPrivacy);
		textUnderline = Html.fromHtml("<u>" + getString(R.string.privacy_policy) + "</u>");
		tvPrivacyPolicy.setText(textUnderline);
		tvPrivacyPolicy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.loadUrl(getString(R.string.privacy));
				startProgressDialog();
			}
		});

		TextView tvTermsConditions = (TextView) findViewById(R.id.tvTermsConditions);
		textUnderline = Html.fromHtml("<u>" + getString(R.string.terms_conditions) + "</u>");
		tvTermsConditions.setText(textUnderline);
		tvTermsConditions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.loadUrl(getString(R.string.conditions));
				startProgressDialog();
			}
		});

		TextView tvLogo = (TextView) findViewById(R.id.tvLogo);
		// The operator is stored as JSON; Gson returns null for a null input, so country stays
		// empty and the logo shows just the app name and divider.
		String moJson = (String) DataProvider.getInstance(this).getParam(DataProvider.Params.MOBILE_OPERATOR);
		MobileOperator mobileOperator = new Gson().fromJson(moJson, MobileOperator.class);
		String country = "";
		if (mobileOperator != null)
			country = mobileOperator.getCountry();
		tvLogo.setText(getString(R.string.app_name) + getString(R.string.divider) + country);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_menu_about_us;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's up arrow goes through onBackPressed, so it also hides an open WebView
		// before leaving.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void socialClick(View v) {
		Uri uri = null;
		// Only the four social image views map to a URI; any other view leaves uri null and
		// nothing starts.
		switch (v.getId()) {
			case R.id.ivFacebook:
				uri = newFacebookUri(getPackageManager(), getString(R.string.facebook_link));
				break;
			case R.id.ivInstagram:
				uri = Uri.parse(getString(R.string.instagram_link));
				break;
			case R.id.ivTwitter:
				uri = Uri.parse(getString(R.string.twitter_link));
				break;
			case R.id.ivVk:
				uri = Uri.parse(getString(R.string.vk_link));
				break;
		}
		if (uri != null) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A null from resolveActivity means no installed app can open the URI, so the tap is
			// ignored instead of throwing ActivityNotFoundException.
			if (intent.resolveActivity(getPackageManager()) != null)
				startActivity(intent);
		}
	}

	// Opens the page in the Facebook app when it is installed and enabled
	public static Uri newFacebookUri(PackageManager packageManager, String facebookBaseUrl) {
		String FACEBOOK_PACK = "com.facebook.katana";
		Uri uri = Uri.parse(facebookBaseUrl);
		// getApplicationInfo throws NameNotFoundException when the package is absent; the empty
		// catch keeps the plain web URI in that case.
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(FACEBOOK_PACK, 0);
			if (applicationInfo.enabled) {
				uri = Uri.parse("fb://facewebmodal/f?href=" + facebookBaseUrl);
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return uri;
	}

	@Override
	public void onBackPressed() {
		// While the WebView shows a page, Back hides it and closes the progress dialog instead of
		// leaving the screen.
		if ((this.webView.getVisibility() == View.VISIBLE)) {
			this.webView.setVisibility(View.GONE);
			stopProgressDialog();
		} else
			super.onBackPressed();
	}

	/**
	 * Listener callback from the WebView client; it closes the dialog started by a link tap.
	 */
	@Override
	public void stopProgress() {
		stopProgressDialog();
	}

}
