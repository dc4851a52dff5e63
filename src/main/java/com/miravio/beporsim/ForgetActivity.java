/*
 * Runs a three-step password recovery flow in one Activity that relaunches itself for each step,
 * choosing the screen from the ACTIVITY_MODE extra. Mode 1 posts the typed email or mobile number
 * to /forgot/submit; on status 0 it stores that value as settings row 1 and relaunches in mode 2
 * with the server message. Mode 2 takes a code of at least four characters and passes it to mode 3
 * as VERIFY_CODE, and it allows up to two resends, each followed by a three-minute countdown. Mode
 * 3 checks the new password and posts the saved username, code and password to /forgot/recover,
 * storing the password in row 2 on success. Every response is read from an endpoint-named object
 * first, then from an "error" object.
 */
package com.miravio.beporsim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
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
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each step is a separate instance, so the fields below hold state for the current screen only;
 * for example, resendCount starts at zero on every new verify screen.
 */
public class ForgetActivity extends Activity {

    /**
     * Only the fields that belong to the current mode's layout are bound; the others stay null for
     * the life of the instance.
     */
    EditText emailField;
    EditText verifyCodeField;
    EditText passwordField;
    EditText confirmPasswordField;
    /**
     * Both typefaces are loaded by whichever init method runs and are reused by the two toast
     * helpers.
     */
    Typeface typefaceBYekan;
    Typeface typefaceYekanWeb;
    /**
     * Created at the end of onCreate and reused by all three requests; each request shows it and
     * each response or error dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Read once in onCreate and checked again in onBackPressed.
     */
    private int activityMode;
    /**
     * Assigned only after a successful resend and cancelled in onDestroy.
     */
    private CountDownTimer timer;
    //1 = Start Screen
    //2 = Verify Screen
    //3 = Change Password Screen
    String resendButtonText;
    /**
     * Bound only on the verify screen, where it shows either the resend label or the running
     * countdown.
     */
    TextView resendView;
    /**
     * Number of successful resends on this screen, from 0 to 2; the resend click handler compares
     * it with 2 to choose between a new request and contacting support.
     */
    int resendCount = 0;

    /**
     * Tints the status bar and the navigation bar with the same dark primary color; the init
     * methods call it only when the SDK level is exactly KITKAT.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyStatusBarTint() {
        final SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.ColorPrimaryDark);
        tintManager.setNavigationBarTintResource(R.color.ColorPrimaryDark);

    }

    /**
     * Same as showToast but takes a string resource; the message view's typeface is changed before
     * show so the text uses the app font.
     */
    private void showToastResource(int messageId) {
        Toast toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTypeface(typefaceBYekan);
        toast.show();
    }

