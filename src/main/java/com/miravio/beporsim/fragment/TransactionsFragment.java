/*
 * Shows the user's transactions in a list that is filled page by page from the server.
 * onCreateView resets the list and the offset, attaches a hidden load-more footer and requests the
 * first page; each footer click requests the next one. requestTransactions posts the stored
 * credentials, folded into one encrypted key, plus from and limit, behind a blocking progress
 * dialog; parseTransactions appends the returned rows, advances from and shows or hides the footer
 * by comparing with the server's total. When the body carries an error instead, it logs an
 * analytics event, then either logs out on status 401 or closes the activity; logout wipes the
 * local database, clears the signed-in flag and restarts at WelcomeActivity.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.R;
import com.miravio.beporsim.WelcomeActivity;
import com.miravio.beporsim.b.TransactionAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Transaction;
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

public class TransactionsFragment extends Fragment {
    ListView transactionsList;

    TransactionAdapter adapter;

    List<Transaction> transactions;

    ProgressDialog progressDialog;

    Typeface typeface;

    View footerView;

    /**
     * Page size sent with every request and added to from after each page that leaves more to
     * load.
     */
    int limit = 10;

    /**
     * Offset of the next page; reset to 0 in onCreateView and advanced only in parseTransactions.
     */
    int from = 0;

    /**
     * Total row count reported by the most recent successful response.
     */
    int total;

    public TransactionsFragment() {
        // Required empty public constructor
    }

    /**
     * A body without a "transactions" object, or with a missing field, falls into the catch, which
     * then tries to read an "error" object instead.
     */
    private void parseTransactions(JSONObject response) {
        try {
            JSONObject transactionsObject = response.getJSONObject("transactions");

            total = Integer.parseInt(transactionsObject.getString("total"));

            JSONArray transactionsArray = transactionsObject.getJSONArray("data");

            for (int i = 0; i < transactionsArray.length(); i++) {
                JSONObject transactionObject = transactionsArray.getJSONObject(i);

                int value = transactionObject.getInt("iamount");
                String name = transactionObject.getString("name");
                String date = transactionObject.getString("date");

                Transaction transaction = new Transaction(name, date, value);
                // Rows are appended, so earlier pages stay in the list; rows added before a
                // failing element also stay.
                transactions.add(transaction);
            }

            adapter.notifyDataSetChanged();

            // hide footer if nothing left to load
            if (total > (from + limit)) {
                // Example: total 25, limit 10: after the first page 25 > 10 so from becomes 10;
                // after the second 25 > 20 so from becomes 20; after the third 25 > 30 fails and
                // the footer is hidden.
                from += limit;
                footerView.setVisibility(View.VISIBLE);
                Log.d("parseHistoryJson", " totalOfHistory > from ");
            } else {
                Log.d("parseHistoryJson", " totalOfHistory < from ");

                footerView.setVisibility(View.GONE);
            }
        } catch (JSONException e1) {
            try {
                // The error body is expected to hold "msg" and "status" as strings.
                JSONObject error = response.getJSONObject("error");

                String msg = error.getString("msg");
                String status = error.getString("status");

                Log.d("parseHistoryJson-error", "msg = " + msg + "\nstatus = " + status);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "TransactionsFragment")
                        .putCustomAttribute("Request", "Transactions")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status)

                );

                // Status 401 (unauthorised) logs the user out; any other status shows a toast and
                // closes the activity.
                if (Integer.parseInt(status) == 401) {
                    logout();
                } else {
                    e1.printStackTrace();
                    showToast(R.string.try_again);

                    getActivity().finish();
                }
            } catch (JSONException e2) {
                // When neither shape can be read, the error is reported to Crashlytics and the
                // activity closed.
                showToast(R.string.try_again);

                e1.printStackTrace();
                e2.printStackTrace();

                Crashlytics.logException(e2);

                getActivity().finish();
            }
        }
    }

    /**
     * Writes the "isUserSigned" flag into the private "beporsim" preferences; apply saves
     * asynchronously.
     */
    private void saveSignedState(boolean state) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("beporsim",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isUserSigned", state);
        editor.apply();
    }

    /**
     * The dialog covers the delay below and is dismissed only after WelcomeActivity has been
     * started.
     */
    private void logout() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1.5 seconds later; if the fragment is detached by then, getActivity returns
                // null and this returns.
                if (getActivity() == null) return;
                // Resets the notification period to 1 and schedules the recurring alarm again
                // before local data is wiped.
                SettingFragment.setNotificationPeriod(getActivity().getApplicationContext(), 1);

                NotificationService.setRecurringAlarm(getActivity().getApplicationContext());

                // clearSavedData calls getActivity, which the check above has made non-null.
                clearSavedData();
                saveSignedState(false);

                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                progressDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * The parameters shadow the fields of the same names; callers pass the fields. The dialog
     * blocks input until onResponse or onErrorResponse dismisses it.
     */
    private void requestTransactions(int from, int limit) {
        String urlJsonObj = AppController.currentBaseUrl + "/transactions";

        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Post params to be sent to the server

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        // Settings 1 and 2 hold the user's email and password; both must exist or getValue throws.
        String email = databaseHelper.getSettingById(1).getValue();
        String password = databaseHelper.getSettingById(2).getValue();

        // Closed as soon as both values are read, before the request is queued.
        databaseHelper.close();

        Map<String, String> params = new HashMap<>();

        // The credentials reach the server only inside this encrypted key; the paging values go as
        // plain decimal strings.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        params.put("from", String.valueOf(from));
        params.put("limit", String.valueOf(limit));

        ApiRequest transactionsReq = new ApiRequest(Request.Method.POST,
                urlJsonObj, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendTransactionsRequest()", response.toString());

                // Dismissed before parsing, so the logout path in parseTransactions can reuse the
                // same dialog.
                progressDialog.dismiss();

                parseTransactions(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may already be detached when the error arrives; then nothing is
                // done.
                if (getActivity() == null) return;
                VolleyLog.d("sendTransactionsRequest()", "Error: " + error.getMessage());

                showToast(R.string.error_communicating);

                progressDialog.dismiss();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "TransactionsFragment")
                        .putCustomAttribute("Request", "Transactions"));

                // Every network failure closes the activity after the toast.
                getActivity().finish();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Replaces the request's header map, so this is the only header set here.
                headers.put("User-agent", "SurveyApp (+http://survey-app.example)");
                return headers;
            }
        };

        // Zero retries: a timeout goes straight to onErrorResponse and the POST is not resent.
        transactionsReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(transactionsReq, "json_obj_req_transaction");
    }

    /**
     * Wipes every table through DatabaseHelper; called only from logout.
     */
    private void clearSavedData() {
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

        databaseHelper.deleteAllTables();
        databaseHelper.close();
    }

    /**
     * The typeface is set in onCreateView before any request can trigger a toast.
     */
    private void showToast(int message) {
        Toast toast = Toast.makeText(getActivity(),
                message,
                Toast.LENGTH_LONG);
        TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTV.setTypeface(typeface);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transactions, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.tvTransactionsFragmentTitle);

        progressDialog = new ProgressDialog(getActivity());

        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/BYekan.ttf");

        title.setTypeface(typeface);

        // A new list and offset on each view creation, so a recreated view starts again from the
        // first page.
        transactions = new ArrayList<>();
        from = 0;

        adapter = new TransactionAdapter(getActivity(), transactions);

        transactionsList = (ListView) rootView.findViewById(R.id.lvTransactionsFragment);

        RelativeLayout emptyView = (RelativeLayout) rootView.findViewById(android.R.id.empty);

        TextView emptyText = (TextView) rootView.findViewById(R.id.empty1);

        emptyText.setTypeface(typeface);

        transactionsList.setEmptyView(emptyView);

        // Inflated without a parent, then set INVISIBLE so it keeps its space but shows no button
        // until the first page decides whether more rows exist.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.load_more_button, null);

        Button loadMoreTransactions = (Button) footerView.findViewById(R.id.btnLoadMore);
        loadMoreTransactions.setTypeface(typeface);

        loadMoreTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTransactions(from, limit);
            }
        });

        footerView.setVisibility(View.INVISIBLE);

        // Added before setAdapter, which ListView requires for footers on older platform versions.
        transactionsList.addFooterView(footerView);

        transactionsList.setAdapter(adapter);

        requestTransactions(from, limit);

        return rootView;
    }
}
