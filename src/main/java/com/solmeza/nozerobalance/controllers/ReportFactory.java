package com.solmeza.nozerobalance.controllers;

import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.EmptyReport;
import com.solmeza.nozerobalance.model.Report;
import com.solmeza.nozerobalance.model.Transfer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Builds weekly reports, newest first, for every finished week from a start time up to the week
 * before the current one. A week runs from 00:00 of its first day to the last millisecond before
 * the next week, with the first day of Locale.GERMAN's calendar, the one the report screens number
 * weeks by (Monday on Android). A week without balance checks gets an
 * EmptyReport. The lists come newest first, as DataProvider and CreditDAO return them.
 */
public class ReportFactory {

    private final ReportCalculator mCalculator = new ReportCalculator();

    /**
     * Covers all history: starts at the week of the oldest balance check. No checks, no reports.
     */
    public List<Report> buildReports(ArrayList<BalanceCheck> balanceChecks, List<Transfer> transfers,
                                     List<Credit> credits, String creditsCurrency) {
        if (balanceChecks.isEmpty()) {
            return new ArrayList<>();
        }
        long start = balanceChecks.get(balanceChecks.size() - 1).getTime();
        return buildReports(start, balanceChecks, transfers, credits, creditsCurrency);
    }

    /**
     * Starts at the week that holds start, e.g. just after the last stored report's finish.
     */
    public List<Report> buildReports(long start, ArrayList<BalanceCheck> balanceChecks, List<Transfer> transfers,
                                     List<Credit> credits, String creditsCurrency) {
        List<Report> reports = new ArrayList<>();
        Calendar week = getWeekStart(start);
        Calendar currentWeek = getWeekStart(System.currentTimeMillis());
        while (week.before(currentWeek)) {
            long weekStart = week.getTimeInMillis();
            week.add(Calendar.DAY_OF_MONTH, 7);
            long weekFinish = week.getTimeInMillis() - 1;
            // Each later week goes in front, so the list ends up newest first.
            reports.add(0, buildReport(weekStart, weekFinish, balanceChecks, transfers, credits, creditsCurrency));
        }
        return reports;
    }

    private Report buildReport(long start, long finish, List<BalanceCheck> balanceChecks, List<Transfer> transfers,
                               List<Credit> credits, String creditsCurrency) {
        // Holds the week's checks plus the last one before the week, the balance it started with.
        List<BalanceCheck> balances = mCalculator.getBalancesForPeriod(start, finish, balanceChecks);
        if (balances.isEmpty()) {
            return new EmptyReport(start, finish);
        }
        List<Transfer> weekTransfers = mCalculator.getTransfersForPeriod(start, finish, transfers);
        List<Credit> weekCredits = mCalculator.getCreditsForPeriod(start, finish, credits);

        BalanceCheck first = balances.get(balances.size() - 1);
        BalanceCheck last = balances.get(0);
        return new Report(start, first.getMainBalance().getValue(),
                finish, last.getMainBalance().getValue(),
                mCalculator.calculateSpend(balances),
                mCalculator.calculateReceive(balances),
                mCalculator.calculateTransfer(weekTransfers),
                mCalculator.calculateCredits(weekCredits),
                last.getMainBalance().getCurrency(), creditsCurrency);
    }

    /**
     * 00:00 of the first day of the week that holds the given time.
     */
    private Calendar getWeekStart(long time) {
        Calendar calendar = GregorianCalendar.getInstance(Locale.GERMAN);
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
        return calendar;
    }
}
