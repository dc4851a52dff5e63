package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.miravio.beporsim.fragment.ProfileStep2Fragment;
import com.miravio.beporsim.fragment.ProfileStep3Fragment;
import com.miravio.beporsim.fragment.ProfileStep4Fragment;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the profile steps in turn: step 2 (studies and work) with the lists fetched from the
 * server, step 3 (social networks), step 4 (done, opens the dashboard). Each step's answers are
 * posted before the next step shows.
 */
public class MoreInfoActivity extends AppCompatActivity
        implements ProfileStep2Fragment.ProfileStep2Listener, ProfileStep3Fragment.ProfileStep3Listener {

    private ProgressDialog progressDialog;
    private Typeface typeface;
    /**
     * Only the /profile/lists answer sets this. Step 3 is shown after step 2, which itself follows
     * the lists, so within one instance it is set by then.
     */
    private JSONArray socialNetworks;

    private void showToast(int message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        // The toast's own message view takes the typeface.
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTypeface(typeface);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTypeface(typeface);
        toast.show();
    }

    /** The request "key" of the stored email and password. */
    private String getKey() {
        DatabaseHelper db = new DatabaseHelper(this);
        String key = Encryptor.encrypt(KeyProvider.getKey(), db.getSettingById(1).getValue(), db.getSettingById(2).getValue());
        db.close();
        return key;
    }

    private void showStep(Fragment fragment) {
        // The loading text is hidden once the first step arrives.
        findViewById(R.id.tvMoreInfoLoading).setVisibility(View.GONE);
        // The answer can arrive after onSaveInstanceState, for example with the app in the
        // background. A plain commit would throw IllegalStateException then.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flMoreInfo, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Posts the form with the key to path; the answer is read under the path's name
     * ("/profile/step2" → "profile_step2") by parseResponse.
     */
    private void sendRequest(final String path, Map<String, String> params) {
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Set after show(): the dialog installs its own layout on first show, which would
        // otherwise replace this one.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);
        // Every request carries the key, including the first /profile/lists one. It is recomputed
        // from the stored rows on each send.
        params.put("key", getKey());

        ApiRequest request = new ApiRequest(ApiRequest.Method.POST, AppController.currentBaseUrl + path, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("MoreInfoActivity", path + " " + response.toString());
                        progressDialog.hide();
                        parseResponse(path, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("MoreInfoActivity", "Error: " + error.getMessage());
                progressDialog.hide();
                showToast(R.string.error_communicating);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "MoreInfoActivity")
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
        // Example tag: "/profile/step2" gives "json_obj_req_profile_step2".
        AppController.getInstance().addToRequestQueue(request, "json_obj_req_" + path.substring(1).replace('/', '_'));
    }

    private void parseResponse(String path, JSONObject response) {
        try {
            // Example: "/profile/lists" is read under "profile_lists". A missing object throws and
            // falls to the error branch below.
            JSONObject answer = response.getJSONObject(path.substring(1).replace('/', '_'));
            // Status is compared as the string "0". Any other value shows the message and stays on
            // the current step.
            if (!answer.getString("status").equals("0")) {
                showToast(answer.getString("msg"));
            } else if (path.equals("/profile/lists")) {
                socialNetworks = answer.getJSONArray("social_network");
                showStep(ProfileStep2Fragment.newInstance(answer.getInt("age"),
                        answer.getJSONArray("education"), answer.getJSONObject("field"),
                        answer.getJSONArray("university"), answer.getJSONArray("job"),
                        answer.getJSONArray("job_field")));
            } else if (path.equals("/profile/step2")) {
                showStep(ProfileStep3Fragment.newInstance(socialNetworks));
            } else if (path.equals("/profile/step3")) {
                showStep(new ProfileStep4Fragment());
            }
        } catch (JSONException e) {
            // With no named answer, the "error" object is tried. Status "401" signs the user out,
            // and any other status shows its message.
            try {
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "MoreInfoActivity")
                        .putCustomAttribute("Request", path)
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));
                if (status.equals("401")) logout();
                else showToast(msg);
            } catch (JSONException e2) {
                // Neither shape was readable, so a generic message is shown and the exception
                // logged.
                showToast(R.string.try_again);
                Crashlytics.logException(e2);
            }
        }
    }

    /**
     * Clears every table and the signed-in flag, then starts WelcomeActivity in a new, cleared
     * task so back cannot return here.
     */
    private void logout() {
        DatabaseHelper db = new DatabaseHelper(this);
        db.deleteAllTables();
        db.close();
        getSharedPreferences("beporsim", MODE_PRIVATE).edit().putBoolean("isUserSigned", false).apply();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStep2Complete(String education, String field, String university, String job, String jobField) {
        Map<String, String> params = new HashMap<>();
        params.put("education", education);
        params.put("field", field);
        params.put("university", university);
        params.put("job", job);
        params.put("job_field", jobField);
        sendRequest("/profile/step2", params);
    }

    @Override
    public void onSelectionSubmitted(String selections) {
        Map<String, String> params = new HashMap<>();
        params.put("social_network", selections);
        sendRequest("/profile/step3", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        ((TextView) findViewById(R.id.tvMoreInfoLoading)).setTypeface(typeface);
        progressDialog = new ProgressDialog(this);
        // The lists answer provides step 2's choices and keeps the social networks for step 3.
        sendRequest("/profile/lists", new HashMap<String, String>());
    }
}
