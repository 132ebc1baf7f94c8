package com.solmeza.nozerobalance.model;

public class EmptyReport extends Report {
    public EmptyReport(long contactId, long time) {
        super(contactId, 0, time, 0, 0, 0, 0, 0, "", "");
        // Set after super so every numeric field stays zero and both strings empty.
        mIsEmpty = true;
    }
}
