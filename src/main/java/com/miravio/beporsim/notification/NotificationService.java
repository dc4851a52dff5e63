package com.miravio.beporsim.notification;

import android.content.Context;

public class NotificationService {

    public static void setRecurringAlarm(Context context) {
    }
}
