package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up in steps, one layout per mode (int extra ACTIVITY_MODE), each step one POST:
 * 1 (no extra) a new account, 4 its mobile (also for an account that logged in without one),
 * 2 verify the email with the code sent to it, 5 enter a new email (boolean extra
 * ACTIVITY_MODE_CHANGE_EMAIL when a verified email is changed). Status "0" moves on.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Values of the int extra ACTIVITY_MODE. A missing or other value opens the new-account
     * screen.
     */
    public static final int MODE_NEW_ACCOUNT = 1;
    public static final int MODE_VERIFY_EMAIL = 2;
    public static final int MODE_MOBILE = 4;
    public static final int MODE_EMAIL = 5;

    private int activityMode;
    private ProgressDialog progressDialog;
    private Typeface typefaceBYekan;
    private Typeface typefaceYekanWeb;
    private EditText nameField, emailField, passwordField, confirmPasswordField, ageField, mobileField, codeField;

    private void showToast(int message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTypeface(typefaceBYekan);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTypeface(typefaceBYekan);
        toast.show();
    }

    private String getSetting(int id) {
        DatabaseHelper db = new DatabaseHelper(this);
        Setting setting = db.getSettingById(id);
        db.close();
        // A missing row reads as an empty string, not null.
        return setting == null ? "" : setting.getValue();
    }

    /**
     * Updates the row with this id if it exists, otherwise inserts it.
     */
    private void saveSetting(int id, String name, String value) {
        DatabaseHelper db = new DatabaseHelper(this);
        Setting setting = db.getSettingById(id);
        if (setting == null) {
            db.addSetting(new Setting(id, name, value));
        } else {
            setting.setValue(value);
            db.updateSetting(setting);
        }
        db.close();
    }

    /**
     * Booleans are stored as booleans and anything else as its String.valueOf text. apply() writes
     * in the background.
     */
    private void savePrefs(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences("beporsim", MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    /** The request "key" of the stored email and password. */
    private String getKey() {
        return Encryptor.encrypt(KeyProvider.getKey(), getSetting(1), getSetting(2));
    }

    /**
     * Sent as "iversion" with every request.
     */
    private String getVersionCode() {
        try {
            return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /** The password as LoginActivity sends it: the encrypted time followed by the Base64 password, Base64-encoded. */
    private static String encodePassword(String password) {
        String e_timestamp = Encryptor.encryptText(String.valueOf(System.currentTimeMillis()));
        return Base64.encodeToString(e_timestamp.concat(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)).getBytes(), Base64.NO_WRAP);
    }

    private static boolean isValidEmail(String email) {
        return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
    }

    private static boolean isValidMobile(String mobile) {
        // Exactly 11 digits starting "09", for example "09123456789". A country code, spaces or
        // dashes fail.
        return mobile.matches("09\\d{9}");
    }

    private boolean isValidName(String name) {
        // Length is checked before trimming. "ab" fails as too short, while three spaces pass the
        // length check and fail as blank.
        if (name.length() < 3) {
            showToast(R.string.wrong_name_limit);
            return false;
        } else if (name.trim().isEmpty()) {
            showToast(R.string.wrong_name_space);
            return false;
        }
        return true;
    }

    private boolean isValidPassword(String password) {
        // At least 5 characters and no plain space. Other whitespace, such as a tab, is not
        // rejected.
        if (password.length() < 5) {
            showToast(R.string.wrong_password_limit);
            return false;
        } else if (password.contains(" ")) {
            showToast(R.string.wrong_password_space);
            return false;
        }
        return true;
    }

    private boolean isValidAge(String age) {
        // The 1 to 3 digit pattern comes first so parseInt cannot fail or overflow. Then 5 to 120
        // inclusive is accepted; "007" reads as 7 and passes. \d matches only ASCII digits here.
        if (!age.matches("\\d{1,3}") || Integer.parseInt(age) < 5 || Integer.parseInt(age) > 120) {
            showToast(R.string.signup_wrong_age);
            return false;
        }
        return true;
    }

    /**
     * Posts the form to path; the answer is read under the path's name ("/signup/mobile" →
     * "signup_mobile") by parseResponse.
     */
    private void sendRequest(final String path, Map<String, String> params) {
        // Offline, only the dialog shows; nothing is sent and no progress is shown.
        if (!new ConnectivityHelper(this).isNetworkConnected()) {
            new ConnectivityHelper(this).showNoInternetDialog();
            return;
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Set after show(): the dialog installs its own layout on first show, which would
        // otherwise replace this one.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);
        params.put("iversion", getVersionCode());

        ApiRequest request = new ApiRequest(ApiRequest.Method.POST, AppController.currentBaseUrl + path, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("SignupActivity", path + " " + response.toString());
                        progressDialog.hide();
                        parseResponse(path, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("SignupActivity", "Error: " + error.getMessage());
                progressDialog.hide();
                showToast(R.string.error_communicating);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SignupActivity")
                        .putCustomAttribute("Request", path));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://survey.example)");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, "json_obj_req_" + path.substring(1).replace('/', '_'));
    }

    private void parseResponse(String path, JSONObject response) {
        try {
            // Example: "/signup/mobile" is read under "signup_mobile".
            JSONObject answer = response.getJSONObject(path.substring(1).replace('/', '_'));
            // "msg" is read before the status, so an answer without it fails even with status "0"
            // and falls to the error branch.
            String msg = answer.getString("msg");
            if (!answer.getString("status").equals("0")) {
                showToast(msg);
            } else if (path.equals("/signup")) {
                onAccountCreated(answer.getJSONObject("info"));
            } else if (path.equals("/signup/mobile")) {
                onMobileSaved();
            } else if (path.equals("/email/send")) {
                // Sending the code only reports the server's message; the screen stays.
                showToast(msg);
            } else if (path.equals("/email/verify")) {
                // The stored email is marked verified before this screen closes.
                saveSetting(16, "emailStatus", "1");
                showToast(msg);
                finish();
            } else if (path.equals("/email/change")) {
                onEmailChanged();
            }
        } catch (JSONException e) {
            try {
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SignupActivity")
                        .putCustomAttribute("Request", path)
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));
                // Status "401" signs the user out; any other status shows its message.
                if (status.equals("401")) logout();
                else showToast(msg);
            } catch (JSONException e2) {
                showToast(R.string.try_again);
                Crashlytics.logException(e2);
            }
        }
    }

    private void logout() {
        DatabaseHelper db = new DatabaseHelper(this);
        db.deleteAllTables();
        db.close();
        savePrefs("isUserSigned", false);
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces this screen with a new instance in the given mode. finish() keeps back from
     * returning to the step just done.
     */
    private void openMode(int mode) {
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("ACTIVITY_MODE", mode);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }

    /** The new account's rows as LoginActivity writes them; its email is not verified yet. */
    private void onAccountCreated(JSONObject info) throws JSONException {
        // The typed email and plain password are stored, not the encoded one, because getKey
        // builds the key from rows 1 and 2. They must be saved before the mobile step, which sends
        // that key.
        String email = emailField.getText().toString();
        saveSetting(1, "email", email);
        saveSetting(2, "password", passwordField.getText().toString());
        saveSetting(3, "name", info.getString("name"));
        saveSetting(8, "userId", info.getString("id"));
        saveSetting(10, "balance", info.getString("balance"));
        saveSetting(16, "emailStatus", "0");
        savePrefs("email", email);
        openMode(MODE_MOBILE);
    }

    /** With its mobile the account is complete: the user is signed in and fills the profile. */
    private void onMobileSaved() {
        // Stored only after the server accepts the mobile. The cleared task leaves
        // MoreInfoActivity as the only screen.
        saveSetting(4, "mobile", mobileField.getText().toString());
        saveSetting(18, "login", "true");
        savePrefs("isUserSigned", true);
        Intent intent = new Intent(this, MoreInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void onEmailChanged() {
        // Here emailField is the new-email screen's field. The stored email is replaced and marked
        // unverified, so the verify step shows it and builds the key from it.
        String email = emailField.getText().toString();
        saveSetting(1, "email", email);
        saveSetting(16, "emailStatus", "0");
        savePrefs("email", email);
        openMode(MODE_VERIFY_EMAIL);
    }

    private void initNewAccountScreen() {
        setContentView(R.layout.activity_signup);
        nameField = (EditText) findViewById(R.id.etSignupName);
        emailField = (EditText) findViewById(R.id.etSignupEmail);
        passwordField = (EditText) findViewById(R.id.etSignupPassword);
        confirmPasswordField = (EditText) findViewById(R.id.etSignupPassword2);
        ageField = (EditText) findViewById(R.id.etSignupAge);
        Button signup = (Button) findViewById(R.id.btnSignup);
        setFonts(R.id.tvSignupLogo, signup, nameField, emailField, passwordField, confirmPasswordField, ageField);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString();
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String age = ageField.getText().toString();
                // Checked in order: name, email, password, age, then the confirmation. Each
                // failure shows its own toast, and nothing is sent until all pass.
                if (!isValidName(name)) return;
                if (!isValidEmail(email)) {
                    showToast(R.string.wrong_email);
                } else if (isValidPassword(password) && isValidAge(age)) {
                    if (!password.equals(confirmPasswordField.getText().toString())) {
                        showToast(R.string.passwords_not_equal);
                        return;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("name", name);
                    params.put("email", email);
                    // Only the encoded password goes to the server.
                    params.put("password", encodePassword(password));
                    params.put("age", age);
                    params.put("type", "1");
                    sendRequest("/signup", params);
                }
            }
        });
    }

    private void initMobileScreen() {
        setContentView(R.layout.activity_signup_mobile);
        mobileField = (EditText) findViewById(R.id.etSignupMobile);
        Button save = (Button) findViewById(R.id.btnSignupMobile);
        setFonts(R.id.tvSignupMobileDesc, save, mobileField);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileField.getText().toString();
                if (!isValidMobile(mobile)) {
                    showToast(R.string.signup_wrong_mobile);
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("key", getKey());
                params.put("mobile", mobile);
                sendRequest("/signup/mobile", params);
            }
        });
    }

    private void initVerifyEmailScreen() {
        setContentView(R.layout.activity_signup_email_verify);
        TextView desc = (TextView) findViewById(R.id.tvSignupEmailVerifyDesc);
        codeField = (EditText) findViewById(R.id.etSignupEmailCode);
        Button verify = (Button) findViewById(R.id.btnSignupEmailVerify);
        TextView resend = (TextView) findViewById(R.id.tvSignupEmailResend);
        TextView change = (TextView) findViewById(R.id.tvSignupEmailChange);
        setFonts(R.id.tvSignupEmailVerifyDesc, verify, codeField, resend, change);
        desc.setText(getString(R.string.signup_email_verify_desc, getSetting(1)));
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeField.getText().toString();
                // At least 4 characters. There is no upper limit or digit check.
                if (code.length() < 4) {
                    showToast(R.string.wrong_verify_code);
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("key", getKey());
                params.put("code", code);
                sendRequest("/email/verify", params);
            }
        });
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailCode();
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the email screen without the change extra, so it shows the sign-up
                // description.
                openMode(MODE_EMAIL);
            }
        });
        // Opening this screen sends a code at once; "resend" asks for another.
        sendEmailCode();
    }

    private void sendEmailCode() {
        Map<String, String> params = new HashMap<>();
        params.put("key", getKey());
        sendRequest("/email/send", params);
    }

    private void initEmailScreen(boolean change) {
        setContentView(R.layout.activity_signup_email);
        TextView desc = (TextView) findViewById(R.id.tvSignupEmailDesc);
        emailField = (EditText) findViewById(R.id.etSignupNewEmail);
        Button save = (Button) findViewById(R.id.btnSignupNewEmail);
        setFonts(R.id.tvSignupEmailDesc, save, emailField);
        desc.setText(change ? R.string.signup_email_change_desc : R.string.signup_email_desc);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                if (!isValidEmail(email)) {
                    showToast(R.string.wrong_email);
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("key", getKey());
                params.put("email", email);
                sendRequest("/email/change", params);
            }
        });
    }

    /**
     * Also sets the typeface showToast uses. Every screen calls this during setup, before any
     * click can show a toast.
     */
    private void setFonts(int titleId, TextView button, TextView... others) {
        typefaceBYekan = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        typefaceYekanWeb = Typeface.createFromAsset(getAssets(), "fonts/YekanWeb-Regular.ttf");
        ((TextView) findViewById(titleId)).setTypeface(typefaceBYekan);
        button.setTypeface(typefaceBYekan);
        for (TextView view : others) {
            // Edit fields get YekanWeb and every other view gets BYekan.
            view.setTypeface(view instanceof EditText ? typefaceYekanWeb : typefaceBYekan);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        // With no extra, the new-account screen opens.
        activityMode = getIntent().getIntExtra("ACTIVITY_MODE", MODE_NEW_ACCOUNT);
        if (activityMode == MODE_MOBILE) {
            initMobileScreen();
        } else if (activityMode == MODE_VERIFY_EMAIL) {
            initVerifyEmailScreen();
        } else if (activityMode == MODE_EMAIL) {
            initEmailScreen(getIntent().getBooleanExtra("ACTIVITY_MODE_CHANGE_EMAIL", false));
        } else {
            initNewAccountScreen();
        }
    }
}
