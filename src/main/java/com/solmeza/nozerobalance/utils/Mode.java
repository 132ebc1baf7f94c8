/*
 * Defines three modes: PROD, BETA and DEV.
 */
package com.solmeza.nozerobalance.utils;

public enum Mode {
	PROD, BETA, DEV
}
