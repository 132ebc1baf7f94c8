/*
 * Lists saved weekly reports under a line-chart header and lets the user open one or share them as
 * a PDF. The activity serves as the ReportListView for a ReportListPresenterImpl it creates in
 * onCreate, which is asked right away to load reports. The view callbacks toggle a progress dialog
 * and either show a "no reports" message or fill the list and chart. Tapping a row starts
 * ReportActivity with that Report. The share action sends a file from the external cache directory
 * whose name the presenter supplies.
 */
package com.solmeza.nozerobalance.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.view.ReportListView;
import com.solmeza.nozerobalance.controllers.ReportsAdapter;
import com.solmeza.nozerobalance.controllers.WeekValueFormatter;
import com.solmeza.nozerobalance.controllers.presenter.ReportListPresenter;
import com.solmeza.nozerobalance.controllers.presenter.ReportListPresenterImpl;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

import java.io.File;
import java.util.List;

public class ReportListActivity extends CustomActivity implements ReportListView {

    private TextView mTvNoReports;
    private ListView mLvReports;
    private LineChart mChart;
    /**
     * Header row holding the currency label and the chart; inflated once in onCreate and added to
     * the list only when reports are shown.
     */
    private LinearLayout mChartHeader;

    private ReportListPresenter mPresenter;
    /**
     * The last list passed to showReports; while it is null or empty, shareReports does nothing.
     */
    private List<Report> mReports;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_reports);
        }

        mTvNoReports = (TextView) findViewById(R.id.tvNoReports);
        mLvReports = (ListView) findViewById(R.id.lvReports);
        // Inflated against the ListView so it gets list layout params, but not attached;
        // showReports adds it as a header.
        mChartHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chart_header, mLvReports, false);

        TextView mTvCurrency = (TextView) mChartHeader.findViewById(R.id.tvCurrency);
        // The stored currency parameter is cast to String, so any other stored type throws
        // ClassCastException here.
        mTvCurrency.setText((String) mDataProvider.getParam(DataProvider.Params.CURRENCY));
        mChart = (LineChart) mChartHeader.findViewById(R.id.chartReports);

        // The presenter receives this activity as its view, along with the application context.
        mPresenter = new ReportListPresenterImpl(this, getApplicationContext());
        mPresenter.loadReports();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPresenter != null) {
            // Cleanup is handed to the presenter whenever one was created.
            mPresenter.removeReport();
        }
    }

    private void drawChart(LineData data) {
        // no description text
        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        // x values are turned into axis labels by WeekValueFormatter.
        WeekValueFormatter dateValueFormatter = new WeekValueFormatter(this);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        // Granularity 1 keeps axis steps at whole x units, so no label is drawn at a fractional
        // position.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(5);
        xAxis.setTextSize(12f);
        xAxis.setValueFormatter(dateValueFormatter);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextSize(12f);
        // Exactly five evenly spaced labels starting from zero, with about a third of the range
        // left empty above the top value; the right axis below mirrors these settings.
        leftAxis.setLabelCount(5, true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGranularity(1f);
        leftAxis.setSpaceTop(33.3f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setGranularity(1f);
        rightAxis.setLabelCount(5, true);
        rightAxis.setTextSize(12f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setSpaceTop(33.3f);

        // add data
        mChart.setMinOffset(40);
        mChart.setData(data);
        // At most four x units are visible at once, and the view moves to the largest x, so the
        // newest entries show first and older ones are reached by dragging.
        mChart.setVisibleXRangeMaximum(4f);
        mChart.moveViewToX(mChart.getXChartMax());
        // Auto-scaling is switched on in a posted runnable, after the data and viewport above are
        // set, and invalidate then redraws with the y range fitted to the visible entries.
        mChart.post(new Runnable() {
            @Override
            public void run() {
                mChart.setAutoScaleMinMaxEnabled(true);
                mChart.invalidate();
            }
        });

        // legend
        Legend l = mChart.getLegend();
        l.setWordWrapEnabled(true);
        // The legend may use the full chart width and wraps onto more rows instead of being
        // clipped.
        l.setMaxSizePercent(1f);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setTextSize(15f);
        l.setXEntrySpace(15f);
    }

    @Override
    public void showLoading() {
        startProgressDialog();
    }

    @Override
    public void noReports() {
        mUtils.d("noReports");

        // The list is hidden whole, chart header included, and only the empty message remains.
        mTvNoReports.setVisibility(View.VISIBLE);
        mLvReports.setVisibility(View.GONE);
    }

    @Override
    public void showReports(List<Report> reports, LineData lineData) {
        mReports = reports;
        mUtils.d("showReports, reports = " + reports);

        // Final so the click listener below can read rows from it.
        final ReportsAdapter adapter = new ReportsAdapter(this, reports);

        drawChart(lineData);

        mTvNoReports.setVisibility(View.GONE);
        mLvReports.setVisibility(View.VISIBLE);

        // Passing false for isSelectable keeps the chart header from reacting to taps; the header
        // also takes position 0 in the list.
        mLvReports.addHeaderView(mChartHeader, null, false);
        mLvReports.setAdapter(adapter);
        mLvReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not the click position, picks the report, since the position also
                // counts the header row.
                Report item = adapter.getItem((int) id);
                mUtils.d("item clicked report = " + item);
                showReport(item);
            }
        });
    }

    private void showReport(Report report) {
        // Null or empty reports are ignored, so tapping such a row opens nothing.
        if (report == null || report.isEmpty()) {
            return;
        }

        Intent reportIntent = new Intent(this, ReportActivity.class);
        // Stored under "report", the key ReportActivity.onCreate reads back.
        reportIntent.putExtra("report", report);
        startActivity(reportIntent);
    }

    @Override
    public void hideLoading() {
        stopProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // As in ReportActivity, the share item is added only on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getMenuInflater().inflate(R.menu.reports_menu, menu);

            MenuItem shareItem = menu.findItem(R.id.action_share);
            shareItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareReports();
                }
            });

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up closes this screen with finish rather than starting a parent activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void shareReports() {
        if (mReports == null || mReports.isEmpty()) {
            return;
        }

        if (mPresenter != null) {
            // No file is written here; only a file already present in the external cache directory
            // under the presenter's name can be shared, and an empty name skips sharing.
            String fileName = mPresenter.getReportFileName();
            if (!TextUtils.isEmpty(fileName)) {
                File file = new File(getExternalCacheDir(), fileName);

                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

                ShareCompat.IntentBuilder.from(this)
                        .setType("application/pdf")
                        .setStream(uri)
                        .startChooser();
            }
        }
    }
}
