/*
 * Shows the signed-in user's exchange history as a paged list fetched from the server.
 * onCreateView builds the list, a hidden load-more footer and a shared loading dialog, then sends
 * the first page request. Each successful response goes to parseExchanges, which appends the
 * items, advances the shared offset and decides whether the footer stays visible; the footer
 * button then requests the next page from that offset. A response without the expected data is
 * read as an error object: status 401 leads to logout, and other errors close the host activity.
 * Logout resets notification settings, clears the local database and the signed-in flag, then
 * restarts at the welcome screen.
 */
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
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.R;
import com.miravio.beporsim.WelcomeActivity;
import com.miravio.beporsim.b.ExchangeAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.ExchangeItem;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.g.ErrorMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangesFragment extends Fragment {
    Typeface typeface;
    ProgressDialog progressDialog;
    List<ExchangeItem> exchanges;
    ExchangeAdapter adapter;
    ListView exchangesListView;
    /**
     * Start of the next page to request. It moves forward only after a page is parsed and more
     * items remain, so a failed request leaves it unchanged.
     */
    int offset = 0;
    /**
     * Item count reported by the server in the latest response. It is compared with offset plus
     * pageSize to decide whether another page exists.
     */
    int total;
    int pageSize = 10;
    View loadMoreView;

    public ExchangesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exchanges, container, false);
        TextView fragmentTitle = (TextView) rootView.findViewById(R.id.tvExchangesFragmentTitle);

        // The page requests and logout share this one dialog; each shows it with the custom
        // loading layout.
        progressDialog = new ProgressDialog(getActivity());
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        fragmentTitle.setTypeface(typeface);
        // A recreated view starts from an empty list and offset 0, so pages already loaded are
        // fetched again from the first one.
        exchanges = new ArrayList<>();
        offset = 0;
        adapter = new ExchangeAdapter(getActivity(), exchanges);
        exchangesListView = (ListView) rootView.findViewById(R.id.lvExhcangesFragment);

        RelativeLayout emptyView = (RelativeLayout) rootView.findViewById(android.R.id.empty);
        TextView tvEmpty = (TextView) rootView.findViewById(R.id.empty1);
        tvEmpty.setTypeface(typeface);
        exchangesListView.setEmptyView(emptyView);

        // Inflated without a parent, since the ListView gives footers its own layout params. It
        // stays hidden until parseExchanges finds that more pages exist.
        loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.load_more_button, null);
        Button button = (Button) loadMoreView.findViewById(R.id.btnLoadMore);
        button.setTypeface(typeface);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the field offset, which parseExchanges has already advanced past the last
                // page shown.
                sendExchangesRequest(offset, pageSize);
            }
        });
        loadMoreView.setVisibility(View.GONE);
        // The footer is added before setAdapter, which older ListView versions require.
        exchangesListView.addFooterView(loadMoreView);
        exchangesListView.setAdapter(adapter);
        sendExchangesRequest(offset, pageSize);

        return rootView;
    }

    private void parseExchanges(JSONObject response) {
        try {
            JSONObject exchangesObject = response.getJSONObject("exchanges");
            total = Integer.valueOf(exchangesObject.getString("total"));

            JSONArray dataArray = exchangesObject.getJSONArray("data");

            // Items are appended to the list the adapter already holds, so each page extends what
            // is shown instead of replacing it.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.getJSONObject(i);
                String name = obj.getString("name");
                String point = obj.getString("point");
                String money = obj.getString("amount");
                int status = Integer.valueOf(obj.getString("status"));
                String date = obj.getString("date");
                String state = obj.getString("state");
                exchanges.add(new ExchangeItem(name, point, money, status, date, state));
            }
            adapter.notifyDataSetChanged();
            // Show the "load more" footer only while more pages remain
            if (total > offset + pageSize) {
                // Example: with total 23 and pageSize 10, offset goes from 0 to 10 and then to 20.
                // At 20 the check 23 > 30 fails, so the footer is hidden after the third page.
                offset += pageSize;
                loadMoreView.setVisibility(View.VISIBLE);
                Log.d("parseHistoryJson", " totalOfHistory > from ");
            } else {
                Log.d("parseHistoryJson", " totalOfHistory < from ");
                loadMoreView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Any JSONException lands here, including one part way through the items; items added
            // before the failure stay in the list. The response is then read as an error object
            // with msg and status fields.
            try {
                JSONObject responseJSON = response.getJSONObject("error");
                String apiMsg = responseJSON.getString("msg");
                String apiStatus = responseJSON.getString("status");
                Log.d("parseHistoryJson-error", "msg = " + apiMsg + "\n" + "status = " + apiStatus);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError).putCustomAttribute("Activity", "ExchangesFragment").putCustomAttribute("Request", "Exchanges").putCustomAttribute("Msg", apiMsg).putCustomAttribute("Status", apiStatus));
                int status = Integer.parseInt(apiStatus);
                // Status 401 ends the session through logout. Any other status shows a retry
                // message and closes the host activity.
                if (status == 401) {
                    logout();
                } else {
                    e.printStackTrace();
                    showToast(R.string.try_again);
                    getActivity().finish();
                }
            } catch (JSONException e1) {
                showToast(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
                getActivity().finish();
            }
        }
    }

    private void setUserSigned(boolean isUserSigned) {
        // Stored in the private preferences file beporsim under isUserSigned. apply() writes it in
        // the background without blocking the caller.
        SharedPreferences settings = getActivity().getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isUserSigned", isUserSigned);
        editor.apply();
    }


    /**
     * Shows a blocking spinner, then after 1.5 s resets notification settings, wipes the local
     * database and the signed-in flag, and restarts at WelcomeActivity in a fresh task. The
     * Runnable calls getActivity(), so it does nothing once the fragment is detached.
     */
    private void logout() {

        progressDialog.setCancelable(false);
        // show() comes first so that the dialog's own layout setup, which runs when it is first
        // shown, does not replace the custom layout set below.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                // The notification period is reset to 1 and the recurring alarm is registered
                // again so that it follows the reset period.
                SettingFragment.setNotificationPeriod(getActivity().getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getActivity().getApplicationContext());
                clearDatabase();
                setUserSigned(false);
                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                // NEW_TASK with CLEAR_TASK removes the activities of the current task, so back
                // navigation cannot return here after logout.
                intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK | intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                progressDialog.dismiss();
            }
        }, 1500L);
    }

    /**
     * limit is the page size sent as "limit". The request key is built from database records 1 and
     * 2, so both must exist before any request is sent.
     */
    private void sendExchangesRequest(int offset, int limit) {
        String requestUrl = AppController.currentBaseUrl + "/exchanges";
        progressDialog.setCancelable(false);
        // Same dialog setup as in logout, shown before the request and dismissed by either
        // listener.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // The two stored values, read as login and password, are combined with KeyProvider's key
        // by Encryptor into the single key parameter. The helper is closed before the network
        // call.
        String login = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), login, password));
        // from takes the offset parameter, which shadows the field of the same name; sending the
        // request does not change the field.
        params.put("from", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));

        ApiRequest apiRequest = new ApiRequest(ApiRequest.Method.POST, requestUrl, params,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendExchangesRequest()", response.toString());
                        // The dialog is dismissed before parsing because parseExchanges may show
                        // it again through logout.
                        progressDialog.dismiss();
                        parseExchanges(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                VolleyLog.d("sendExchangesRequest()", "Error: " + error.getMessage());
                showToast(R.string.error_communicating);
                progressDialog.dismiss();
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError).putCustomAttribute("Activity", "ExchangesFragment").putCustomAttribute("Request", "Exchanges"));
                // Any transport failure closes the host activity instead of offering a retry.
                // A fragment detached by then (getActivity() null) returns at the top.
                getActivity().finish();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "QuizApp (+http://quiz-app.example)");
                return headers;
            }
        };
        // Zero retries with a backoff multiplier of 1, so each request is attempted once within
        // AppController.mediumTimeoutMs.
        apiRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                AppController.mediumTimeoutMs,
                0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(apiRequest, "json_obj_req_exchanges");
    }

    private void clearDatabase() {
        // Called only by logout, after its delay. deleteAllTables also removes records 1 and 2,
        // which every page request reads to build its key.
        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.deleteAllTables();
        db.close();
    }

    private void showToast(@StringRes int message) {
        Toast toastMessage = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        // Takes the standard message TextView from the toast's default view so that the custom
        // typeface applies. typeface must already have been set by onCreateView.
        TextView tvToastMessage = (TextView) toastMessage.getView().findViewById(android.R.id.message);
        tvToastMessage.setTypeface(typeface);
        toastMessage.show();
    }

}
