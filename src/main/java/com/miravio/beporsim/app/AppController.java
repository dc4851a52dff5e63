/*
 * Sets up app-wide services when the process starts and holds the network state shared by the rest
 * of the app. onCreate creates the notification channels, starts crash reporting and the ad SDK,
 * and publishes the instance for getInstance. It then stores preferenceSSL as true, picks the
 * first API base URL and updates the security provider. The base URL sits in static fields that
 * rotateBaseUrl steps through apiUrls in a loop, and requests go through one Volley queue created
 * on first use.
 */
package com.miravio.beporsim.app;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.analytics.Tracker;

import ir.tapsell.sdk.Tapsell;

public class AppController extends Application {

	public static final String TAG = AppController.class.getSimpleName();
	public static int shortTimeoutMs = 15000;
	public static int mediumTimeoutMs = 20000;
	public static int longTimeoutMs = 30000;
	/**
	 * Null until the first rotateBaseUrl call, which reads null as "nothing chosen yet" and takes
	 * apiUrls[currentUrlIndex] without advancing.
	 */
	public static String currentBaseUrl;
	public static int currentUrlIndex = 0;
	public static String[] apiUrls = {
			"https://api-host.example/api/v2",
			"https://app-host.example/api/v2",
			"https://mirror-host.example/api/v2"
	};
	/**
	 * Assigned in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static AppController instance;
	private RequestQueue requestQueue;

	public static synchronized AppController getInstance() {
		return instance;
	}

	/**
	 * Exceptions of type GooglePlayServicesRepairableException and GooglePlayServicesNotAvailableException are only printed, so a failure here never stops app start.
	 */
	public static void installSecurityProvider(Context context) {
		try {
			com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
			Log.i("ServiceGenerator", "secureAgainstSSLExploits()");
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With three URLs and index 2, the next call raises the index to 3, which exceeds length - 1,
	 * so it wraps to 0 and apiUrls[0] becomes current.
	 */
	public static void rotateBaseUrl() {
		if (currentBaseUrl == null) {
			currentBaseUrl = apiUrls[currentUrlIndex];
		} else {
			currentUrlIndex++;
			if (currentUrlIndex > apiUrls.length - 1) {
				currentUrlIndex = 0;
			}
			currentBaseUrl = apiUrls[currentUrlIndex];
		}
	}

	private void createNotificationChannels() {
		for (NotificationChannel notificationChannel : NotificationChannel.values()) {
			// Channel objects exist only from API 26; on older versions each pass of the loop does
			// nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = notificationChannel.name();
				String description = notificationChannel.getDescription();
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				android.app.NotificationChannel channel = new android.app.NotificationChannel(name.toString(), name, importance);
				channel.setDescription(description);
				NotificationManager notificationManager = getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so every queued request carries a tag Volley can
		// cancel by.
		req.setTag((TextUtils.isEmpty(tag) ? TAG : tag));
		getRequestQueue().add(req);
	}

	/**
	 * The analytics tracker of the given kind.
	 */
	public Tracker getTracker(TrackerName trackerName) {
		return new Tracker();
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Built with the application context so the queue, which lives as long as this object,
			// holds no Activity.
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return requestQueue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		createNotificationChannels();
		Fabric.with(new Fabric.Builder(this)
				.kits(new io.fabric.sdk.android.Kit[]{new Crashlytics()})
				.debuggable(false)
				.build());
		Tapsell.initialize(this, "YOUR_TAPSELL_APP_KEY");
		instance = this;
		Log.d("BEPORSIM", "App loaded");
		// Written on every start; ArchiveAdapter and ConversionListAdapter read this key to choose
		// https, and commit() writes it synchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("preferenceSSL", true);
		editor.commit();
		AppController.rotateBaseUrl();
		AppController.installSecurityProvider(this);
	}
}
