// Stand-in for Google Analytics' StandardExceptionParser (its implementation is not served): the exception's own text for an exception hit.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return String.valueOf(t);
    }
}
