/*
 * Callback interface whose single method, stopProgress, implementers provide.
 */
package com.solmeza.nozerobalance.utils;

public interface NZBWebClientListener {
	public void stopProgress();
}
