package com.solmeza.nozerobalance.controllers.presenter;

import com.solmeza.nozerobalance.model.Report;

import java.util.List;

public interface ReportListPresenter {

    void loadReports();

    /**
     * Writes the reports into one PDF; its name is then returned by getReportFileName, or null
     * when the write failed.
     */
    void generatePDFReport(List<Report> reports);

    void removeReport();

    String getReportFileName();
}
