/*
 * Shows the user's referral details (reward points, personal invite link, invited and registered
 * counts) and lets them copy or share the link or invite a friend by email. onCreate binds the
 * views and calls loadReferral, which either POSTs to the referral endpoint or, when offline,
 * falls back to the copy cached as setting 20; both paths end in showReferral, which fills the
 * views and re-caches the data. Each request carries a key made by encrypting the stored email and
 * password, and a response holds either the expected object or an error object whose 401 status
 * triggers logoutAndOpenWelcome. Email invites pass through validateAndInvite, sendInviteRequest
 * and handleInviteResponse.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.notification.NotificationService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends AppCompatActivity {
    Toolbar toolbar;
    ProgressDialog progressDialog;
    Typeface persianTypeface, linkTypeface;
    /**
     * Empty until showReferral fills them from the share and share2 fields, so tapping the social
     * row before a successful load shares empty text.
     */
    String shareText = "";
    String shareSubject = "";
    EditText emailField, linkField;
    Button errorButton;
    TextView errorText, descText, publicTitleText, socialLabel, emailLabel, invitedFriendsLabel;
    /**
     * Stay null until showReferral runs; they are passed as extras to InviteListActivity when the
     * friends row is tapped.
     */
    String registeredCount, invitedCount;
    RelativeLayout socialLayout, emailLayout, friendsLayout, referralLayout, errorLayout;

    /**
     * Expects a response shaped like {"referral":{...}}. Any missing key or wrong type throws
     * JSONException, and the method then looks for {"error":{"msg","status"}} instead. The whole
     * response, not just the inner object, is saved, so getCachedReferral can hand it back to this
     * method unchanged. If neither shape parses, it shows try_again and finishes the activity.
     */
    private void showReferral(JSONObject referralObject) {
        String point, max, ref, suspiciousMsg;
        boolean suspicious;
        try {
            JSONObject obj = referralObject.getJSONObject("referral");

            point = obj.getString("point");
            invitedCount = obj.getString("invited");
            registeredCount = obj.getString("registered");
            max = obj.getString("max");
            ref = obj.getString("ref");
            suspicious = obj.getBoolean("suspicious");
            suspiciousMsg = obj.getString("suspicious_msg");
            shareText = obj.getString("share");
            shareSubject = obj.getString("share2");

            // For point "50" the description reads invite_desc1 + " 50 " + invite_desc2.
            descText.setText(getString(R.string.invite_desc1) + " " + point + " " + getString(R.string.invite_desc2));
            linkField.setText(ref);
            // For registered "3" and max "10" the label's second line becomes "(3/10)".
            invitedFriendsLabel.setText(getString(R.string.invite_invited_friend) + "\n(" + registeredCount + "/" + max + ")");

            // Set referral layout to be visible
            referralLayout.setVisibility(View.VISIBLE);

            // Store referral object to database
            saveReferral(referralObject);

            // A suspicious account gets a non-cancelable dialog with the server's message and a
            // link to the FAQ, after the referral data is already shown and saved.
            if (suspicious && suspiciousMsg != null) {
                // Show popup window
                showFaqDialog(suspiciousMsg);
            }
        } catch (JSONException e) {
            // Fallback for responses that carry no valid referral object; error is logged to
            // Answers with the request name so failures can be told apart from invite errors.
            try {
                JSONObject errorObj = referralObject.getJSONObject("error");
                String errorMsg = errorObj.getString("msg");
                String errorStatus = errorObj.getString("status");
                Log.d("parseJoinJson()-error", "msg = " + errorMsg + "\nstatus = " + errorStatus);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "InviteActivity")
                        .putCustomAttribute("Request", "Referral")
                        .putCustomAttribute("Msg", errorMsg)
                        .putCustomAttribute("Status", errorStatus));

                // Status 401 logs the user out and returns them to the welcome screen; any other
                // status just shows the server's message.
                if (Integer.parseInt(errorStatus) == 401) {
                    logoutAndOpenWelcome();
                } else {
                    showToast(errorMsg);
                }
            } catch (JSONException e1) {
                showToastRes(R.string.try_again);

                e.printStackTrace();
                e1.printStackTrace();

                Crashlytics.logException(e1);

                // Closes the screen because neither the referral layout nor the error layout has
                // been made visible by this path.
                finish();
            }
        }
    }

    /**
     * Reaches into the toast's default view for its android.R.id.message TextView to apply the
     * Persian font before showing it.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(InviteActivity.this, msg, Toast.LENGTH_LONG);

        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setTypeface(persianTypeface);

        toast.show();
    }

    /**
     * Same as showToast but takes a string resource id instead of text.
     */
    private void showToastRes(int resId) {
        Toast toast = Toast.makeText(InviteActivity.this, resId, Toast.LENGTH_LONG);

        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setTypeface(persianTypeface);

        toast.show();
    }

    /**
     * Sends the invite only when the address passes isValidEmail and is not the stored user email;
     * otherwise it shows wrong_email or cannot_invite_your_self. Called both from the dialog's
     * invite button and from the keyboard action on the email field.
     */
    private void validateAndInvite(String email) {
        int toastMsg;

        DatabaseHelper databaseHelper = new DatabaseHelper(InviteActivity.this);
        // Setting 1 holds the user's email, compared with the typed email here and sent (encrypted)
        // in requests.
        String myEmail = databaseHelper.getSettingById(1).getValue();
        databaseHelper.close();

        if (isValidEmail(email)) {
            if (!email.equals(myEmail)) {
                sendInviteRequest(email);
                return;
            } else {
                toastMsg = R.string.cannot_invite_your_self;
            }
        } else {
            toastMsg = R.string.wrong_email;
        }

        showToastRes(toastMsg);
    }

    /**
     * POSTs the encrypted credentials key and the friend's address to the invite endpoint, with a
     * loading dialog up until a response or error arrives.
     */
    private void sendInviteRequest(String inputEmail) {
        String url = AppController.currentBaseUrl + "/invite";

        // The dialog is shown before its window and content are touched because ProgressDialog
        // installs its own layout when first shown; replacing it afterward with layout_loading on
        // a transparent background leaves only the custom loading view.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper databaseHelper = new DatabaseHelper(InviteActivity.this);
        String email = databaseHelper.getSettingById(1).getValue();
        String password = databaseHelper.getSettingById(2).getValue();
        databaseHelper.close();

        Log.d("sendInviteRequest()", "input = " + inputEmail);

        HashMap<String, String> params = new HashMap<>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        params.put("email", inputEmail);

        // The "key" parameter is the email and password (settings 1 and 2) encrypted with
        // KeyProvider's key.
        final ApiRequest invitePostRequest = new ApiRequest(ApiRequest.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendInviteRequest()", response.toString());
                        progressDialog.dismiss();

                        handleInviteResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendInviteRequest()", "Error: " + error.getMessage());
                showToastRes(R.string.error_communicating);

                progressDialog.dismiss();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "InviteActivity")
                        .putCustomAttribute("Request", "Invite"));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://quizsite.example)");
                return headers;
            }
        };

        // Zero retries means Volley does not resend a timed-out POST, so a slow server cannot
        // receive the same invite twice from the queue.
        invitePostRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppController.mediumTimeoutMs,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(invitePostRequest, "json_obj_req_invite");
    }

    /**
     * Status "0" in the invite object is success and brings up the success dialog plus an invite
     * analytics event; any other status shows msg as a toast. Without an invite object it falls
     * back to the error object as showReferral does, but it keeps the activity open when both
     * fail.
     */
    private void handleInviteResponse(JSONObject inviteObject) {
        String msg, status;
        try {
            JSONObject obj = inviteObject.getJSONObject("invite");

            msg = obj.getString("msg");
            status = obj.getString("status");
            Log.d("parseInviteJson()", "msg = " + msg + "\nstatus = " + status);

            if (Integer.parseInt(status) == 0) {
                showInviteSuccessDialog(msg);

                Answers.getInstance().logInvite(new InviteEvent()
                        .putMethod("email"));
            } else {
                showToast(msg);
            }
        } catch (JSONException e) {
            try {
                JSONObject errorObj = inviteObject.getJSONObject("error");
                String errorMsg = errorObj.getString("msg");
                String errorStatus = errorObj.getString("status");
                Log.d("parseInviteJson()-error", "msg = " + errorMsg + "\nstatus = " + errorStatus);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "InviteActivity")
                        .putCustomAttribute("Request", "Invite")
                        .putCustomAttribute("Msg", errorMsg)
                        .putCustomAttribute("Status", errorStatus));

                if (Integer.parseInt(errorStatus) == 401) {
                    logoutAndOpenWelcome();
                } else {
                    showToast(errorMsg);
                }
            } catch (JSONException e1) {
                showToastRes(R.string.try_again);

                e.printStackTrace();
                e1.printStackTrace();

                Crashlytics.logException(e1);
            }
        }
    }

    /**
     * Non-cancelable, so OK is the only way out. It finishes and restarts this activity, so
     * onCreate runs again and reloads the referral counts.
     */
    private void showInviteSuccessDialog(String msg) {
        new MaterialDialog.Builder(this)
                .content(msg)
                .positiveText(R.string.ok)
                .positiveColorRes(R.color.ColorLogo)
                .titleGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .contentLineSpacing(2.0F)
                .titleColorRes(R.color.ColorLogo)
                .contentColorRes(android.R.color.white)
                .backgroundColorRes(R.color.ColorPrimary)
                .dividerColorRes(R.color.ColorLogo)
                .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                .positiveColor(android.graphics.Color.WHITE)
                .buttonsGravity(GravityEnum.END)
                .btnStackedGravity(GravityEnum.CENTER)
                .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                .theme(Theme.DARK)
                .cancelable(false)
                .typeface(persianTypeface, persianTypeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();

                        Intent inviteIntent = new Intent(InviteActivity.this, InviteActivity.class);
                        startActivity(inviteIntent);
                    }
                })
                .show();
    }

    /**
     * Non-cancelable notice with an OK button and a neutral button that opens the FAQ page in a
     * custom tab.
     */
    private void showFaqDialog(String errorMsg) {
        new MaterialDialog.Builder(this)
                .content(errorMsg)
                .contentGravity(GravityEnum.END)
                .contentLineSpacing(2.0F)
                .buttonsGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .neutralText(R.string.account_list_faq_title)
                .neutralColorRes(R.color.ColorExchangeWebsiteLink)
                .cancelable(false)
                .typeface(persianTypeface, persianTypeface)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        CustomTabHelper.openUrl(InviteActivity.this, "https://quizsite.example/faq");
                    }
                })
                .show();
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Deletes every table, including the stored credentials and the cached referral in setting 20.
     */
    private void clearDatabase() {
        DatabaseHelper databaseHelper = new DatabaseHelper(InviteActivity.this);
        databaseHelper.deleteAllTables();
        databaseHelper.close();
    }

    /**
     * Writes isUserSigned to the shared preferences file; logout passes false here.
     */
    private void setUserSigned(boolean bool) {
        SharedPreferences prefs = InviteActivity.this.getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isUserSigned", bool);
        editor.apply();
    }

    /**
     * Shows the loading dialog, then after 1500 ms on the calling thread's looper resets the
     * notification period to 1, re-arms the recurring alarm, wipes the database, clears the signed
     * flag and opens WelcomeActivity.
     */
    private void logoutAndOpenWelcome() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset the notification period setting
                SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getApplicationContext());

                clearDatabase();
                setUserSigned(false);

                Intent introIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                // NEW_TASK with CLEAR_TASK starts the welcome screen in a fresh task and removes
                // this activity and everything below it, so back cannot return to a logged-out
                // screen.
                introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(introIntent);

                progressDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * Adds or updates setting 20: a new Setting with key referral when getSettingById returns
     * null, otherwise the existing row's value is overwritten with the full response text.
     */
    private void saveReferral(JSONObject referralObj) {
        DatabaseHelper databaseHelper = new DatabaseHelper(InviteActivity.this);

        Setting referral = databaseHelper.getSettingById(20);
        if (referral == null) {
            Setting referralSetting = new Setting(20, "referral", referralObj.toString());
            databaseHelper.addSetting(referralSetting);
        } else {
            referral.setValue(referralObj.toString());
            databaseHelper.updateSetting(referral);
        }

        databaseHelper.close();
    }

    /**
     * Returns null when setting 20 is absent (getSettingById returns null and getValue throws
     * NullPointerException) or when its text is not valid JSON; loadReferral treats null as
     * nothing cached.
     */
    private JSONObject getCachedReferral() {
        JSONObject obj = null;

        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            String json = databaseHelper
                    .getSettingById(20)
                    .getValue();
            // Skipped when getValue throws; getSettingById has closed the database by then.
            databaseHelper.close();
            obj = new JSONObject(json);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("getReferralObject()", "referral in database is null! and offline mode is active");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("getReferralObject()", "referral object is null! and offline mode is active");
        }

        return obj;
    }

    /**
     * Hides both the referral and error layouts while loading; on success showReferral reveals the
     * referral layout, and on a network error the error layout with its retry button appears. The
     * retry button calls this method directly, without the connectivity check in loadReferral.
     */
    private void requestReferral() {
        String url = AppController.currentBaseUrl + "/referral";

        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper databaseHelper = new DatabaseHelper(InviteActivity.this);
        String email = databaseHelper.getSettingById(1).getValue();
        String password = databaseHelper.getSettingById(2).getValue();
        databaseHelper.close();

        // Hide the layout and show loading
        referralLayout.setVisibility(View.INVISIBLE);
        // Both layouts stay hidden so a retry from the error layout does not leave stale content
        // visible behind the loading dialog.
        errorLayout.setVisibility(View.INVISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));

        final ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendReferralRequest()", response.toString());
                        progressDialog.dismiss();

                        showReferral(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendReferralRequest()", "Error: " + error.getMessage());
                showToastRes(R.string.error_communicating);

                progressDialog.dismiss();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "InviteActivity")
                        .putCustomAttribute("Request", "Referral"));

                referralLayout.setVisibility(View.INVISIBLE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://quizsite.example)");
                return headers;
            }
        };

        // No retries, matching the invite request, so a timeout goes straight to the error layout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                AppController.mediumTimeoutMs,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_referral");
    }

    /**
     * When connected it always fetches fresh data and ignores the cache; when offline it shows the
     * cached response or, if there is none, the error layout.
     */
    private void loadReferral() {
        ConnectivityHelper ch = new ConnectivityHelper(InviteActivity.this);

        if (ch.isNetworkConnected()) {
            requestReferral();
        } else {
            JSONObject cachedReferral = getCachedReferral();

            if (cachedReferral != null) {
                showReferral(cachedReferral);
            } else {
                referralLayout.setVisibility(View.INVISIBLE);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wraps a text/plain ACTION_SEND in a chooser so the user picks the target app each time;
     * onCreate passes the share2 text as subject and share as body.
     */
    public void shareInvite(String extraSubject, String extraText) {
        String chooserTitle = getResources().getString(R.string.invite_share_title);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"name@example.com"});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * The dialog is built, not shown at once, so emailField can be bound from its custom view
     * first; emailField is replaced each time the dialog opens. Both the invite button and any
     * keyboard action on the field call validateAndInvite, and returning false lets the keyboard's
     * default action go on.
     */
    public void showEmailInviteDialog() {
        MaterialDialog inviteViaEmailDialog = new MaterialDialog.Builder(InviteActivity.this)
                .title(R.string.invite_with_email)
                .titleColorRes(R.color.ColorPrimary)
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_invite_via_email, true)
                .positiveText(R.string.invite_btn)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(persianTypeface, persianTypeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        validateAndInvite(emailField.getText().toString());
                    }
                })
                .build();

        View inviteViaEmailDialogView = inviteViaEmailDialog.getCustomView();
        emailField = (EditText) inviteViaEmailDialogView.findViewById(R.id.etDialogInviteViaEmail);
        emailField.setTypeface(persianTypeface);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateAndInvite(emailField.getText().toString());
                return false;
            }
        });

        inviteViaEmailDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);
        // Clears the title so only the logo shows in the toolbar.
        getSupportActionBar().setTitle("");

        persianTypeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        referralLayout = (RelativeLayout) findViewById(R.id.rlInvite);
        descText = (TextView) findViewById(R.id.tvInviteDesc);
        publicTitleText = (TextView) findViewById(R.id.tvInvitePublicTitle);
        linkField = (EditText) findViewById(R.id.etInvitePublicLink);
        socialLayout = (RelativeLayout) findViewById(R.id.rlInviteSocial);
        emailLayout = (RelativeLayout) findViewById(R.id.rlInviteEmail);
        friendsLayout = (RelativeLayout) findViewById(R.id.rlInviteFriends);
        socialLabel = (TextView) findViewById(R.id.tvInviteSocial);
        emailLabel = (TextView) findViewById(R.id.tvInviteEmail);
        invitedFriendsLabel = (TextView) findViewById(R.id.tvInviteInvitedFriends);

        // Error layout
        errorLayout = (RelativeLayout) findViewById(R.id.rlInviteError);
        errorButton = (Button) findViewById(R.id.btnInviteError);
        errorText = (TextView) findViewById(R.id.tvInviteError);

        progressDialog = new ProgressDialog(InviteActivity.this);

        linkTypeface = Typeface.createFromAsset(getAssets(), "fonts/YekanWeb-Regular.ttf");

        descText.setTypeface(persianTypeface);
        publicTitleText.setTypeface(persianTypeface);
        linkField.setTypeface(linkTypeface);
        socialLabel.setTypeface(persianTypeface);
        emailLabel.setTypeface(persianTypeface);
        invitedFriendsLabel.setTypeface(persianTypeface);
        errorButton.setTypeface(persianTypeface);
        errorText.setTypeface(persianTypeface);

        // Make the link field read-only
        linkField.setKeyListener(null);

        // Copy the link to the clipboard on tap
        linkField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Copies only on ACTION_UP and consumes that event, so one tap copies once; other
                // actions return false and keep their default handling.
                if (action == MotionEvent.ACTION_UP) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("beporsim invite link", linkField.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    showToastRes(R.string.invite_copy);
                    return true;
                }

                return false;
            }
        });

        // Kept hidden until showReferral fills it, so empty placeholder text is never on screen.
        referralLayout.setVisibility(View.INVISIBLE);

        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReferral();
            }
        });

        // Counts are null here if no referral data has loaded yet.
        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InviteActivity.this, InviteListActivity.class);
                intent.putExtra("invited", invitedCount);
                intent.putExtra("registered", registeredCount);
                startActivity(intent);
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailInviteDialog();
            }
        });

        socialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite(shareSubject, shareText);
            }
        });

        // Runs last, after every view and listener is bound, because showReferral and the error
        // path write to those views.
        loadReferral();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the account menu, whose back item is handled below.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item just closes this screen; other items fall through to the default handling.
        if (item.getItemId() == R.id.action_back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
