// Stand-in for Google Analytics' HitBuilders (Play Services, not served): an event hit as a plain map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        /**
         * No "&t" hit type is set, unlike the real EventBuilder.
         */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
