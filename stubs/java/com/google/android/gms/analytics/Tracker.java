// Stand-in for Google Analytics' Tracker (Play Services, not served): keeps nothing, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
