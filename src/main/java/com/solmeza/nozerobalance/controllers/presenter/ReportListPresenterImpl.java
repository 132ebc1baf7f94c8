/*
 * Loads weekly reports on a parallel AsyncTask, building and storing them from balance checks,
 * transfers and credits when the store is empty. It then hands them to the view with a two-axis
 * line chart, and starts writing a PDF copy into the external cache directory on a separate
 * thread. The PDF name lives in a volatile field shared by the writer thread and main-thread
 * callers of getReportFileName and removeReport. It is null until that thread sets it, and is
 * nulled again if writing fails. Reports are read as newest first: the last element gives the
 * first week.
 */
package com.solmeza.nozerobalance.controllers.presenter;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.view.ReportListView;
import com.solmeza.nozerobalance.controllers.PDFReportGenerator;
import com.solmeza.nozerobalance.controllers.ReportFactory;
import com.solmeza.nozerobalance.controllers.dao.CreditDAO;
import com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL;
import com.solmeza.nozerobalance.controllers.dao.ReportDAO;
import com.solmeza.nozerobalance.controllers.dao.ReportDAOSQL;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.model.Transfer;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ReportListPresenterImpl implements ReportListPresenter {

    private ReportListView mView;
    private ReportDAO mReportDAO;
    private CreditDAO mCreditDAO;
    private Context mContext;
    /**
     * Written on the PDF thread and read on the main thread, so volatile makes each write visible
     * without locking. It is not reset when a new PDF starts, so it keeps the previous name until
     * the new thread overwrites it.
     */
    private volatile String mReportFileName;
    private DataProvider mDataProvider;

    public ReportListPresenterImpl(ReportListView view, Context context) {
        mView = view;
        mDataProvider = DataProvider.getInstance(context);
        mReportDAO = ReportDAOSQL.getInstance(context);
        mCreditDAO = CreditDAOSQL.getInstance(context);
        mContext = context;
    }

    @Override
    public void loadReports() {
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of queuing it behind other tasks
        // on AsyncTask's default serial executor.
        new LoadReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void generatePDFReport(final List<Report> reports) {
        // Null or empty input starts no thread and leaves the current file name untouched.
        if (reports == null || reports.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // PdfDocument exists only from KITKAT on, so on older levels the thread does
                // nothing and no file name is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // File name
                    Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
                    // The German locale counts weeks from Monday, with week 1 being the first week
                    // that has at least four days. If the oldest report falls in week 10 and the
                    // newest in week 12, the name is nzb_report_week10-week12.pdf. A single report
                    // in week 10 gives nzb_report_week10.pdf.
                    calendar.setTimeInMillis(reports.get(reports.size() - 1).getStartTime());
                    int firstWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                    String reportFileName = "nzb_report_week" + firstWeek;
                    if (reports.size() > 1) {
                        calendar.setTimeInMillis(reports.get(0).getStartTime());
                        int lastWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                        reportFileName = reportFileName + "-week" + lastWeek;
                    }
                    reportFileName = reportFileName + ".pdf";
                    // Set once, whole, for the main thread's getReportFileName and removeReport.
                    mReportFileName = reportFileName;

                    File file = new File(mContext.getExternalCacheDir(), reportFileName);
                    // Create PDF
                    PdfDocument document = new PdfDocument();
                    // Create builder for PDF page
                    PDFReportGenerator generator = new PDFReportGenerator(mContext);
                    // Report paging
                    int page = 1;
                    // Empty reports are skipped without using up a page number, so pages stay
                    // consecutive. For example, three reports with an empty middle one fill pages
                    // 1 and 2.
                    for (Report report : reports) {
                        // No data to display on document page
                        if (report.isEmpty()) continue;
                        generator.buildPage(document, page, report);
                        page++;
                    }

                    // An IOException is logged, and the file and its name are dropped, so the
                    // view has nothing to share. The stream and document are closed either way.
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        document.writeTo(outputStream);
                    } catch (IOException e) {
                        Utils.getInstance(mContext).d(e.getMessage());
                        file.delete();
                        mReportFileName = null;
                    } finally {
                        document.close();
                    }
                }
            }
        }).start();
    }

    @Override
    public void removeReport() {
        // Does nothing while no name is set, e.g. before the writer thread has named the file or
        // after a failed write. The field is not cleared, so getReportFileName still returns the
        // deleted file's name.
        if (!TextUtils.isEmpty(mReportFileName)) {
            File file = new File(mContext.getExternalCacheDir(), mReportFileName);
            file.delete();
        }
    }

    @Override
    public String getReportFileName() {
        return mReportFileName;
    }

    /**
     * Builds three data sets with week numbers on the x axis: spending on the left axis, credits
     * on the right axis, and a transparent frame set. The frame set sits at y = -1 and reaches one
     * week past the data on each side, widening the x range. X values count up from the oldest
     * report's week by list position, not from each report's own start time.
     */
    private LineData generateChart(List<Report> reports) {
        LineData lineData = new LineData();
        if (reports == null || reports.isEmpty()) return lineData;
        List<Entry> spendingEntries = new ArrayList<>();
        List<Entry> creditEntries = new ArrayList<>();
        List<Entry> frameEntries = new ArrayList<>();

        Report firstReport = reports.get(reports.size() - 1);
        Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
        calendar.setTimeInMillis(firstReport.getStartTime());
        int firstWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        // Trace for three reports whose oldest is in week 10: the frame gets x = 9 here, then 10,
        // 11 and 12 in the loop, and 13 after it. Spending and credits both get x = 10, 11 and 12.
        // Credits use firstWeek - 1 because firstWeek has already been advanced for that step.
        frameEntries.add(new Entry(firstWeek - 1, -1f));

        for (int i = reports.size() - 1; i >= 0; i--) {
            frameEntries.add(new Entry(firstWeek, -1f));
            spendingEntries.add(new Entry(firstWeek, (float) reports.get(i).getSpend()));
            firstWeek += 1;
            creditEntries.add(new Entry(firstWeek - 1, (float) reports.get(i).getCredits()));
        }
        frameEntries.add(new Entry(firstWeek, -1f));
        // The frame set gets no line width, colour, values or legend form, so it only affects axis
        // ranges. It is added last, after the two visible sets.
        LineDataSet fake = new LineDataSet(frameEntries, "");
        fake.setDrawIcons(false);
        fake.setDrawValues(false);
        fake.setColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        fake.setCircleColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        fake.setLineWidth(0f);
        fake.setCircleRadius(1f);
        fake.setDrawCircleHole(false);
        fake.setValueTextSize(0f);
        fake.setDrawFilled(false);
        fake.setFormLineWidth(0f);
        fake.setForm(Legend.LegendForm.NONE);
        fake.setFormSize(0);

        LineDataSet spendingSet = new LineDataSet(spendingEntries, mContext.getString(R.string.spending_chart));
        spendingSet.setDrawIcons(false);
        spendingSet.setDrawValues(false);
        spendingSet.setColor(ContextCompat.getColor(mContext, R.color.spend_chart));
        spendingSet.setCircleColor(ContextCompat.getColor(mContext, R.color.spend_chart));
        spendingSet.setLineWidth(3f);
        spendingSet.setCircleRadius(3f);
        spendingSet.setDrawCircleHole(false);
        spendingSet.setValueTextSize(12f);
        spendingSet.setFormLineWidth(3f);
        spendingSet.setForm(Legend.LegendForm.CIRCLE);
        spendingSet.setFormSize(8f);

        LineDataSet creditSet = new LineDataSet(creditEntries, mContext.getString(R.string.credits_chart));
        creditSet.setDrawIcons(false);
        creditSet.setDrawValues(false);
        creditSet.setColor(ContextCompat.getColor(mContext, R.color.credits_chart));
        creditSet.setCircleColor(ContextCompat.getColor(mContext, R.color.credits_chart));
        creditSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        creditSet.setLineWidth(3f);
        creditSet.setCircleRadius(3f);
        creditSet.setDrawCircleHole(false);
        creditSet.setValueTextSize(12f);
        creditSet.setFormLineWidth(3f);
        creditSet.setForm(Legend.LegendForm.CIRCLE);
        creditSet.setFormSize(8f);

        lineData.addDataSet(spendingSet);
        lineData.addDataSet(creditSet);
        lineData.addDataSet(fake);
        return lineData;
    }

    private class LoadReportTask extends AsyncTask<Void, Void, List<Report>> {

        @Override
        protected void onPreExecute() {
            mView.showLoading();
        }

        @Override
        protected List<Report> doInBackground(Void... voids) {
            // Stored reports are returned as they are. Only an empty store triggers building from
            // raw data, and the built reports are inserted so later loads read them directly. Both
            // findAll and buildReports must return non-null lists, because isEmpty is called on
            // them.
            List<Report> reports = mReportDAO.findAll();
            if (reports.isEmpty()) {
                ArrayList<BalanceCheck> balanceChecks = mDataProvider.getAllBalanceChecks();
                List<Transfer> transfers = mDataProvider.getAllTransfers();
                reports = new ReportFactory().buildReports(balanceChecks,
                        transfers, mCreditDAO.findAll(),
                        mContext.getString(R.string.credits_currency));
                if (!reports.isEmpty()) {
                    for (Report report : reports) {
                        mReportDAO.insertReport(report);
                    }
                }
            }
            return reports;
        }

        @Override
        protected void onPostExecute(List<Report> reports) {
            // Runs on the main thread. Loading is hidden on both paths; the chart is built and the
            // PDF write started before the view gets the reports.
            if (reports.isEmpty()) {
                mView.noReports();
            } else {
                LineData lineData = generateChart(reports);
                // The PDF is written on its own thread, so right after showReports
                // getReportFileName may still return null or the previous name.
                generatePDFReport(reports);
                mView.showReports(reports, lineData);
            }
            mView.hideLoading();
        }
    }
}
