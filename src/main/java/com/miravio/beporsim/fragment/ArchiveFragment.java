/*
 * Shows one tab of question packages read from the local database, with the package count in the
 * title. The position argument picks the tab: 0 is unanswered, 1 is answered and 2 is all enabled
 * packages. A tap opens the vote screen for a package that is neither answered nor locked, if the
 * network is connected. A long press offers the same choice and, for eligible packages, a skip
 * option: a confirmation dialog, then a POST to the skip endpoint, then parsing of the reply. A
 * successful skip marks the package locally and asks the host ArchiveActivity to reload; a 401
 * error wipes local data and returns to the welcome screen. The progressDialog and typeface are
 * created in onCreateView, so the dialog, toast and request paths need the view to have been built
 * first.
 */
package com.miravio.beporsim.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.ArchiveActivity;
import com.miravio.beporsim.R;
import com.miravio.beporsim.VoteActivity;
import com.miravio.beporsim.WelcomeActivity;
import com.miravio.beporsim.b.ArchiveAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.ErrorMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveFragment extends Fragment {

    //------------------------------------Variables-----------------------------------
    TextView titleView;
    ListView archiveList;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, so the adapter
     * only sees new rows after notifyDataSetChanged.
     */
    List<PackageItem> items;
    ArchiveAdapter adapter;
    ProgressDialog progressDialog;
    Typeface typeface;
    /**
     * True only when the database reports no unanswered packages; it gates level 2 packages in the
     * click handlers and is passed to the adapter. It stays false if that check throws a
     * NullPointerException.
     */
    boolean unlocked = false;
    /**
     * Tab index from the fragment arguments; it stays 0 (unanswered) when no arguments were set.
     */
    private int position;


    //------------------------------------Functions-----------------------------------
    private void showSkipDialog(final PackageItem item) {
        // Confirmation text naming the package title and the number of points the user gives up by
        // skipping it.
        String description = "با نادیده گرفتن بسته «" + item.getTitle() + "» " + item.getPoints() + " امتیاز از دست خواهید داد. " + "آیا مطمئن هستید؟ ";

        new MaterialDialog.Builder(getActivity()).title(R.string.skip_dialog_title).titleGravity(GravityEnum.END).content(description).contentGravity(GravityEnum.END)
                .positiveText(R.string.skip_dialog_ok).negativeText(R.string.skip_dialog_cancel)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .buttonsGravity(GravityEnum.END)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The request goes out only from the positive button; the negative button
                        // just closes the dialog.
                        sendSkipRequest(item.getSid());
                    }
                })
                .typeface(typeface, typeface)
                .show();
    }

    /**
     * Expects either a "skip" object or an "error" object, each holding msg and status strings. A
     * missing "skip" key throws JSONException, which sends control into the error branch.
     */
    private void parseSkipJson(JSONObject skipJson, int packageSid) {
        try {
            JSONObject response = skipJson.getJSONObject("skip");
            String msg = response.getString("msg");
            String status = response.getString("status");

            Log.d("parseSkipJson()", "msg = " + msg + "\nstatus = " + status);

            // Status "0" means the skip succeeded; any other status only shows the server message
            // and leaves local data untouched.
            if (Integer.parseInt(status) == 0) {
                //Skipped successfully
                DatabaseHelper dbHelper = new DatabaseHelper(getActivity());

                // The package is reloaded by sid, given status -1 and written back, so the
                // refreshed list reflects the skip.
                PackageItem skippedPackage = dbHelper.getPackageBySid(packageSid);
                skippedPackage.setStatus(-1);
                dbHelper.updatePackage(skippedPackage);
                dbHelper.close();

                Log.d("parseSkipJson()", "package skipped!");

                // The dialog is shown before the reload, so the server message appears while the
                // host activity rebuilds its content.
                showMessage(msg);

                //Refresh list
                ((ArchiveActivity) getActivity()).loadContent();
            } else {
                showMessage(msg);
            }
        } catch (JSONException e) {
            //Parse errors from API
            try {
                // Reached when "skip" is absent or malformed; the error object uses the same
                // msg/status shape.
                JSONObject errorResponse = skipJson.getJSONObject("error");
                String errorMsg = errorResponse.getString("msg");
                String errorStatus = errorResponse.getString("status");

                Log.d("parseInviteJson()-error", "msg = " + errorMsg + "\nstatus = " + errorStatus);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError).putCustomAttribute("Activity", "ArchiveFragment").putCustomAttribute("Request", "Skip").putCustomAttribute("Msg", errorMsg).putCustomAttribute("Status", errorStatus));

                // Status 401 forces a full logout; any other error code is only shown as a toast.
                if (Integer.parseInt(errorStatus) == 401) {
                    //Unauthorized: log out
                    logoutAndRestart();
                } else {
                    showToast(errorMsg);
                }
            } catch (JSONException e1) {
                // If neither object parses, the user gets a generic try-again toast, and both
                // exceptions are logged.
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
            }
        }
    }

    private void saveUserSigned(boolean status) {
        // The signed-in flag lives in the "beporsim" preferences; apply() writes it
        // asynchronously.
        SharedPreferences pref = getActivity().getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isUserSigned", status);
        editor.apply();
    }

    private void clearArchive() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // Deletes every table, not just the archive data, so stored credentials and settings go
        // too.
        dbHelper.deleteAllTables();
        dbHelper.close();
    }

    private void showAnsweredError() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.archive_answered_error)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }

    /**
     * Generic right-aligned dialog used to show messages returned by the server.
     */
    private void showMessage(String message) {
        new MaterialDialog.Builder(getActivity())
                .content(message)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }

    private void showLockedError() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.archive_locked_error)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }

    /**
     * The app typeface is applied to the toast's standard message TextView; showToastResource does
     * the same for a string resource.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        TextView toastMsgView = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMsgView.setTypeface(typeface);
        toast.show();
    }

    private void showToastResource(int resId) {
        Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG);
        TextView toastMsgView = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMsgView.setTypeface(typeface);
        toast.show();
    }

    /**
     * The position goes into the arguments Bundle rather than a field, so onCreate can read it
     * back when the system recreates the fragment.
     */
    public static ArchiveFragment newInstance(int position) {
        ArchiveFragment af = new ArchiveFragment();
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putInt("position", position);
        af.setArguments(fragmentBundle);

        return af;
    }

    /**
     * Shows a non-cancelable loading view, then after 1500 ms resets the notification period to 1,
     * reschedules the alarm, wipes the database, clears the signed-in flag and starts
     * WelcomeActivity.
     */
    private void logoutAndRestart() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                SettingFragment.setNotificationPeriod(getActivity().getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getActivity().getApplicationContext());

                clearArchive();
                saveUserSigned(false);

                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the whole existing back stack, so Back
                // cannot return to signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // getActivity() is called inside the delayed runnable; if the fragment is detached within
                // the 1500 ms, these calls may fail.
                progressDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * Sends the skip for one package; the reply is handled by parseSkipJson, and a transport
     * failure only shows a toast.
     */
    private void sendSkipRequest(final int packageSid) {
        String url = AppController.currentBaseUrl + "/skip";

        //Show progress bar
        progressDialog.setCancelable(false);
        // The custom loading layout is set after show(), with a transparent window background,
        // replacing the default progress content.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // Setting ids 1 and 2 are read as the username and password; if either row is absent,
        // getValue() is called on whatever getSettingById returns.
        String savedUsername = dbHelper.getSettingById(1).getValue();
        String savedPass = dbHelper.getSettingById(2).getValue();
        dbHelper.close();

        Log.d("sendSkipRequest()", "package = " + packageSid);

        //Encrypted key
        Map<String, String> params = new HashMap<>();
        // The key is produced by Encryptor from the provider key plus the stored username and
        // password; the package sid is sent as a decimal string.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), savedUsername, savedPass));
        params.put("package", String.valueOf(packageSid));

        ApiRequest req = new ApiRequest(ApiRequest.Method.POST, url, params, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendSkipRequest()", response.toString());

                // The loading dialog is dismissed before parsing, so any result dialog or toast is
                // not hidden behind it.
                progressDialog.dismiss();
                parseSkipJson(response, packageSid);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendSkipRequest()", "Error: " + error.getMessage());
                // Network or timeout failures leave local data unchanged; they show a toast and
                // log an analytics event.
                showToastResource(R.string.error_communicating);
                progressDialog.dismiss();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError).putCustomAttribute("Activity", "ArchiveFragment").putCustomAttribute("Request", "Skip"));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Only a custom User-agent header is sent with the request.
                headers.put("User-agent", "Beporsim (+http://app.example)");

                return headers;
            }
        };

        // Adding request to request queue
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under the tag "json_obj_req_skip"; the retry policy above allows zero retries, so
        // the skip is posted at most once per confirmation.
        AppController.getInstance().addToRequestQueue(req, "json_obj_req_skip");
    }


    //------------------------------------Methods-----------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_archive, container, false);

        titleView = (TextView) rootView.findViewById(R.id.tvFragmentArchiveTitle);
        // The progress dialog and typeface are created here, so every later dialog, toast and
        // request path depends on this view having been built.
        progressDialog = new ProgressDialog(getActivity());
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        titleView.setTypeface(typeface);

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            // Computed once per view creation; a package answered later does not unlock level 2
            // items until the view is recreated.
            unlocked = dbHelper.isUnansweredPackagesEmpty();
            dbHelper.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("ArchiveFragment", "isUnlock is null");
        }

        archiveList = (ListView) rootView.findViewById(R.id.lvFragmentArchive);
        //Empty list
        RelativeLayout emptyRl = (RelativeLayout) rootView.findViewById(android.R.id.empty);
        TextView emptyTv = (TextView) rootView.findViewById(R.id.empty1);
        emptyTv.setTypeface(typeface);
        // The empty layout replaces the list whenever the adapter holds no items.
        archiveList.setEmptyView(emptyRl);

        items = new ArrayList<>();
        adapter = new ArchiveAdapter(getActivity(), items, unlocked);
        archiveList.setAdapter(adapter);

        archiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PackageItem item = adapter.getItemAt(position);
                // Rules in order: an answered package shows an error; an unanswered level 2
                // package while locked shows a different error; anything else opens the vote
                // screen with its sid if the network is up.
                if (item.getAnswered() == 1) {
                    showAnsweredError();
                } else if (item.getLevel() == 2 && item.getAnswered() == 0 && !unlocked) {
                    showLockedError();
                } else {
                    //Open vote page
                    ConnectivityHelper chHelper = new ConnectivityHelper(getActivity());

                    if (chHelper.isNetworkConnected()) {
                        Intent intent = new Intent(getActivity(), VoteActivity.class);
                        intent.putExtra(VoteActivity.packageIdExtra, item.getSid());
                        startActivity(intent);
                    } else {
                        chHelper.showNoInternetDialog();
                    }
                }
            }
        });

        archiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final PackageItem item = adapter.getItemAt(position);
                if (item.getAnswered() == 1) {
                    showAnsweredError();
                } else if (item.getLevel() == 2 && item.getAnswered() == 0 && !unlocked) {
                    showLockedError();
                } else {
                    ConnectivityHelper chHelper = new ConnectivityHelper(getActivity());

                    if (chHelper.isNetworkConnected()) {
                        //Skip option only when allowed for this package
                        String[] dialogList;
                        // The skip entry appears only when skipState is 0 and the level is above
                        // 1. For a level 1 package the dialog has just the first option, so which
                        // is always 0.
                        if (item.getSkipState() == 0 && item.getLevel() > 1) {
                            dialogList = getResources().getStringArray(R.array.skip_dialog_list);
                        } else {
                            String option1 = getResources().getStringArray(R.array.skip_dialog_list)[0];
                            dialogList = new String[]{option1};
                        }

                        new MaterialDialog.Builder(getActivity()).items(dialogList).itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Index 0 opens the vote screen; index 1, present only in the full
                                // list, leads to the skip confirmation.
                                if (which == 0) {
                                    Intent intent = new Intent(getActivity(), VoteActivity.class);
                                    intent.putExtra(VoteActivity.packageIdExtra, item.getSid());
                                    startActivity(intent);
                                } else {
                                    showSkipDialog(item);
                                }
                            }
                        }).itemsGravity(GravityEnum.END).typeface(typeface, typeface).show();
                    } else {
                        chHelper.showNoInternetDialog();
                    }
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        // onCreateView already runs on the UI thread, so runOnUiThread executes this at once and
        // the list is filled before the view is returned.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tab index picks the database query; an index other than 0, 1 or 2 leaves the
                // list empty and the title unchanged.
                if (position == 2) {
                    //All packages
                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                    items.clear();
                    items.addAll(dbHelper.getAllEnabledPackages());
                    dbHelper.close();

                    adapter.notifyDataSetChanged();
                } else if (position == 1) {
                    //Answered packages
                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                    items.clear();
                    items.addAll(dbHelper.getAnsweredPackages());
                    dbHelper.close();

                    adapter.notifyDataSetChanged();
                } else if (position == 0) {
                    //Unanswered packages
                    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                    items.clear();
                    items.addAll(dbHelper.getUnansweredPackages());
                    dbHelper.close();

                    adapter.notifyDataSetChanged();
                }

                if (position == 2) {
                    // The title is the count followed by a label, for example 12 enabled packages
                    // give "12 " plus the question-list string.
                    titleView.setText(items.size() + " " + getString(R.string.archive_question_list_title));
                } else if (position == 1) {
                    titleView.setText(items.size() + " " + getString(R.string.archive_answered_list_title));
                } else if (position == 0) {
                    titleView.setText(items.size() + " " + getString(R.string.archive_unanswered_list_title));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Read here, before onCreateView, which uses position to choose the query.
            position = getArguments().getInt("position");
        }
    }

}
