/*
 * Runs the sign-in screen: it takes an email or mobile number plus a password, or a Google
 * account, posts them to the backend with Volley and routes the user by the JSON reply. A typed
 * login flows attemptLogin → sendLoginRequest → parseLoginJson → handleLoginUser. A Google login
 * flows startGoogleSignIn → onActivityResult → handleSignInResult → sendGoogleLoginRequest →
 * parseGoogleLoginJson → handleLoginUser. On success, user fields go to numbered rows of the
 * DatabaseHelper settings table and to flags in the "beporsim" SharedPreferences, then the
 * dashboard opens, or the signup screen when no mobile number is on record. A -5 error reply sets
 * a persisted mustUpdate flag, which makes onCreate show the upgrade dialog while it stays set.
 */
package com.miravio.beporsim;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.g.RandomStringGenerator;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are set in onCreate. progressDialog is the one loading dialog reused by attemptLogin
 * and both request methods, and each of their response, error and early-return paths dismisses it.
 */
public class LoginActivity extends Activity {

    /**
     * Passed to startActivityForResult in startGoogleSignIn; onActivityResult only handles results
     * that carry this same value.
     */
    private static final int RC_SIGN_IN = 9001;

    EditText emailField, passwordField;

    ProgressDialog progressDialog;

    /**
     * inputFont styles the two text fields; uiFont styles the buttons, labels, every toast and the
     * upgrade dialog.
     */
    Typeface inputFont, uiFont;

    /**
     * Built in onCreate from options that request an ID token, email and profile. It is used both
     * for sign-out and for the sign-in intent.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Shows a long toast from a string resource, restyling the message TextView inside the toast's
     * default view with uiFont.
     */
    private void showToast(int message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView v = toast.getView().findViewById(android.R.id.message);
        v.setTypeface(uiFont);
        toast.show();
    }

    /**
     * getResult throws ApiException when the sign-in task failed, and then only a
     * communication-error toast is shown. On success, the account's ID token and email are sent to
     * the backend.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            sendGoogleLoginRequest(account.getIdToken(), account.getEmail());
        } catch (ApiException e) {
            Log.w("handleSignInResult", "signInResult:failed code=" + e.getStatusCode());
            showToast(R.string.error_communicating);
        }
    }

    /**
     * Upserts the mobile number into settings row 4: a missing row is added under the name
     * "mobile", and an existing row has only its value replaced.
     */
    private void saveMobile(String val) {
        DatabaseHelper db = new DatabaseHelper(this);
        Setting mobileSetting = db.getSettingById(4);
        if (mobileSetting == null)
            db.addSetting(new Setting(4, "mobile", val));
        else {
            mobileSetting.setValue(val);
            db.updateSetting(mobileSetting);
        }
    }

    /**
     * Posts the typed credentials to currentBaseUrl + "/login". The JSON reply goes to
     * parseLoginJson together with the plain email and password, which are stored as settings only
     * if the login succeeds.
     */
    private void sendLoginRequest(final String email, final String password) {
        String tag_json_obj = "json_obj_req_login";

        String url = AppController.currentBaseUrl + "/login";

        // show() runs the ProgressDialog's own setup, which installs its default layout, so
        // setContentView must come after it to replace that layout with layout_loading.
        // setCancelable(false) keeps Back from hiding it while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // The installed versionCode is sent as "iversion" alongside the credentials.
        int iVersionCode = getVersionCode(getApplicationContext());
        String iVersion = String.valueOf(iVersionCode);

        // The password is sent as the encrypted timestamp followed by the Base64 password, all Base64-encoded
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A fresh millisecond timestamp is encrypted on each attempt, so the prefix changes
        // between attempts even when the password is the same.
        String e_timestamp = Encryptor.encryptText(timestamp);
        // Example for password "abc12": its Base64 form "YWJjMTI=" is appended to the encrypted
        // timestamp string, and that whole string is Base64-encoded again. NO_WRAP keeps line
        // breaks out of the form field.
        String e_password = Base64.encodeToString(e_timestamp.concat(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)).getBytes(), Base64.NO_WRAP);

