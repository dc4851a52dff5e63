package com.miravio.beporsim.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miravio.beporsim.R;

/**
 * The spin reminder: a repeating alarm every "spinNotificationPeriod" days (SettingFragment's setting in the
 * prefs "beporsim", default 0 = off). When it fires, this receiver shows a notification that opens the wheel game.
 */
public class SpinNotificationService extends BroadcastReceiver {

    public static void setSpinAlarm(Context context) {
        int period = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getInt("spinNotificationPeriod", 0);
        NotificationService.schedule(context, SpinNotificationService.class, period);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent().setClassName(context, "com.miravio.beporsim.Spinner1Activity");
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationService.notify(context, R.string.spin_notification_title, R.string.spin_notification_message, open);
    }
}
