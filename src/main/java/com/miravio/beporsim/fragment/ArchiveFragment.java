package com.miravio.beporsim.fragment;

import android.app.ProgressDialog;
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

import com.a.a.s;
import com.a.a.t;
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
import com.miravio.beporsim.adapter.PackageAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.crypto.Encryptor;
import com.miravio.beporsim.crypto.KeyProvider;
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
    List<PackageItem> items;
    PackageAdapter adapter;
    ProgressDialog progressDialog;
    Typeface typeface;
    boolean unlocked = false;
    private int position;


    //------------------------------------Functions-----------------------------------
    private void showSkipDialog(final PackageItem item) {
        String description = "با نادیده گرفتن بسته «" + item.getTitle() + "» " + item.getPoints() + " امتیاز از دست خواهید داد. " + "آیا مطمئن هستید؟ ";

        new MaterialDialog.Builder(n()).a(R.string.skip_dialog_title).a(GravityEnum.END).b(description).b(GravityEnum.END)
                .h(R.string.skip_dialog_ok).n(R.string.skip_dialog_cancel)
                .j(R.color.ColorDialogButtonOK)
                .l(R.color.ColorDialogButtonCancel)
                .d(GravityEnum.END)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        sendSkipRequest(item.getSid());
                    }
                })
                .a(typeface, typeface)
                .c();
    }

    private void parseSkipJson(JSONObject skipJson, int packageSid) {
        try {
            JSONObject response = skipJson.getJSONObject("skip");
            String msg = response.getString("msg");
            String status = response.getString("status");

            Log.d("parseSkipJson()", "msg = " + msg + "\nstatus = " + status);

            // The skip response carries status as a string; "0" means the skip took effect, and
            // any other value only shows the server message. A non-numeric status throws
            // NumberFormatException, which the JSONException handler below does not catch.
            if (Integer.parseInt(status) == 0) {
                //Skipped successfully
                DatabaseHelper dbHelper = new DatabaseHelper(n());

                // The local copy is marked with status -1 before the list reloads, so the
                // refreshed list reflects the skip without another request.
                PackageItem skippedPackage = dbHelper.getPackageBySid2(packageSid);
                skippedPackage.setStatus(-1);
                dbHelper.updatePackage2(skippedPackage);
                dbHelper.close();

                Log.d("parseSkipJson()", "package skipped!");

                showMessage(msg);

                //Refresh list
                ((ArchiveActivity) n()).loadContent();
            } else {
                showMessage(msg);
            }
        } catch (JSONException e) {
            //Parse errors from API
            try {
                JSONObject errorResponse = skipJson.getJSONObject("error");
                String errorMsg = errorResponse.getString("msg");
                String errorStatus = errorResponse.getString("status");

                Log.d("parseInviteJson()-error", "msg = " + errorMsg + "\nstatus = " + errorStatus);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError).putCustomAttribute("Activity", "ArchiveFragment").putCustomAttribute("Request", "Skip").putCustomAttribute("Msg", errorMsg).putCustomAttribute("Status", errorStatus));

                // Status 401 clears the local session rather than showing the message, so the user
                // has to sign in again.
                if (Integer.parseInt(errorStatus) == 401) {
                    //Unauthorized: log out
                    logoutAndRestart();
                } else {
                    showToast(errorMsg);
                }
            } catch (JSONException e1) {
                // Both exceptions are printed, but only the second is sent to Crashlytics.
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
            }
        }
    }

    private void saveUserSigned(boolean status) {
        SharedPreferences pref = n().getSharedPreferences("beporsim", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isUserSigned", status);
        editor.apply();
    }

    private void clearArchive() {
        DatabaseHelper dbHelper = new DatabaseHelper(n());
        dbHelper.deleteAllTables();
        dbHelper.close();
    }

    private void showAnsweredError() {
        new MaterialDialog.Builder(n())
                .d(R.string.archive_answered_error)
                .b(GravityEnum.END)
                .h(R.string.ok)
                .d(GravityEnum.END)
                .j(R.color.ColorDialogButtonOK)
                .a(typeface, typeface)
                .c();
    }

    private void showMessage(String message) {
        new MaterialDialog.Builder(n())
                .b(message)
                .b(GravityEnum.END)
                .h(R.string.ok)
                .d(GravityEnum.END)
                .j(R.color.ColorDialogButtonOK)
                .a(typeface, typeface)
                .c();
    }

    private void showLockedError() {
        new MaterialDialog.Builder(n())
                .d(R.string.archive_locked_error)
                .b(GravityEnum.END)
                .h(R.string.ok)
                .d(GravityEnum.END)
                .j(R.color.ColorDialogButtonOK)
                .a(typeface, typeface)
                .c();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(n(), message, Toast.LENGTH_LONG);
        TextView toastMsgView = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMsgView.setTypeface(typeface);
        toast.show();
    }

    private void showToastResource(int resId) {
        Toast toast = Toast.makeText(n(), resId, Toast.LENGTH_LONG);
        TextView toastMsgView = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMsgView.setTypeface(typeface);
        toast.show();
    }

    public static ArchiveFragment newInstance(int position) {
        ArchiveFragment af = new ArchiveFragment();
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putInt("position", position);
        af.g(fragmentBundle);

        return af;
    }

    private void logoutAndRestart() {
        // The dialog is not cancelable so the user cannot interact during the 1.5 second delay
        // before the session is wiped.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The notification period is reset to 1 and the alarm is rescheduled before local
                // data is cleared, so a signed-out device keeps a known alarm setting.
                SettingFragment.setNotificationPeriod(n().getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(n().getApplicationContext());

                // All tables are deleted, not only packages, which also removes the stored
                // credentials read by sendSkipRequest.
                clearArchive();
                saveUserSigned(false);

                Intent intent = new Intent(n(), WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the back stack, so
                // Back cannot return to signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                a(intent);

                // n() is called inside the delayed runnable; if the fragment is detached within
                // the 1500 ms, these calls may fail.
                progressDialog.hide();
            }
        }, 1500);
    }

    private void sendSkipRequest(final int packageSid) {
        String url = AppController.apiUrl + "/skip";

        //Show progress bar
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        DatabaseHelper dbHelper = new DatabaseHelper(n());
        // Setting ids 1 and 2 are read as the username and password; if either row is absent,
        // getValue() is called on whatever getSettingById2 returns.
        String savedUsername = dbHelper.getSettingById2(1).getValue();
        String savedPass = dbHelper.getSettingById2(2).getValue();
        dbHelper.close();

        Log.d("sendSkipRequest()", "package = " + packageSid);

        //Encrypted key
        Map<String, String> params = new HashMap<>();
        // Credentials are never sent in plain form; only the value Encryptor builds from the
        // provider key, username and password goes out as "key".
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), savedUsername, savedPass));
        params.put("package", String.valueOf(packageSid));

        ApiRequest req = new ApiRequest(1, url, params, new com.a.a.n.b<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                Log.d("sendSkipRequest()", response.toString());

                // The progress dialog is hidden before parsing, because parseSkipJson may open its
                // own dialog or start the logout loader.
                progressDialog.hide();
                parseSkipJson(response, packageSid);
            }
        }, new com.a.a.n.a_2() {
            @Override
            public void a(s error) {
                t.b("sendSkipRequest()", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.hide();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError).putCustomAttribute("Activity", "ArchiveFragment").putCustomAttribute("Request", "Skip"));
            }
        }) {
            @Override
            public Map<String, String> g() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://app.example)");

                return headers;
            }
        };

        // Adding request to request queue
        req.a(new com.a.a.d(AppController.requestTimeout, 0, 1f));
        AppController.getInstance().addToRequestQueue(req, "json_obj_req_skip");
    }


    //------------------------------------Methods-----------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_archive, container, false);

        titleView = (TextView) rootView.findViewById(R.id.tvFragmentArchiveTitle);
        progressDialog = new ProgressDialog(n());
        typeface = Typeface.createFromAsset(n().getAssets(), "fonts/BYekan.ttf");
        titleView.setTypeface(typeface);

        try {
            DatabaseHelper dbHelper = new DatabaseHelper(n());
            // unlocked is true only when no unanswered packages remain; level-2 packages stay
            // locked until then. If the helper throws NullPointerException, unlocked keeps its
            // default of false.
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
        // The empty view appears automatically whenever the adapter holds no items.
        archiveList.setEmptyView(emptyRl);

        items = new ArrayList<>();
        adapter = new PackageAdapter(n(), items, unlocked);
        archiveList.setAdapter(adapter);

        archiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PackageItem item = adapter.getPackageItem(position);
                if (item.getAnswered() == 1) {
                    showAnsweredError();
                } else if (item.getLevel() == 2 && item.getAnswered() == 0 && !unlocked) {
                    showLockedError();
                } else {
                    //Open vote page
                    ConnectivityHelper chHelper = new ConnectivityHelper(n());

                    if (chHelper.isConnected()) {
                        Intent intent = new Intent(n(), VoteActivity.class);
                        intent.putExtra(VoteActivity.packageIdExtra, item.getSid());
                        a(intent);
                    } else {
                        chHelper.showConnectionError();
                    }
                }
            }
        });

        archiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final PackageItem item = adapter.getPackageItem(position);
                if (item.getAnswered() == 1) {
                    showAnsweredError();
                } else if (item.getLevel() == 2 && item.getAnswered() == 0 && !unlocked) {
                    showLockedError();
                } else {
                    ConnectivityHelper chHelper = new ConnectivityHelper(n());

                    if (chHelper.isConnected()) {
                        //Skip option only when allowed for this package
                        String[] dialogList;
                        // The skip entry is offered only for packages above level 1 that have not
                        // been skipped, marked by skipState 0. Otherwise the list holds just the
                        // first entry, so the else branch in onSelection is reached only for
                        // skippable items.
                        if (item.getSkipState() == 0 && item.getLevel() > 1) {
                            dialogList = o().getStringArray(R.array.skip_dialog_list);
                        } else {
                            String option1 = o().getStringArray(R.array.skip_dialog_list)[0];
                            dialogList = new String[]{option1};
                        }

                        new MaterialDialog.Builder(n()).a(dialogList).a(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which == 0) {
                                    Intent intent = new Intent(n(), VoteActivity.class);
                                    intent.putExtra(VoteActivity.packageIdExtra, item.getSid());
                                    a(intent);
                                } else {
                                    showSkipDialog(item);
                                }
                            }
                        }).c(GravityEnum.END).a(typeface, typeface).c();
                    } else {
                        chHelper.showConnectionError();
                    }
                }
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });

        // onCreateView already runs on the UI thread, so this runnable runs immediately rather
        // than being deferred.
        n().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // position is the tab index from newInstance: 0 is unanswered, 1 is answered and 2
                // is all enabled packages. Any other value leaves the list empty and the title
                // unchanged.
                if (position == 2) {
                    //All packages
                    DatabaseHelper dbHelper = new DatabaseHelper(n());
                    items.clear();
                    items.addAll(dbHelper.getEnabledPackages());
                    dbHelper.close();

                    adapter.notifyDataSetChanged();
                } else if (position == 1) {
                    //Answered packages
                    DatabaseHelper dbHelper = new DatabaseHelper(n());
                    items.clear();
                    items.addAll(dbHelper.getAnsweredPackages());
                    dbHelper.close();

                    adapter.notifyDataSetChanged();
                } else if (position == 0) {
                    //Unanswered packages
                    DatabaseHelper dbHelper = new DatabaseHelper(n());
                    items.clear();
                    items.addAll(dbHelper.getUnansweredPackages());
                    dbHelper.close();

                    adapter.notifyDataSetChanged();
                }

                if (position == 2) {
                    // The title is built as the count followed by a label, for example "5 " plus
                    // the question-list title.
                    titleView.setText(items.size() + " " + a(R.string.archive_question_list_title));
                } else if (position == 1) {
                    titleView.setText(items.size() + " " + a(R.string.archive_answered_list_title));
                } else if (position == 0) {
                    titleView.setText(items.size() + " " + a(R.string.archive_unanswered_list_title));
                }
            }
        });

        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // position is filled before onCreateView reads it; without arguments it stays 0, which
        // gives the unanswered view.
        if (j() != null) {
            position = j().getInt("position");
        }
    }

}
