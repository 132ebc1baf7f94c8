/*
 * Draws a one-page weekly account report into an Android PdfDocument. The constructor reads the
 * user's first name, last name and phone number from DataProvider once. buildPage starts a 700 by
 * 1060 page with the given number and writes a header with the title, name, formatted number, week
 * and year. Below that come start balance, end balance, spend, receive, transfer and credits, each
 * as a 30-point caption over a 40-point bold value, with a divider line between blocks. The caller
 * owns the document and must write and close it after buildPage returns.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PDFReportGenerator {

    private Context mContext;
    private String name;
    private String lastName;
    private String number;
    /**
     * Set to an empty string and not changed anywhere here, so every balance line is formatted
     * with an empty currency argument.
     */
    private String currency;

    public PDFReportGenerator(Context context) {
        mContext = context;
        DataProvider provider = DataProvider.getInstance(mContext);
        currency = "";
        name = (String) provider.getParam(DataProvider.Params.FIRST_NAME);
        lastName = (String) provider.getParam(DataProvider.Params.LAST_NAME);
        number = (String) provider.getParam(DataProvider.Params.USER_NUMBER);
    }

    public void buildPage(PdfDocument myPdfDocument, int pageNumber, Report report) {
        // PdfDocument needs API 19; on older devices nothing is drawn and no page is started, so
        // the document gains no page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // describe the page size and number
            android.graphics.pdf.PdfDocument.PageInfo myPageInfo = new android.graphics.pdf.PdfDocument.PageInfo.Builder(700, 1060, pageNumber).create();

            // create a new page from the PageInfo
            android.graphics.pdf.PdfDocument.Page myPage = myPdfDocument.startPage(myPageInfo);

            // draw the report onto the page
            Canvas canvas = myPage.getCanvas();
            // One Paint is reused for every element, so each block resets colour, size and bold
            // flag before drawing; text y values are baselines, starting at 90 and stepping 50 or
            // 60 points down the page.
            Paint paint = new Paint();
            paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
            paint.setColor(Color.BLACK);
            paint.setTextSize(50);

            canvas.drawText(mContext.getString(R.string.week_report_title), 40, 90, paint);
            paint.setTextSize(30);
            canvas.drawText(name + " " + lastName, 40, 140, paint);
            paint.setTextSize(30);
            canvas.drawText(Utils.getInstance(mContext).convertPhoneNumber(number), 40, 190, paint);
            paint.setTextSize(30);
            // Week number and year come from a calendar created with Locale.GERMAN, not the device
            // locale, set to the report's start time.
            Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
            calendar.setTimeInMillis(report.getStartTime());
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int year = calendar.get(Calendar.YEAR);
            // The year is formatted with %d in the default locale, so its digits match the rest of
            // the localized text.
            String s = String.format(Locale.getDefault(), "%1$d", year);
            canvas.drawText(mContext.getString(R.string.week_report, week) + ", " + s, 40, 240, paint);

            // Each divider spans the full 700-point width in R.color.divider.
            paint.setColor(ContextCompat.getColor(mContext, R.color.divider));
            canvas.drawLine(0, 260, 700, 260, paint);

            paint.setColor(Color.BLACK);
            paint.setTextSize(30);
            canvas.drawText(mContext.getString(R.string.report_start_balance_title, getDate(report.getStartTime())), 40, 310, paint);
            paint.setTextSize(40);
            paint.setFakeBoldText(true);
            canvas.drawText(mContext.getString(R.string.balance, report.getStartBalance(), currency), 40, 370, paint);

            paint.setColor(ContextCompat.getColor(mContext, R.color.divider));
            canvas.drawLine(0, 400, 700, 400, paint);

            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            paint.setTextSize(30);
            canvas.drawText(mContext.getString(R.string.report_end_balance_title, getDate(report.getFinishTime())), 40, 440, paint);

            paint.setColor(Color.BLACK);
            paint.setTextSize(40);
            paint.setFakeBoldText(true);
            canvas.drawText(mContext.getString(R.string.balance, report.getFinishBalance(), currency), 40, 500, paint);

            paint.setColor(ContextCompat.getColor(mContext, R.color.divider));
            canvas.drawLine(0, 520, 700, 520, paint);

            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            paint.setTextSize(30);
            canvas.drawText(mContext.getString(R.string.report_spend_title), 40, 570, paint);

            paint.setFakeBoldText(true);
            paint.setTextSize(40);
            canvas.drawText(mContext.getString(R.string.balance, report.getSpend(), currency), 40, 630, paint);

            paint.setColor(ContextCompat.getColor(mContext, R.color.divider));
            canvas.drawLine(0, 650, 700, 650, paint);

            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            paint.setTextSize(30);
            canvas.drawText(mContext.getString(R.string.report_receive_title), 40, 700, paint);
            paint.setTextSize(40);
            paint.setFakeBoldText(true);
            canvas.drawText(mContext.getString(R.string.balance, report.getReceive(), currency), 40, 760, paint);

            paint.setColor(ContextCompat.getColor(mContext, R.color.divider));
            canvas.drawLine(0, 780, 700, 780, paint);

            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            paint.setTextSize(30);
            canvas.drawText(mContext.getString(R.string.report_transfer_title), 40, 830, paint);

            paint.setFakeBoldText(true);
            paint.setTextSize(40);
            canvas.drawText(mContext.getString(R.string.balance, report.getTransfer(), currency), 40, 890, paint);

            paint.setColor(ContextCompat.getColor(mContext, R.color.divider));
            canvas.drawLine(0, 910, 700, 910, paint);

            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            paint.setTextSize(30);
            canvas.drawText(mContext.getString(R.string.report_credit_title), 40, 960, paint);
            paint.setFakeBoldText(true);
            paint.setTextSize(40);

            // The credit count is joined with the credits_currency string, and the whole text is
            // upper-cased before drawing.
            String credits = String.format(Locale.getDefault(), "%1$d", report.getCredits()) + " " +
                    mContext.getString(R.string.credits_currency);
            canvas.drawText(credits.toUpperCase(), 40, 1020, paint);
            // finish the page
            myPdfDocument.finishPage(myPage);
        }
    }

    /**
     * Rebuilds a localized date from Utils.getDateIntl by fixed character positions: year from
     * 0–3, month from 5–6 and day from 8–9. That string must follow a year-month-day layout and
     * have at least 11 characters, or substring throws. Integer.valueOf drops leading zeros, so a
     * day of "07" prints as 7. The month number becomes a name through getMonthFromNumber, and the
     * parts fill the date_day format.
     */
    private String getDate(long milliseconds) {
        String s = Utils.getInstance(mContext).getDateIntl(milliseconds);
        String monthNumber = s.substring(0, 11).substring(5, 7);
        String month = Utils.getInstance(mContext).getMonthFromNumber(monthNumber);
        Integer day = Integer.valueOf(s.substring(8, 10));
        Integer year = Integer.valueOf(s.substring(0, 4));
        return String.format(mContext.getString(R.string.date_day), month, day, year);
    }

}
