package com.miravio.beporsim.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.miravio.beporsim.DashboardActivity;
import com.miravio.beporsim.R;
import com.miravio.beporsim.VoteActivity;
import com.miravio.beporsim.WelcomeActivity;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last page of VoteActivity's pager. When it comes into view it sends the chosen answers and
 * the time spent; it shows the points the server gives, adds them to the balance (setting 10) and
 * marks the package answered. Its button leaves to the dashboard.
 */
public class VotePointFragment extends Fragment {

    private int point;
    /**
     * Both onCreateView and setUserVisibleHint can send the answers. This flag keeps it to one
     * request per fragment, even when that request fails.
     */
    private boolean sent = false;
    TextView pointView;
    TextView titleView;
    ProgressDialog progressDialog;
    Typeface typeface;

    /**
     * Shown until the server replies, then replaced by the points the server gives.
     */
    public static VotePointFragment newInstance(int point) {
        VotePointFragment fragment = new VotePointFragment();
        Bundle args = new Bundle();
        args.putInt("point", point);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            point = getArguments().getInt("point");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_viewpager_vote_point, container, false);
        titleView = (TextView) rootView.findViewById(R.id.tvViewpagerVotePointTitle);
        pointView = (TextView) rootView.findViewById(R.id.tvViewpagerVotePointValue);
        Button button = (Button) rootView.findViewById(R.id.btnViewpagerVotePoint);

        progressDialog = new ProgressDialog(getActivity());
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        titleView.setTypeface(typeface);
        pointView.setTypeface(typeface);
        button.setTypeface(typeface);

        pointView.setText(point + " " + getString(R.string.point));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                // Clears the vote task, so Back cannot return to the answered package.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });

        // The pager builds this page before it is shown; the answers go only once it is in view.
        if (getUserVisibleHint()) {
            sendAnswersRequest();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView there is no view and no progressDialog yet. That case is sent from
        // onCreateView instead.
        if (isVisibleToUser && getView() != null) {
            sendAnswersRequest();
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTV.setTypeface(typeface);
        toast.show();
    }

    private void showToastResource(int resId) {
        showToast(getString(resId));
    }

    /**
     * Sends at most once per fragment instance. The loading dialog cannot be dismissed and stays
     * up until a reply or an error hides it.
     */
    private void sendAnswersRequest() {
        if (sent) {
            return;
        }
        sent = true;

        progressDialog.setCancelable(false);
        progressDialog.show();
        // Set after show(), so the dialog's own layout, built when it is first shown, does not
        // replace this one.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Settings 1 and 2 are read as the email and password from which the key is built.
        String email = db.getSettingById(1).getValue();
        String pass = db.getSettingById(2).getValue();
        db.close();

        Map<String, String> params = new HashMap<>();
        // The credentials go only inside this encrypted key, not as separate params.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, pass));
        params.put("package", String.valueOf(VoteFragment.chosenPackage));
        // The whole answer set as one JSON string, question id to answer sids, e.g. {"12":[3,5]}.
        params.put("answers", VoteFragment.chosenAnswers.toString());
        // The cast holds only while this page sits in VoteActivity's pager.
        params.put("time", String.valueOf(((VoteActivity) getActivity()).getElapsedTime()));

        ApiRequest request = new ApiRequest(Request.Method.POST, AppController.currentBaseUrl + "/answers", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendAnswersRequest()", response.toString());
                        progressDialog.hide();
                        parseAnswersJson(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("sendAnswersRequest()", "Error: " + error.getMessage());
                        progressDialog.hide();
                        showToastResource(R.string.error_communicating);
                        Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                                .putCustomAttribute("Activity", "VotePointFragment")
                                .putCustomAttribute("Request", "Answers"));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", "SurveyApp (+http://survey-app.example)");
                return headers;
            }
        };

        // Zero retries, so a timeout sends the answers no second time and shows the error instead.
        request.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, "json_obj_req_answers");
    }

    /**
     * {"answers":{"status":"0","msg":"…","point":"50"}}: status 0 credits the points; another status
     * shows the message. The error envelope's 401 signs the user out.
     */
    private void parseAnswersJson(JSONObject rawJson) {
        // The success shape is tried first. A reply without "answers" throws and falls through to
        // the error envelope.
        try {
            JSONObject answers = rawJson.getJSONObject("answers");
            String msg = answers.getString("msg");
            int status = Integer.parseInt(answers.getString("status"));
            if (status == 0) {
                int earned = Integer.parseInt(answers.getString("point"));
                pointView.setText(earned + " " + getString(R.string.point));
                savePoints(earned);
            } else {
                showToast(msg);
            }
        } catch (JSONException e) {
            // The error envelope has the form {"error":{"status":"…","msg":"…"}}.
            try {
                JSONObject error = rawJson.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "VotePointFragment")
                        .putCustomAttribute("Request", "Answers")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));
                if (Integer.parseInt(status) == 401) {
                    logoutAndRestart();
                } else {
                    showToast(msg);
                }
            } catch (JSONException e1) {
                // Neither shape matched, so the user is asked to try again.
                showToastResource(R.string.try_again);
                Crashlytics.logException(e1);
            }
        }
    }

    /**
     * Adds the points to the balance (setting 10) and marks the stored package answered.
     */
    private void savePoints(int earned) {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        Setting balance = db.getSettingById(10);
        // No balance stored yet, so the earned points become the first balance.
        if (balance == null) {
            db.addSetting(new Setting(10, "balance", String.valueOf(earned)));
        } else {
            // The balance is stored as text: "120" plus 50 earned is saved as "170".
            balance.setValue(String.valueOf(Integer.parseInt(balance.getValue()) + earned));
            db.updateSetting(balance);
        }

        // Looked up by the package's server id. A package not stored locally is skipped, and the
        // points are still added.
        PackageItem answered = db.getPackageBySid(VoteFragment.chosenPackage);
        if (answered != null) {
            answered.setUStatus(1);
            db.updatePackage(answered);
        }
        db.close();
    }

    /**
     * Clears local data and the sign-in flag, then opens WelcomeActivity. This happens 1.5 s
     * later, under the loading dialog.
     */
    private void logoutAndRestart() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingFragment.setNotificationPeriod(getActivity().getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getActivity().getApplicationContext());

                DatabaseHelper db = new DatabaseHelper(getActivity());
                // Every table goes, so the stored credentials and balance are removed along with
                // the rest.
                db.deleteAllTables();
                db.close();

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isUserSigned", false);
                editor.apply();

                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                // Clears the task, so Back cannot reach the signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                progressDialog.hide();
            }
        }, 1500);
    }
}
