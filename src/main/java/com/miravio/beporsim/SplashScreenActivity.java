/*
 * Decides at launch whether the device must register with the server, then sends the user to the
 * first real screen. onCreate checks Play services, then reads stored preferences (app version
 * code, token, signed-in flag, device id) to choose between registering and moving straight on.
 * Registration starts in startRegistration, which fetches the advertising id in the background.
 * sendRegisterRequest then posts device details through Volley, and parseRegisterResponse stores
 * the returned device id and version before openNextScreen routes onward after a delay. Persistent
 * state lives in the shared preferences file PREF_FILE_NAME, plus a login setting in the database.
 */
package com.miravio.beporsim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.notification.SpinNotificationService;
import com.miravio.beporsim.software.SoftwareService;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * The three status views are toggled together: the progress bar shows while registration runs,
     * the retry button after a failure, and the loading text only on the direct path to the next
     * screen.
     */
    CircularProgressBar progressBar;
    TextView loadingText;
    Button retryButton;
    /**
     * Set in onCreate and reused by both dialogs and both toast helpers, so those must not run
     * before onCreate assigns it.
     */
    Typeface typeface;

    // XML file name
    public static final String PREF_FILE_NAME = "beporsim";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Tinting is applied only on exactly API 19, and it must come after setContentView so the
        // manager sees the content view.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            applyStatusBarTint();


        TextView logo = (TextView) findViewById(R.id.tvSplashscreenLogo);
        loadingText = (TextView) findViewById(R.id.tvSplashScreenLoading);
        retryButton = (Button) findViewById(R.id.btnSplashScreenTryAgain);
        progressBar = (CircularProgressBar) findViewById(R.id.PBSplashScreen);

        final Typeface logoTypeface = Typeface.createFromAsset(getAssets(), "fonts/Mj_Baseet.ttf");
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        logo.setTypeface(logoTypeface);

        loadingText.setTypeface(typeface);
        retryButton.setTypeface(typeface);
        // All three status views start hidden; the branch below decides which one appears.
        loadingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        // Retry reruns the whole registration, including clearing the stored device id first.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistration();
            }
        });

        Log.d("SplashScreenActivity", "getStoredRegId = " + isAppUpdated(this));
        Log.d("SplashScreenActivity", "isUserSigned() = " + isUserSigned());
        Log.d("SplashScreenActivity", "getDeviceId = " + getStoredDeviceId());

        // Launch goes no further without Play services; both buttons of the dialog finish the
        // activity.
        if (isPlayServicesAvailable() == false) {
            showGooglePlayDialog();
            return;
        }

        // Registration is needed when any one of these holds: the stored version code differs from
        // the installed one, no token is stored ("none"), the user is not signed in, or no device
        // id is stored (""). Only when all four checks pass does the splash go straight to the
        // next screen.
        if (isAppUpdated(this) || getFcmToken(this).equals("none") || isUserSigned() == false || getStoredDeviceId().equals("")) {
            ConnectivityHelper ch = new ConnectivityHelper(this);
            // Offline, the user gets a dialog and the retry button, and registration waits until
            // that button is pressed.
            if (ch.isNetworkConnected()) {
                Log.d("SplashScreenActivity", "going for register");
                startRegistration();
            } else {
                Log.d("SplashScreenActivity", "there is no internet connection");
                ch.showNoInternetDialog();
                retryButton.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d("SplashScreenActivity", "going for next activity");
            loadingText.setVisibility(View.VISIBLE);
            openNextScreen();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Alarms are rescheduled on each resume, but only up to API 23 (M); on newer versions
        // nothing is scheduled here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            NotificationService.setRecurringAlarm(this);
            SpinNotificationService.setSpinAlarm(this);
            SoftwareService.scheduleDailyAlarm(this);
        }
    }

    /**
     * The advertising id lookup blocks, so it runs off the main thread. The stored device id is
     * removed first, so a failed registration leaves getStoredDeviceId returning "" and the next launch
     * registers again.
     */
    private void startRegistration() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                loadingText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs on the background thread; commit writes the removal synchronously, so the
                // id is gone before the lookup and the request go ahead.
                clearDeviceId();
                return getAdvertisingId(SplashScreenActivity.this);
            }

            @Override
            protected void onPostExecute(String aid) {
                // Back on the main thread, so sendRegisterRequest may touch views; aid is null
                // when the lookup failed.
                onAdvertisingIdLoaded(aid);
            }

            protected void onAdvertisingIdLoaded(String aid) {
                sendRegisterRequest(aid);
            }

        }.execute();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyStatusBarTint() {
        // Create manager instance after the content view is set
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.ColorPrimaryDark);
        tintManager.setNavigationBarTintResource(R.color.ColorPrimaryDark);
    }

    private void sendRegisterRequest(String aid) {
        // Zero retries: a failed request goes straight to the error listener, which resets the UI
        // for a manual retry and calls AppController.rotateBaseUrl.
        final int defaultRetry = 0;
        // The base URL is read when the request is built, so a change made after a failure only
        // affects the next attempt.
        String url = AppController.currentBaseUrl + "/register";

        loadingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.INVISIBLE);

        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

        String androidId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills size in pixels; for example, a width of 1080 and a height of 1920 becomes
        // the string "1080x1920".
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        String resolution = width + "x" + height;

        String version = String.valueOf(Build.VERSION.SDK_INT);
        String iVersion = String.valueOf(getVersionCode(getApplicationContext()));

        String connectionType = new ConnectivityHelper(this).getNetworkType();
        String wifi = new ConnectivityHelper(this).getWifiBssid();
        String macAddress = new ConnectivityHelper(this).getWifiMacAddress();

        // A failed advertising id lookup yields null, which is sent as an empty string instead.
        if (aid == null) aid = "";

        Map<String, String> jsonParam = new HashMap<>();
        jsonParam.put("identity", androidId);
        jsonParam.put("device", deviceModel);
        jsonParam.put("resolution", resolution);
        // Carries the stored token, which is "none" if no token was ever saved.
        jsonParam.put("code", getFcmToken(this));
        jsonParam.put("aid", aid);
        jsonParam.put("version", version);
        jsonParam.put("iversion", iVersion);
        jsonParam.put("operator", getOperatorName());
        jsonParam.put("connection", connectionType);
        // BSSID and MAC are only sent below API 23, and the BSSID only on a "wifi" connection;
        // null values are left out entirely.
        if (connectionType.equals("wifi") && wifi != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            jsonParam.put("wifi", wifi);
        if (macAddress != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            jsonParam.put("mac", macAddress);
        jsonParam.put("type", "1");
        Log.d("sendRegisterRequest()", jsonParam.toString());

        // a POST request
        final ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST,
                url, jsonParam,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendRegisterRequest()", response.toString());

                        // This listener does not judge success; the parser decides from the status
                        // field inside the JSON.
                        parseRegisterResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("sendRegisterRequest()", "Error: " + error.getMessage());
                // Failure swaps the spinner for the retry button so the user can try again.
                showToast(R.string.error_communicating);
                progressBar.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);

                if (error instanceof NoConnectionError) {
                } else if (error instanceof TimeoutError) {
                } else if (error instanceof NetworkError) {
                }

                // Logs the failure as a custom analytics event tagged with this activity and the
                // register request.
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SplashScreenActivity")
                        .putCustomAttribute("Request", "Register")
                );

                AppController.rotateBaseUrl();
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Every request built here carries this fixed User-agent header.
                final String userAgent = "ExampleApp (+http://app.example)";
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, defaultRetry, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_register");
    }

    /**
     * Expects either a "register" object or an "error" object. In "register", status 0 means
     * success, and any other status shows msg and the support dialog. When "register" is absent,
     * the JSONException leads to reading "error" instead.
     */
    private void parseRegisterResponse(JSONObject response) {
        try {
            JSONObject registerObj = response.getJSONObject("register");
            String msg = registerObj.getString("msg");
            String status = registerObj.getString("status");
            Log.d("parseRegisterJson()", "msg = " + msg + "\nstatus = " + status);
            if (Integer.parseInt(status) == 0) {
                String deviceId = registerObj.getString("device");
                saveDeviceId(deviceId);
                saveMustUpdate(false);
                // Saving the installed version code makes isAppUpdated false on later launches, so
                // registration repeats only after an update or when other stored data is missing.
                saveAppVersion(this, SplashScreenActivity.getVersionCode(this));
                openNextScreen();
            } else {
                showMessage(msg);
                showRegisterProblemDialog();
            }

        } catch (JSONException ex) {
            try {
                JSONObject errorObj = response.getJSONObject("error");
                String msg = errorObj.getString("msg");
                String status = errorObj.getString("status");
                Log.d("parseRegister()-error", "msg = " + msg + "\nstatus = " + status);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SplashScreenActivity")
                        .putCustomAttribute("Request", "Register")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status)
                );

                // Status -5 stores mustUpdate as true but still lets the flow continue to the next
                // screen, unlike other error statuses, which only show msg.
                if (Integer.parseInt(status) == -5) {
                    saveMustUpdate(true);
                    openNextScreen();
                } else {
                    showMessage(msg);
                }
            } catch (JSONException e) {
                // Neither object could be read, so the UI falls back to the retry button and the
                // exception is reported to Crashlytics.
                showToast(R.string.try_again);
                progressBar.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Waits 1500 ms on the calling thread's looper before routing. The signed-in flag wins over
     * the guide flag, so a signed-in user goes to the dashboard even if the guide was never shown.
     * The splash finishes so Back does not return to it.
     */
    private void openNextScreen() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent;
                SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                boolean isGuideActivityShown = sharedPreferences.getBoolean("GuideActivity", false);
                boolean isUserSign = sharedPreferences.getBoolean("isUserSigned", false);
                Log.d("GuideActivity", "" + isGuideActivityShown);

                if (isUserSign) {
                    // Every route mirrors the login state into database setting 18.
                    saveLoginState(true);
                    intent = new Intent(SplashScreenActivity.this, DashboardActivity.class);
                } else if (isGuideActivityShown) {
                    saveLoginState(false);
                    intent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                } else {
                    saveLoginState(false);
                    intent = new Intent(SplashScreenActivity.this, GuideActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    /**
     * Upserts setting 18, named login: it is inserted when absent, otherwise its value is
     * overwritten with "true" or "false".
     */
    private void saveLoginState(boolean isUserSign) {
        DatabaseHelper databaseHelper = new DatabaseHelper(SplashScreenActivity.this);
        Setting tempSetting = databaseHelper.getSettingById(18);
        if (tempSetting == null) {
            databaseHelper.addSetting(new Setting(18, "login", String.valueOf(isUserSign)));
        } else {
            tempSetting.setValue(String.valueOf(isUserSign));
            databaseHelper.updateSetting(tempSetting);
        }
    }

    private boolean isPlayServicesAvailable() {
        // Check device for Play Services APK (0 means success).
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0)
            return true;
        return false;
    }

    private void saveAppVersion(Context context, int version) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        // This is the value isAppUpdated compares against the installed version code.
        ed.putInt("appVersion", version);
        ed.apply();
    }

    private void saveDeviceId(String deviceId) {
        final SharedPreferences prefs = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        // apply writes asynchronously; the value is visible to later reads of the same preferences
        // at once.
        ed.putString("device", deviceId);
        ed.apply();
    }

    private void clearDeviceId() {
        final SharedPreferences prefs = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("device");
        ed.commit();
    }

    private String getStoredDeviceId() {
        final SharedPreferences prefs = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        // An empty string means no registration has completed, which onCreate treats as needing
        // registration.
        return prefs.getString("device", "");

    }

    private void saveMustUpdate(boolean status) {
        final SharedPreferences prefs = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("mustUpdate", status);
        ed.apply();
    }

    private String getOperatorName() {
        TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        // An empty operator name is replaced by "none" so the operator field is never blank.
        if (carrierName.length() != 0 && !carrierName.equals(""))
            return carrierName;
        else return "none";
    }

    public static String getFcmToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        // "none" is the default that onCreate checks to decide a token is missing.
        return prefs.getString("fcm_token", "none");
    }

    /**
     * A blocking lookup, so it runs off the main thread, as startRegistration does. Each caught
     * lookup failure is printed and leaves adInfo null, so getId throws a NullPointerException
     * that is caught, and the method returns null in that case.
     */
    static String getAdvertisingId(Context context) {
        String id;
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            e.printStackTrace();
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            // Recoverable error connecting to Google Play services (e.g.,
            // Google Play services is disabled, outdated, needs to be
            // updated, etc.).
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            id = adInfo.getId();
        } catch (NullPointerException ex) {
            id = null;
            ex.printStackTrace();
        }

        return id;
    }

    public static int getVersionCode(Context context) {
        try {
            // Looks up this app's own package; a NameNotFoundException is rethrown as an unchecked
            // exception.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isAppUpdated(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        // Integer.MIN_VALUE as the default never equals a real version code, so a first launch
        // counts as updated. For example, stored 12 and installed 13 gives true until registration
        // saves 13.
        int appVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        if (appVersion != SplashScreenActivity.getVersionCode(context)) {
            Log.i("isAppUpdated", "App version changed.");
            return true;
        }

        return false;
    }

    private void showGooglePlayDialog() {
        // Not cancelable, so the user must choose: the positive button opens the store page for
        // Play services and finishes, the negative button just finishes.
        new MaterialDialog.Builder(this).title(R.string.alert)
                .titleGravity(GravityEnum.END)
                .content(R.string.dialog_GooglePS_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.dialog_GooglePS_btn)
                .negativeText(R.string.cancel)
                .stackingBehavior(com.afollestad.materialdialogs.StackingBehavior.ALWAYS)
                .btnStackedGravity(GravityEnum.CENTER)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(typeface, typeface)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=en");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        startActivity(marketIntent);
                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        finish();
                    }
                }).show();
    }

    private void sendSupportEmail() {
        // Opens a chooser for mail apps, with subject and body prefilled from string resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.register_problem_dialog_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.register_problem_email_desc));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    private void showRegisterProblemDialog() {
        // Shown when registration returns a nonzero status; cancel closes the splash, while
        // contacting support leaves it open.
        new MaterialDialog.Builder(this).title(R.string.register_problem_dialog_title)
                .titleGravity(GravityEnum.END)
                .content(R.string.register_problem_dialog_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.support_contact)
                .negativeText(R.string.cancel)
                .stackingBehavior(com.afollestad.materialdialogs.StackingBehavior.ALWAYS)
                .btnStackedGravity(GravityEnum.CENTER)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(typeface, typeface)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        sendSupportEmail();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Both toast helpers find the system message view to apply the app typeface; they differ only
     * in taking a resource id or a string.
     */
    private void showToast(int stringId) {
        Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTypeface(typeface);
        toast.show();
    }

    private void showMessage(final String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTypeface(typeface);
        toast.show();
    }

    private boolean isUserSigned() {
        final SharedPreferences prefs = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);

        // This activity only reads this flag for its checks and routing; nothing in it writes the
        // flag.
        return prefs.getBoolean("isUserSigned", false);
    }
}
