package com.miravio.beporsim.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.miravio.beporsim.R;
import com.miravio.beporsim.app.NotificationChannel;

/**
 * The reminder: a repeating alarm every "notificationPeriod" days (SettingFragment's setting in the
 * prefs "beporsim", default 1, 0 = off). When it fires, this receiver shows a notification that opens the app.
 */
public class NotificationService extends BroadcastReceiver {

    public static void setRecurringAlarm(Context context) {
        int period = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getInt("notificationPeriod", 1);
        schedule(context, NotificationService.class, period);
    }

    /** Replaces the receiver's alarm by one every period days, or cancels it when the period is 0. */
    static void schedule(Context context, Class<?> receiver, int period) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);
        if (period > 0) {
            long interval = period * AlarmManager.INTERVAL_DAY;
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                    interval, alarmIntent);
        }
    }

    /** Posts a notification on the app's channel whose tap starts the given intent; a newer one of the same title replaces it. */
    static void notify(Context context, int title, int message, Intent intent) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannel.GENERAL.name())
                .setContentTitle(context.getString(title))
                .setContentText(context.getString(message))
                .setSmallIcon(R.drawable.ic_stat_notif_icon)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setColor(context.getResources().getColor(R.color.ColorPrimary))
                .setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(title, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notify(context, R.string.reminder_notification_title, R.string.reminder_notification_message, open);
    }
}
