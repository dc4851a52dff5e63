package com.miravio.beporsim.app;

/**
 * The analytics trackers the app asks AppController for.
 */
public enum TrackerName {
    /**
     * The only tracker, so every tracker request names this value.
     */
    APP_TRACKER
}
