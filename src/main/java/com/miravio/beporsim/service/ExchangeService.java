package com.miravio.beporsim.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miravio.beporsim.R;
import com.miravio.beporsim.TransactionActivity;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.app.NotificationChannel;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The later check of an exchange that the server put under review: scheduleExchangeVerify sets an
 * alarm that starts this service with the exchange's log id after the given number of hours. The
 * service asks the server for the exchange's state and shows it in a notification that opens the
 * transactions screen.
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
        DatabaseHelper db = new DatabaseHelper(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), db.getSettingById(1).getValue(),
                db.getSettingById(2).getValue()));
        params.put("log", intent.getStringExtra("log"));
        db.close();

        ApiRequest req = new ApiRequest(Request.Method.POST, AppController.currentBaseUrl + "/exchange/verify",
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject verify = response.getJSONObject("exchange_verify");
                    if (Integer.parseInt(verify.getString("status")) == 0) showState(verify.getString("state"));
                } catch (JSONException e) {
                    Log.d("ExchangeService", "verify exchange: " + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ExchangeService", "verify exchange failed: " + error);
            }
        });
        AppController.getInstance().addToRequestQueue(req, "json_obj_req_exchange_verify");
    }

    private void showState(String state) {
        Context context = AppController.getInstance();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TransactionActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannel.GENERAL.name())
                .setContentTitle(context.getString(R.string.exchange_verify_title))
                .setContentText(state)
                .setSmallIcon(R.drawable.ic_stat_notif_icon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.exchange_verify_title,
                builder.build());
    }
}
