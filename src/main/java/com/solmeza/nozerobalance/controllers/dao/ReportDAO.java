/*
 * Contract for reading and changing stored reports; each boolean write method reports whether the
 * store accepted the change.
 */
package com.solmeza.nozerobalance.controllers.dao;

import com.solmeza.nozerobalance.model.Report;

import java.util.List;

public interface ReportDAO {

    Report getLastReport();

    List<Report> findAll();

    List<Report> findByDate(long fromDateInclusive, long toDateExclusive);

    boolean insertReport(Report report);

    boolean updateReport(Report report);

    boolean deleteReport(Report report);
}
