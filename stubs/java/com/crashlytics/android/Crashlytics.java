// Stand-in for Crashlytics (crash reporting is not served): reports nothing, keeps nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
    }
}
