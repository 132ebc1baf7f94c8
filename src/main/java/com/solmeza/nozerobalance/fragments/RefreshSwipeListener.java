/*
 * Single-method callback through which a refresh is requested from its implementer.
 */
package com.solmeza.nozerobalance.fragments;

public interface RefreshSwipeListener {
    public void refresh();
}
