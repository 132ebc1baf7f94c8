// Stand-in for Google Analytics' StandardExceptionParser (its implementation is not served): a short description of an exception for an exception hit.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes an exception in one line: the root cause's class, the place in the app's own code
 * (or in the extra packages) where it was thrown, and the thread.
 */
public class StandardExceptionParser {

    private final List<String> mPackages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        mPackages.add(context.getPackageName());
        if (additionalPackages != null) {
            mPackages.addAll(additionalPackages);
        }
    }

    /**
     * For example "NullPointerException (@MainActivity:onCreate:42) {main}".
     */
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement place = findPlace(cause.getStackTrace());
        if (place != null) {
            String className = place.getClassName();
            description.append(" (@")
                    .append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(place.getMethodName())
                    .append(':').append(place.getLineNumber())
                    .append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    /**
     * The first frame in one of the packages, else the top frame.
     */
    private StackTraceElement findPlace(StackTraceElement[] trace) {
        for (StackTraceElement element : trace) {
            for (String pkg : mPackages) {
                if (element.getClassName().startsWith(pkg)) {
                    return element;
                }
            }
        }
        return trace.length > 0 ? trace[0] : null;
    }
}
