package com.miravio.beporsim.notification;

import android.content.Context;

public class SpinNotificationService {

    public static void setSpinAlarm(Context context) {
    }
}
