package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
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
import com.miravio.beporsim.app.TrackerName;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.security.AesCipher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity to Displays app's usage status
 */
public class StatsActivity extends AppCompatActivity {

    // UI References
    Toolbar toolbar;
    TextView userTextView, packageTextView, questionTextView, answerTextView;
    FrameLayout statsLayout;
    ProgressDialog loadingDialog;

    // Data Ref
    Typeface fontTypeface;

    /**
     * Finds the original TextView displaying the title in the given toolbar.
     * @return The TextView displaying the title.
     */
    private TextView findToolbarTitle(AppCompatActivity activity, Toolbar toolbar) {
        // Get the ActionBar title text
        ActionBar actionBar = activity.getSupportActionBar();

        // The ActionBar title is preferred; the Toolbar's own title is only consulted when the
        // ActionBar is absent or its title is empty.
        CharSequence title = null;
        if (actionBar != null) {
            title = actionBar.getTitle();
        }

        if (TextUtils.isEmpty(title)) {
            title = toolbar.getTitle();
        }

        // With no title text there is nothing to match against, so the method returns null without
        // scanning the children.
        if (!TextUtils.isEmpty(title)) {
            for (int index = 0; index < toolbar.getChildCount(); index++) {
                View childView = toolbar.getChildAt(index);
                if (childView instanceof TextView && childView != null) {
                    TextView textView = (TextView) childView;
                    // The title view is taken to be the child TextView whose text equals the title
                    // and which has no id (-1); views that carry an id belong to the layout, not
                    // to the Toolbar.
                    if (!TextUtils.isEmpty(textView.getText()) && title
                            .equals(textView.getText()) && textView.getId() == View.NO_ID) {
                        return textView;
                    }
                }
            }
        }
        // A null return is not guarded by onCreate, which dereferences the result directly, so
        // this method must find the title there.
        return null;
    }

    /**
     * To display this app's Toast in a special Font
     *
     * @param messageId Integer Resource ID of the message to be displayed
     */
    private void showToast(int messageId) {
        Toast toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
        // This relies on the default Toast view containing a TextView with android.R.id.message; a
        // custom toast layout would break the cast or the font change.
        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        textView.setTypeface(fontTypeface);
        toast.show();
    }

    /**
     * To parse JSON result, received from server
     *
     * @param response The received JSON result
     */
    private void parseStatsResponse(JSONObject response) {
        try {
            // Parsing json object response
            JSONObject jsonResponse = response.getJSONObject("stats");

            // Any missing key below throws JSONException, which sends the whole response to the
            // error branch, so no text view is filled unless every field is present.
            JSONObject usersJson = jsonResponse.getJSONObject("users");
            // Only checked for presence, the value is not shown
            usersJson.getString("active");
            String users = usersJson.getString("total");
            String packages = jsonResponse.getString("packages");
            String questions = jsonResponse.getString("questions");
            String answers = jsonResponse.getString("answers");

            packageTextView.setText(packages);
            userTextView.setText(users);
            questionTextView.setText(questions);
            answerTextView.setText(answers);
            // The stats panel starts INVISIBLE in onCreate and becomes visible only after all four
            // values are set.
            statsLayout.setVisibility(View.VISIBLE);

        } catch (JSONException e) { // If the Exception Occurs, error handling will do
            // A response without "stats" is read as an error envelope of the form {"error":
            // {"msg", "status"}}.
            try {
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");

                Log.d("parseUMatchesJson-error", "msg = " + msg + "\nstatus = " + status);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "StatsActivity")
                        .putCustomAttribute("Request", "Stats")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));

