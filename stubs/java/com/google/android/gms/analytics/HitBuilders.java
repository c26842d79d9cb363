/*
 * Hits are maps under plain keys such as hitType and category, not the keys Google Analytics uses;
 * a ScreenViewBuilder hit holds only hitType.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the analytics hit builders.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> mParams = new TreeMap<>();

        public EventBuilder() {
            mParams.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new TreeMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new TreeMap<>();
            params.put("hitType", "screenview");
            return params;
        }
    }
}
