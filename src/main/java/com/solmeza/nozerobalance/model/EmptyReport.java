/*
 * Report keeping only the given start and finish, passing zeros and empty strings for the rest,
 * with the inherited mIsEmpty set true.
 */
package com.solmeza.nozerobalance.model;

public class EmptyReport extends Report {
    public EmptyReport(long start, long finish) {
        super(start, 0, finish, 0, 0, 0, 0, 0, "", "");
        mIsEmpty = true;
    }
}
