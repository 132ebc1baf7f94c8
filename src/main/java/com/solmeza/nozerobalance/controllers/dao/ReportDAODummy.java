/*
 * Serves reports built in memory with no storage behind them. Apart from findAll, each method
 * returns null or false and keeps nothing.
 */
package com.solmeza.nozerobalance.controllers.dao;

import com.solmeza.nozerobalance.model.Report;

import java.util.ArrayList;
import java.util.List;

public class ReportDAODummy implements ReportDAO {


    @Override
    public Report getLastReport() {
        return null;
    }

    @Override
    public List<Report> findAll() {
        List<Report> reports = new ArrayList<>(40);

        // Counting i down from 39 to 0 puts the latest start first, like the SQL ordering. Starts
        // are one week (7*24*60*60*1000 = 604800000 ms) apart, and each finish is 604790000 ms,
        // ten seconds short of a week, after its start. Spend and credits use Math.random, so they
        // differ on every call.
        for (int i = 39; i >= 0; i--) {
            reports.add(new Report(1502323200000L + 7L * 24 * 60 * 60 * 1000 * i,
                    i,
                    1502323200000L + 7L * 24 * 60 * 60 * 1000 * i + 604790000,
                    i - 5,
                    (i+1)*10 * Math.random(),
                    i * 4,
                    i * 6,
                    (int) (i * 8 * Math.random()),
                    "uah",
                    "credits"));
        }

        return reports;
    }

    @Override
    public List<Report> findByDate(long fromDateInclusive, long toDateExclusive) {
        return null;
    }

    @Override
    public boolean insertReport(Report report) {
        return false;
    }

    @Override
    public boolean updateReport(Report report) {
        return false;
    }

    @Override
    public boolean deleteReport(Report report) {
        return false;
    }
}
