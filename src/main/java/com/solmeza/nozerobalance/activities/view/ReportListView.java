/*
 * Report screen callbacks: toggle loading, signal no reports, or show reports with an
 * MPAndroidChart LineData.
 */
package com.solmeza.nozerobalance.activities.view;

import com.solmeza.nozerobalance.model.Report;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

public interface ReportListView {
    void showLoading();
    void hideLoading();
    void noReports();
    void showReports(List<Report> reportList, LineData lineData);
}