    /**
     * Submits step one; the response goes to parseForgotResponse and a network failure ends in a
     * toast.
     */
    private void sendForgetRequest(final String username) {

        String tag_json_obj = "json_obj_req_forget";
        String url = (AppController.currentBaseUrl + "/forgot/submit");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The background and layout are set after show(), once the dialog has built its own
        // content, so the loading layout replaces the default one.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);
        Log.d("sendForgetRequest()", "username = " + username);

        HashMap<String, String> params = new HashMap<>();
        // The only parameter sent; it is the raw field text, either an email or a mobile number.
        params.put("username", username);

        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendForgetRequest()", response.toString());
                        // Dismissed before parsing, because parsing may start a new instance and
                        // finish this one.
                        progressDialog.dismiss();
                        parseForgotResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("sendForgetRequest()", "Error: " + error.getMessage());
                // Only reached for transport-level failures; errors that the server reports arrive
                // through onResponse and are logged as apiError in the parser instead of
                // responseError.
                showToastResource(R.string.error_communicating);
                progressDialog.dismiss();
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "ForgetActivity")
                        .putCustomAttribute("Request", "Forgot/Submit"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "SampleApp (+http://sampleapp.example)");
                return headers;
            }

        };
        // With zero retries the request is tried once, and a timeout goes straight to the error
        // listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Submits step three; the username is read from settings row 1 because the password screen has
     * no email field.
     */
    private void sendRecoverRequest(final String verifyCode, final String password) {
        String tag_json_obj = "json_obj_req_recover";
        String url = (AppController.currentBaseUrl + "/forgot/recover");
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);
        Log.d("sendRecoverRequest()", "Code = " + verifyCode);

        HashMap<String, String> params = new HashMap<>();
        params.put("username", getSavedUsername());
        params.put("code", verifyCode);
        params.put("password", password);

        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendRecoverRequest()", response.toString());
                        progressDialog.dismiss();
                        // The password is passed on so that it can be stored only after the server
                        // confirms the change.
                        parseRecoverResponse(response, password);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("sendRecoverRequest()", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.dismiss();
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "ForgetActivity")
                        .putCustomAttribute("Request", "Forgot/Recover"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "SampleApp (+http://sampleapp.example)");
                return headers;
            }

        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Expects {"forgot_submit":{"msg","status"}} with status as a string. If that key is missing,
     * getJSONObject throws and the catch block reads {"error":{"msg","status"}} instead. For
     * example, status "0" leads to the verify screen, "16" shows the local not-found text, and any
     * other status shows the server's msg.
     */
    private void parseForgotResponse(JSONObject response) {
        try {
            JSONObject forgotObj = response.getJSONObject("forgot_submit");
            String msg = forgotObj.getString("msg");
            String status = forgotObj.getString("status");
            Log.d("parseForgotJson()", "msg = " + msg + "\nstatus = " + status);
            int statusCode = Integer.parseInt(status);
            //0 = forgot request full success
            if (statusCode == 0) {
                // The typed value, email or mobile, becomes the username that the resend, recover
                // and contact-support steps read later.
                saveEmail(emailField.getText().toString());
                Intent authActivity = new Intent(ForgetActivity.this, ForgetActivity.class);
                authActivity.putExtra("ACTIVITY_MODE", 2);
                // The verify screen shows this message as its description text.
                authActivity.putExtra("ACTIVITY_MSG", msg);
                startActivity(authActivity);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                // Finishing keeps the email screen off the back stack; back navigation from mode 2
                // rebuilds mode 1 explicitly.
                finish();
            } else if (statusCode == 16) {
                showToastResource(R.string.email_not_found);
            }
            else {
                showToast(msg);
            }
        } catch (JSONException e) {
            // Fallback for the error shape, whose msg and status go to Answers and whose msg is
            // shown to the user.
            try {
                JSONObject errorObj = response.getJSONObject("error");
                String msg = errorObj.getString("msg");
                String status = errorObj.getString("status");
                Log.d("parseForgetJson()-error", "msg = " + msg + "\nstatus = " + status);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "ForgetActivity")
                        .putCustomAttribute("Request", "Forgot/Submit")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));
                Integer.parseInt(status);
                showToast(msg);
            } catch (JSONException e2) {
                // Neither shape could be read, so a generic retry message is shown, both
                // exceptions are printed, and only the second is sent to Crashlytics.
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e2.printStackTrace();
                Crashlytics.logException(e2);
            }
        }
    }

    /**
     * Uses the same two-shape parsing as parseForgotResponse, but for "forgot_recover". Status 0
     * stores the password and closes the screen. Status 16 shows msg and reopens the verify screen
     * so the code can be entered again. Any other status only shows msg and stays, so the user can
     * correct the input.
     */
    private void parseRecoverResponse(JSONObject response, String password) {
        try {
            JSONObject forgotObj = response.getJSONObject("forgot_recover");
            String msg = forgotObj.getString("msg");
            String status = forgotObj.getString("status");
            Log.d("parseForgotJson()", "msg = " + msg + "\nstatus = " + status);
            int statusCode = Integer.parseInt(status);
            //0 = recover request full success
            if (statusCode == 0) {
                showToastResource(R.string.password_changed);
                savePassword(password);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
            //16 : back to the verify screen
            else if (statusCode == 16) {
                showToast(msg);
                Intent authActivity = new Intent(ForgetActivity.this, ForgetActivity.class);
                authActivity.putExtra("ACTIVITY_MODE", 2);
                startActivity(authActivity);
                // The reversed animation pair marks this as a step backwards.
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            } else {
                showToast(msg);
                return;
            }
            // Reached only for status 0 and 16, because the other branch returns first.
            finish();
        } catch (JSONException e) {
            try {
                JSONObject errorObj = response.getJSONObject("error");
                String msg = errorObj.getString("msg");
                String status = errorObj.getString("status");
                Log.d("parseRecoverJson-error", "msg = " + msg + "\nstatus = " + status);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "ForgetActivity")
                        .putCustomAttribute("Request", "Forgot/Recover")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));
                // Unlike the other two parsers, this one branches on the error status.
                int error_code = Integer.parseInt(status);
                Log.d("parseRecoverJson-error", "error Code Integer = " + error_code);
                // An error status of -7 closes this screen; the toast below still appears because
                // it is built on the application context.
                if (error_code == -7) {
                    finish();
                }
                showToast(msg);
            } catch (JSONException e2) {
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e2.printStackTrace();
                Crashlytics.logException(e2);
            }
        }
    }

    /**
     * Sets up the email screen; both the button and the keyboard action lead to
     * validateAndSubmitEmail.
     */
    private void initEmailScreen() {
        setContentView(R.layout.activity_forget);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            applyStatusBarTint();
        }
        TextView forgetLogo = (TextView) findViewById(R.id.tvForgetLogo);
        emailField = (EditText) findViewById(R.id.etForgetEmail);
        Button btnForget = (Button) findViewById(R.id.btnForget);
        Typeface typefaceLogo = Typeface.createFromAsset(getAssets(), "fonts/Mj_Baseet.ttf");
        typefaceBYekan = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        typefaceYekanWeb = Typeface.createFromAsset(getAssets(), "fonts/YekanWeb-Regular.ttf");
        forgetLogo.setTypeface(typefaceLogo);
        emailField.setTypeface(typefaceYekanWeb);
        btnForget.setTypeface(typefaceBYekan);
        btnForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmitEmail();
            }
        });

        // Returning false leaves the editor action unconsumed, so the system's default handling
        // still runs after the submit.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateAndSubmitEmail();
                return false;
            }
        });
    }

    /**
     * Uses the same two-shape parsing, keyed by "forgot_resend". On status 0 it builds a 180000 ms
     * countdown that ticks every 1000 ms, increments resendCount, and for counts 1 and 2 disables
     * the resend view and starts the timer.
     */
    private void parseResendResponse(JSONObject response) {
        try {
            JSONObject verifyObj = response.getJSONObject("forgot_resend");
            String msg = verifyObj.getString("msg");
            String status = verifyObj.getString("status");
            Log.d("parseVerifyJson()", "msg = " + msg + "\nstatus = " + status);
            int statusCode = Integer.parseInt(status);
            //0 = resend request full success
            if (statusCode == 0) {
                showToast(msg);
                timer = new CountDownTimer(180000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Formats the remaining time as minutes within the hour and seconds within
                        // the minute. For example, 125000 ms gives 2 minutes minus 0 hours'
                        // minutes, which is 2, and 125 seconds minus 120, which is 5, so the view
                        // shows "02 : 05".
                        String hms = String.format("%02d : %02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        resendView.setText(hms);
                    }

                    @Override
                    public void onFinish() {
                        // Re-enables the resend view when the countdown ends. After the second
                        // countdown the text switches to the support label, and the click handler
                        // then calls contactSupport because resendCount is 2.
                        resendView.setText(R.string.forget_verify_code_resend);
                        resendView.setClickable(true);
                        if (resendCount == 2) {
                            resendView.setText(R.string.support_contact);
                        }
                    }
                };
                // Incremented before the check, so the first successful resend makes the count 1.
                resendCount++;
                if (resendCount == 1) {
                    resendButtonText = getString(R.string.forget_verify_resend_button) + " (1/2)";
                    // setOnClickListener in initVerifyScreen already made the view clickable, so
                    // it is disabled only here, while the countdown runs.
                    resendView.setClickable(false);
                    timer.start();
                } else if (resendCount == 2) {
                    resendButtonText = getString(R.string.forget_verify_resend_button) + " (2/2)";
                    resendView.setClickable(false);
                    timer.start();
                } else {
                    return;
                }
            } else {
                showToast(msg);
                return;
            }

        } catch (JSONException e) {
            try {
                JSONObject errorObj = response.getJSONObject("error");
                String msg = errorObj.getString("msg");
                String status = errorObj.getString("status");
                Log.d("ForgetResend()-error", "msg = " + msg + "\nstatus = " + status);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "ForgetActivity")
                        .putCustomAttribute("Request", "Forgot/Resend")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));
                Integer.parseInt(status);
                showToast(msg);
            } catch (JSONException e2) {
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e2.printStackTrace();
                Crashlytics.logException(e2);
            }
        }
    }

    /**
     * Sets up the verify screen. The code is only checked for length here; the server checks it
     * during the recover request, and a status of 16 there sends the user back to this screen.
     */
    private void initVerifyScreen() {
        setContentView(R.layout.activity_forget_verify);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            applyStatusBarTint();
        }
        TextView verifyLogo = (TextView) findViewById(R.id.tvForgetVerifyLogo);
        verifyCodeField = (EditText) findViewById(R.id.etForgetVerifyCode);
        Button btnForgetVerify = (Button) findViewById(R.id.btnForgetVerify);
        TextView forgetVerifyDesc = (TextView) findViewById(R.id.tvForgetVerifyDesc);
        resendView = (TextView) findViewById(R.id.tvForgetVerifyResend);
        // Null when this screen is opened by the back path of a recover response, which sets no
        // ACTIVITY_MSG extra.
        final String forgetMsg = getIntent().getStringExtra("ACTIVITY_MSG");
        Typeface typefaceLogo = Typeface.createFromAsset(getAssets(), "fonts/Mj_Baseet.ttf");
        typefaceBYekan = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        typefaceYekanWeb = Typeface.createFromAsset(getAssets(), "fonts/YekanWeb-Regular.ttf");
        verifyLogo.setTypeface(typefaceLogo);
        verifyCodeField.setTypeface(typefaceYekanWeb);
        btnForgetVerify.setTypeface(typefaceBYekan);
        forgetVerifyDesc.setTypeface(typefaceBYekan);
        resendView.setTypeface(typefaceBYekan);
        forgetVerifyDesc.setText(forgetMsg);
        btnForgetVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the code has at least four characters, opens the password screen with the
                // code and finishes this instance; otherwise isValidVerifyCode has already shown
                // its own toast.
                String verifyCode = verifyCodeField.getText().toString();
                if (isValidVerifyCode(verifyCode)) {
                    Intent inPutCodeActivity = new Intent(
                            ForgetActivity.this, ForgetActivity.class);
                    inPutCodeActivity.putExtra("ACTIVITY_MODE", 3);
                    inPutCodeActivity.putExtra("VERIFY_CODE", verifyCode);
                    startActivity(inPutCodeActivity);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    finish();
                }
            }
        });
        verifyCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Performs the same check and navigation as the button, triggered from the
                // keyboard action.
                String verifyCode = verifyCodeField.getText().toString();
                if (isValidVerifyCode(verifyCode)) {
                    Intent inPutCodeActivity = new Intent(
                            ForgetActivity.this, ForgetActivity.class);
                    inPutCodeActivity.putExtra("ACTIVITY_MODE", 3);
                    inPutCodeActivity.putExtra("VERIFY_CODE", verifyCode);
                    startActivity(inPutCodeActivity);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    finish();
                }
                return false;
            }
        });

        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first two clicks ask for a new code for the saved username; after that the
                // view acts as a support link.
                if (resendCount < 2) {
                    sendResendRequest(getSavedUsername());
                } else {
                    contactSupport();
                }
            }
        });
    }

    /**
     * Requests a new code; the response goes to parseResendResponse, which manages the countdown
     * and the counter.
     */
    private void sendResendRequest(final String username) {
        String tag_json_obj = "json_obj_req_mobile_resend";
        String url = (AppController.currentBaseUrl + "/forgot/resend");
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);
        Log.d("sendResendMobileRequest", "username = " + username);

        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);

        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendResendMobileRequest", response.toString());
                        progressDialog.dismiss();
                        parseResendResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("sendResendMobileRequest", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.dismiss();
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "ForgetActivity")
                        .putCustomAttribute("Request", "Forgot/Resend"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "SampleApp (+http://sampleapp.example)");
                return headers;
            }

        };
        // Uses the short timeout, unlike the medium timeout of the submit and recover requests.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.shortTimeoutMs,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Sets up the password screen; the code comes from the VERIFY_CODE extra and is captured as
     * final for both listeners.
     */
    private void initChangePasswordScreen() {
        setContentView(R.layout.activity_forget_changepassword);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            applyStatusBarTint();
        }
        TextView forgetChangePasswordLogo = (TextView) findViewById(R.id.tvForgetChangePasswordLogo);
        TextView forgetChangePasswordDesc = (TextView) findViewById(R.id.tvForgetChangePasswordDesc);
        passwordField = (EditText) findViewById(R.id.etForgetChangePassword1);
        confirmPasswordField = (EditText) findViewById(R.id.etForgetChangePassword2);
        Button editNewPassword = (Button) findViewById(R.id.btnForgetChangePassword);

        final String verifyCode = getIntent().getStringExtra("VERIFY_CODE");
        Typeface typefaceLogo = Typeface.createFromAsset(getAssets(), "fonts/Mj_Baseet.ttf");
        typefaceBYekan = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        typefaceYekanWeb = Typeface.createFromAsset(getAssets(), "fonts/YekanWeb-Regular.ttf");
        forgetChangePasswordLogo.setTypeface(typefaceLogo);
        forgetChangePasswordDesc.setTypeface(typefaceBYekan);
        passwordField.setTypeface(typefaceYekanWeb);
        confirmPasswordField.setTypeface(typefaceYekanWeb);
        editNewPassword.setTypeface(typefaceBYekan);

        editNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewPassword(verifyCode);
            }
        });
        // Only the confirmation field submits from the keyboard; the first password field has no
        // editor action listener.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitNewPassword(verifyCode);
                return false;
            }
        });
    }

    /**
     * Inserts or updates settings row 1 under the key "email": a null lookup means the row does
     * not exist yet, so it is added, otherwise its value is replaced. The helper is opened and
     * closed on each call.
     */
    private void saveEmail(String email) {
        DatabaseHelper db_h = new DatabaseHelper(this);
        Setting setting = db_h.getSettingById(1);
        if (setting == null) {
            db_h.addSetting(new Setting(1, "email", email));
        } else {
            setting.setValue(email);
            db_h.updateSetting(setting);
        }
        db_h.close();
    }

    /**
     * Checks connectivity before validating the input, so with no network the user sees the
     * no-internet dialog instead of a format error. Input is accepted if it is either an email or
     * a mobile number; for example, "09123456789" passes through isValidMobile.
     */
    private void validateAndSubmitEmail() {
        String email = emailField.getText().toString();
        ConnectivityHelper connectivityHelper = new ConnectivityHelper(this);
        if (connectivityHelper.isNetworkConnected()) {
            if (isValidEmail(email) || isValidMobile(email)) {
                sendForgetRequest(email);
            } else {
                showToastResource(R.string.wrong_email_passwrod);
            }
        } else {
            connectivityHelper.showNoInternetDialog();
        }
    }

    /**
     * Inserts or updates settings row 2 under the key "password", in the same way as saveEmail.
     */
    private void savePassword(String password) {
        DatabaseHelper db_h = new DatabaseHelper(this);
        Setting setting = db_h.getSettingById(2);
        if (setting == null) {
            db_h.addSetting(new Setting(2, "password", password));
        } else {
            setting.setValue(password);
            db_h.updateSetting(setting);
        }
        db_h.close();
    }

    /**
     * Reads the value that saveEmail stored in row 1 during step one.
     */
    private String getSavedUsername() {
        DatabaseHelper db_h = new DatabaseHelper(this);
        String username = db_h.getSettingById(1).getValue();
        db_h.close();
        return username;
    }

    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        // CASE_INSENSITIVE lets the [A-Z] class also match lowercase letters in the final part.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Builds a support email whose body starts with the saved username, and offers it through a
     * chooser. If starting the intent throws ActivityNotFoundException, a contact web page is
     * opened instead.
     */
    private void contactSupport() {
        DatabaseHelper db_h = new DatabaseHelper(ForgetActivity.this);
        String username = db_h.getSettingById(1).getValue();
        db_h.close();
        String editTextEmailString = getResources().getString(R.string.login_edittext_email);
        String emailBody = editTextEmailString + " : " + username + "\n\n" + getResources().getString(R.string.email_body);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@sampleapp.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(intent, "Send email..."));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sampleapp.example/contact")));
        }
    }

    /**
     * Checks only the length of 11 and the leading "09"; the remaining nine characters are not
     * checked.
     */
    private boolean isValidMobile(String mobile) {
        if (mobile.length() == 11 && mobile.charAt(0) == '0' && mobile.charAt(1) == '9')
            return true;
        else
            return false;
    }

    /**
     * Accepts four or more characters and shows its own toast on failure, so callers only need to
     * branch on the result.
     */
    private boolean isValidVerifyCode(String verifyCode) {
        if (verifyCode.length() < 4) {
            showToastResource(R.string.wrong_verify_code);
            return false;
        }
        return true;
    }

    /**
     * Needs at least five characters and no plain space; other whitespace, such as tabs, is not
     * checked. For example, "abc de" has six characters but fails at index 3.
     */
    private boolean isValidPassword(String password) {
        if (password.length() < 5) {
            showToastResource(R.string.wrong_password_limit);
            return false;
        } else {
            for (int i = 0; i < password.length(); i++) {
                if (password.charAt(i) == ' ') {
                    showToastResource(R.string.wrong_password_space);
                    return false;
                }
            }
        }
        return true;
    }

    private void submitNewPassword(String verifyCode) {
        String password1 = passwordField.getText().toString();
        String password2 = confirmPasswordField.getText().toString();
        // Validation runs before the comparison, so the mismatch message appears only for a
        // password that is otherwise valid.
        if (isValidPassword(password1)) {
            if (password1.equals(password2)) {
                sendRecoverRequest(verifyCode, password1);
            } else {
                //password1 != password2
                showToastResource(R.string.passwords_not_equal);
            }
        }
    }

    /**
     * Shows a server-supplied message with the app font; it relies on typefaceBYekan, which every
     * init method sets.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTypeface(typefaceBYekan);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // From the verify or password screen, back starts a fresh email screen with the reversed
        // animation, so the flow restarts from step one.
        if (activityMode == 3 || activityMode == 2) {
            Intent newActivity = new Intent(ForgetActivity.this, ForgetActivity.class);
            newActivity.putExtra("ACTIVITY_MODE", 1);
            startActivity(newActivity);
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent inPutForgotIntent = getIntent();
        // Defaults to 1 when the extra is missing, so an external launch opens the email screen;
        // any value other than 1 or 2 selects the password screen.
        activityMode = inPutForgotIntent.getIntExtra("ACTIVITY_MODE", 1);
        //Email Screen
        if (activityMode == 1) {
            initEmailScreen();
        }
        //Verify Screen
        else if (activityMode == 2) {
            initVerifyScreen();
        }
        //ChangePassword Screen
        else {
            initChangePasswordScreen();
        }
        // Created after the layout; requests start only from user actions, so the dialog exists
        // before any of them shows it.
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from writing to resendView after the activity is gone.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
