/*
 * Shows the details of one match and lets the user join it. onCreate takes the match from the
 * fragment arguments, and onCreateView fills five info rows and picks one of three buttons from
 * the match status, deadline, start time, join flag and the user's stored score. A join tap checks
 * the network and email status, then sendJoinRequest posts encrypted credentials through the app's
 * Volley queue. handleJoinResponse then shows a success dialog, a toast, or logs out on a 401. The
 * single progressDialog and typeface fields are created in onCreateView and reused by every
 * dialog, toast and request that follows.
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
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.DashboardActivity;
import com.miravio.beporsim.R;
import com.miravio.beporsim.SignupActivity;
import com.miravio.beporsim.WelcomeActivity;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.MatchItem;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.notification.NotificationService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchInfoFragment extends Fragment {

    /**
     * Set only in onCreate from the "bmatch" argument and read throughout onCreateView and the
     * click handlers, so onCreate must run first, as the fragment lifecycle ensures.
     */
    private MatchItem matchData;
    /**
     * Loaded once in onCreateView from the settings table and compared with the match's point cost
     * to choose the join button's action.
     */
    int userScore;

    Button joinButton, disabledButton, endButton;
    /**
     * The five info rows are reused for different content depending on whether the match has
     * ended, so a row's meaning depends on the status branch in onCreateView.
     */
    RelativeLayout kashi1Layout, kashi2Layout, kashi3Layout, kashi4Layout, kashi5Layout;

    ImageView kashi1Icon, kashi2Icon, kashi3Icon, kashi4Icon, kashi5Icon;
    TextView kashi1Title, kashi1Desc, kashi2Title, kashi2Desc, kashi3Title, kashi3Desc, kashi4Title, kashi4Desc, kashi5Title, kashi5Desc;

    /**
     * One dialog shared by sendJoinRequest and logoutAndOpenWelcome; both give it the transparent
     * loading layout rather than the default progress UI.
     */
    ProgressDialog progressDialog;
    /**
     * Loaded from assets in onCreateView and applied to every button, row text, toast and dialog
     * in this fragment.
     */
    Typeface typeface;

    // newInstance constructor for creating fragment with arguments
    public static MatchInfoFragment newInstance(MatchItem item) {
        MatchInfoFragment mif = new MatchInfoFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putParcelable("bmatch", item);
        mif.setArguments(args);
        return mif;
    }

    /**
     * Times are in seconds, so 3600 and 86400 are one hour and one day; integer division
     * truncates, so 7200 left gives "2" hours and 90000 gives "1" day.
     */
    private String formatTimeLeft(long now, long deadline) {
        // A negative result falls into the minutes branch, but onCreateView only calls this when
        // the deadline is still ahead.
        long timeLeft = deadline - now;
        if (timeLeft < 3600) {
            return Math.round(timeLeft / 60) + " " + getString(R.string.minute) + " " + getString(R.string.mande);
        } else if (timeLeft < 86400) {
            return Math.round(timeLeft / 3600) + " " + getString(R.string.hour) + " " + getString(R.string.mande);
        } else {
            return Math.round(timeLeft / 86400) + " " + getString(R.string.day) + " " + getString(R.string.mande);
        }
    }

    /**
     * Success and server-side failures come back as different top-level objects, "join" or
     * "error"; a missing "join" raises JSONException, which sends control into the error branch.
     */
    private void handleJoinResponse(JSONObject response) {
        try {
            // get the join object in json
            JSONObject join = response.getJSONObject("join");
            String msg = join.getString("msg");
            String status = join.getString("status");

            Log.d("parseJoinJson()", "msg = " + msg + "\nstatus = " + status);

            // Status is sent as a string; "0" means the join succeeded, and any other value shows
            // the server's message.
            if (Integer.parseInt(status) == 0) {
                showJoinSuccessDialog();
            } else {
                // show message to toast
                showToast(msg);
            }
        } catch (JSONException e) {
            try {
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");

                Log.d("parseJoinJson()-error", "msg = " + msg + "\nstatus = " + status);
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.InternalServerError)
                        .putCustomAttribute("Activity", "MatchActivity")
                        .putCustomAttribute("Request", "Join")
                        .putCustomAttribute("Msg", msg)
                        .putCustomAttribute("Status", status));

                // A 401 error ends the session through logoutAndOpenWelcome; any other error code
                // only shows the server's message.
                int stat = Integer.parseInt(status);
                if (stat == 401) {
                    logoutAndOpenWelcome();
                } else {
                    showToast(msg);
                }
            } catch (JSONException e1) {
                // Reached when the response has neither a readable "join" nor "error" object; the
                // user gets a generic retry message and the exception is reported.
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e1.printStackTrace();
                Crashlytics.logException(e1);
            }
        }
    }

    /**
     * Stored in the "beporsim" preferences file; logout writes false here.
     */
    private void saveUserSigned(boolean isSigned) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isUserSigned", isSigned);
        editor.apply();
    }

    private int getStoredScore() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // The setting value is parsed as an int, so a non-numeric value throws
        // NumberFormatException out of onCreateView.
        int score = Integer.parseInt(db.getSettingById(10).getValue());
        db.close();
        return score;
    }

    /**
     * If reading the setting throws, the toast is shown, the host activity is finished and "0" is
     * returned, so onJoinClicked then takes the email-verification branch.
     */
    private String getStoredEStatus() {
        try {
            DatabaseHelper db = new DatabaseHelper(getActivity());
            String estatus = db.getSettingById(16).getValue();
            db.close();
            return estatus;
        } catch (Exception ignored) {
            Log.d("getEStatus()", "etstatus is null");
            showToastResource(R.string.try_again);
            getActivity().finish();
            return "0";
        }
    }

    /**
     * Not cancelable, so the user can only leave through the button, which restarts the dashboard
     * as a fresh task and finishes the current activity.
     */
    private void showJoinSuccessDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.match_dialog_title)
                .content(R.string.match_dialog_desc)
                .positiveText(R.string.vote_dialog_button)
                .positiveColorRes(R.color.ColorLogo)
                .titleGravity(GravityEnum.END)
                .contentGravity(GravityEnum.END)
                .contentLineSpacing(2.0F)
                .titleColorRes(R.color.ColorLogo)
                .contentColorRes(android.R.color.white)
                .backgroundColorRes(R.color.ColorPrimary)
                .widgetColorRes(R.color.ColorLogo)
                .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                .positiveColor(Color.WHITE)
                .buttonsGravity(GravityEnum.END).btnStackedGravity(GravityEnum.CENTER)
                .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                .theme(Theme.DARK)
                .cancelable(false)
                .typeface(typeface, typeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so
                        // back from the dashboard does not return to this match.
                        Intent intent = new Intent(getActivity(), DashboardActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Plain dialog with no callback; shown when the match's point cost exceeds userScore.
     */
    private void showNotEnoughPointsDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.match_not_enough_point)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }

    /**
     * Plain dialog with no callback; shown when a status 1 match has a start time still in the
     * future.
     */
    private void showMatchNotStartedDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.match_not_started)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }

    /**
     * The positive button opens the signup screen in its email-verification mode; cancel only
     * closes the dialog.
     */
    private void showEmailVerifyDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_email_verify_title)
                .titleGravity(GravityEnum.END)
                .content(R.string.dialog_email_verify_desc_match)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.dialog_email_verify_button)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(typeface, typeface)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(getActivity(), SignupActivity.class);
                        intent.putExtra("ACTIVITY_MODE", SignupActivity.MODE_VERIFY_EMAIL);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * The network is checked before the stored email status, so when offline only the no-internet
     * dialog appears and the settings table is not read.
     */
    private void onJoinClicked() {
        ConnectivityHelper connectivityHelper = new ConnectivityHelper(getActivity());
        if (connectivityHelper.isNetworkConnected()) {
            // A stored value of "0" blocks the join and asks for email verification; any other
            // value sends the request.
            if (getStoredEStatus().equals("0")) {
                showEmailVerifyDialog();
            } else {
                // Send a request to join to server
                sendJoinRequest(matchData.getId());
            }
        } else {
            connectivityHelper.showNoInternetDialog();
        }
    }

    private void showToast(String message) {
        // Each toast is styled with the shared typeface through the platform's message TextView.
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        ((TextView) toast.getView().findViewById(android.R.id.message))
                .setTypeface(typeface);
        toast.show();
    }

    /**
     * The loading dialog covers a fixed 1500 ms delay before the session is torn down on the main
     * thread.
     */
    private void logoutAndOpenWelcome() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The notification period is reset to 1 and the recurring alarm re-registered
                // before the local data is deleted.
                SettingFragment.setNotificationPeriod(getActivity().getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getActivity().getApplicationContext());
                // Every database table is removed, and then the signed flag is cleared so the app
                // no longer treats the user as logged in.
                clearSession();
                saveUserSigned(false);
                // CLEAR_TASK drops all existing activities, so the welcome screen becomes the only
                // one left.
                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                progressDialog.dismiss();

            }
        }, 1500);
    }

    /**
     * Deletes every table through DatabaseHelper, including the stored credentials that
     * sendJoinRequest reads.
     */
    private void clearSession() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.deleteAllTables();
        db.close();
    }

    /**
     * The id is the match id, sent as the "match" form field.
     */
    private void sendJoinRequest(final int id) {

        String url = AppController.currentBaseUrl + "/join";

        // The loading dialog is shown before the request and dismissed in both the success and
        // error listeners.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // read the stored user credentials
        DatabaseHelper mdb = new DatabaseHelper(getActivity());
        // Settings 1 and 2 supply the email and password that are combined into the encrypted
        // "key" parameter.
        String email = mdb.getSettingById(1).getValue();
        String password = mdb.getSettingById(2).getValue();
        mdb.close();

        Log.d("sendJoinRequest()", "id = " + id);

        // generate hashmap
        Map<String, String> params = new HashMap<>();
        // The server receives the credentials only in this encrypted form, built with the key from
        // KeyProvider.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        params.put("match", String.valueOf(id));

        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("sendJoinRequest()", response.toString());
                        progressDialog.dismiss();
                        // The dialog is dismissed before the response is parsed, so any dialog or
                        // logout that follows is not hidden behind it.
                        handleJoinResponse(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("sendJoinRequest()",
                                "Error: " + error.getMessage());
                        // Any network or HTTP failure shows a message and finishes the host
                        // activity, so the user leaves the match screen.
                        showToastResource(R.string.error_communicating);
                        progressDialog.dismiss();
                        getActivity().finish();
                    }
                }) {
            // request headers
            @Override
            public Map<String, String> getHeaders() {
                // Each request carries only this single custom header.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "QuizClient (+http://quizclient.example)");
                return headers;
            }
        };

        // add the request object to the queue to be executed
        jsonObjReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Zero retries with the medium timeout means one attempt at most; the tag names this
        // request inside the shared queue.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_join");
    }

    /**
     * Same as showToast, but takes a string resource id instead of text.
     */
    private void showToastResource(int msgId) {
        Toast toast = Toast.makeText(getActivity(), msgId, Toast.LENGTH_LONG);
        ((TextView) toast.getView().findViewById(android.R.id.message))
                .setTypeface(typeface);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match_info, container, false);
        // Read before any view is bound; a failing parse here stops the whole view from being
        // created.
        userScore = getStoredScore();

        joinButton = (Button) view.findViewById(R.id.btnMatch);
        disabledButton = (Button) view.findViewById(R.id.btnMatchDisable);
        endButton = (Button) view.findViewById(R.id.btnMatchEnd);

        kashi1Icon = (ImageView) view.findViewById(R.id.ivMatchKashi1);
        kashi1Title = (TextView) view.findViewById(R.id.tvMatchKashi1Title);
        kashi1Desc = (TextView) view.findViewById(R.id.tvMatchKashi1Desc);
        kashi2Icon = (ImageView) view.findViewById(R.id.ivMatchKashi2);
        kashi2Title = (TextView) view.findViewById(R.id.tvMatchKashi2Title);
        kashi2Desc = (TextView) view.findViewById(R.id.tvMatchKashi2Desc);
        kashi3Icon = (ImageView) view.findViewById(R.id.ivMatchKashi3);
        kashi3Title = (TextView) view.findViewById(R.id.tvMatchKashi3Title);
        kashi3Desc = (TextView) view.findViewById(R.id.tvMatchKashi3Desc);
        kashi4Icon = (ImageView) view.findViewById(R.id.ivMatchKashi4);
        kashi4Title = (TextView) view.findViewById(R.id.tvMatchKashi4Title);
        kashi4Desc = (TextView) view.findViewById(R.id.tvMatchKashi4Desc);
        kashi5Icon = (ImageView) view.findViewById(R.id.ivMatchKashi5);
        kashi5Title = (TextView) view.findViewById(R.id.tvMatchKashi5Title);
        kashi5Desc = (TextView) view.findViewById(R.id.tvMatchKashi5Desc);

        kashi1Layout = (RelativeLayout) view.findViewById(R.id.rlMatchKashi1);
        kashi2Layout = (RelativeLayout) view.findViewById(R.id.rlMatchKashi2);
        kashi3Layout = (RelativeLayout) view.findViewById(R.id.rlMatchKashi3);
        kashi4Layout = (RelativeLayout) view.findViewById(R.id.rlMatchKashi4);
        kashi5Layout = (RelativeLayout) view.findViewById(R.id.rlMatchKashi5);

        // Created here and not in the constructor, because it needs the attached activity as its
        // context.
        progressDialog = new ProgressDialog(getActivity());
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        joinButton.setTypeface(typeface);
        disabledButton.setTypeface(typeface);
        endButton.setTypeface(typeface);

        kashi1Title.setTypeface(typeface);
        kashi1Desc.setTypeface(typeface);
        kashi2Title.setTypeface(typeface);
        kashi2Desc.setTypeface(typeface);
        kashi3Title.setTypeface(typeface);
        kashi3Desc.setTypeface(typeface);
        kashi4Title.setTypeface(typeface);
        kashi4Desc.setTypeface(typeface);
        kashi5Title.setTypeface(typeface);
        kashi5Desc.setTypeface(typeface);

        // With userJoined == 1 the count includes the user, so 5 participants reads as "you and 4"
        // others.
        String joined = matchData.getParticipantCount() + " " + getString(R.string.people);
        if (matchData.getUserJoined() == 1) {
            joined = getString(R.string.match_you_and) + " " + (matchData.getParticipantCount() - 1) + " " + getString(R.string.match_another_people);
        }

        // Status 3 is the ended state: the rows show deadline, final participants, video and blog,
        // and the point cost is not shown.
        if (matchData.getStatus() == 3) {
            // Match ended
            kashi1Icon.setImageResource(R.drawable.icon_match_deadline);
            kashi1Title.setText(matchData.getDeadlineDate());
            kashi1Desc.setText(R.string.deadline_for_match);

            kashi2Icon.setImageResource(R.drawable.icon_match_participants);
            kashi2Title.setText(joined);
            kashi2Desc.setText(R.string.participants_of_match_at_end);

            kashi3Icon.setImageResource(R.drawable.icon_match_prize);
            kashi3Title.setText(matchData.getPrize());
            kashi3Desc.setText(getString(R.string.prize) + " " + getString(R.string.match));
            // The prize row is filled but then hidden together with its separator view, so in this
            // state it never appears.
            view.findViewById(R.id.vKashi3).setVisibility(View.GONE);
            kashi3Layout.setVisibility(View.GONE);

            // The URL must be non-null, non-empty and not the literal text "null" before the video
            // row becomes clickable; otherwise the row is hidden.
            if (matchData.getVideoUrl() != null && matchData.getVideoUrl().length() > 0 && !matchData.getVideoUrl().equals("null")) {
                // Has video
                kashi4Icon.setImageResource(R.drawable.icon_match_video);
                kashi4Title.setText(R.string.watch_video);
                kashi4Desc.setText(R.string.watch_video_of_ghorekeshi);

                kashi4Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomTabHelper.openUrl(getActivity(), matchData.getVideoUrl());
                    }
                });
            } else {
                kashi4Layout.setVisibility(View.GONE);
            }

            // News blog
            kashi5Icon.setImageResource(R.drawable.icon_match_blog);
            kashi5Title.setText(R.string.match_blog_news);
            kashi5Desc.setText(R.string.match_blog_news_desc);
            // The blog row stays visible even without a usable URL; it only gains a click listener
            // when the URL is non-null and not "null".
            if (matchData.getBlogUrl() != null && !matchData.getBlogUrl().equals("null")) {
                kashi5Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomTabHelper.openUrl(getActivity(), matchData.getBlogUrl());
                    }
                });
            }
        } else {
            // Match not ended
            kashi5Layout.setVisibility(View.GONE);

            // The deadline is stored as Unix seconds in a string, so it is compared with the
            // current time divided by 1000.
            if (matchData.getStatus() == 2
                    || Long.parseLong(matchData.getDeadline()) < (System.currentTimeMillis() / 1000)) {
                // Deadline passed
                kashi1Icon.setImageResource(R.drawable.icon_match_deadline);
                kashi1Title.setText(matchData.getDeadlineDate());
                kashi1Desc.setText(R.string.deadline_for_match);
            } else {
                kashi1Icon.setImageResource(R.drawable.icon_match_deadline);
                // Only reached while the deadline is ahead, so formatTimeLeft gets a positive
                // number of seconds.
                kashi1Title.setText(formatTimeLeft((System.currentTimeMillis() / 1000), Long.valueOf(matchData.getDeadline())));
                kashi1Desc.setText(getString(R.string.deadline) + " : " + matchData.getDeadlineDate());
            }

            kashi2Icon.setImageResource(R.drawable.icon_match_point);
            // The point cost shown here is the same value compared with userScore when choosing
            // the join action.
            kashi2Title.setText(matchData.getPoint() + " " + getString(R.string.point));
            kashi2Desc.setText(R.string.point_for_match);

            kashi3Icon.setImageResource(R.drawable.icon_match_participants);
            kashi3Title.setText(joined);
            kashi3Desc.setText(R.string.participants_of_match_until_now);

            kashi4Icon.setImageResource(R.drawable.icon_match_prize);
            kashi4Title.setText(matchData.getPrize());
            kashi4Desc.setText(getString(R.string.prize) + " " + getString(R.string.match));
        }

        // The branches are checked in order, so an ended match shows only the end button, even if
        // the user joined it.
        if (matchData.getStatus() == 3) {
            // Match is end => show end button
            endButton.setVisibility(View.VISIBLE);
            endButton.setText(R.string.match_end);
            // The end button is just a label and has no click listener.
            endButton.setClickable(false);
        } else if (matchData.getStatus() == 2
                || Long.parseLong(matchData.getDeadline()) < (System.currentTimeMillis() / 1000)) {
            // Deadline passed => show disabled button
            disabledButton.setVisibility(View.VISIBLE);
            // Reached for status 2 or a passed deadline; this comes before the joined check, so
            // joined users also see this label after the deadline.
            disabledButton.setText(R.string.ghorekeshi_darhale_anjam);
        } else if (matchData.getUserJoined() == 1) {
            // User already joined => show disabled button
            disabledButton.setVisibility(View.VISIBLE);
            disabledButton.setText(R.string.match_already_joined);

            // The white text color is set only on API levels below JELLY_BEAN_MR1.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                disabledButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.ColorWhite));
            }
        } else {
            // Match join-able => show join button
            if (matchData.getStatus() == 1 && Long.parseLong(matchData.getStartTime()) > (System.currentTimeMillis() / 1000)) {
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.match_go);
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMatchNotStartedDialog();
                    }
                });
            } else if (matchData.getPoint() > userScore) {
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.match_go);
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNotEnoughPointsDialog();
                    }
                });
            } else {
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setText(R.string.match_go);
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this path reaches the network check, the email check and
                        // sendJoinRequest.
                        onJoinClicked();
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments matchData stays null, so this fragment must be built through
        // newInstance.
        if (getArguments() != null) {
            matchData = getArguments().getParcelable("bmatch");
        }
    }
}