        Log.d("sendLoginRequest()", "Email = " + email + "\niVersion = " + iVersion);

        Map<String, String> params = new HashMap<>();
        // username may hold an email or an 11-character mobile number, since attemptLogin accepts
        // either.
        params.put("username", email);
        params.put("password", e_password);
        params.put("iversion", iVersion);
        params.put("type", "1");

        ApiRequest req = new ApiRequest(ApiRequest.Method.POST, url, params, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendLoginRequest()", response.toString());
                progressDialog.dismiss();
                // The unencoded password is passed on so that a successful login can store it in
                // settings row 2.
                parseLoginJson(response, email, password);
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport failure or timeout lands here. The user sees a generic error, the
                // dialog is closed, and an Answers event records which screen and request failed.
                VolleyLog.e("sendLoginRequest()", "Error: " + error.getMessage());
                showToast(R.string.error_communicating);
                progressDialog.dismiss();
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "LoginActivity")
                        .putCustomAttribute("Request", "Login"));
            }
        }) {

            // ApiRequest is subclassed here only to send a fixed User-agent header with the
            // request.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://survey.example)");
                return headers;
            }
        };
        // The timeout comes from AppController.mediumTimeoutMs and retries are zero, so the POST
        // is sent once and a timeout goes straight to onErrorResponse.
        req.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, tag_json_obj);
    }

    /**
     * Upserts four settings rows in one database session: 1 email, 2 password, 3 name and 8
     * userId. A missing row is added and an existing one has its value replaced, so a new login
     * overwrites the previous user's values.
     */
    private void saveUserInfo(String name, String email, String password, String user_id) {
        DatabaseHelper db = new DatabaseHelper(this);
        Setting emailSetting = db.getSettingById(1);
        Setting passwordSetting = db.getSettingById(2);
        Setting nameSetting = db.getSettingById(3);
        Setting uidSetting = db.getSettingById(8);
        if (emailSetting == null)
            db.addSetting(new Setting(1, "email", email));
        else {
            emailSetting.setValue(email);
            db.updateSetting(emailSetting);
        }
        if (passwordSetting == null)
            db.addSetting(new Setting(2, "password", password));
        else {
            passwordSetting.setValue(password);
            db.updateSetting(passwordSetting);
        }
        if (nameSetting == null)
            db.addSetting(new Setting(3, "name", name));
        else {
            nameSetting.setValue(name);
            db.updateSetting(nameSetting);
        }
        if (uidSetting == null)
            db.addSetting(new Setting(8, "userId", user_id));
        else {
            uidSetting.setValue(user_id);
            db.updateSetting(uidSetting);
        }
        db.close();;
    }

    /**
     * A reply carries either a "login" object or an "error" object. When getJSONObject("login")
     * throws, the catch tries "error" instead. Inside "login", status 0 means success, 11 or 12
     * shows the wrong-credentials toast, 13 the unverified-account toast, and any other value a
     * retry toast.
     */
    private void parseLoginJson(JSONObject json, String email, String password) {
        try {
            JSONObject jloginObj = json.getJSONObject("login");

            String msg = jloginObj.getString("msg");
            String sStatus = jloginObj.getString("status");

            Log.d("parseLoginJson()", "msg = " + msg + "\nstatus = " + sStatus);

            int iStatus = Integer.parseInt(sStatus);

            if (iStatus == 0) {
                // If "info" is missing on status 0, getJSONObject throws JSONException, and
                // control falls to the "error" branch below.
                JSONObject jInfo = jloginObj.getJSONObject("info");

                handleLoginUser(jInfo, email, password);
            } else {
                if (iStatus == 11 || iStatus == 12) {
                    showToast(R.string.wrong_email_passwrod);
                } else if (iStatus == 13) {
                    showToast(R.string.account_not_verify);
                } else {
                    showToast(R.string.try_again);
                }
            }
        } catch (JSONException ee) {
            // Error replies are logged to Answers with their msg and status first. Only status -5
            // is handled specially: it persists mustUpdate and shows the upgrade dialog.
            try {
                JSONObject jerrorObj = json.getJSONObject("error");

                String msg = jerrorObj.getString("msg");
                String sStatus = jerrorObj.getString("status");

                Log.d("parseHomeJson()-error", "msg = " + msg + "\nstatus = " + sStatus);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "LoginActivity")
                        .putCustomAttribute("Request", "Login")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", sStatus));

                int iStatus = Integer.parseInt(sStatus);

                if (iStatus == -5) {
                    setMustUpdate(true);
                    showUpgradeDialog();
                } else {
                    showToast(R.string.try_again);
                }
            } catch (JSONException e) {
                // Neither "login" nor "error" could be read, as with an empty {} reply: the user
                // gets a retry toast and the exception goes to Crashlytics.
                showToast(R.string.try_again);
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Writes isUserSigned to the "beporsim" preferences. apply() updates memory at once but writes
     * to disk asynchronously, possibly after the next activity has started.
     */
    private void setUserSigned(boolean signed) {
        SharedPreferences preferences = getSharedPreferences("beporsim",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isUserSigned", signed);
        editor.apply();
    }

    /**
     * Reads the flag that setMustUpdate writes to the same "beporsim" file; it is false when never
     * set.
     */
    private boolean isUpdateRequired(Context context) {
        SharedPreferences sp = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        return sp.getBoolean("mustUpdate", false);
    }

    /**
     * Looks up this app's own package. A NameNotFoundException is rethrown as a RuntimeException
     * rather than handled.
     */
    private int getVersionCode(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void startGoogleSignIn() {
        // Opens the Google account chooser; the result comes back through onActivityResult tagged
        // RC_SIGN_IN.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Stores the email in preferences so onCreate can prefill the field next time through
     * getSavedEmail. This is separate from settings row 1.
     */
    private void saveEmail(String email) {
        SharedPreferences preferences = getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        editor.apply();
    }

    /**
     * Posts the Google ID token to currentBaseUrl + "/ologin". It sends as "extra" a random
     * password from RandomStringGenerator(6), encrypted with the KeyProvider key and then encoded.
     * The same plain password goes to parseGoogleLoginJson, which saves it on success.
     */
    private void sendGoogleLoginRequest(final String id, final String email) {
        String tag_json_obj = "json_obj_req_ologin";

        String url = AppController.currentBaseUrl + "/ologin";

        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        RandomStringGenerator generator = new RandomStringGenerator(6);
        final String password = generator.next();

        String extra = "";
        Encryptor encryptor = new Encryptor(KeyProvider.getKey());
        // If encryption throws, the dialog is closed and the method returns, so no request goes
        // out with the empty initial extra.
        try {
            extra = Encryptor.encode(encryptor.encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.try_again);
            progressDialog.dismiss();
            return;
        }

        int iVersionCode = getVersionCode(getApplicationContext());
        String iVersion = String.valueOf(iVersionCode);

        Map<String, String> params = new HashMap<>();
        params.put("type", "google");
        // token is the ID token that requestIdToken in onCreate made available on the account.
        params.put("token", id);
        params.put("extra", extra);
        params.put("via", "1");
        params.put("iversion", iVersion);

        ApiRequest req = new ApiRequest(ApiRequest.Method.POST, url, params, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendLoginRequest()", response.toString());
                progressDialog.dismiss();
                // email here is the Google account's address, not the text in emailField.
                parseGoogleLoginJson(response, email, password);
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Same failure handling as the typed login, but the Answers event names
                // OLoginActivity/OLogin so the two flows can be told apart.
                VolleyLog.e("sendLoginRequest()", "Error: " + error.getMessage());
                showToast(R.string.error_communicating);
                progressDialog.dismiss();
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "OLoginActivity")
                        .putCustomAttribute("Request", "OLogin"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://survey.example)");
                return headers;
            }
        };
        // No retries here either: one attempt within mediumTimeoutMs.
        req.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, tag_json_obj);
    }

    /**
     * Shared success path for both login kinds. All five getString reads come before the first
     * write, so if any field is absent the JSONException is caught below and nothing is saved or
     * started. Otherwise it saves the user info, balance (row 10), emailStatus (row 16) and the
     * preferences email, then picks the next screen.
     */
    private void handleLoginUser(JSONObject jUser, String email, String password) {
        try {
            String name = jUser.getString("name");
            String mobile = jUser.getString("mobile");
            String balance = jUser.getString("balance");
            String user_id = jUser.getString("id");
            String emailStatus = jUser.getString("email_status");

            saveUserInfo(name, email, password, user_id);
            saveSetting(10, "balance", balance);
            saveSetting(16, "emailStatus", emailStatus);
            saveEmail(email);

            // getString turns a JSON null into the text "null", so this branch catches a user with
            // no mobile number on record. That user goes to SignupActivity in MODE_MOBILE and is
            // not yet marked as signed in.
            if (mobile.equals("null")) {
                Intent i = new Intent(LoginActivity.this, SignupActivity.class);
                i.putExtra("ACTIVITY_MODE", SignupActivity.MODE_MOBILE);
                // CLEAR_TASK together with NEW_TASK empties the current task before starting the
                // activity, so Back cannot return to the login screen.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Normal")
                        .putSuccess(true));

                // Only this branch sets isUserSigned, writes true to login-state row 18 and saves
                // the mobile into row 4.
                setUserSigned(true);
                saveLoginState(true);
                saveMobile(mobile);
                Intent i = new Intent(LoginActivity.this, DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            // close this activity
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string.try_again);
        }
    }

    /**
     * Records in preferences that the session came from Google sign-in. It is set only after a
     * status-0 ologin reply.
     */
    private void setGoogleSigned(boolean signed) {
        SharedPreferences preferences = getSharedPreferences("beporsim",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isGoogleSigned", signed);
        editor.apply();
    }

    /**
     * Clears the cached Google account so the next sign-in intent shows the chooser instead of
     * reusing the last account. The completion listener is empty, and callers do not wait for it
     * to finish.
     */
    private void signOutGoogle() {
        googleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * Upserts only rows 1 and 2. In the Google path it runs before handleLoginUser, which writes
     * the same two rows again through saveUserInfo.
     */
    private void saveEmailPassword(String email, String password) {
        Log.d("saveEmail_Password()", "email = " + email);
        DatabaseHelper db = new DatabaseHelper(this);
        Setting emailSetting = db.getSettingById(1);
        Setting passwordSetting = db.getSettingById(2);
        if (emailSetting == null)
            db.addSetting(new Setting(1, "email", email));
        else {
            emailSetting.setValue(email);
            db.updateSetting(emailSetting);
        }
        if (passwordSetting == null)
            db.addSetting(new Setting(2, "password", password));
        else {
            passwordSetting.setValue(password);
            db.updateSetting(passwordSetting);
        }
        db.close();
    }

    /**
     * Mirrors parseLoginJson for the "ologin" object. On status 0 it records Google sign-in, saves
     * the email and password and passes "user" on; any other status shows the server's msg text as
     * is. In the error branch every status, -5 included, just shows msg, so the upgrade dialog
     * never opens from here.
     */
    private void parseGoogleLoginJson(JSONObject json, String email, String password) {
        try {
            JSONObject jOLoginObject = json.getJSONObject("ologin");

            String msg = jOLoginObject.getString("msg");
            String sStatus = jOLoginObject.getString("status");

            Log.d("parseOLoginJson()", "msg = " + msg + "\nstatus = " + sStatus);

            int iStatus = Integer.parseInt(sStatus);

            if (iStatus == 0) {
                setGoogleSigned(true);
                saveEmailPassword(email, password);
                // If "user" is missing, setGoogleSigned and saveEmailPassword have already run by
                // the time the JSONException sends control to the error branch.
                JSONObject jUser = jOLoginObject.getJSONObject("user");
                handleLoginUser(jUser, email, password);
            } else
                showToastText(msg);
        } catch (JSONException ee) {
            try {
                JSONObject jerrorObj = json.getJSONObject("error");

                String msg = jerrorObj.getString("msg");
                String sStatus = jerrorObj.getString("status");

                Log.d("parseOLoginJson()-error", "msg = " + msg + "\nstatus = " + sStatus);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "LoginActivity")
                        .putCustomAttribute("Request", "OLogin")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", sStatus));

                int iStatus = Integer.parseInt(sStatus);

                showToastText(msg);
            } catch (JSONException e) {
                showToast(R.string.try_again);
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Generic upsert for rows without a dedicated helper. When the id is absent a new row with
     * this name is added; otherwise only the value changes and the stored name is kept.
     */
    private void saveSetting(int id, String name, String value) {
        DatabaseHelper db = new DatabaseHelper(this);
        Setting setting = db.getSettingById(id);
        if (setting == null)
            db.addSetting(new Setting(id, name, value));
        else {
            setting.setValue(value);
            db.updateSetting(setting);
        }
        db.close();
    }

    /**
     * Row 18 holds "true" or "false" as text from String.valueOf. onCreate writes false on every
     * start, and handleLoginUser writes true after a complete login.
     */
    private void saveLoginState(boolean state) {
        DatabaseHelper db = new DatabaseHelper(this);
        Setting loginSetting = db.getSettingById(18);
        if (loginSetting == null)
            db.addSetting(new Setting(18, "login", String.valueOf(state)));
        else {
            loginSetting.setValue(String.valueOf(state));
            db.updateSetting(loginSetting);
        }
    }

    private boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;

        String PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        pattern = Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Called only on API 19 exactly (see onCreate), where both system bars are tinted with
     * ColorPrimaryDark.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusBar() {
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.ColorPrimaryDark);
        tintManager.setNavigationBarTintResource(R.color.ColorPrimaryDark);
    }

    /**
     * Persists the flag that isUpdateRequired reads. Only the -5 error reply in parseLoginJson
     * sets it, and this class never clears it.
     */
    private void setMustUpdate(boolean must) {
        SharedPreferences preferences = getSharedPreferences("beporsim",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mustUpdate", must);
        editor.apply();
    }

    /**
     * Requires at least five characters and no space: "abcde" passes, while "abcd" and "ab cde"
     * fail. Only the space character is checked, so tabs and other whitespace are allowed.
     */
    private boolean isValidPassword(String password) {
        if (password.length() >= 5) {
            for (int i = 0; i < password.length(); i++) {
                if (password.charAt(i) == ' ')
                    return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * Input is validated only when a network is reported. The field may hold an email or a mobile
     * number, and a bad password alone also gives the wrong-credentials toast. For example,
     * "09123456789" with "secret" passes isValidMobile and isValidPassword and goes to
     * sendLoginRequest.
     */
    private void attemptLogin() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        ConnectivityHelper conn = new ConnectivityHelper(LoginActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // The dialog is closed on both branches before the toast, the no-internet dialog, or
        // sendLoginRequest, which reopens it.
        if (conn.isNetworkConnected()) {
            progressDialog.dismiss();
            if ((!isValidEmail(email) && !isValidMobile(email))
                    || !isValidPassword(password))
                showToast(R.string.wrong_email_passwrod);
            else
                sendLoginRequest(email, password);
        } else {
            progressDialog.dismiss();
            conn.showNoInternetDialog();
        }
    }

    /**
     * Checks only for length 11 and a leading "09"; the other nine characters are not required to
     * be digits. Input shorter than 11 characters fails the length test before charAt runs.
     */
    private boolean isValidMobile(String mobile) {
        return mobile.length() == 11 && mobile.charAt(0) == '0' && mobile.charAt(1) == '9';
    }

    /**
     * Returns the empty default when nothing was saved, which onCreate treats as no saved email.
     */
    private String getSavedEmail() {
        SharedPreferences sp = getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        return sp.getString("email", "");
    }

    /**
     * Same as showToast, but for server-supplied text instead of a resource id.
     */
    private void showToastText(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        TextView v = toast.getView().findViewById(android.R.id.message);
        v.setTypeface(uiFont);
        toast.show();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its buttons. Positive opens this
     * app's store page through a market: intent; negative finishes this activity.
     */
    public void showUpgradeDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_upgrade_title)
                .titleColorRes(R.color.ColorPrimary)
                .titleGravity(GravityEnum.CENTER)
                .customView(R.layout.layout_dialog_upgrade, true)
                .positiveText(R.string.dialog_upgrade_btn)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .btnStackedGravity(GravityEnum.CENTER)
                .cancelable(false)
                .typeface(uiFont, uiFont)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.miravio.beporsim"));
                        startActivity(i);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        LoginActivity.this.finish();
                    }
                })
                .build();

        // The custom view exists only after build(), so its description is styled here, before
        // show().
        TextView tvDialogUpgrade = dialog.getCustomView().findViewById(R.id.tvDialogUpgradeDesc);
        tvDialogUpgrade.setTypeface(uiFont);

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The SystemBarTintManager tinting is applied only on KitKat itself.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            setTranslucentStatusBar();

        TextView tvLoginLogo, tvOrText, tvLoginForget, tvLoginFaq;
        Button btnLogin, btnGoogleLogin;

        tvLoginLogo = (TextView) findViewById(R.id.tvLoginLogo);
        emailField = (EditText) findViewById(R.id.etLoginEmail);
        passwordField = (EditText) findViewById(R.id.etLoginPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnGoogleLogin = (Button) findViewById(R.id.btnGoogleLogin);
        tvOrText = (TextView) findViewById(R.id.tvLoginOrText);
        tvLoginForget = (TextView) findViewById(R.id.tvLoginForget);
        tvLoginFaq = (TextView) findViewById(R.id.tvLoginFaq);

        progressDialog = new ProgressDialog(this);
        Typeface fontLogo = Typeface.createFromAsset(getAssets(),
                "fonts/Mj_Baseet.ttf");
        uiFont = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        inputFont = Typeface.createFromAsset(getAssets(),
                "fonts/YekanWeb-Regular.ttf");

        tvLoginLogo.setTypeface(fontLogo);
        emailField.setTypeface(inputFont);
        passwordField.setTypeface(inputFont);
        btnLogin.setTypeface(uiFont);
        btnGoogleLogin.setTypeface(uiFont);
        tvOrText.setTypeface(uiFont);
        tvLoginForget.setTypeface(uiFont);
        tvLoginFaq.setTypeface(uiFont);

        // A previously saved email wins. Otherwise, below Android 6.0, the device accounts are
        // scanned and each match overwrites the field, so the last account whose name is an email
        // ends up shown. On 6.0 and later the scan is skipped.
        String savedEmail = getSavedEmail();
        if (!savedEmail.equals(""))
            emailField.setText(savedEmail);
        else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccounts();
                for (Account account : accounts) {
                    if (emailPattern.matcher(account.name).matches()) {
                        String email = account.name;
                        emailField.setText(email);
                    }
                }
            }
        }

        // requestIdToken makes getIdToken return the token that sendGoogleLoginRequest sends as
        // "token"; requestEmail supplies the email passed along with it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        tvLoginForget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgetActivity.class);
                startActivity(i);
            }
        });
        tvLoginFaq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The FAQ page's scheme follows the preferenceSSL switch in the default shared
                // preferences, and is http when the switch is unset.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean ssl = sp.getBoolean("preferenceSSL", false);
                String protocol = ssl ? "https" : "http";
                String url = protocol + "://survey.example/faq";
                CustomTabHelper.openUrl(LoginActivity.this, url);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out first makes the chooser appear on every press instead of silently
                // reusing the last account.
                signOutGoogle();
                startGoogleSignIn();
            }
        });
        btnGoogleLogin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                signOutGoogle();
                // Returning false leaves the long press unconsumed, so the click listener can
                // still run, sign out again and start sign-in when the finger lifts.
                return false;
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Any editor action on the password field starts a login, whatever the actionId.
                // Returning false leaves the action unconsumed, so default handling still runs.
                attemptLogin();
                return false;
            }
        });

        // Checked after all listeners are wired, so the upgrade dialog opens over a fully set-up
        // screen.
        boolean mustUpdate = isUpdateRequired(this);
        if (mustUpdate)
            showUpgradeDialog();
        // Resets row 18 to false on every start; only a complete login in handleLoginUser sets it
        // back to true.
        saveLoginState(false);
    }
}
