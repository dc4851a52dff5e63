/*
 * Fetches the server's package list into the local database and shows it on a screen with three
 * tabs. loadContent chooses the path. With a network connection, sendPackagesRequest posts the
 * request and parseJson stores each package, inserting or updating by sid, then builds the tabs
 * through setupViewPager. Without a connection, the tabs are built straight from what is already
 * stored. An error reply with status 401 leads to logout, which resets notifications, wipes the
 * database, clears the signed-in flag and restarts at the welcome screen. contentLayout and
 * errorLayout are toggled so that at most one is visible, and one progressDialog instance is
 * reused across requests and logout.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.b.TabPagerAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.ui.SlidingTabLayout;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.ErrorMessages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveActivity extends AppCompatActivity {
    /**
     * Intent extra key read in onCreate; a value of 0, 1 or 2 forces that tab, and any other value
     * (or a missing extra, read as -1) lets setupViewPager choose.
     */
    public static String selectedTabExtra = "selectedTab";
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private Typeface mTf;
    /**
     * Page count handed to the adapter; it matches the three titles built in setupViewPager.
     */
    int tabCount = 3;
    ProgressDialog progressDialog;
    RelativeLayout errorLayout;
    RelativeLayout contentLayout;
    /**
     * Tab requested by the launching intent, or -1 when the extra is absent.
     */
    int selectedTab;
    /**
     * Set only by parseJson; setupViewPager consults it only when the intent asked for no specific
     * tab, and on the offline path it keeps whatever the last parse left.
     */
    private boolean hasUnanswered = false;
    Button retryButton;
    TextView errorText;

    /**
     * Shows a long toast whose message uses the custom font, found through the toast view's
     * built-in android.R.id.message text view.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id
                .message);
        tv.setTypeface(mTf);
        toast.show();
    }

    /**
     * Same as the String overload but takes a string resource id.
     */
    private void showToast(int text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id
                .message);
        tv.setTypeface(mTf);
        toast.show();
    }

    /**
     * Both layouts are hidden while the reply is processed, so neither shows stale content.
     */
    private void parseJson(JSONObject response) {
        contentLayout.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);
        DatabaseHelper mDbHelper = new DatabaseHelper(this);

        try {
            // The packages array is read before deleteAllPackages runs, so a reply without it
            // throws into the error branch before anything stored is removed.
            JSONArray packages = response.getJSONArray("packages");
            mDbHelper.deleteAllPackages();
            hasUnanswered = false;
            for (int i = 0; i < packages.length(); i++) {
                PackageItem packageItem = new PackageItem();
                JSONObject oo = (JSONObject) packages.get(i);
                String id = oo.getString("id");
                String type = oo.getString("type");
                String name = oo.getString("name");
                String description = oo.getString("description");
                String point = oo.getString("point");
                String status = oo.getString("status");
                String image2 = oo.getString("image2");
                String image1 = oo.getString("image1");
                // Numeric fields arrive as strings and are converted with Integer.parseInt, here
                // and in the setters below.
                int mini = Integer.parseInt(oo.getString("mini"));
                int answered = Integer.parseInt(oo.getString("answered"));

                packageItem.setSid(Integer.parseInt(id));
                packageItem.setType(Integer.parseInt(type));
                packageItem.setName(name);
                packageItem.setDescription(description);
                packageItem.setPoint(Integer.parseInt(point));
                packageItem.setStatus(Integer.parseInt(status));
                packageItem.setImage2(image2);
                packageItem.setImage1(image1);
                packageItem.setMini(mini);
                packageItem.setAnswered(answered);

                // A single package with answered == 0 is enough to set the flag. The flag is reset
                // to false before each loaded list, so it follows the latest reload.
                if (answered == 0) {
                    hasUnanswered = true;
                }

                // Looks the package up by server id; when a row exists, its local row id is copied
                // over so updatePackage rewrites that row instead of adding a second one.
                PackageItem existingPackage = mDbHelper.getPackageBySid(Integer.parseInt(id));
                if (existingPackage == null) {
                    Log.d("adding package to DB", "package not exist");
                    mDbHelper.addPackage(packageItem);
                } else {
                    Log.d("adding package to DB", "package already exist");
                    packageItem.setRowId(existingPackage.getRowId());
                    mDbHelper.updatePackage(packageItem);
                }
            }
            // Reached only after every package in the array has been stored.
            contentLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.INVISIBLE);
            setupViewPager();

        } catch (JSONException e) {
            try {
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Log.d("parseHomeJson()-error", "msg = " + msg + "\n" + "status = " + status);

				/* report error to answers */
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "ArchiveActivity")
                        .putCustomAttribute("Request", "Packages")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));

                // For example, status "401" calls logout() and shows no message, while status
                // "500" shows msg in a toast.
                if (Integer.parseInt(status) == 401) {
                    logout();
                } else {
                    showToast(msg);
                }
            } catch (JSONException ex) {
                showToast(R.string.try_again);
                e.printStackTrace();
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
            // After either error branch the error layout, with its retry button, replaces the
            // content.
            contentLayout.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.VISIBLE);

        }
        mDbHelper.close();
    }

    /**
     * Writes the signed-in flag to the private "beporsim" preferences; apply() commits it in the
     * background.
     */
    private void setUserSigned(boolean value) {
        SharedPreferences prefs = this.getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isUserSigned", value);
        edit.apply();
    }

    /**
     * Creates a new adapter on every call, so each resume replaces the pages instead of reusing
     * them.
     */
    private void setupViewPager() {
        contentLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);

        // The order of these titles fixes the positions that selectedTab values 0, 1 and 2 refer
        // to.
        CharSequence TITLES[] = {getString(R.string.archive_unanswered), getString(R.string.archive_answered), getString(R.string.archive_question)};

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), TITLES, tabCount);
        viewPager = (ViewPager) findViewById(R.id.pagerArchive);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabsArchive);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.ColorPrimary);
            }

        });

        tabLayout.setViewPager(viewPager);
        // An explicit tab from the intent always wins. Otherwise the adapter's default tab is
        // chosen only when no package is unanswered; when some are, the pager stays on the page
        // setAdapter left it on.
        if (selectedTab == 0 || selectedTab == 1 || selectedTab == 2) {
            viewPager.setCurrentItem(selectedTab);
        } else {
            if (!hasUnanswered) {
                viewPager.setCurrentItem(pagerAdapter.getDefaultTabPosition());
            }
        }
    }

    /**
     * Shows a non-cancelable loading dialog, hides both layouts, builds the credential parameter
     * and queues a POST for the package list.
     */
    private void sendPackagesRequest() {
        String url = AppController.currentBaseUrl + "/packages";

        progressDialog.setCancelable(false);
        progressDialog.show();
        // The background and layout are changed only after show(), because ProgressDialog installs
        // its own layout when it is first created during show.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        contentLayout.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);

        DatabaseHelper db = new DatabaseHelper(this);
        // Settings with ids 1 and 2 supply u and pw, which Encryptor.encrypt combines with
        // KeyProvider's key into the key parameter.
        String u = db.getSettingById(1).getValue();
        String pw = db.getSettingById(2).getValue();
        db.close();

        Map<String, String> params = new HashMap<>();

        String key = Encryptor.encrypt(KeyProvider.getKey(), u, pw);
        params.put("key", key);
        // Asks for up to 50 packages starting at offset 0.
        params.put("from", String.valueOf(0));
        params.put("limit", String.valueOf(50));
        params.put("detail", String.valueOf(0));
        params.put("user", String.valueOf(-1));

        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST,
                url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendPackagesRequest()",
                        response.toString());

                // dismiss() keeps the dialog object, so the same instance can be shown again by the
                // next request or by logout.
                progressDialog.dismiss();
                parseJson(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendPackagesRequest()", "Error: "
                        + error.getMessage());

                // A transport failure shows the communication toast and the error layout without
                // touching stored packages.
                showToast(R.string.error_communicating);
                progressDialog.dismiss();
                contentLayout.setVisibility(View.INVISIBLE);
                errorLayout.setVisibility(View.VISIBLE);

                /* report error to answers */
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "ArchiveActivity")
                        .putCustomAttribute("Request", "Packages"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://quiz.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                AppController.mediumTimeoutMs, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "json_obj_req_packages");
    }

    /**
     * Shows the loading dialog, then after 1500 ms runs the logout steps on this thread's handler.
     */
    private void logout() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Notifications are reset to period 1 and rescheduled before the database is wiped
                // and the signed-in flag is cleared.
                SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getApplicationContext());
                clearDatabase();
                setUserSigned(false);
                Intent intent = new Intent(getApplicationContext(),
                        WelcomeActivity.class);
                // CLEAR_TASK together with NEW_TASK removes this activity and the rest of the back
                // stack, so Back cannot return to the archive after logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                progressDialog.dismiss();
            }
        }, 1500L);


    }

    private void clearDatabase() {
        DatabaseHelper mDbHelper = new DatabaseHelper(this);

        // clear all tables in database
        mDbHelper.deleteAllTables();
        mDbHelper.close();
    }

    /**
     * The connectivity check decides between refreshing from the server and showing only the
     * stored packages.
     */
    public void loadContent() {
        if (new ConnectivityHelper(this).isNetworkConnected()) {
            sendPackagesRequest();
        } else {
            setupViewPager();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archive);

        // The default is -1, so a launch without the extra falls into setupViewPager's automatic
        // choice.
        selectedTab = getIntent().getIntExtra(selectedTabExtra, -1);
        Log.d("ArchiveActivity", "Passed Tab is : " + selectedTab);

        toolbar = (Toolbar) findViewById(R.id.activity_my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);
        getSupportActionBar().setTitle("");

        mTf = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        findViewById(R.id.activity_my_toolbar_shadow).setVisibility(View.GONE);
        progressDialog = new ProgressDialog(this);
        contentLayout = (RelativeLayout) findViewById(R.id.rlArchive);
        errorLayout = (RelativeLayout) findViewById(R.id.rlArchiveError);
        retryButton = (Button) findViewById(R.id.btnArchiveError);
        errorText = (TextView) findViewById(R.id.tvArchiveError);

        retryButton.setTypeface(mTf);
        errorText.setTypeface(mTf);

        contentLayout.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);

        // Retry goes straight to the network request and skips loadContent's connectivity check.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPackagesRequest();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_account; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action_back menu item closes the activity.
        if (id == R.id.action_back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the list is fetched
        // again whenever the screen returns to the foreground.
        loadContent();
    }
}
