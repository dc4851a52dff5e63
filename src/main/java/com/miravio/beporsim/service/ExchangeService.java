package com.miravio.beporsim.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The later check of an exchange that the server put under review: scheduleExchangeVerify sets an
 * alarm that starts this service with the exchange's log id after the given number of hours.
 */
public class ExchangeService extends IntentService {

    public ExchangeService() {
        super("ExchangeService");
    }

    public static void scheduleExchangeVerify(Context context, String log, int hours) {
        Intent intent = new Intent(context, ExchangeService.class);
        intent.putExtra("log", log);
        PendingIntent pendingIntent = PendingIntent.getService(context, log.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + hours * 60 * 60 * 1000L, pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ExchangeService", "verify exchange log = " + intent.getStringExtra("log"));
    }
}
