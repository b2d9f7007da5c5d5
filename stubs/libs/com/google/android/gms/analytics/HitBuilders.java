// Stand-in for Google Analytics' HitBuilders (play-services-analytics), which no registry serves
// beside play-services 15.0.1; hits are plain maps of Measurement Protocol parameters.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders for the parameter maps Tracker.send takes.
 */
public class HitBuilders {

    /**
     * Collects a hit's parameters; build() returns a copy of them.
     */
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }

    /**
     * An event hit: category, action, label and value.
     */
    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
