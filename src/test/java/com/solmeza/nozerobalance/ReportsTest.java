/*
 * Tests the weekly reports end to end on Robolectric. storeHistory writes balance checks,
 * transfers and credits through DataProvider and CreditDAOSQL. ReportListActivity then builds and
 * stores one Report per week before the current one, and the tests read those reports back both
 * from ReportDAOSQL and from the list's adapter. weekStart and at place every record relative to
 * the current week, so the expected values follow whichever week the tests run in. openList waits
 * for the list to fill, openRow turns a row click into a started ReportActivity, drawChart renders
 * the header chart into a recording Canvas, and share follows the share action to the PDF file in
 * the external cache. ReportFactory is also called directly on hand-made lists to pin down week
 * boundaries.
 */
package com.solmeza.nozerobalance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.solmeza.nozerobalance.activities.ReportActivity;
import com.solmeza.nozerobalance.activities.ReportListActivity;
import com.solmeza.nozerobalance.controllers.ReportFactory;
import com.solmeza.nozerobalance.controllers.dao.CreditDAOSQL;
import com.solmeza.nozerobalance.controllers.dao.ReportDAOSQL;
import com.solmeza.nozerobalance.model.Balance;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.model.Transfer;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weekly reports: built from balance checks, transfers and credits the app stored over several
 * weeks, shown as chart and list, one week's report, and the PDF shared from both screens.
 */
public class ReportsTest extends AppRun {
    /**
     * Milliseconds in an hour; at builds record times from it and from DAY (86,400,000 ms) without
     * a Calendar.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /** 00:00 of the first day (Locale.GERMAN's, as the app's weeks) weeksAgo weeks before this week's. */
    private static long weekStart(int weeksAgo) {
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The time of day is cleared first, then the calendar moves to the locale's first day of
        // the week, giving midnight at the start of the current week.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        // Stepping back whole weeks keeps each result on a week boundary, so weekStart(i + 1) to
        // weekStart(i) - 1 spans exactly one week.
        calendar.add(Calendar.DAY_OF_MONTH, -7 * weeksAgo);
        return calendar.getTimeInMillis();
    }

    private static long at(int weeksAgo, int day, int hour) {
        // Offsets in fixed milliseconds from the week start: at(4, 2, 10) is weekStart(4) + 2 ×
        // 86,400,000 + 10 × 3,600,000, the week's third day at 10:00.
        return weekStart(weeksAgo) + day * DAY + hour * HOUR;
    }

