/*
 * Shows one weekly report passed in through the launching intent and lets the user share it as a
 * PDF. onCreate reads the Report, titles the bar with its week number and fills the balance and
 * movement fields through the changeFontSize overloads, which enlarge the number and keep any
 * suffix at normal size. The share action is built only on KitKat and later. It renders the report
 * to a PDF in the external cache directory, hands it out through a FileProvider URI, and remembers
 * the file name so onDestroy can delete it.
 */
package com.solmeza.nozerobalance.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.PDFReportGenerator;
import com.solmeza.nozerobalance.model.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ReportActivity extends CustomActivity {

    /**
     * Prefix of the shared PDF's name; the week number and ".pdf" are appended, so week 7 gives
     * nzb_report_week7.pdf.
     */
    private static final String REPORT_FILENAME = "nzb_report_week";

    private Report mReport;
    /**
     * Set only once a PDF is about to be written; while it stays null, onDestroy has nothing to
     * delete.
     */
    private String mReportFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The Report arrives as a Parcelable under the key "report", the same key
        // ReportListActivity.showReport writes.
        mReport = intent.getParcelableExtra("report");

        TextView tvStartBalanceTitle = (TextView) findViewById(R.id.tvStartBalanceDate);
        TextView tvStartBalance = (TextView) findViewById(R.id.tvStartBalance);
        TextView tvEndBalanceTitle = (TextView) findViewById(R.id.tvEndBalanceDate);
        TextView tvEndBalance = (TextView) findViewById(R.id.tvEndBalance);
        TextView tvSpend = (TextView) findViewById(R.id.tvSpend);
        TextView tvReceive = (TextView) findViewById(R.id.tvReceive);
        TextView tvTransfer = (TextView) findViewById(R.id.tvTransfer);
        TextView tvCredits = (TextView) findViewById(R.id.tvCredits);

        // Without a report only four fields get "--"; the two balance fields and their titles keep
        // whatever the layout gives them.
        if (mReport != null) {
            if (toolbar != null) {
                toolbar.setTitleTextColor(Color.WHITE);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                // A German-locale calendar starts weeks on Monday and needs at least four days in
                // week one, so this title uses the same week number as the PDF file name in
                // shareReport.
                Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
                calendar.setTimeInMillis(mReport.getStartTime());
                int reportWeek = calendar.get(Calendar.WEEK_OF_YEAR);

                actionBar.setTitle(getString(R.string.week_report, reportWeek));
            }

            tvStartBalanceTitle.setText(getString(R.string.report_start_balance_title, getDate(mReport.getStartTime())));
            tvStartBalance.setText(changeFontSize(mReport.getStartBalance(), ""));
            tvEndBalanceTitle.setText(getString(R.string.report_end_balance_title, getDate(mReport.getFinishTime())));
            tvEndBalance.setText(changeFontSize(mReport.getFinishBalance(), ""));
            tvSpend.setText(changeFontSize(mReport.getSpend(), ""));
            tvReceive.setText(changeFontSize(mReport.getReceive(), ""));
            tvTransfer.setText(changeFontSize(mReport.getTransfer(), ""));
            // Only the credits value carries a suffix, the credits currency label, which
            // changeFontSize keeps at normal size.
            tvCredits.setText(changeFontSize(mReport.getCredits(), getString(R.string.credits_currency)));
        } else {
            tvSpend.setText("--");
            tvReceive.setText("--");
            tvTransfer.setText("--");
            tvCredits.setText("--");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    /**
     * Expects the text from getDateIntl to hold the year at characters 0–3, the month at 5–6 and
     * the day at 8–9 (yyyy-MM-dd). The two-digit month is turned into a name, and Integer.valueOf
     * drops leading zeros, so a day of "07" prints as 7.
     */
    private String getDate(long timestamp) {
        String dateIntl = mUtils.getDateIntl(timestamp);
        String month = dateIntl.substring(0, 11).substring(5, 7);
        month = mUtils.getMonthFromNumber(month);
        Integer day = Integer.valueOf(dateIntl.substring(8, 10));
        Integer year = Integer.valueOf(dateIntl.substring(0, 4));
        return String.format(getString(R.string.date_day), month, day, year);
    }

    private Spannable changeFontSize(int value, String suffix) {
        suffix = suffix.toUpperCase();

        // Formats in the default locale, then adds a space and the uppercased suffix: 1500 with
        // suffix "cr" gives "1500 CR", and with an empty suffix "1500 " with a trailing space.
        String finalString = String.format(Locale.getDefault(), "%1$d", value) + " " + suffix;
        return changeFontSize(finalString, suffix);
    }

    private Spannable changeFontSize(double value, String suffix) {
        suffix = suffix.toUpperCase();

        // The balance string resource decides how the number is formatted; the uppercased suffix
        // is its second argument.
        String finalString = getString(R.string.balance, value, suffix);
        return changeFontSize(finalString, suffix);
    }

    /**
     * Every comma becomes a dot first, so the span offsets below refer to the rewritten text. With
     * an empty suffix the whole text is enlarged 1.5x. Otherwise only the part before the first
     * occurrence of the suffix is enlarged, and the suffix stays 1.0x. For "12,5 CR" with suffix
     * "CR" the text is "12.5 CR" and the suffix sits at index 5, so 0–5 grows and 5–7 does not.
     */
    private Spannable changeFontSize(String value, String suffix) {
        String sValue = value.replaceAll(",", ".");
        Spannable wordtoSpan = new SpannableString(sValue);

        if (TextUtils.isEmpty(suffix)) {
            wordtoSpan.setSpan(new RelativeSizeSpan(1.5f), 0, sValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            wordtoSpan.setSpan(new RelativeSizeSpan(1.5f), 0, sValue.indexOf(suffix), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            wordtoSpan.setSpan(new RelativeSizeSpan(1.0f), sValue.indexOf(suffix), sValue.indexOf(suffix) + suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return wordtoSpan;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // PdfDocument exists only from API 19, so older devices get no share item at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getMenuInflater().inflate(R.menu.reports_menu, menu);

            MenuItem shareItem = menu.findItem(R.id.action_share);
            // The share item uses a custom action view, so its taps reach this listener rather
            // than onOptionsItemSelected.
            shareItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareReport(mReport);
                }
            });

        }
        return true;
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
    protected void onDestroy() {
        super.onDestroy();

        // Removes the PDF this instance wrote, so shared files do not pile up in the cache.
        if (!TextUtils.isEmpty(mReportFileName)) {
            File report = new File(getExternalCacheDir(), mReportFileName);
            report.delete();
        }
    }

    private void shareReport(Report report) {
        // The null and empty checks read the field; the menu listener always passes that same
        // field as the argument.
        if (mReport == null || mReport.isEmpty()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
            calendar.setTimeInMillis(mReport.getStartTime());
            int reportWeek = calendar.get(Calendar.WEEK_OF_YEAR);

            // The same week always yields the same name, so sharing again overwrites the earlier
            // file.
            mReportFileName = REPORT_FILENAME + reportWeek + ".pdf";

            File file = new File(getExternalCacheDir(), mReportFileName);
            PdfDocument document = new PdfDocument();
            PDFReportGenerator generator = new PDFReportGenerator(this);

            if (!report.isEmpty()) {
                generator.buildPage(document, 1, report);
            }

            // A write failure is logged and nothing is shared; the stream and document are closed
            // either way.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                document.writeTo(fos);
            } catch (IOException e) {
                mUtils.d(e.getMessage());
                return;
            } finally {
                document.close();
            }

            // The authority must equal the one declared for the FileProvider in the manifest, and
            // the cache directory must be covered by its paths config, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

            // Builds a send intent of type application/pdf carrying the file URI and shows the
            // system chooser.
            ShareCompat.IntentBuilder.from(this)
                    .setType("application/pdf")
                    .setStream(uri)
                    .startChooser();
        }
    }
}