                // A status of 401 leads to a delayed reload rather than closing the screen. A
                // status that is not numeric throws NumberFormatException, which neither catch
                // block handles.
                if (Integer.parseInt(status) == 401) { // An Authentication Error
                    showLoadingAndRetry();
                } else { // Other Errors
                    e.printStackTrace();
                    showToast(R.string.try_again);
                    finish();
                }
            } catch (JSONException e2) {
                // Reached when the response has neither a "stats" object nor a complete "error"
                // object; the screen is closed after the toast.
                showToast(R.string.try_again);
                e.printStackTrace();
                e2.printStackTrace();
                Crashlytics.logException(e2);
                finish();
            }
        }
    }

    /**
     * To recode boolean signed state in Preference
     *
     * @param state The state that must save in Preference
     */
    private void saveSignedState(boolean state) {
        // Edit SharedPreferences
        SharedPreferences.Editor preferenceEditor =
                getSharedPreferences("beporsim", MODE_PRIVATE).edit();
        // The preference file "beporsim" and key "isUserSigned" must match wherever the signed
        // state is read.
        preferenceEditor.putBoolean("isUserSigned", state);
        preferenceEditor.apply();
    }

    /**
     * To Request server for stats which is showing app's usage status
     */
    private void loadStats() {
        // Stats Url
        String apiUrl = AppController.currentBaseUrl + "/stats";
        // Show Loading Dialog
        loadingDialog.setCancelable(false);
        // The dialog is shown before the window background and content view are set, because on a
        // ProgressDialog setContentView takes effect reliably only once the dialog has been
        // created.
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper db = new DatabaseHelper(StatsActivity.this);
        // Settings 1 and 2 must already be stored; a missing setting would make getValue throw
        // here before any request is sent.
        String email = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();

        Map<String, String> dataParams = new HashMap<>();
        // The request key is derived from the stored email and password, so it changes whenever
        // either setting changes.
        dataParams.put("key", AesCipher.encrypt("REPLACE_WITH_KEY", email, password));

        // Create Request, with callbacks on response and on error
        ApiRequest statsReq = new StatsRequest(
                StatsActivity.this, ApiRequest.Method.POST, apiUrl, dataParams,
                new StatsResponseListener(StatsActivity.this), new StatsErrorListener(StatsActivity.this));
        // The arguments are the timeout, zero retries and a backoff multiplier of 1.0, so a
        // timed-out request fails at once and is not resent.
        statsReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(statsReq, "json_obj_req_stats");
    }

    /**
     * To show Loading Dialog and run the follow-up task after a short delay
     */
    private void showLoadingAndRetry() {
        // The same dialog setup as in loadStats, kept in this order for the same reason.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setContentView(R.layout.layout_loading);

        // A Handler To Run The Follow-Up Task After 1.5 Seconds
        new Handler().postDelayed(new RetryLoadRunnable(StatsActivity.this), 1500);
    }

    /**
     * To Clear The Data Of The Local Database Specified By @DatabaseHelper
     */
    final void clearLocalData() {
        DatabaseHelper db = new DatabaseHelper(StatsActivity.this);
        db.deleteAllTables();
        db.close();
    }

    /**
     * To Retrieve The User Id From Local Storage To Use With GA
     *
     * @return The User Id Of Current User
     */
    private String getStoredUserId() {
        DatabaseHelper db = new DatabaseHelper(StatsActivity.this);
        // Setting 8 holds the user id in encrypted form. If decryption fails, the still-encrypted
        // value is returned and sent to analytics as the uid.
        String id = db.getSettingById(8).getValue();
        db.close();
        try {
            // The cipher key is the first 16 characters of the hash, which matches an AES-128 key
            // length.
            AesCipher aesCipher = new AesCipher(AesCipher.hash("REPLACE_WITH_USER_SECRET").substring(0, 16));
            byte[] decryptedBytes = aesCipher.decrypt(id);
            id = new String(decryptedBytes);
            Log.d("getUserId", id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        // Confiure GA Component
        AppController application = (AppController) getApplication();
        Tracker mTracker = application.getTracker(TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);
        // The user id is read before the screen hit, so the hit sent below already carries the
        // "&uid" field.
        final String userId = getStoredUserId();
        mTracker.set("&uid", userId);
        // Send A Hit
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("StatsActivity")
                .setAction("View")
                .build());

        // Initial ToolBar
        toolbar = (Toolbar) findViewById(R.id.activity_my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);

        // Initials UI Components
        fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        // Change ToolBar Title Typeface
        findToolbarTitle(this, toolbar).setTypeface(fontTypeface);
        // findToolbarTitle runs a second time here; both calls must return the same view, which
        // holds only while the title text is unchanged.
        findToolbarTitle(this, toolbar).setPadding(12, 15, 12, 0);
        TextView userTitleTextView = (TextView) findViewById(R.id.tvStatsUserTitle);
        TextView packageTitleTextView = (TextView) findViewById(R.id.tvStatsPackageTitle);
        TextView questionTitleTextView = (TextView) findViewById(R.id.tvStatsQuestionsTitle);
        TextView answerTitleTextView = (TextView) findViewById(R.id.tvStatsAnswersTitle);
        userTextView = (TextView) findViewById(R.id.tvStatsUserDesc);
        packageTextView = (TextView) findViewById(R.id.tvStatsPackageDesc);
        questionTextView = (TextView) findViewById(R.id.tvStatsQuestionsDesc);
        answerTextView = (TextView) findViewById(R.id.tvStatsAnswersDesc);
        statsLayout = (FrameLayout) findViewById(R.id.flStats);
        // The dialog must exist before loadStats is called at the end of onCreate, since loadStats
        // shows it straight away.
        loadingDialog = new ProgressDialog(this);

        userTitleTextView.setTypeface(fontTypeface);
        packageTitleTextView.setTypeface(fontTypeface);
        questionTitleTextView.setTypeface(fontTypeface);
        answerTitleTextView.setTypeface(fontTypeface);
        userTextView.setTypeface(fontTypeface);
        packageTextView.setTypeface(fontTypeface);
        questionTextView.setTypeface(fontTypeface);
        answerTextView.setTypeface(fontTypeface);

        // Prepare Views
        statsLayout.setVisibility(View.INVISIBLE);

        // Start To Load data
        loadStats();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_back) {
            finish();
            return true;
        }

        // Any item other than the back action is passed on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The stats request: a plain ApiRequest on behalf of the screen.
     */
    static class StatsRequest extends ApiRequest {

        StatsRequest(StatsActivity activity, int method, String url, Map<String, String> params,
                     StatsResponseListener listener, StatsErrorListener errorListener) {
            super(method, url, params, listener, errorListener);
        }
    }

    /**
     * Hides the loading dialog and hands the answer to the screen's parser.
     */
    static class StatsResponseListener implements Response.Listener<JSONObject> {

        private final StatsActivity activity;

        StatsResponseListener(StatsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(JSONObject response) {
            Log.d("loadStats()", response.toString());
            activity.loadingDialog.hide();
            activity.parseStatsResponse(response);
        }
    }

    /**
     * A failed request: the loading dialog goes, the user is told, and the screen closes.
     */
    static class StatsErrorListener implements Response.ErrorListener {

        private final StatsActivity activity;

        StatsErrorListener(StatsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d("loadStats()", "Error: " + error.getMessage());
            activity.loadingDialog.hide();
            activity.showToast(R.string.error_communicating);
            activity.finish();
        }
    }

    /**
     * Asks for the stats again (after a 401).
     */
    static class RetryLoadRunnable implements Runnable {

        private final StatsActivity activity;

        RetryLoadRunnable(StatsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.loadStats();
        }
    }
}
