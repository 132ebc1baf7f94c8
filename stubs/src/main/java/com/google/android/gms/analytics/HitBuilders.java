// Stand-in for Google Analytics' HitBuilders (its implementation is not served): the builders the app calls, each building an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no analytics server here, so a hit holds nothing.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class ExceptionBuilder {

        public ExceptionBuilder setDescription(String description) {
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class EventBuilder {

        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
