// Stand-in for Google Analytics' HitBuilders (its implementation is not served): builds screen view, exception and event hits as parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the hits a Tracker sends, each a map of measurement parameters.
 */
public class HitBuilders {

    /**
     * Collects the parameters of one hit.
     */
    public static class HitBuilder {

        protected final Map<String, String> mParams = new HashMap<>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder {

        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mParams.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mParams.put("&exf", fatal ? "1" : "0");
            return this;
        }
    }

    public static class EventBuilder extends HitBuilder {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }
    }
}
