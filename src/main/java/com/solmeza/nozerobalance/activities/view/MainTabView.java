/*
 * Main tab actions for opening history or manual USSD, plus swipe-refresh callbacks.
 */
package com.solmeza.nozerobalance.activities.view;

import com.solmeza.nozerobalance.fragments.RefreshSwipeListener;

public interface MainTabView extends RefreshSwipeListener {
    void openHistory();
    void openManualUSSD();
}
