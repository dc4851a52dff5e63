/*
 * Runs a weekly colour-wheel card game. A shake or a tap on the pointer spins the wheel to a card
 * chosen by generateRandomNumber, and when the spin ends a server time request decides whether
 * that card is stored. Game state is the JSONObject dataObject, which is encrypted into setting 19
 * after each change and reloaded in onCreate; a changed week or time zone, or a modify time in the
 * future, resets it there. Cards fill six flipper slots in order. Three or six cards of one colour
 * are claimed through /game/card for points, and a newest card that breaks a same-colour run can
 * be removed through /game/chance at a point cost. The claim, refresh, point, wrong-date and guide
 * dialogs stop ShakeDetector while shown, and the lifecycle methods create, start, stop and
 * destroy it.
 */
package com.miravio.beporsim;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.arch.lifecycle.Lifecycle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.g.ShakeDetector;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.ui.RotatableImageView;
import com.miravio.beporsim.ui.animation.FlipAnimator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Spinner1Activity extends AppCompatActivity {

    // Static
    public static String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Delay in milliseconds before ShakeDetector is created in onCreate and before it is restarted
     * in onResume.
     */
    public static int UI_DELAY_MS = 2000;
    // UI - Variables
    Typeface typeface;
    RotatableImageView colorWheel;
    RotatableImageView pointerView;
    ProgressDialog progressDialog;
    LinearLayout charkhoneLayout;
    Button claimButton;
    Button refreshButton;
    int cardId;
    /**
     * Six card slots filled left to right; slot n shows the card at index n of dataObject's
     * "cards" array, so addCard and removeLastCard index it by the array length.
     */
    private ViewAnimator[] cardFlippers;
    String cardColor;
    /**
     * Current game state with keys week, timezone, start, type, cards, last, modify, submit and
     * point; each card is an object of color, id and time. It is saved and loaded encrypted in
     * setting 19.
     */
    private JSONObject dataObject;
    ConnectivityHelper activityHelper;
    /**
     * Possible values of the "type" key: generateDefaultData stores 3, addCard switches it to 6
     * when a fourth card is stored, and canClaimCards requires the card count to equal it.
     */
    final int typeOne = 1;
    final int typeTwo = 2;
    final int typeThree = 3;
    final int typeFour = 4;
    final int typeFive = 5;
    final int typeSix = 6;
    final int typeSeven = 7;
    final int typeEight = 8;
    int selectedIndex = 0;
    private Toolbar toolbar;
    final int BASE_ROTATION = 10;
    /**
     * Whole turns added before the landing offset; getRotateDegree raises it by one per spin up to
     * BASE_ROTATION + 10 and onRotationDone sets it back to BASE_ROTATION.
     */
    int rotationCount = BASE_ROTATION;
    String cardType = "";
    /**
     * Cleared by onRotationStart and set again in onRotationDone, so neither a shake nor a tap can
     * start a new spin while the wheel is turning.
     */
    boolean rotationEnabled = true;
    final int ANIMATION_DELAY_MS = 400;

    // Fake
    boolean rotateFake = false;
    /**
     * Server timestamp from the most recent time response; 0 means no time request has succeeded
     * in this activity yet, which makes onRotationDone ask the server.
     */
    long lastTimestamp = 0;
    /**
     * Counts the refusal toasts shown in onRotationDone; after three, refused spins still happen
     * but without a toast.
     */
    int refuseCount = 0;

    /**
     * This method encrypt dataObject and save that in database
     */
    private void saveDataObject() {
        // Serialises dataObject, encrypts it with a key made from the first 16 characters of the
        // hash of a Base64-encoded fixed phrase, and stores the encoded result through
        // saveSpinData. loadDataObject derives the same key, so the two must change together. Any
        // failure is only printed, leaving the previously stored copy in place.
        try {
            String fromPassword = Base64.encodeToString("test your chance".getBytes(), Base64.NO_WRAP);
            Encryptor encryptor = new Encryptor(Encryptor.hash(fromPassword).substring(0, 16));
            byte[] encryptedData = encryptor.encrypt(dataObject.toString());
            String dataStr = Encryptor.encode(encryptedData);
            saveSpinData(dataStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns saved device in shared preference.
     * Used in api request
     *
     * @return String
     */
    private String getDevice() {
        // Reads the "device" entry of the "beporsim" preferences, or an empty string when it was
        // never set; sendGameRequest and sendChanceRequest post it as the device parameter.
        SharedPreferences pref = getSharedPreferences("beporsim", MODE_PRIVATE);
        return pref.getString("device", "");
    }

    /**
     * This method get points from database
     */
    private int getPoints() {
        // The balance is kept as text in setting 10. Nothing here handles a missing setting row or
        // a non-numeric value, so either makes the call throw.
        DatabaseHelper db = new DatabaseHelper(this);

        int point;
        Setting balanceSetting = db.getSettingById(10);
        point = Integer.parseInt(balanceSetting.getValue());

        db.close();
        return point;
    }

    /**
     * This method delete all stored data from database
     */
    private void clearStoredData() {
        // Removes the stored tables through DatabaseHelper; restartToWelcome calls it after a 401
        // response, before opening WelcomeActivity.
        DatabaseHelper db = new DatabaseHelper(this);
        db.deleteAllTables();

        db.close();
    }

    /**
     * This method decrypt userId from database
     *
     * @return String
     */
    private String getStoredUserId() {

        // Setting 8 holds the encrypted user id, which is decrypted with a key from the first 16
        // characters of the hash of KeyProvider.userKey(). If decryption fails, the stored,
        // still-encrypted value is returned unchanged, and sendGameRequest embeds whatever comes
        // back.
        DatabaseHelper db = new DatabaseHelper(this);
        Setting setting8 = db.getSettingById(8);

        String id = setting8.getValue();
        db.close();

        try {
            // DecryptCode KEY
            String decryptedKey = KeyProvider.userKey();
            Encryptor encryptor = new Encryptor(Encryptor.hash(decryptedKey).substring(0, 16));
            id = new String(encryptor.decrypt(id));
            Log.d("getUserId", id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * @return string (like yyyy-mm-dd)
     */
    private static String getCurrentDate() {
        // Formats the device's current time with DATE_PATTERN in the default time zone; canAddCard
        // compares it with the day of the last card's timestamp.
        Calendar myTime = Calendar.getInstance(Locale.ENGLISH);
        Date currentTime = myTime.getTime();
        String date = new SimpleDateFormat(DATE_PATTERN).format(currentTime);
        Log.d("getCurrentDate", date);
        return date;
    }

    /**
     * Returns current week
     *
     * @return int
     */
    private static int getCurrentWeek() {
        // Week number from the device calendar, moved forward by one on Saturday. With the
        // Sunday-first week of Locale.ENGLISH, a Saturday therefore reports the same number as the
        // days that follow it, so a game week runs Saturday to Friday.
        Calendar myTime = Calendar.getInstance(Locale.ENGLISH);
        int week = myTime.get(Calendar.WEEK_OF_YEAR);
        int day = myTime.get(Calendar.DAY_OF_WEEK);
        // Example: a Saturday with WEEK_OF_YEAR 20 returns 21, the same value as the next day,
        // which already has WEEK_OF_YEAR 21.
        if (day == Calendar.SATURDAY) week++;

        Log.d("getCurrentWeek", "week = " + String.valueOf(week));
        Log.d("getCurrentWeek", "day = " + String.valueOf(day));
        return week;
    }

    /**
     * Gets device time zone
     *
     * @return String
     */
    private static String getTimeZone() {
        // Time zone ID of the device, stored in the data object when it is created; onCreate
        // resets the game when the stored ID no longer matches.
        Calendar myTime = Calendar.getInstance(Locale.ENGLISH);
        String timeZone = myTime.getTimeZone().getID();
        Log.d("getTimeZone", timeZone);
        return timeZone;
    }

    /**
     * Gets device time in timestamp(second)
     *
     * @return long
     */
    private static long getCurrentTimeSeconds() {
        // Device clock in whole seconds. It is used for card times and modify values and is
        // compared with server timestamps, so every timestamp in this class is in seconds, not
        // milliseconds.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Shows claim dialog
     */
    private void showClaimDialog() {

        // Disable shake detection
        ShakeDetector.stop();

        // Offered only when exactly three matching cards can be claimed. The positive button only
        // dismisses the dialog and resumes shake detection, so more cards can still be collected;
        // only the negative button calls claimCards. cancelable(false) forces a choice between the
        // two buttons.
        new MaterialDialog.Builder(Spinner1Activity.this)
                .title(R.string.spin_dialog_claim_3_title)
                .titleGravity(GravityEnum.END)
                .contentLineSpacing(2.0f)
                .content(R.string.spin_dialog_claim_3_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.spin_dialog_claim_3_ok)
                .negativeText(R.string.spin_dialog_claim_3_no)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(typeface, typeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ShakeDetector.start();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ShakeDetector.start();
                        claimCards();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Shows a dialog that notifies user to set device current date
     */
    private void showWrongDateDialog() {

        // Disable shake detection
        ShakeDetector.stop();

        // Shown when the device and server clocks differ by 30 minutes or more. The only button
        // resumes shake detection, opens the system date settings and closes this activity; no
        // card is stored.
        new MaterialDialog.Builder(Spinner1Activity.this)
                .title(R.string.spin_dialog_wrong_date_title)
                .titleGravity(GravityEnum.END)
                .contentLineSpacing(2.0f)
                .content(R.string.spin_dialog_wrong_date_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.spin_dialog_wrong_date_ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        ShakeDetector.start();
                        // Open device date setting page
                        startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                        finish();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Shows refresh dialog
     */
    private void showRefreshDialog() {

        // Disable shake detection
        ShakeDetector.stop();

        // Confirms spending points to remove the newest card. The positive button resumes shake
        // detection and calls sendChanceRequest.
        new MaterialDialog.Builder(Spinner1Activity.this)
                .title(R.string.spin_dialog_refresh_title)
                .titleGravity(GravityEnum.END)
                .contentLineSpacing(2.0f)
                .content(R.string.spin_dialog_refresh_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.spin_dialog_refresh_ok)
                .negativeText(R.string.spin_dialog_refresh_cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(typeface, typeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ShakeDetector.start();
                        sendChanceRequest();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Shows spin guide...
     */
    private void showSpinGuide() {

        // Disable shake detection
        ShakeDetector.stop();

        // Fullscreen guide with a transparent window background. requestFeature is called before
        // setContentView, as Android requires for window features.
        final Dialog guideDialog = new Dialog(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        guideDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        guideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        guideDialog.setContentView(R.layout.layout_dialog_spin_guide);

        TextView tvSpinGuideDesc1 = (TextView) guideDialog.findViewById(R.id.tvSpinGuideDesc1);
        TextView tvSpinGuideDesc2 = (TextView) guideDialog.findViewById(R.id.tvSpinGuideDesc2);
        TextView tvSpinGuideDesc3 = (TextView) guideDialog.findViewById(R.id.tvSpinGuideDesc3);
        TextView tvSpinGuideDesc4 = (TextView) guideDialog.findViewById(R.id.tvSpinGuideDesc4);
        TextView tvSpinGuideDesc5 = (TextView) guideDialog.findViewById(R.id.tvSpinGuideDesc5);
        TextView btnSpinGuideDesc1 = (TextView) guideDialog.findViewById(R.id.btnSpinGuideDesc1);
        TextView btnSpinGuideDesc2 = (TextView) guideDialog.findViewById(R.id.btnSpinGuideDesc2);
        TextView btnSpinGuideDesc3 = (TextView) guideDialog.findViewById(R.id.btnSpinGuideDesc3);
        TextView btnSpinGuideDesc4 = (TextView) guideDialog.findViewById(R.id.btnSpinGuideDesc4);
        TextView btnSpinGuideDesc5 = (TextView) guideDialog.findViewById(R.id.btnSpinGuideDesc5);
        TextView btnSpinGuideClose = (TextView) guideDialog.findViewById(R.id.btnSpinGuideClose);

        tvSpinGuideDesc1.setTypeface(typeface);
        tvSpinGuideDesc2.setTypeface(typeface);
        tvSpinGuideDesc3.setTypeface(typeface);
        tvSpinGuideDesc4.setTypeface(typeface);
        tvSpinGuideDesc5.setTypeface(typeface);
        btnSpinGuideDesc1.setTypeface(typeface);
        btnSpinGuideDesc2.setTypeface(typeface);
        btnSpinGuideDesc3.setTypeface(typeface);
        btnSpinGuideDesc4.setTypeface(typeface);
        btnSpinGuideDesc5.setTypeface(typeface);
        btnSpinGuideClose.setTypeface(typeface);

        btnSpinGuideClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.dismiss();
            }
        });

        // Restarting shake detection in onDismiss, not in the close button, covers every way the
        // dialog can close, including the back key.
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ShakeDetector.start();
            }
        });

        guideDialog.show();
    }

    /**
     * Restart activity when because of user not-signed
     */
    private void restartToWelcome() {
        // Show loading dialog
        progressDialog.setCancelable(false);
        // setContentView follows show() because ProgressDialog installs its own layout when it is
        // first shown, which would replace a layout set earlier; the request methods repeat the
        // same order.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // After 1500 ms, resets the notification period to 1 and re-arms the recurring alarm,
        // clears the tables, marks the user signed out, and starts WelcomeActivity with NEW_TASK
        // and CLEAR_TASK so the existing back stack is discarded.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getApplicationContext());

                // Delete all tables
                clearStoredData();

                // update isUserSigned value
                setUserSigned(false);

                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                progressDialog.hide();
            }
        }, 1500);
    }

    /**
     * Returns a copy of the array without the element at index
     *
     * @param arr   array
     * @param index remove at index
     * @return array after removeAt
     */
    private JSONArray withoutIndex(JSONArray arr, int index) {
        // Builds a new array instead of removing in place; index 2 of [a, b, c] yields [a, b]. An
        // index outside 0..length-1 copies every element, and a failure part-way returns the
        // elements copied so far.
        JSONArray newArr = new JSONArray();
        try {
            for (int i = 0; i < arr.length(); i++) {
                if (i != index) {
                    newArr.put(arr.get(i));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newArr;
    }

    /**
     * Claims cards
     * <p/>
     * // Save dataObject
     * // Increase points
     * // Notify user
     *
     * @param cards String
     */
    private void sendGameRequest(String cards) {
        String tag_json_obj = "json_obj_req_game";

        String url = AppController.currentBaseUrl + "/game/card";

        // Show loading dialog
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Settings 1 and 2 are combined with KeyProvider.apiKey() by Encryptor.encrypt into the
        // "key" parameter; sendChanceRequest builds the same parameter the same way.
        DatabaseHelper db = new DatabaseHelper(this);

        Setting setting1 = db.getSettingById(1);
        String email = setting1.getValue();

        Setting setting2 = db.getSettingById(2);
        String password = setting2.getValue();

        db.close();

        String device = getDevice();
        Log.d("sendGameRequest()", "device = " + device);
        Log.d("sendGameRequest()", "cards = " + cards);

        try {
            Random rnd = new Random();
            // The cards payload is layered. "<userId>_<codes>" is Base64-encoded, the current
            // epoch seconds are prefixed, and the whole is Base64-encoded again. Three random
            // numbers from 101 to 999 (nextInt(899) + 101, so always three digits each) are then
            // prepended before encryption with KeyProvider.drawKey(). For codes "www" the
            // plaintext is nine random digits followed by Base64 of the seconds plus Base64 of
            // "<userId>_www".
            String gameData = getStoredUserId() + "_" + cards;
            String encodedGame = Base64.encodeToString(gameData.getBytes(), Base64.NO_WRAP);
            String gameStr = Base64.encodeToString((System.currentTimeMillis() / 1000L + encodedGame).getBytes(), Base64.NO_WRAP);
            String surroundedGame = (rnd.nextInt(899) + 101) + "" + (rnd.nextInt(899) + 101) + "" + (rnd.nextInt(899) + 101) + gameStr;
            Encryptor encryptor = new Encryptor(KeyProvider.drawKey());
            byte[] encryptedBytes = encryptor.encrypt(surroundedGame);

            cards = Encryptor.encode(encryptedBytes);
            Log.d("sendGameRequest()", "cards[encoded] = " + cards);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the payload ends the method with a retry toast before
            // any request is queued.
            showToast(R.string.try_again);
            return;
        }

        // Post params to be sent to the server
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", Encryptor.encrypt(KeyProvider.apiKey(), email, password));
        params.put("device", device);
        params.put("cards", cards);

        // Both callbacks hide the loading dialog. The success path passes the body to
        // handleGameCardResponse; the error path only shows a toast and logs an Answers event.
        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendGameRequest()", response.toString());

                        progressDialog.hide();

                        handleGameCardResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendGameRequest()", "Error: " + error.getMessage());
                showToast(R.string.error_communicating);
                progressDialog.hide();

                // Log
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SpinActivity")
                        .putCustomAttribute("Request", "Game/Card"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Same fixed User-agent header as the time and chance requests.
                headers.put("User-agent", "Quizgame (+http://quizgame.example)");
                return headers;
            }
        };

        // Zero retries with AppController.mediumTimeoutMs as the timeout, so a timed-out claim is
        // reported as a communication error and is not resent.
        int maxRetries = 0;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(AppController.mediumTimeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Shows point dialog when request returns 0 status
     *
     * @param point     message
     * @param shareText share
     */
    private void showPointDialog(String point, final String shareText) {

        // Disable shake detection
        ShakeDetector.stop();

        // Shown after a successful claim, with the server's message as content. The positive
        // button closes the activity; the neutral button opens the system share chooser with the
        // server's share text as plain text.
        new MaterialDialog.Builder(Spinner1Activity.this)
                .title(R.string.spin_dialog_point_title)
                .titleGravity(GravityEnum.END)
                .contentLineSpacing(2.0f)
                .content(point)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.spin_dialog_point_ok)
                .neutralText(R.string.spin_share_title)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .neutralColorRes(R.color.ColorSpinShare)
                .typeface(typeface, typeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ShakeDetector.start();
                        finish();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ShakeDetector.start();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.spin_share_title)));
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Handle time response
     *
     * @param response JSONObject
     */
    private void handleTimeResponse(JSONObject response) {
        // Expects {"time":{"timestamp":seconds}}. A body without it is read as
        // {"error":{"msg","status"}} and only logged; a body with neither shape shows a retry
        // toast and closes the activity.
        try {
            // parsing json object
            JSONObject obj = response.getJSONObject("time");

            long timestamp = obj.getLong("timestamp");
            long deviceTimestamp = getCurrentTimeSeconds();
            // The device and server clocks must agree within 1800 s (30 min). For example, server
            // 1000 and device 2900 give a diff of 1900, so the wrong-date dialog appears instead
            // of a card. The server value, not the device one, goes to addCard and is kept in
            // lastTimestamp for later spins.
            long diff = Math.abs(getCurrentTimeSeconds() - timestamp);

            lastTimestamp = timestamp;

            Log.d("parseTimeJson", "timestamp => " + timestamp + " deviceTimestamp => " + deviceTimestamp);
            Log.d("parseTimeJson", "diff => " + diff);

            // Add card and notify user if error
            if (diff < 1800) {
                addCard(timestamp);
            } else {
                // Show Wrong date dialog
                showWrongDateDialog();
            }

        } catch (JSONException e) {
            // JSON error
            try {
                JSONObject obj = response.getJSONObject("error");
                // parsing json object
                String message = obj.getString("msg");
                String status = obj.getString("status");

                Log.d("parseUMatchesJson-error", "msg = " + message + "\nstatus = " + status);

                // Log
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SpinActivity")
                        .putCustomAttribute("Request", "Time")
                        .putCustomAttribute("Msg", message)
                        .putCustomAttribute("Status", status));

            } catch (JSONException e1) {
                showToast(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
                finish();
            }
        }
    }

    /**
     * Shows the spun colour in the next free slot first, and only then checks canAddCard with the
     * given server timestamp. An accepted card is appended with the device time and stored, and
     * later spins switch to the uniform wheel. A refused card flips back and its image is removed
     * 500 ms later, so the player still sees what the wheel landed on.
     */
    private boolean addCard(long timestamp) {
        boolean isSaved = false;
        try {

            JSONArray cards;
            cards = dataObject.getJSONArray("cards");

            // At most six cards, one per flipper slot; the current length is the index of the free
            // slot. With six cards already stored nothing is shown and false is returned.
            if (cards.length() < 6) {
                final ImageView image = new ImageView(this);
                int drawableCard = getCardDrawable(cardColor);
                image.setImageResource(drawableCard);

                cardFlippers[cards.length()].addView(image);
                FlipAnimator.flipTransition(cardFlippers[cards.length()], FlipAnimator.FlipDirection.LEFT_RIGHT);
                if (canAddCard(timestamp, dataObject)) {

                    // Answers event records the spin source and submit 1 for a stored card; the
                    // refused branch sends submit 0.
                    Answers.getInstance().logCustom(new CustomEvent("Charkhone")
                            .putCustomAttribute("type", cardType)
                            .putCustomAttribute("submit", 1));

                    JSONObject json = new JSONObject();
                    json.put("color", cardColor);
                    json.put("id", cardId);
                    // The stored time is device seconds, while canAddCard was just given the
                    // server's; later canAddCard calls compare against this stored device time.
                    json.put("time", getCurrentTimeSeconds());
                    cards.put(json);

                    // A fourth card raises the target from three to six, so canClaimCards then
                    // waits for six matching cards.
                    if (cards.length() == 4) {
                        dataObject.put("type", typeSix);
                        Log.d("putCartInDataObject", "type changed to 6");
                    }

                    // last and modify are refreshed. onCreate later treats a modify value in the
                    // future as a sign the device clock moved back, and resets the game.
                    dataObject.put("last", getCurrentDate());
                    dataObject.put("modify", getCurrentTimeSeconds());
                    updateClaimButton();
                    updateRefreshButton();
                    saveDataObject();

                    isSaved = true;

                    // Turn this on for fake animation
                    rotateFake = true;
                } else {
                    isSaved = false;

                    Answers.getInstance().logCustom(new CustomEvent("Charkhone")
                            .putCustomAttribute("type", cardType)
                            .putCustomAttribute("submit", 0));

                    // For a refused card, after 500 ms the slot flips back and the temporary image
                    // is removed; cards.length() still points at the same slot because nothing was
                    // appended.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            FlipAnimator.flipTransition(cardFlippers[cards.length()], FlipAnimator.FlipDirection.LEFT_RIGHT);
                            cardFlippers[cards.length()].removeView(image);
                        }
                    }, 500);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isSaved = false;
        }

        return isSaved;
    }

    /**
     * Check user can play spin
     *
     * @param context Context
     * @return true/false
     */
    public static boolean canPlaySpin(Context context) {
        // Static check for other screens that works on the stored copy, not on an activity's
        // dataObject. No stored data or a changed week gives true. Otherwise the device time must
        // pass canAddCard and the stored cards must all share one colour. Because
        // allCardsSameColorIn returns false for an empty list, a current-week state with no cards
        // gives false.
        JSONObject data = loadDataObject(context);
        if (data != null) {
            try {
                int week = data.getInt("week");
                // A JSONException on "week" falls through to the remaining checks instead of
                // returning.
                if (week != getCurrentWeek()) {
                    Log.d("userCanPlaySpin", "week was changed! - true");
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            long timestamp = getCurrentTimeSeconds();
            if (!canAddCard(timestamp, data)) {
                Log.d("userCanPlaySpin", "user can't submit card - false");
                return false;
            }

            if (!allCardsSameColorIn(data)) {
                Log.d("userCanPlaySpin", "cards's color are not same - false");
                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Returns device date from a timestamp provideds
     *
     * @param timestamp timestamp in seconds
     * @return date
     */
    private static String formatDate(long timestamp) {
        // Converts epoch seconds to a DATE_PATTERN day in the device's default time zone, so the
        // result lines up with getCurrentDate.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp * 1000L);
        String date = DateFormat.format(DATE_PATTERN, cal).toString();
        Log.d("getTimestampDate", date);
        return date;
    }

    /**
     * Read saved json object string and
     * decrypt and create json object and return it
     *
     * @param context Context
     * @return JSONObject
     */
    private static JSONObject loadDataObject(Context context) {
        // Reverses saveDataObject with the same derived key. Returns null both when setting 19 is
        // missing or empty and when decryption or JSON parsing fails; onCreate treats either case
        // as a new game.
        try {
            String fromPassword = Base64.encodeToString("test your chance".getBytes(), Base64.NO_WRAP);
            Encryptor encryptor = new Encryptor(Encryptor.hash(fromPassword).substring(0, 16));
            String storedData = readStoredData(context);
            if (!storedData.equals("")) {
                String uncryptedStr = new String(encryptor.decrypt(storedData));
                return new JSONObject(uncryptedStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves user balance
     *
     * @param point new balance
     */
    private void saveBalance(int point) {
        // Overwrites the balance in setting 10, creating a row named "balance" when it is missing.
        // Callers pass the new total, e.g. getPoints() 50 plus 20 won gives 70.
        DatabaseHelper db = new DatabaseHelper(this);

        // Save localy
        Setting setting = db.getSettingById(10);
        if (setting == null) {
            db.addSetting(new Setting(10, "balance", String.valueOf(point)));
        } else {

            setting.setValue(String.valueOf(point));

            // updating settingItem
            db.updateSetting(setting);
        }
        db.close();
    }

    /**
     * Rotates wheel with animation
     *
     * @param type Wheel rotation type
     */
    private void rotateWheel(String type) {
        // The landing card and the total degrees come from getRotateDegree. Duration uses integer
        // arithmetic on whole turns: 4095 degrees gives 4095 / 360 = 11, then 11 * 300 = 3300 ms.
        // cardType is recorded for the Answers events that addCard sends.
        int rotateDegree = getRotateDegree();
        int duration = rotateDegree / 360 * 300;
        colorWheel.rotate(rotateDegree, duration);

        cardType = type;
    }

    /**
     * Handles game card response
     *
     * @param response JSONObject
     */
    private void handleGameCardResponse(JSONObject response) {
        // Expects {"game_card":{"msg","status","point","share"}}. Status 0 starts a fresh game
        // state, stores it, adds point to the balance and shows the point dialog; any other status
        // only shows msg as a toast.
        try {
            // parsing json object
            JSONObject obj = response.getJSONObject("game_card");
            String msg = obj.getString("msg");
            String status = obj.getString("status");

            Log.d("parseGameCardJson()", "msg = " + msg + "\nstatus = " + status);

            int statusCode = Integer.parseInt(status);

            if (statusCode == 0) {
                // The new empty state is saved before the balance is raised, so the claimed cards
                // are gone from storage before the reward is applied.
                dataObject = generateDefaultData();
                saveDataObject();
                int point = obj.getInt("point");
                saveBalance(getPoints() + point);

                // Show Dialog
                showPointDialog(msg, obj.getString("share"));
            } else {
                showToastText(msg);
            }
        } catch (JSONException e) {
            // JSON error
            try {
                JSONObject obj = response.getJSONObject("error");
                // parsing json object
                String message = obj.getString("msg");
                String status = obj.getString("status");

                Log.d("parseSyncJson()-error", "msg = " + message + "\nstatus = " + status);

                // Log
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SpinActivity")
                        .putCustomAttribute("Request", "Game/Card")
                        .putCustomAttribute("Msg", message)
                        .putCustomAttribute("Status", status));

                // An {"error"} body with status 401 signs the user out through restartToWelcome;
                // other error statuses are shown as a toast. A body with neither shape shows a
                // retry toast.
                if (Integer.parseInt(status) == 401) {
                    restartToWelcome();
                } else {
                    showToastText(message);
                }

            } catch (JSONException e1) {
                showToast(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
            }
        }
    }

    /**
     * Check user can submit card
     *
     * @param timestamp current timestamp
     * @return true/false
     */
    private static boolean canAddCard(long timestamp, JSONObject jsonObject) {
        // Decides from the last stored card only, and an empty list gives true. Otherwise the
        // given time must be at or after that card's time, at least 36000 s (10 h) later, and that
        // card's day must differ from today's device date. Example: last card at 08:00, check at
        // 20:00 the same day: 12 h passes but the dates match, so false. Check at 05:00 the next
        // day: 21 h and a new date, so true.
        try {
            JSONArray cards;
            cards = jsonObject.getJSONArray("cards");

            if (cards.length() > 0) {

                JSONObject cardObject = cards.getJSONObject(cards.length() - 1);

                long lastTimestamp = cardObject.getLong("time");
                // Filter time
                if (timestamp >= lastTimestamp) {

                    // 10 hour(36000) limitation
                    if ((timestamp - lastTimestamp) < 36000) {
                        // Returning here, or reaching the end with a time earlier than the last
                        // card or a JSON error, means no card may be added.
                        return false;
                    }

                    // Format last timestamp
                    String lastDate = formatDate(lastTimestamp);

                    // Compare last and current date
                    return !lastDate.equals(getCurrentDate());
                }
            } else {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks all cards match or not
     *
     * @param checkLast skip check for last card
     * @return true false
     */
    private boolean allCardsSameColor(boolean checkLast) {
        // Compares each card's colour with the first one. With checkLast true the newest card is
        // left out, which lets updateRefreshButton ask whether everything before the newest card
        // matched. Fewer than two cards gives false, while two cards with checkLast true compare
        // nothing and give true.
        try {
            JSONArray cards = dataObject.getJSONArray("cards");
            if (cards.length() > 1) {

                int length = checkLast ? cards.length() - 1 : cards.length();
                JSONObject firstCard = cards.getJSONObject(0);
                String color1 = firstCard.getString("color");
                for (int i = 1; i < length; i++) {
                    JSONObject nextCard = cards.getJSONObject(i);
                    String color = nextCard.getString("color");
                    if (color.equals(color1)) {
                        color1 = color;
                    } else {
                        return false;
                    }
                }

                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * @param color String
     * @return drawable
     */
    private int getCardDrawable(String color) {
        // Maps a colour name to its card image. Any name not listed, "RED" included, falls through
        // to the red image at the end.
        if (color.equals("WHITE")) {
            return R.drawable.spin_cart_white;
        } else if (color.equals("BROWN")) {
            return R.drawable.spin_cart_brown;
        } else if (color.equals("GOLD")) {
            return R.drawable.spin_cart_gold;
        } else if (color.equals("RED_1")) {
            return R.drawable.spin_cart_red;
        } else if (color.equals("PURPLE")) {
            return R.drawable.spin_cart_purple;
        } else if (color.equals("BLUE")) {
            return R.drawable.spin_cart_blue;
        } else if (color.equals("GREEN")) {
            return R.drawable.spin_cart_green;
        }
        return R.drawable.spin_cart_red;
    }

    /**
     * Read stored spin data from database
     *
     * @param context Contex
     * @return data
     */
    private static String readStoredData(Context context) {
        // Returns setting 19's value, or "" when the row is missing: the NullPointerException from
        // a null setting is caught and turned into the empty string that loadDataObject checks
        // for.
        String data;
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            Setting setting = db.getSettingById(19);
            data = setting.getValue();
            db.close();
        } catch (NullPointerException e) {
            data = "";
        }

        return data;
    }

    /**
     * Shows a toast with above message
     *
     * @param msgID int
     */
    private void showToast(int msgID) {
        // Sets the bundled typeface on the toast's android.R.id.message view before showing it;
        // showToastText does the same for text supplied by the server.
        Toast toast = Toast.makeText(getApplicationContext(), msgID, Toast.LENGTH_LONG);
        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setTypeface(typeface);
        toast.show();
    }

    /**
     * Handles game chance response
     *
     * @param response JSONObject
     */
    private void handleChanceResponse(JSONObject response) {
        // Expects {"game_chance":{"msg","status","point"}}. On status 0 the cost is subtracted
        // from the balance, refresh is disabled, the newest card is removed and the state stored,
        // and rotateFake is cleared so the next spin uses the weighted wheel again. Error handling
        // matches handleGameCardResponse, including the 401 sign-out.
        try {
            // parsing json object
            JSONObject obj = response.getJSONObject("game_chance");
            String msg = obj.getString("msg");
            String status = obj.getString("status");

            Log.d("parseChanceJson()", "msg = " + msg + "\nstatus = " + status);

            int statusCode = Integer.parseInt(status);

            if (statusCode == 0) {
                int point = obj.getInt("point");
                saveBalance(getPoints() - point);

                refreshButton.setEnabled(false);
                removeLastCard();

                // Turn this off for fake animation
                rotateFake = false;
            } else {
                showToastText(msg);
            }
        } catch (JSONException e) {
            // JSON error
            try {
                JSONObject obj = response.getJSONObject("error");
                // parsing json object
                String message = obj.getString("msg");
                String status = obj.getString("status");

                Log.d("parseChanceJson()-error", "msg = " + message + "\nstatus = " + status);

                // Log
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SpinActivity")
                        .putCustomAttribute("Request", "Game/Chance")
                        .putCustomAttribute("Msg", message)
                        .putCustomAttribute("Status", status));

                if (Integer.parseInt(status) == 401) {
                    restartToWelcome();
                } else {
                    showToastText(message);
                }

            } catch (JSONException e1) {
                showToast(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
            }
        }
    }

    /**
     * Change user is signed status
     *
     * @param status status
     */
    private void setUserSigned(boolean status) {
        // Writes the isUserSigned flag to the "beporsim" preferences with apply(), which writes to
        // disk asynchronously.
        SharedPreferences prefs = getSharedPreferences("beporsim", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isUserSigned", status);
        editor.apply();
    }

    /**
     * @param color String
     * @return code string
     */
    private String colorCode(String color) {
        // One-letter codes posted to /game/card; e.g. three GOLD cards give "yyy". Names not
        // listed return null, which makes getCardsCode return null.
        if (color.equals("WHITE")) {
            return "w";
        } else if (color.equals("BROWN")) {
            return "c";
        } else if (color.equals("GOLD")) {
            return "y";
        } else if (color.equals("RED")) {
            return "r";
        } else if (color.equals("PURPLE")) {
            return "p";
        } else if (color.equals("BLUE")) {
            return "b";
        } else if (color.equals("GREEN")) {
            return "g";
        }
        return null;
    }

    /**
     * Checks all cards match or not
     *
     * @param object json object
     * @return true false
     */
    private static boolean allCardsSameColorIn(JSONObject object) {
        // Static counterpart of allCardsSameColor(false) that works on any JSONObject, for
        // canPlaySpin. A single card counts as matching; an empty list or a JSON error gives
        // false.
        try {
            JSONArray cards = object.getJSONArray("cards");
            if (cards.length() > 0) {

                int length = cards.length();
                JSONObject firstCard = cards.getJSONObject(0);
                String color1 = firstCard.getString("color");
                for (int i = 1; i < length; i++) {
                    JSONObject nextCard = cards.getJSONObject(i);
                    String color = nextCard.getString("color");
                    if (color.equals(color1)) {
                        color1 = color;
                    } else {
                        return false;
                    }
                }

                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Save spin data
     *
     * @param json encrypted data
     */
    private void saveSpinData(String json) {
        // Inserts or updates the encrypted state in setting 19 under the name "spin";
        // readStoredData reads the same id.
        DatabaseHelper db = new DatabaseHelper(this);

        Setting setting = db.getSettingById(19);
        if (setting == null) {
            db.addSetting(new Setting(19, "spin", json));
        } else {

            setting.setValue(json);

            // updating settingItem
            db.updateSetting(setting);
        }

        db.close();
    }

    /**
     * Shows a toast with above message
     *
     * @param message String
     */
    private void showToastText(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setTypeface(typeface);
        toast.show();
    }

    /**
     * Gets server time (timestamp)
     */
    private void sendTimeRequest() {
        // Posts an empty parameter map to /time, and handleTimeResponse then decides whether the
        // landed card is stored. There are no retries, as with the other requests, so a timeout
        // shows the communication-error toast and no card is added.
        String tag_json_obj = "json_obj_req_time";

        String url = AppController.currentBaseUrl + "/time";

        // Show loading dialog
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Post params to be sent to the server
        HashMap<String, String> params = new HashMap<String, String>();

        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendTimeRequest()", response.toString());

                        progressDialog.hide();

                        handleTimeResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendTimeRequest()", "Error: " + error.getMessage());
                showToast(R.string.error_communicating);
                progressDialog.hide();

                // Log
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SpinActivity")
                        .putCustomAttribute("Request", "Time"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "Quizgame (+http://quizgame.example)");
                return headers;
            }
        };

        int maxRetries = 0;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(AppController.mediumTimeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Claims cards if all of them have the same color
     */
    private void claimCards() {
        // Re-checks canClaimCards at send time, so the claim dialog's button cannot submit a set
        // that no longer qualifies. Only three- or six-letter codes are sent, matching the two
        // claimable sizes.
        if (canClaimCards()) {
            /**
             * w for white - p for purple -b for blue -y for yellow -c for Caramel -g
             * for green -r for red
             */
            String cardCode = getCardsCode();
            Log.d("gameAction", "canClaimCards =>" + canClaimCards());
            Log.d("gameAction", "cards =>" + cardCode);
            if (cardCode.length() == 3 || cardCode.length() == 6) {
                sendGameRequest(cardCode);
            } else {
                showToast(R.string.try_again);
            }
        } else {
            showToast(R.string.spin_cards_arent_same);
        }
    }

    /**
     * Gets chance using coin (type=1)
     */
    private void sendChanceRequest() {
        // Posts type "1" to /game/chance with the same key and device parameters as
        // sendGameRequest; on success handleChanceResponse removes the newest card.
        String tag_json_obj = "json_obj_req_change";

        String url = AppController.currentBaseUrl + "/game/chance";

        // Show loading dialog
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper db = new DatabaseHelper(this);

        Setting setting1 = db.getSettingById(1);
        String email = setting1.getValue();

        Setting setting2 = db.getSettingById(2);
        String password = setting2.getValue();

        db.close();

        String device = getDevice();

        // Post params to be sent to the server
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", Encryptor.encrypt(KeyProvider.apiKey(), email, password));
        params.put("device", device);
        params.put("type", "1");

        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendChanceRequest()", response.toString());

                        progressDialog.hide();

                        handleChanceResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendChanceRequest()", "Error: " + error.getMessage());
                showToast(R.string.error_communicating);
                progressDialog.hide();

                // Log
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SpinActivity")
                        .putCustomAttribute("Request", "Game/Chance"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "Quizgame (+http://quizgame.example)");
                return headers;
            }
        };

        int maxRetries = 0;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(AppController.mediumTimeoutMs, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Provides random number generator.
     *
     * @return int
     */
    private int generateRandomNumber() {

        // Chooses the landing card and stores its id and colour in cardId and cardColor for
        // addCard. rotateFake selects the distribution: uniform while it is set, weighted
        // otherwise.
        Log.d("generateRandomNumber", "isRotateFake = " + rotateFake);

        if (rotateFake) {

            final Random random = new Random();
            // Uniform: each of ids 1 to 8 has probability 1/8, so red, which is both id 4 and id
            // 8, comes up 2/8 of the time.
            int number = random.nextInt(8) + 1;
            if (number == 1) {
                cardId = 1;
                cardColor = "WHITE";
            } else if (number == 2) {
                cardId = 2;
                cardColor = "BROWN";
            } else if (number == 3) {
                cardId = 3;
                cardColor = "GOLD";
            } else if (number == 4) {
                cardId = 4;
                cardColor = "RED";
            } else if (number == 5) {
                cardId = 5;
                cardColor = "PURPLE";
            } else if (number == 6) {
                cardId = 6;
                cardColor = "BLUE";
            } else if (number == 7) {
                cardId = 7;
                cardColor = "GREEN";
            } else {
                cardId = 8;
                cardColor = "RED";
            }

            return cardId;
        }

        // Original
        final Random random = new Random();
        // Weighted over 1..128: ids 1, 2, 4, 5, 6, 7 and 8 cover 17 values each, while GOLD (id 3)
        // covers only 9 (35 to 43). GOLD therefore has 9/128, about 7%, and red, as ids 4 and 8,
        // has 34/128.
        int number = random.nextInt(128) + 1;
        if (number <= 17) {
            cardId = 1;
            cardColor = "WHITE";
        } else if (number <= 34) {
            cardId = 2;
            cardColor = "BROWN";
        } else if (number <= 43) {
            cardId = 3;
            cardColor = "GOLD";
        } else if (number <= 60) {
            cardId = 4;
            cardColor = "RED";
        } else if (number <= 77) {
            cardId = 5;
            cardColor = "PURPLE";
        } else if (number <= 94) {
            cardId = 6;
            cardColor = "BLUE";
        } else if (number <= 111) {
            cardId = 7;
            cardColor = "GREEN";
        } else {
            cardId = 8;
            cardColor = "RED";
        }

        return cardId;
    }

    /**
     * Calculates rotate degree
     *
     * @return int
     */
    private int getRotateDegree() {
        // Degrees are whole turns times 360 plus 45 per card id, so the id alone fixes where the
        // wheel stops. Example: id 3 on a spin where rotationCount goes from 10 to 11 gives 11 *
        // 360 + 3 * 45 = 4095. Because onRotationDone resets the count, a spin normally uses 11
        // turns; the cap of BASE_ROTATION + 10 = 20 only matters when spins run without that
        // reset.
        int randomCardId = generateRandomNumber();
        Log.d("getRotateDegree", "getRotateDegree = " + randomCardId);
        // Rotate wheel
        if (rotationCount < (BASE_ROTATION + 10)) {
            rotationCount++;
        }
        return (rotationCount * 360) + (randomCardId * 45);
    }

    /**
     * Shows last cards that user has found
     */
    private void showLastCards() {
        // Reverse animation
        try {
            // Replays the stored cards into their slots one after another, card i after (i + 1) *
            // 400 ms, so three cards appear at 400, 800 and 1200 ms.
            final JSONArray cards = dataObject.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {

                final int cardIndex = i;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Display last cards
                        String color = null;
                        try {
                            color = cards.getJSONObject(cardIndex).getString("color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d("showLastCards", "i=" + cardIndex + " color = " + color);

                        ImageView image = new ImageView(Spinner1Activity.this);
                        int drawableCard = getCardDrawable(color);
                        image.setImageResource(drawableCard);

                        cardFlippers[cardIndex].addView(image);
                        FlipAnimator.flipTransition(cardFlippers[cardIndex], FlipAnimator.FlipDirection.LEFT_RIGHT);

                        // The refresh button is evaluated only once the last card is shown, and
                        // updateRefreshButton waits another 400 ms before enabling it.
                        if (cardIndex == cards.length() - 1) updateRefreshButton();
                    }
                }, (i + 1) * ANIMATION_DELAY_MS);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove last card from json and ui
     */
    private void removeLastCard() {
        // Flips the newest filled slot back and removes that flipper's child at index 1, then
        // stores a copy of cards without its last element and saves. It needs at least one card,
        // since otherwise the slot index would be -1.
        try {
            JSONArray cards;
            cards = dataObject.getJSONArray("cards");
            FlipAnimator.flipTransition(cardFlippers[cards.length() - 1], FlipAnimator.FlipDirection.LEFT_RIGHT);
            cardFlippers[cards.length() - 1].removeViewAt(1);
            Log.d("removeLastCard", "before cards update => " + cards.toString());
            JSONArray newCards = withoutIndex(cards, cards.length() - 1);
            Log.d("removeLastCard", "after cards update => " + newCards.toString());
            dataObject.put("cards", newCards);

            Log.d("removeLastCard", "after dataObject update => " + dataObject.toString());

            saveDataObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks user can claim cards or not...
     *
     * @return true false
     */
    private boolean canClaimCards() {
        try {
            // Claimable only when the card count equals the stored type (3 at first, 6 after a
            // fourth card) and every card shares one colour. Three BLUE cards with type 3 qualify,
            // but four BLUE cards with type 6 do not yet.
            int type = dataObject.getInt("type");
            JSONArray cards = dataObject.getJSONArray("cards");
            if (cards.length() == type) {
                return allCardsSameColor(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns last color code
     *
     * @return code
     */
    private String getLastColorCode() {
        // Code of the newest card, or null for no cards or an unmapped colour; updateRefreshButton
        // compares it with getFirstColorCode.
        try {
            JSONArray cards = dataObject.getJSONArray("cards");
            if (cards.length() > 0) {
                JSONObject card = cards.getJSONObject(cards.length() - 1);
                String color = card.getString("color");

                return colorCode(color);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns first color code
     *
     * @return code
     */
    private String getFirstColorCode() {
        // Code of the first card, with the same null cases as getLastColorCode.
        try {
            JSONArray cards = dataObject.getJSONArray("cards");
            if (cards.length() > 0) {
                JSONObject card = cards.getJSONObject(0);
                String color = card.getString("color");

                return colorCode(color);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns cards color string code
     *
     * @return code
     */
    private String getCardsCode() {
        // Concatenates one code per card in order, e.g. WHITE, WHITE, WHITE gives "www". Returns
        // null if any colour has no code, if there are no cards, or on a JSON error.
        String cards = "";

        try {
            JSONArray mCards = dataObject.getJSONArray("cards");

            for (int i = 0; i < mCards.length(); i++) {
                JSONObject jsonCard = mCards.getJSONObject(i);
                String color = jsonCard.getString("color");
                String code = colorCode(color);
                if (code != null) {
                    cards += code;
                } else {
                    return null;
                }
            }

            if (cards.equals("")) {
                return null;
            }

            return cards;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This method enables or disables claim button with correct behaviour
     */
    private void updateClaimButton() {
        // Recomputed after each stored card and in onCreate. With exactly three cards the click
        // goes through showClaimDialog, so collecting can continue; with six cards it claims
        // directly. Each time the button is enabled the listener is set again, replacing the
        // previous one.
        boolean canClaim = canClaimCards();
        Log.d("claimAction", "" + canClaim);
        Log.d("claimAction", dataObject.toString());

        if (!canClaim) {
            // Disable claim button
            claimButton.setEnabled(false);

        } else {

            // Enable claim button
            claimButton.setEnabled(true);

            claimButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        JSONArray cards = dataObject.getJSONArray("cards");
                        if (cards.length() == 3) {
                            showClaimDialog();
                        } else {
                            claimCards();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * This method enables or disables refresh button with correct behaviour based on game rules
     */
    private void updateRefreshButton() {
        // Refresh is offered when every card before the newest matches the first and the newest
        // differs from it, e.g. GOLD, GOLD, BLUE. GOLD, GOLD, GOLD, or a single card, keeps it
        // disabled. Enabling waits 400 ms so the card flip finishes first; disabling is immediate.
        String firstCode = getFirstColorCode();
        String lastCode = getLastColorCode();

        if (allCardsSameColor(true) && firstCode != null && lastCode != null && !firstCode.equals(lastCode)) {
            // Delay for no card animation complete
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    refreshButton.setEnabled(true);
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRefreshDialog();
                        }
                    });
                }
            }, ANIMATION_DELAY_MS);

        } else {
            // Disable refresh button
            refreshButton.setEnabled(false);
        }
    }

    /**
     * Generates json data and returns it as default state
     *
     * @return JSONObject
     */
    private JSONObject generateDefaultData() {
        // Fresh state for the current week: no cards, type 3, start, last and modify set to now,
        // plus the device week and time zone that onCreate later compares against.
        JSONObject defaultData = new JSONObject();
        // Fill default data
        try {
            defaultData.put("week", getCurrentWeek());
            defaultData.put("timezone", getTimeZone());
            defaultData.put("start", getCurrentDate());
            defaultData.put("type", typeThree);
            defaultData.put("cards", new JSONArray());
            defaultData.put("last", getCurrentDate());
            defaultData.put("modify", getCurrentTimeSeconds());
            defaultData.put("submit", 0);
            defaultData.put("point", 0);

            Log.d("genereteDefualtJsonData", defaultData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defaultData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spinner1);

        // Adding Toolbar to Main screen
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);
        getSupportActionBar().setTitle("");

        // Initializing
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        colorWheel = (RotatableImageView) findViewById(R.id.ivSpinColors);
        pointerView = (RotatableImageView) findViewById(R.id.ivSpinPointer);
        TextView tvSpinSpin = (TextView) findViewById(R.id.tvSpinSpin); // Title
        claimButton = (Button) findViewById(R.id.btnSpinClaim);
        refreshButton = (Button) findViewById(R.id.btnSpinRefresh);
        TextView btnSpinGuide = (TextView) findViewById(R.id.tvSpinGuide);
        TextView btnSpinSwitch = (TextView) findViewById(R.id.tvSpinSwitch);
        RelativeLayout btnSpinGuideParent = (RelativeLayout) findViewById(R.id.btnSpinGuide);
        RelativeLayout btnSpinSwitchParent = (RelativeLayout) findViewById(R.id.btnSpinSwitch);
        charkhoneLayout = (LinearLayout) findViewById(R.id.llSpinCharkhone);
        progressDialog = new ProgressDialog(this);
        activityHelper = new ConnectivityHelper(this);
        tvSpinSpin.setTypeface(typeface);
        btnSpinGuide.setTypeface(typeface);
        btnSpinSwitch.setTypeface(typeface);
        claimButton.setTypeface(typeface);
        refreshButton.setTypeface(typeface);
        // Six flippers, matching the six-card maximum that addCard enforces.
        cardFlippers = new ViewAnimator[6];
        cardFlippers[0] = (ViewFlipper) findViewById(R.id.vfSpin1);
        cardFlippers[1] = (ViewFlipper) findViewById(R.id.vfSpin2);
        cardFlippers[2] = (ViewFlipper) findViewById(R.id.vfSpin3);
        cardFlippers[3] = (ViewFlipper) findViewById(R.id.vfSpin4);
        cardFlippers[4] = (ViewFlipper) findViewById(R.id.vfSpin5);
        cardFlippers[5] = (ViewFlipper) findViewById(R.id.vfSpin6);


        pointerView.rotate(338, 0);

        btnSpinGuideParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpinGuide();
            }
        });

        btnSpinSwitchParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and opens Spinner2Activity in its place.
                finish();
                Intent intent = new Intent(Spinner1Activity.this, Spinner2Activity.class);
                startActivity(intent);
            }
        });

        /**
         * Call this method after all elements have initialized
         */
        new Handler().postDelayed(new Runnable() {

            public void run() {
                // The shake listener is created 2 s after onCreate and skipped if the activity is
                // already finishing; a shake spins the wheel only while rotationEnabled is set.
                if (isFinishing()) return;
                ShakeDetector.create(Spinner1Activity.this, new ShakeDetector.ShakeListener() {
                    @Override
                    public void onShake() {
                        if (rotationEnabled) {
                            Log.d("OnShake", "Device shaken!");
                            rotateWheel("shake");
                        }
                    }
                });
            }
        }, UI_DELAY_MS);

        /**
         * Rotate click
         */
        pointerView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (rotationEnabled) {
                    // Tapping the pointer starts the same spin as a shake, tagged "button" for the
                    // Answers events.
                    rotateWheel("button");
                }
            }
        });

        /**
         * When wheel rotation done
         */
        colorWheel.setOnRotationDoneListener(new RotatableImageView.OnRotationDoneListener() {
            @Override
            public void onRotationDone(int i) {

                // selectedIndex records the wheel position reported by the view; the card itself
                // is cardColor, chosen before the spin started.
                selectedIndex = i;

                // Enable rotation
                rotationEnabled = true;

                // Ends a spin by re-enabling spinning and resetting the turn count. Without a
                // server time yet, or when the last server time still allows a card, the server is
                // asked for the time and the card may be stored. Otherwise addCard only shows the
                // card and withdraws it, a refusal toast appears for the first three such spins,
                // and later spins use the uniform wheel.
                Log.d("onRotationDone", "selected color => " + cardColor);

                // Reset rotation count
                rotationCount = BASE_ROTATION;

                // Check last time
                if ((lastTimestamp == 0) || canAddCard(lastTimestamp, dataObject)) {
                    // !! Add card
                    sendTimeRequest();
                } else { // Fake card
                    addCard(lastTimestamp);
                    if (refuseCount < 3) {
                        refuseCount++;
                        showToast(R.string.spin_cant_add_cart);
                    }

                    // Turn this on for fake animation
                    rotateFake = true;
                }
            }
        });

        /**
         * When wheel rotating listener
         */
        colorWheel.setOnRotatingListener(new RotatableImageView.OnRotatingListener() {
            @Override
            public void onRotationStart() {
                rotationEnabled = false; // Disable rotation
            }

            @Override
            public void onRotate(int i) {
                selectedIndex = i;
            }
        });

        // Load data
        dataObject = loadDataObject(Spinner1Activity.this);
        // Generate it if not exists
        if (dataObject == null) {
            // No stored state, or one that failed to decrypt or parse, starts a new game.
            dataObject = generateDefaultData();
        }

        /**
         * Checks already stored data for restrictions
         *
         * // Check week starting
         * // Check modify time
         * // Check timezone
         * // Check claim button status
         */
        try {
            // Week of year
            if (dataObject.getInt("week") != getCurrentWeek()) {
                // A new week, as computed by getCurrentWeek, discards the collected cards.
                Log.d("onCreate", "Week changed!");
                // Regenerate data
                dataObject = generateDefaultData();
            }

            // Check modify
            if (dataObject.getInt("modify") > getCurrentTimeSeconds()) {
                // A stored modify time later than the device clock means the clock now reads
                // earlier than at the last save, so the state is reset.
                Log.d("onCreate", "modify is bigger than current :| ");
                // Regenerate data
                dataObject = generateDefaultData();
            }

            // Timezone
            if (!dataObject.getString("timezone").equals(getTimeZone())) {
                // A different device time zone also resets the state.
                Log.d("onCreate", "Timezone changed!");
                // Regenerate data
                dataObject = generateDefaultData();
            }

            // Reached only when no JSON error occurred; the catch branch starts a fresh state
            // instead.
            updateClaimButton();
        } catch (JSONException e) {
            e.printStackTrace();
            // Regenerate data
            dataObject = generateDefaultData();
        }

        // Show last cards
        showLastCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Using account menu because this is back button... !!
        getMenuInflater().inflate(R.menu.menu_account, menu);
        // Inflates the account menu, whose action_back item closes this screen in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with ShakeDetector.create, which the delayed task in onCreate calls.
        ShakeDetector.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Checked after the 2 s delay so the detector is not started if the activity was
                // stopped in the meantime; onStop stops it again.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    ShakeDetector.start();
            }
        }, UI_DELAY_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops shake detection whenever the screen is no longer visible; onResume restarts it.
        ShakeDetector.stop();
    }
}
