/*
 * Lets the user pick a one-to-five star rating and then, after an internet check, asks them to
 * rate the app. The vote field is set by the star listeners, drawn by setStars, and read by
 * ratePlayMarket to pick both the dialog text and the action. Votes above three send the user to
 * the store page and record false for IS_SHOW_RATE_US; lower votes just leave the screen. The
 * dialog is kept in the shared mDialog field, and onStop cancels it.
 */
package com.solmeza.nozerobalance.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.utils.DataProvider;

@SuppressWarnings("deprecation")
public class MenuRateUsActivity extends CustomActivity {

	private ImageView ivStar1;
	private ImageView ivStar2;
	private ImageView ivStar3;
	private ImageView ivStar4;
	private ImageView ivStar5;
	private TextView tvThanks;
	private Button btnRate;

	/**
	 * Starts at 5, so pressing Rate without touching a star takes the high-vote path.
	 */
	private int vote = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (toolbar != null)
			toolbar.setTitleTextColor(Color.WHITE);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.menu_rate_title);
		}

		this.ivStar1 = findViewById(R.id.ivStar1);
		this.ivStar2 = findViewById(R.id.ivStar2);
		this.ivStar3 = findViewById(R.id.ivStar3);
		this.ivStar4 = findViewById(R.id.ivStar4);
		this.ivStar5 = findViewById(R.id.ivStar5);

		this.tvThanks = findViewById(R.id.tvThanks);
		this.btnRate = findViewById(R.id.btnRate);

		setListeners();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_menu_rate_us;
	}

	private void setStars(int vote) {
		// Every star is reset to yellow first, so choosing a lower vote after a higher one greys
		// the correct stars.
		ivStar1.setImageResource(R.drawable.star_yellow);
		ivStar2.setImageResource(R.drawable.star_yellow);
		ivStar3.setImageResource(R.drawable.star_yellow);
		ivStar4.setImageResource(R.drawable.star_yellow);
		ivStar5.setImageResource(R.drawable.star_yellow);
		// Stars above the vote turn grey (cases fall through)
		switch (vote) {
			// Vote 2 enters at case 2 and falls through cases 3 and 4, greying stars 3, 4 and 5;
			// vote 5 hits default and all five stay yellow.
			case 1:
				ivStar2.setImageResource(R.drawable.star_grey);
			case 2:
				ivStar3.setImageResource(R.drawable.star_grey);
			case 3:
				ivStar4.setImageResource(R.drawable.star_grey);
			case 4:
				ivStar5.setImageResource(R.drawable.star_grey);
				break;
			default:
				break;
		}
	}

	/**
	 * Each star stores its position as the vote, redraws the row and shows that rating's message;
	 * the Rate button reads whatever vote is current when pressed.
	 */
	private void setListeners() {
		ivStar1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote = 1;
				setStars(vote);
				tvThanks.setText(getString(R.string.rate_bad));
			}
		});

		ivStar2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote = 2;
				setStars(vote);
				tvThanks.setText(getString(R.string.rate_no_good));
			}
		});

		ivStar3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote = 3;
				setStars(vote);
				tvThanks.setText(getString(R.string.rate_ok));
			}
		});

		ivStar4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote = 4;
				setStars(vote);
				tvThanks.setText(getString(R.string.rate_good));
			}
		});

		ivStar5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vote = 5;
				setStars(vote);
				tvThanks.setText(getString(R.string.rate_great));
			}
		});

		btnRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				rate();
			}
		});
	}

	private void rate() {
		// Without a connection, a dialog is shown whose button calls rate again, so the check
		// repeats on each press.
		if (mUtils.checkInternetConnection(MenuRateUsActivity.this))
			ratePlayMarket();
		else
			showNoInternetDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					rate();
				}
			});
	}

	private void ratePlayMarket() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Not cancelable, so Back and outside taps do not close it; the OK button or onStop does.
		dialog.setCancelable(false);
		dialog.setTitle(R.string.menu_rate_title);
		// Message and action both test vote > 3: a vote of 4 or 5 gets the high message and the
		// store, while 1 to 3 gets the low message and onBackPressed.
		String message = vote > 3
				? "\n" + getString(R.string.rate_high_dialog_message) + "\n"
				: "\n" + getString(R.string.rate_low_dialog_message) + "\n";
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				if (vote > 3) {
					// The market scheme is tried first, and if no app handles it the https store
					// page is tried. If that also throws, the outer catch logs it and
					// IS_SHOW_RATE_US is left unchanged.
					try {
						String packageName = getPackageName();
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
							finish();
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
							finish();
						}
						// Reached only after one of the two store intents started; finish() does
						// not stop this method, so the flag is still written.
						mDataProvider.setParam(DataProvider.Params.IS_SHOW_RATE_US, false);
					} catch (ActivityNotFoundException e) {
						mUtils.setLog("4", e.getMessage());
					}
				} else {
					// Low votes close the screen through the back path instead of opening the
					// store.
					onBackPressed();
				}
			}
		});

		// Kept in the shared mDialog field so onStop can cancel it.
		mDialog = dialog.create();
		mDialog.show();

		// getButton returns the button only once the dialog is shown, so the color is set after
		// show(); the null check covers a dialog without a positive button.
		Button theButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (theButton != null)
			theButton.setTextColor(ContextCompat.getColor(this, R.color.button_text));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the rating dialog when the screen stops being visible; the null check covers a
		// screen where no dialog was created.
		if (mDialog != null)
			mDialog.cancel();
	}
}