    private static int weekNumber(long time) {
        // Uses the same locale as weekStart, so the number matches the labels the app is expected
        // to show, such as "Week " + weekNumber(weekStart(2)).
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    private static BalanceCheck check(long time, double value) {
        // Every check here is in UAH, the currency the list header is expected to show.
        return new BalanceCheck(time, new Balance(value, "UAH"));
    }

    /**
     * Four weeks back: 100, 80, 130, 125; three weeks back nothing; two weeks back 120 and 90, a
     * transfer of 10 made and one of 5 not made; last week 70; this week 60. Credits 20, 30, 45.
     */
    private static void storeHistory(Context context) {
        DataProvider provider = DataProvider.getInstance(context);
        // Each row is {weeksAgo, day, balance} and is stored at 10:00. Week four's 100→80→130→125
        // gives a spend of 20 + 5 and a receive of 50. Week two goes from the carried-over 125 to
        // 120 and then 90, a spend of 35.
        double[][] checks = {{4, 0, 100}, {4, 2, 80}, {4, 4, 130}, {4, 6, 125}, {2, 1, 120}, {2, 3, 90}, {1, 5, 70}};
        for (double[] c : checks) {
            provider.storeBalanceCheck(check(at((int) c[0], (int) c[1], 10), c[2]));
        }
        // Stored at the very first millisecond of the current week, so it belongs to this week and
        // leaves last week's report alone.
        provider.storeBalanceCheck(check(weekStart(0), 60));
        // The fourth argument is 1 for the transfer counted as made and 0 for the one not made;
        // only the 10 is expected in week two's transfer total.
        provider.storeTransfer(new Transfer(0, "+380501234567", 10, 1, at(2, 2, 10)));
        provider.storeTransfer(new Transfer(0, "+380501234567", 5, 0, at(2, 3, 10)));
        // The test expects 25 credits for week two, which equals 45 − 20 (the last credit that
        // week minus the one stored four weeks back), not the 75 sum of its two credits.
        CreditDAOSQL.getInstance(context).insert(new Credit(20, at(4, 1, 10), "Checking"));
        CreditDAOSQL.getInstance(context).insert(new Credit(30, at(2, 1, 10), "Checking"));
        CreditDAOSQL.getInstance(context).insert(new Credit(45, at(2, 5, 10), "Checking"));
    }

    private ReportListActivity openList() throws Exception {
        final ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class,
                new Intent(app, ReportListActivity.class)).setup().get();
        final ListView list = activity.findViewById(R.id.lvReports);
        final TextView noReports = activity.findViewById(R.id.tvNoReports);
        // Polls for up to 10 s until either the adapter is set or the empty-state text is visible.
        // Either condition ends the wait, so the same helper serves the test with no data.
        runUntil(() -> list.getAdapter() != null || noReports.getVisibility() == View.VISIBLE, 10000);
        return activity;
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row for the position, which can be
        // read without the list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the report of the list row at position (the chart header is position 0). */
    private ActivityController<ReportActivity> openRow(ReportListActivity listActivity, int position) {
        ListView list = listActivity.findViewById(R.id.lvReports);
        ListAdapter adapter = list.getAdapter();
        // performItemClick calls the list's item click listener with the row's view and id.
        // Robolectric records the resulting started intent instead of launching the activity.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        Intent intent = shadowOf(listActivity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is used to build and set up ReportActivity, so the screen gets
        // exactly the extras the list passed.
        return Robolectric.buildActivity(ReportActivity.class, intent).setup();
    }

    /** Draws the chart of the list header, keeping the texts and the line colours drawn. */
    private static void drawChart(View header, final List<String> texts, final Set<Integer> lineColors) {
        LineChart chart = header.findViewById(R.id.chartReports);
        // A chart that has not been laid out has zero size; giving it 720×600 lets the labels and
        // lines actually be drawn.
        chart.layout(0, 0, 720, 600);
        // The anonymous Canvas records instead of only drawing: each drawText adds its string and
        // each drawPath adds its paint colour, so labels and line colours can be checked without
        // reading pixels.
        chart.draw(new Canvas(Bitmap.createBitmap(720, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                lineColors.add(paint.getColor());
            }
        });
    }

    @Test
    public void listBuildsStoresAndShowsWeeklyReportsWithChart() throws Exception {
        launchToLicence(app);
        storeHistory(app);

        ReportListActivity activity = openList();

        // findAll returns the reports newest first. Index i covers weekStart(i + 1) to
        // weekStart(i) - 1, so index 0 is last week, and the current week, which holds only the 60
        // check, gets no report.
        List<Report> stored = ReportDAOSQL.getInstance(app).findAll();
        assertEquals(4, stored.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(weekStart(i + 1), stored.get(i).getStartTime());
            assertEquals(weekStart(i) - 1, stored.get(i).getFinishTime());
        }
        Report twoWeeksAgo = stored.get(1);
        // Week two has no check before its second day and week three has none at all, so its start
        // balance is 125, the last check of week four.
        assertEquals(125, twoWeeksAgo.getStartBalance(), 0.001);
        assertEquals(90, twoWeeksAgo.getFinishBalance(), 0.001);
        assertEquals(35, twoWeeksAgo.getSpend(), 0.001);
        assertEquals(10, twoWeeksAgo.getTransfer(), 0.001);
        // Credits is an integer count and is compared without a delta.
        assertEquals(25, twoWeeksAgo.getCredits());
        // Week three has no balance check, so its report is empty.
        assertTrue(stored.get(2).isEmpty());
        // Index 3 is week four, whose only rise, 80 to 130, gives the 50 received.
        assertEquals(50, stored.get(3).getReceive(), 0.001);

        ListView list = activity.findViewById(R.id.lvReports);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Five items: the chart header at position 0 plus the four weekly rows.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Week " + weekNumber(weekStart(2)), rowText(list, 2, R.id.tvReportWeek));
        assertEquals("Spent 35.00 UAH", rowText(list, 2, R.id.tvReportSpend));
        // Row 3 is the empty week three, whose spend shows as dashes instead of an amount.
        assertEquals("--", rowText(list, 3, R.id.tvReportSpend));

        View header = list.getAdapter().getView(0, null, list);
        assertEquals("UAH", ((TextView) header.findViewById(R.id.tvCurrency)).getText().toString());
        final List<String> texts = new ArrayList<>();
        final Set<Integer> lineColors = new HashSet<>();
        // The header view is drawn on its own, outside the list, so only the chart's output is
        // recorded.
        drawChart(header, texts, lineColors);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Week " + weekNumber(weekStart(1)),
                "Week " + weekNumber(weekStart(2)), "Spending", "Credits")));
        // Each series is drawn as a path in its colour resource, so finding both colours shows
        // that both lines were drawn.
        assertTrue(lineColors.contains(ContextCompat.getColor(app, R.color.spend_chart)));
        assertTrue(lineColors.contains(ContextCompat.getColor(app, R.color.credits_chart)));
    }

    @Test
    public void rowOpensThatWeeksReport() throws Exception {
        launchToLicence(app);
        storeHistory(app);

        // Position 2 is the second weekly row, the report for two weeks ago.
        ReportActivity report = openRow(openList(), 2).get();

        Toolbar toolbar = report.findViewById(R.id.toolbar);
        assertEquals("Week " + weekNumber(weekStart(2)), toolbar.getTitle().toString());
        String[] months = app.getResources().getStringArray(R.array.month);
        // These calendars only split the two instants into month, day and year for the expected
        // date strings.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(weekStart(2));
        Calendar end = Calendar.getInstance();
        // The end date is the last millisecond of the week, one before the next week's start.
        end.setTimeInMillis(weekStart(1) - 1);
        assertEquals("Start balance, " + months[start.get(Calendar.MONTH)] + " " + start.get(Calendar.DAY_OF_MONTH)
                + ", " + start.get(Calendar.YEAR), text(report, R.id.tvStartBalanceDate));
        assertEquals("End balance, " + months[end.get(Calendar.MONTH)] + " " + end.get(Calendar.DAY_OF_MONTH)
                + ", " + end.get(Calendar.YEAR), text(report, R.id.tvEndBalanceDate));
        assertEquals("125.00", text(report, R.id.tvStartBalance).trim());
        assertEquals("90.00", text(report, R.id.tvEndBalance).trim());
        assertEquals("35.00", text(report, R.id.tvSpend).trim());
        // Receive is zero because every balance change two weeks ago, 125→120→90, is a drop.
        assertEquals("0.00", text(report, R.id.tvReceive).trim());
        assertEquals("10.00", text(report, R.id.tvTransfer).trim());
        assertEquals("25 CREDITS", text(report, R.id.tvCredits));
    }

    /** Clicks the share item's action view on the screen's toolbar; returns the shared PDF's text. */
    private static String share(android.app.Activity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The share item has an action view, so the click is performed on that view rather than
        // through the menu item.
        toolbar.getMenu().findItem(R.id.action_share).getActionView().performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // Without FLAG_GRANT_READ_URI_PERMISSION, the receiving app could not open the content
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Removing the file name leaves the app's content authority and reports path, so the PDF
        // is shared as a content URI rather than as a file path.
        assertEquals("content://com.solmeza.nozerobalance.fileprovider/reports/", stream.toString().replace(stream.getLastPathSegment(), ""));
        File file = new File(activity.getExternalCacheDir(), stream.getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched for plain-text
        // tokens such as "/Count".
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void bothScreensSharePdfAndRemoveItOnClose() throws Exception {
        // As Android does for an app targeting 24 or later: a file:// URI given to another app kills it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // The finally block switches StrictMode's death penalty off again even when an assertion
        // fails, so later tests run without it.
        try {
            launchToLicence(app);
            storeHistory(app);
            ActivityController<ReportListActivity> listController = Robolectric.buildActivity(ReportListActivity.class,
                    new Intent(app, ReportListActivity.class)).setup();
            final ListView list = listController.get().findViewById(R.id.lvReports);
            // Only the adapter is awaited here; the list PDF gets its own wait below.
            runUntil(() -> list.getAdapter() != null, 10000);
            // The list PDF's name runs from the oldest reported week, four back, to the newest,
            // last week.
            final File listPdf = new File(app.getExternalCacheDir(),
                    "nzb_report_week" + weekNumber(weekStart(4)) + "-week" + weekNumber(weekStart(1)) + ".pdf");
            runUntil(listPdf::exists, 10000);

            String listText = share(listController.get());
            // "/Count 3 " is the page count in the PDF's page tree, so the list export has three
            // pages.
            assertTrue(listText, listText.startsWith("%PDF-") && listText.contains("/Count 3 "));

            ActivityController<ReportActivity> reportController = openRow(listController.get(), 2);
            String reportText = share(reportController.get());
            // The one-page week report holds its title and values as PDF string literals, for
            // example "(35.00 )" for the spend.
            assertTrue(reportText, reportText.contains("/Count 1 ") && reportText.contains("(Weekly report)")
                    && reportText.contains("(35.00 )") && reportText.contains("(25 CREDITS)"));
            File reportPdf = new File(app.getExternalCacheDir(), "nzb_report_week" + weekNumber(weekStart(2)) + ".pdf");
            assertTrue(reportPdf.exists());

            // Each screen is run through pause, stop and destroy, and both PDFs must be gone
            // afterwards.
            reportController.pause().stop().destroy();
            listController.pause().stop().destroy();
            assertFalse(reportPdf.exists());
            assertFalse(listPdf.exists());
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
    }

    @Test
    public void withNoDataTheListShowsNoReports() throws Exception {
        // No launch and no stored history: the fresh database has nothing to build reports from.
        ReportListActivity activity = openList();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoReports).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lvReports).getVisibility());
        // With no checks, no empty reports are stored either.
        assertTrue(ReportDAOSQL.getInstance(app).findAll().isEmpty());
    }

    /**
     * A check on the first millisecond of a week belongs to it, one on its last to the week before;
     * a week with a transfer and credits but no check is empty; a later start begins with the week
     * that holds it.
     */
    @Test
    public void factoryGroupsChecksByWeekBoundaries() {
        // Checks on both sides of week boundaries: 100 at last week's first millisecond, 40 at the
        // last millisecond of three weeks back, and 50 at that same week's first millisecond.
        ArrayList<BalanceCheck> checks = new ArrayList<>(Arrays.asList(
                check(weekStart(1), 100), check(weekStart(2) - 1, 40), check(weekStart(3), 50)));
        List<Transfer> transfers = Collections.singletonList(new Transfer(1, "+380501234567", 7, 1, at(2, 3, 10)));
        List<Credit> credits = Collections.singletonList(new Credit(30, at(2, 4, 10), ""));

        // This overload takes no start time; the overload used further down adds one as its first
        // argument.
        List<Report> reports = new ReportFactory().buildReports(checks, transfers, credits, "credits");

        assertEquals(3, reports.size());
        // Reports are newest first here too, so index 2 is three weeks back, opening at 50 and
        // closing at the 40 checked on its last millisecond.
        Report first = reports.get(2);
        assertEquals(weekStart(3), first.getStartTime());
        assertEquals(50, first.getStartBalance(), 0.001);
        assertEquals(40, first.getFinishBalance(), 0.001);
        // Week two has a transfer of 7 and a credit but no check, so it is empty and its transfer
        // total stays 0.
        assertTrue(reports.get(1).isEmpty());
        assertEquals(0, reports.get(1).getTransfer(), 0.001);
        assertEquals(weekStart(1) - 1, reports.get(1).getFinishTime());
        // Last week holds only the 100 check, which becomes its finish balance.
        assertEquals(100, reports.get(0).getFinishBalance(), 0.001);

        // Starting 10 s into two weeks back drops week three: two reports remain, and the earliest
        // one still starts at that week's first millisecond.
        List<Report> later = new ReportFactory().buildReports(weekStart(2) + 10000, checks, transfers, credits, "credits");
        assertEquals(2, later.size());
        assertEquals(weekStart(2), later.get(1).getStartTime());
    }

    /**
     * The chart's week labels count on over New Year, where a year's week numbers start again:
     * 120 weeks of history span two or three of them.
     */
    @Test
    public void chartWeekLabelsContinueAcrossNewYears() throws Exception {
        // One check per week on the third day at 10:00, with balances rising from 80 at 120 weeks
        // back to 199 last week.
        for (int weeksAgo = 120; weeksAgo >= 1; weeksAgo--) {
            DataProvider.getInstance(app).storeBalanceCheck(check(at(weeksAgo, 2, 10), 200 - weeksAgo));
        }

        ListView list = openList().findViewById(R.id.lvReports);

        List<String> texts = new ArrayList<>();
        // Only the labels are checked, so the colours go into a set that is then discarded.
        drawChart(list.getAdapter().getView(0, null, list), texts, new HashSet<Integer>());
        // The three most recent weeks must each be labelled with their own week number, whichever
        // year they fall in.
        for (int weeksAgo = 1; weeksAgo <= 3; weeksAgo++) {
            assertTrue(texts.toString(), texts.contains("Week " + weekNumber(weekStart(weeksAgo))));
        }
    }
}
