package com.miravio.beporsim.software;

import android.content.Context;

public class SoftwareService {

    public static void scheduleDailyAlarm(Context context) {
    }
}
