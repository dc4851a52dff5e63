/*
 * Loads one question package from the server and shows its questions in a pager the user cannot
 * swipe. onCreate takes the package id from an intent extra, or from the last path segment of a
 * VIEW deep link, then sendPackageRequest posts it along with an encrypted key. parseVoteJson
 * turns the reply into a PackageItem and a list of Question and Answer objects, installs the pager
 * adapter and starts the stopwatch. An error object in the reply leads to logout (401), an
 * answered dialog plus a refresh of the stored answered-packages list (26), a locked dialog (27),
 * or a toast and finish. Static fields such as isVoteRunning, votePager and the timing values are
 * readable from other classes.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.b.SectionsPagerAdapter;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Answer;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.model.Question;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.g.Stopwatch;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.ui.NonSwipeableViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteActivity extends LocalizedActivity {

    public static int                   pendingIndex = 0;
    public static int                   pendingCount = 0;
    public static String                pendingName = "";
    public static String                lastMessage = "";
    /**
     * Intent extra key read in onCreate; when the extra is absent, getIntExtra falls back to -1.
     */
    public static String                packageIdExtra = "packageId";
    /**
     * Static, and reassigned in every onCreate, so it refers to the pager of the most recently
     * created instance.
     */
    public static NonSwipeableViewPager votePager;
    /**
     * Set to true in onCreate and back to false in onDestroy.
     */
    public static boolean               isVoteRunning = false;
    /**
     * Wall-clock time at which the questions were shown. parseVoteJson resets it to 0, so it
     * stays 0 when the package fails to load.
     */
    public static long                  requestStartTime = 0;
    public static long                  answerTimeMs = 0;
    /**
     * Rough effort estimate built in parseVoteJson: 1000 ms per question plus 500 ms per answer.
     * For example, 3 questions with 4 answers each gives 3*1000 + 12*500 = 9000.
     */
    public static long                  workloadMs = 0;
    public static JSONObject            upackagesJson = new JSONObject();
    public static JSONObject            packageJson = new JSONObject();
    /**
     * A single dialog reused as the loading indicator by sendPackageRequest, sendUPackagesRequest
     * and logoutAndRestart.
     */
    ProgressDialog                      progressDialog;
    /**
     * Stays null until parseVoteJson finds at least one question; the back button and the
     * action_back item test it before reading the pager count.
     */
    SectionsPagerAdapter                questionAdapter;
    /**
     * -1 when neither the extra nor a numeric deep-link segment supplies an id, and -1 is then
     * sent to the server unchanged.
     */
    int                                 packageId;
    PackageItem                         votePackage;
    /**
     * Filled by parseVoteJson in JSON order and handed to the pager adapter; confirmExit compares
     * the pager position against its size.
     */
    List<Question>                      questions = new ArrayList<>();
    private Typeface                    typeface;
    /**
     * Gates the stopwatch starts and pauses in onResume and onStop, and the value returned by
     * getElapsedTime.
     */
    private boolean                     isPackageLoaded = false;
    /**
     * Becomes true at the first onStop and is not reset anywhere in this class; read through
     * isStopped.
     */
    private boolean                     wasStopped = false;
    private Toolbar                     toolbar;
    /**
     * Null when the launching intent carries no "CALLER_ACTIVITY" extra.
     */
    String                              callerActivity = "";
    /**
     * Created in onCreate, first started in parseVoteJson, then paused and restarted with onStop
     * and onResume, and stopped in onDestroy.
     */
    private Stopwatch                   elapsedTimer;

    @Override
    public void onBackPressed() {

        // On the last pager page the user may leave directly; on any earlier page an exit
        // confirmation is shown first. questionAdapter is only set after a successful load, so
        // before that the user may leave directly too.
        if ( questionAdapter == null || votePager.getCurrentItem() == (questionAdapter.getCount() - 1) ) {
            super.onBackPressed();
        } else {
            confirmExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);

        // get packageId from intent (either passed or deep-linked)
        Intent appLinkIntent = getIntent();
        packageId = appLinkIntent.getIntExtra(packageIdExtra, -1);

        callerActivity = appLinkIntent.getStringExtra("CALLER_ACTIVITY");

        Log.d("VoteActivity", "passed packageId = " + packageId);
        Log.d("VoteActivity", "passed CALLER_ACTIVITY = " + callerActivity);

        String appLinkAction = appLinkIntent.getAction();
        String appLinkData   = appLinkIntent.getDataString();

        // A deep link overrides the extra. Only a VIEW intent that carries a data string is
        // parsed.
        if ( Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null ) {

            Log.d("VoteActivity", "deep link available");
            Log.d("VoteActivity", "data = " + appLinkData);

            try {

                // Takes everything after the last slash. For example, a data string ending in
                // "/package/42" gives 42. A trailing slash leaves an empty string, which fails to
                // parse.
                packageId = Integer.parseInt(appLinkData.substring( appLinkData.lastIndexOf("/") + 1 ));

            } catch (NumberFormatException e) {

                // On a parse failure packageId keeps the value taken from the extra, or -1.
                e.printStackTrace();
            }
        }

        // notifies the app that vote page is running
        isVoteRunning = true;

        Log.d("VoteActivity", "isVoteRunning = true");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar below returns this toolbar only after this call.
        setSupportActionBar(toolbar);

        // remove ActionBar title
        getSupportActionBar().setTitle("");

        toolbar.setLogo(R.drawable.actionbar_logo);

        // Loaded once and reused by both toast helpers and every dialog in this class.
        typeface           = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        // The dialog, the pager and the stopwatch must exist before sendPackageRequest runs,
        // because it shows the dialog at once and its response uses the other two.
        progressDialog     = new ProgressDialog(this);
        votePager          = (NonSwipeableViewPager) findViewById(R.id.pagerVote);
        elapsedTimer       = new Stopwatch();

        // The request is asynchronous, so onResume normally runs before the reply arrives; that is
        // why the first stopwatch start lives in parseVoteJson.
        sendPackageRequest(packageId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Runs whether or not a package ever loaded.
        elapsedTimer.stop();

        isVoteRunning = false;

        Log.d("VoteActivity", "isVoteRunning = false");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Applies the same leave-or-confirm rule as onBackPressed.
        if (id == R.id.action_back) {

            if ( questionAdapter == null || votePager.getCurrentItem() == (questionAdapter.getCount() - 1) ) {

                super.onBackPressed();

            } else {

                confirmExit();
            }

            // Returning true consumes the click so the superclass does not handle it as well.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Restarts timing on every resume after the package is loaded. The first start happens in
        // parseVoteJson, because the response may arrive after onResume.
        if (isPackageLoaded)
            elapsedTimer.start();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Pairs with the start in onResume; before the package loads the stopwatch has not been
        // started, so nothing is paused.
        if (isPackageLoaded)
            elapsedTimer.pause();

        wasStopped = true;
    }

    /**
     * The version code is sent as the "iversion" parameter. A lookup failure on this app's own
     * package name is rethrown as an unchecked exception.
     */
    private int getVersionCode(Context context){

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e){
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Long toast whose text view, found by the platform id android.R.id.message inside the default
     * toast view, gets the app typeface.
     */
    private void showToastMessage(String msg) {

        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMessage.setTypeface(typeface);
        toast.show();

    }

    /**
     * Inserts or updates setting row 11 with the array's JSON text, so repeated calls overwrite a
     * single row.
     */
    private void saveUserAnsweredPackages(JSONArray upackages) {

        DatabaseHelper db = new DatabaseHelper(this);
        Setting upackagesSetting = db.getSettingById(11);

        if (upackagesSetting == null) {
            db.addSetting(new Setting(11, "userAnsweredPackages", upackages.toString()));
        } else {
            upackagesSetting.setValue(upackages.toString());
            db.updateSetting(upackagesSetting);
        }

        db.close();
    }

    /**
     * Success and failure paths both end here: questions go to the pager, an empty list finishes
     * with a try-again toast, and a reply without "package" is read as an error object.
     */
    private void parseVoteJson(JSONObject rawJson) {

        // Both totals start from 0 on each call, so a reply that fails to parse leaves them at 0.
        workloadMs = 0;
        requestStartTime = 0;
        DatabaseHelper db = new DatabaseHelper(this);

        try {

            // A missing "package" key throws JSONException and moves control to the catch, which
            // reads "error" instead.
            JSONObject jPackage = rawJson.getJSONObject("package");
            votePackage         = new PackageItem();
            String     id       = jPackage.getString("id");
            String     type     = jPackage.getString("type");
            String     name     = jPackage.getString("name");
            String     desc     = jPackage.getString("description");
            String     point    = jPackage.getString("point");
            // "image2" becomes the package image and "image1" the icon.
            String     image    = jPackage.getString("image2");
            String     icon     = jPackage.getString("image1");
            String     status   = jPackage.getString("status");
            String     bizImage = jPackage.getString("business");
            // Numeric fields arrive as JSON strings and are converted with Integer.parseInt; the
            // catch below handles only JSONException.
            int        mini     = Integer.parseInt(jPackage.getString("mini"));
            String     estimate = jPackage.getString("estimate");
            String     about    = jPackage.getString("about");
            String     media    = jPackage.getString("media");
            String     mType    = jPackage.getString("media_type");
            int        answerLimit = Integer.parseInt(jPackage.getString("answer_limit"));
            String     answerLimitMsg = jPackage.getString("answer_limit_msg");

            votePackage.setSid(Integer.parseInt(id));
            votePackage.setType(Integer.parseInt(type));
            votePackage.setName(name);
            votePackage.setDescription(desc);
            votePackage.setPoint(Integer.parseInt(point));
            votePackage.setImage(image);
            votePackage.setIcon(icon);
            votePackage.setStatus(Integer.parseInt(status));
            votePackage.setBusiness(bizImage);
            votePackage.setMini(mini);
            votePackage.setEstimate(estimate);
            votePackage.setAbout(about);
            votePackage.setMedia(media);
            votePackage.setMediaType(mType);
            votePackage.setAnswerLimit(answerLimit);
            votePackage.setAnswerLimitMsg(answerLimitMsg);

            // loop through questions
            JSONArray jQuestions = jPackage.getJSONArray("questions");

            // Each question adds 1000 to workloadMs and each of its answers adds 500 more, in line
            // with the field's definition.
            for( int i = 0; i < jQuestions.length(); i++ ) {

                JSONObject qObj    = jQuestions.getJSONObject(i);
                int        qid     = ( Integer.valueOf( qObj.getString("id") ) );
                String     qtext   = ( qObj.getString("question") );
                String     qnumber = ( qObj.getString("num") );
                int        qtype   = ( Integer.valueOf( qObj.getString("type") ) );
                int        qmin    = ( Integer.valueOf( qObj.getString("min") ) );
                int        qmax    = ( Integer.valueOf( qObj.getString("max") ) );
                String     qmType  = ( qObj.getString("media_type") );
                String     qmedia  = ( qObj.getString("media") );

                Question questionObj = new Question();

                questionObj.setQuestion( qtext );
                questionObj.setSid( qid );
                questionObj.setNum( qnumber );
                questionObj.setType( qtype );
                questionObj.setMin( qmin );
                questionObj.setMax( qmax );
                questionObj.setMediaType( qmType );
                questionObj.setMedia( qmedia );

                workloadMs += 1_000;

                // loop through answers
                JSONArray jAnswers = qObj.getJSONArray("answers");

                for ( int j = 0; j < jAnswers.length(); j++ ) {

                    JSONObject aObj      = jAnswers.getJSONObject(j);
                    int        aid       = ( Integer.valueOf( aObj.getString("id") ) );
                    String     atext     = ( aObj.getString("answer") );
                    String     atype     = ( aObj.getString("type") );
                    int        aexc      = ( Integer.parseInt( aObj.getString("exclusive") ) );
                    int        anext     = ( Integer.parseInt( aObj.getString("next") ) );

                    Answer answerObj = new Answer();

                    answerObj.setSid( aid );
                    answerObj.setAnswer( atext );
                    answerObj.setType( atype );
                    answerObj.setExclusive( aexc );
                    answerObj.setNext( anext );

                    // Answers are attached in JSON order, so the question keeps the server's
                    // ordering.
                    questionObj.addAnswer( answerObj );

                    workloadMs += 500;
                }

                // Questions are appended in JSON order, which becomes the pager's page order.
                questions.add( questionObj );
            }

            // A package whose "questions" array is empty counts as a failed load: no adapter is
            // set, and isPackageLoaded stays false.
            if ( questions.size() > 0 ) {

                // Set only when there is something to show, so a value of 0 means the questions
                // never appeared.
                requestStartTime = System.currentTimeMillis();

                questionAdapter = new SectionsPagerAdapter( getSupportFragmentManager(), votePackage, questions );
                votePager.setAdapter(questionAdapter);

                isPackageLoaded = true;

                // First start of the stopwatch; later starts happen in onResume once
                // isPackageLoaded is true.
                elapsedTimer.start();

            } else {

                showToastResource( R.string.try_again );

                finish();
            }


        } catch (JSONException e) {

            // Second attempt: the reply is read as an error object. If that fails as well, the
            // user gets a generic try-again toast.
            try {

                JSONObject jError    = rawJson.getJSONObject("error");
                String     errMsg    = jError.getString("msg");
                String     errStatus = jError.getString("status");

                Log.d("parseVoteJson()-error", "msg = " + errMsg + "\nstatus = " + errStatus);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                                                .putCustomAttribute("Activity", "VoteActivity")
                                                .putCustomAttribute("Request", "Package")
                                                .putCustomAttribute("Msg", errMsg)
                                                .putCustomAttribute("Status", errStatus));

                // The status arrives as a string; a non-numeric value throws
                // NumberFormatException, which neither catch handles.
                int status = Integer.parseInt(errStatus);

                // 401 logs the user out and restarts at the welcome screen instead of finishing
                // this screen.
                if (status == 401) {

                    logoutAndRestart();

                } else if (status == 26) {

                    // The answered dialog cannot be cancelled and closes the screen from its
                    // button. Meanwhile the stored answered-packages list is refreshed from the
                    // server.
                    showAnsweredError();

                    sendUPackagesRequest();

                } else if(status == 27) {

                    // Status 27 shows the locked dialog; the screen closes from its button.
                    showLockedError();

                } else {

                    e.printStackTrace();
                    // Any other status shows the server's own message before finishing.
                    showToastMessage(errMsg);

                    finish();
                }

            } catch (JSONException e1) {

                // Reached when the reply has neither a usable "package" nor a readable "error".
                // Both stack traces are printed, and the inner exception is reported to the crash
                // log.
                showToastResource(R.string.try_again);

                e.printStackTrace();
                e1.printStackTrace();

                Crashlytics.logException(e1);

                finish();
            }
        }

        // Reached after the success path and after each handled error path.
        db.close();
    }

    /**
     * POSTs the package request. The key is built from the stored email (setting 1) and
     * password (setting 2); if either setting row is missing, getValue throws on null.
     */
    private void sendPackageRequest(final int packageId) {

        String tag_json_obj = "json_obj_req_package";
        // The endpoint is built from the base URL held in AppController at call time.
        String url = AppController.currentBaseUrl + "/package";

        // The custom layout is set after show() because ProgressDialog builds its own content when
        // it is first shown, which would replace an earlier setContentView. The transparent
        // background leaves only the loading layout visible.
        progressDialog.setCancelable(false);
        progressDialog.show();

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper db     = new DatabaseHelper(this);
        String         email  = db.getSettingById(1).getValue();
        String         pass   = db.getSettingById(2).getValue();
        db.close();

        String iversion = String.valueOf(getVersionCode(getApplicationContext()));

        Map<String, String> params = new HashMap<>();
        // The key is produced by Encryptor from the KeyProvider key together with the stored email
        // and password.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, pass));
        params.put("id", String.valueOf(packageId));
        params.put("iversion", iversion);
        // Passed as is; its meaning is defined by the server.
        params.put("type", "1");

        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST,
                                               url,
                                               params,
                                               new com.android.volley.Response.Listener<JSONObject>() {

                                                   @Override
                                                   public void onResponse(JSONObject response) {

                                                       Log.d("sendPackageRequest()", response.toString());

                                                       // dismiss() keeps the dialog object so it can be shown
                                                       // again for later requests in this activity.
                                                       progressDialog.dismiss();
                                                       // The loading dialog is dismissed before parsing,
                                                       // because parsing may open other dialogs or finish
                                                       // the activity.
                                                       parseVoteJson(response);
                                                   }
                                               },
                                               new com.android.volley.Response.ErrorListener() {

                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {

                                                       VolleyLog.d("sendPackageRequest()",
                                                           "Error: " + error.getMessage());

                                                       // Any network or HTTP failure shows a
                                                       // communication-error toast, logs an analytics event
                                                       // and closes the screen.
                                                       showToastResource(R.string.error_communicating);

                                                       progressDialog.dismiss();

                                                       Answers.getInstance()
                                                              .logCustom(new CustomEvent(ErrorMessages.responseError)
                                                              .putCustomAttribute("Activity", "VoteActivity")
                                                              .putCustomAttribute("Request", "Package"));

                                                       finish();
                                                   }
                                               }) {

            @Override
            public Map<String, String> getHeaders() {

                // Replaces the default request headers with a single User-agent header.
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "SurveyApp (+http://survey-app.example)");
                return headers;
            }
        };

        // Volley's DefaultRetryPolicy takes a timeout, a retry count and a backoff multiplier. A
        // retry count of 0 means one attempt, so the POST is not sent twice and a timeout goes
        // straight to the error listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(

            AppController.mediumTimeoutMs,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag groups this request in the shared queue; the upackages request uses a different
        // tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * On success only the "upackages" array is stored. The answered dialog already on screen stays
     * open and closes the activity itself.
     */
    private void parseUPackagesJson(JSONObject rawJson) {

        try {

            saveUserAnsweredPackages(rawJson.getJSONArray("upackages"));

        } catch (JSONException e) {

            try {

                // Same error layout as the package reply; only status 401 gets special handling
                // here.
                JSONObject jError    = rawJson.getJSONObject("error");
                String     errMsg    = jError.getString("msg");
                String     errStatus = jError.getString("status");

                Log.d("parseVoteJson()-error", "msg = " + errMsg + "\nstatus = " + errStatus);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                                               .putCustomAttribute("Activity", "VoteActivity")
                                               .putCustomAttribute("Request", "Upackages")
                                               .putCustomAttribute("Msg", errMsg)
                                               .putCustomAttribute("Status", errStatus));

                int status = Integer.parseInt(errStatus);

                if (status == 401) {

                    logoutAndRestart();

                } else {

                    e.printStackTrace();

                    // Any other status gets a generic try-again toast rather than the server
                    // message.
                    showToastResource(R.string.try_again);

                    finish();
                }

            } catch (JSONException e1) {

                showToastResource(R.string.try_again);

                e.printStackTrace();
                e1.printStackTrace();

                Crashlytics.logException(e1);

                finish();
            }
        }
    }

    /**
     * Writes the "isUserSigned" flag into the "beporsim" preferences file; apply() commits in the
     * background without blocking.
     */
    private void saveUserSignedState(boolean state) {

        SharedPreferences         prefs  = getSharedPreferences("beporsim", MODE_PRIVATE);
        SharedPreferences.Editor  editor = prefs.edit();

        editor.putBoolean("isUserSigned", state);
        editor.apply();
    }

    /**
     * Same as showToastMessage, but takes a string resource id.
     */
    private void showToastResource(int resId) {

        Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG);
        TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMessage.setTypeface(typeface);
        toast.show();

    }

    /**
     * Runs while the non-cancelable answered dialog is on screen, so the loading dialog appears
     * over it until the reply arrives.
     */
    private void sendUPackagesRequest() {

        String tag_json_obj = "json_obj_req_upackages";
        String url = AppController.currentBaseUrl + "/upackages";

        progressDialog.setCancelable(false);
        progressDialog.show();

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper db = new DatabaseHelper(this);
        String email = db.getSettingById(1).getValue();
        String pass = db.getSettingById(2).getValue();
        db.close();

        Map<String, String> params = new HashMap<>();
        // Only the encrypted key is sent; the server identifies the user from it.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, pass));

        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST,
                                               url,
                                               params,
                                               new com.android.volley.Response.Listener<JSONObject>() {

                                                   @Override
                                                   public void onResponse(JSONObject response) {

                                                       Log.d("sendUPackagesRequest()", response.toString());

                                                       progressDialog.dismiss();
                                                       parseUPackagesJson(response);
                                                   }
                                               },
                                               new com.android.volley.Response.ErrorListener() {

                                                   @Override
                                                   public void onErrorResponse(VolleyError error) {

                                                       VolleyLog.d("sendUPackagesRequest()", "Error: " + error.getMessage());

                                                       showToastResource(R.string.error_communicating);

                                                       progressDialog.dismiss();

                                                       Answers.getInstance()
                                                              .logCustom(new CustomEvent(ErrorMessages.responseError)
                                                              .putCustomAttribute("Activity", "VoteActivity")
                                                              .putCustomAttribute("Request", "Upackages"));

                                                       // A failed refresh closes the screen without waiting
                                                       // for the answered dialog's button.
                                                       finish();
                                                   }
                                               }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "SurveyApp (+http://survey-app.example)");
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(

            AppController.mediumTimeoutMs,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Shows the loading dialog for 1500 ms, then resets notifications, wipes the local database,
     * clears the signed flag and starts the welcome screen in a fresh task.
     */
    private void logoutAndRestart() {

        progressDialog.setCancelable(false);
        progressDialog.show();

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // The Handler is created on the calling thread, so the delayed block runs on that thread's
        // looper; here it is reached from a Volley response, which Volley delivers on the main
        // thread.
        Handler handle = new Handler();

        handle.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Sets the notification period to 1 and re-arms the recurring alarm before the
                // database is wiped.
                SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getApplicationContext());

                clearDatabase();

                saveUserSignedState(false);

                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this screen and every other activity
                // in the task, so Back cannot return to a logged-in page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                progressDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * Drops every table through DatabaseHelper. Stored settings such as the email and password
     * rows are lost, so the next request cannot build its key until the user signs in again.
     */
    private void clearDatabase() {

        DatabaseHelper db = new DatabaseHelper(this);
        db.deleteAllTables();
        db.close();
    }

    /**
     * Uses votePackage, so it is reached only once the package has loaded. The two dialog variants
     * differ only in the extra colour applied when mini is 0 and type is above 1.
     */
    private void confirmExit() {

        MaterialDialog.Builder mDialogBuilder;

        // A package with mini 0 and a type above 1 gets the variant that also sets a neutral
        // button colour.
        if ((votePackage.getMini() == 0) && (votePackage.getType() > 1)) {

            mDialogBuilder = new MaterialDialog.Builder(this)

                .title(R.string.vote_back_dialog_title)
                .titleGravity(GravityEnum.END)
                .content(R.string.vote_back_dialog_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .neutralColorRes(R.color.ColorLogo)
                .typeface(typeface, typeface)

                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                        // True only when the pager sits one page past the last question index, for
                        // example page 5 when there are 5 questions. The dashboard is then opened
                        // in a cleared task.
                        if ( votePager.getCurrentItem() == questions.size() ) {

                            Intent dashboardPage = new Intent(VoteActivity.this, DashboardActivity.class);
                            dashboardPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                   Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(dashboardPage);
                            finish();
                        }

                        // Every confirmation closes the screen, whichever branch ran above. The
                        // negative button just dismisses the dialog.
                        finish();
                    }
                });

        } else {

            mDialogBuilder = new MaterialDialog.Builder(this)

                .title(R.string.vote_back_dialog_title)
                .titleGravity(GravityEnum.END)
                .content(R.string.vote_back_dialog_desc)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(typeface, typeface)

                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                        if ( votePager.getCurrentItem() == questions.size() ) {

                            Intent dashboardPage = new Intent(VoteActivity.this, DashboardActivity.class);
                            dashboardPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                   Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(dashboardPage);
                            finish();
                        }

                        finish();
                    }
                });
        }

        // The builder's show() both builds the dialog and displays it.
        mDialogBuilder.show();
    }

    private void showAnsweredError() {

        // .cancelable(false) makes this dialog non-cancelable, so the only way out is the button, which
        // closes the screen.
        MaterialDialog.Builder mDialogBuilder = new MaterialDialog.Builder(this)
            .content(R.string.archive_answered_error)
            .contentGravity(GravityEnum.END)
            .positiveText(R.string.ok)
            .buttonsGravity(GravityEnum.END)
            .positiveColorRes(R.color.ColorDialogButtonOK)
            .typeface(typeface, typeface)
            .cancelable(false)

            .onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                    finish();
                }
            });

        mDialogBuilder.show();
    }

    /**
     * Unlike the answered dialog, this one keeps the builder's default cancelable setting.
     * Dismissing it with Back leaves the screen open, with no pager content.
     */
    private void showLockedError() {

        MaterialDialog.Builder mDialogBuilder = new MaterialDialog.Builder(this)

            .content(R.string.archive_locked_error)
            .contentGravity(GravityEnum.END)
            .positiveText(R.string.ok)
            .buttonsGravity(GravityEnum.END)
            .positiveColorRes(R.color.ColorDialogButtonOK)
            .typeface(typeface, typeface)

            .onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                    finish();
                }
            });

        mDialogBuilder.show();

    }

    /**
     * Returns the stopwatch's elapsed seconds, or 0 while no package has loaded.
     */
    public long getElapsedTime() {

        if (isPackageLoaded)
            return elapsedTimer.getElapsedSeconds();
        else
            return 0;
    }

    /**
     * Lets other classes learn whether this screen has been stopped at least once.
     */
    public boolean isStopped() {

        return wasStopped;
    }
}
