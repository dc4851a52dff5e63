package com.miravio.beporsim.software;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The daily software report: when the daily alarm fires and setting 25 "softwareSync" is "1" (written by
 * PointActivity when the user opened an ad that asks for it), the installed apps' package names go to /software.
 */
public class SoftwareService extends BroadcastReceiver {

    public static void scheduleDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SoftwareService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper db = new DatabaseHelper(context);
        Setting sync = db.getSettingById(25);
        if (sync == null || !sync.getValue().equals("1")) {
            db.close();
            return;
        }
        String token = db.getSettingById(1).getValue();
        String secret = db.getSettingById(2).getValue();
        db.close();

        JSONArray apps = new JSONArray();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            apps.put(app.packageName);
        }
        Map<String, String> params = new HashMap<>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), token, secret));
        params.put("apps", apps.toString());

        ApiRequest request = new ApiRequest(ApiRequest.Method.POST, AppController.currentBaseUrl + "/software", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("SoftwareService", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("SoftwareService", "Error: " + error.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, "software_report");
    }
}
