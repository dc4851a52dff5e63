/*
 * Builds the account and settings screen from a preference resource. Row summaries come from the
 * local settings database and the "beporsim" shared preferences, and each row opens a dialog or
 * starts an action. Name, password, newsletter and skipped-package changes share one pattern: show
 * the shared progress dialog, derive a key from the stored email and password, post a Volley
 * request, then pass the JSON reply to a matching parse method. Each parse method reads a success
 * object, falls back to an "error" object, and logs the user out on status 401. Hidden cards are
 * edited only locally, as a JSON array string in the settings database.
 */
package com.miravio.beporsim.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.R;
import com.miravio.beporsim.SignupActivity;
import com.miravio.beporsim.WelcomeActivity;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.notification.SpinNotificationService;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.ui.CustomTypefaceSpan;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every dialog, request and parse method reads the typefaces, progressDialog and cached user
 * fields that onCreate sets, so none of them may run before onCreate has finished.
 */
public class SettingFragment extends PreferenceFragment {

    /**
     * One instance is shared by all requests and by logout. A hide() in any response or error
     * callback hides it no matter which caller showed it.
     */
    ProgressDialog progressDialog;

    /**
     * These are re-bound each time showChangePasswordDialog opens, and that dialog's
     * positive-button listener reads them, so they point at the most recently built dialog's
     * inputs.
     */
    EditText currentPasswordField, newPasswordField, confirmPasswordField;
    /**
     * typeface (BYekan) styles toasts, message dialogs and list dialogs; webTypeface (YekanWeb)
     * styles the input dialogs and the third about text.
     */
    Typeface typeface, webTypeface;

    /**
     * Kept as a field so parseUpdateJson can replace its summary after a successful rename without
     * looking the row up again.
     */
    Preference changeNamePreference;

    /**
     * Filled from the settings database in onCreate. userName and currentPassword are overwritten
     * after a successful server change, so later dialogs pre-fill and compare against the new
     * values.
     */
    String userName, email, mobile, currentPassword;

    private int pendingCount = 0;
    private String emptyText = "";

    /**
     * Stays null when the lookup in onCreate throws, and then the email row shows no mark and gets
     * no click listener.
     */
    String emailStatus = null;
    /**
     * Set to true on a first tap of the about row and reset 2000 ms later by a posted Runnable; a
     * second tap inside that window opens the about dialog.
     */
    boolean aboutPending = false;

    /**
     * Package that onCreate checks for; if it is installed, the extra row launches it, and
     * otherwise the row is removed.
     */
    String miporsimPackage = "com.miravio.miporsim";


    /**
     * @return A new instance of fragment PreferenceFragment.
     */
    public static SettingFragment newInstance() {

        // The arguments bundle is empty; this fragment reads no arguments.
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns 1 when nothing is stored yet. Both getNotificationSummary and showNotificationDialog
     * map 1 to the first list entry.
     */
    public static int getNotificationPeriod(Context context) {
        final SharedPreferences sp = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE);

        return sp.getInt("notificationPeriod", 1);

    }

    /**
     * apply() writes to disk in the background, but SharedPreferences updates its in-memory copy
     * at once. A getNotificationPeriod call made right after this one therefore already sees the
     * new value.
     */
    public static void setNotificationPeriod(Context context, int period) {
        final SharedPreferences sp = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("notificationPeriod", period);
        editor.apply();

    }


    /**
     * Wraps the title and summary in a span carrying the BYekan font. setTitle or setSummary with
     * a plain string drops the span, so callers run this again after each summary change.
     */
    private void applyFont(Preference myPreference) {
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        CustomTypefaceSpan myFontSpan=new CustomTypefaceSpan("",font);

        // A preference with no title or summary keeps that part untouched, and no empty span is
        // created.
        if(myPreference.getTitle() !=null) {
            SpannableStringBuilder titleBuilder = new SpannableStringBuilder(myPreference.getTitle().toString());
            // The span covers the whole text, from 0 to its length. SPAN_EXCLUSIVE_INCLUSIVE also
            // extends it over text appended at the end.
            titleBuilder.setSpan(myFontSpan, 0, titleBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            myPreference.setTitle(titleBuilder);
        }

        if(myPreference.getSummary() !=null) {
            SpannableStringBuilder summaryBuilder = new SpannableStringBuilder(myPreference.getSummary().toString());
            summaryBuilder.setSpan(myFontSpan, 0, summaryBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            myPreference.setSummary(summaryBuilder);
        }

    }


    private void showChangeNameDialog(String previousName) {

        // Opens a single-line input dialog pre-filled with previousName. The false passed to
        // input() forbids an empty entry, so the callback always gets text.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.account_list_change_name_title)
                .titleGravity(GravityEnum.END)
                .inputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(R.string.accept)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .input(getString(R.string.account_list_change_name_hint), previousName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The name is sent to the server only after local validation. A rejected
                        // name shows a toast from validateName, and no request is made.
                        if ((validateName(input.toString())))
                            sendUserUpdateRequest(input.toString());
                    }
                })
                .contentGravity(GravityEnum.END)
                .typeface(webTypeface,webTypeface)
                .show();

    }


    private void showChangePasswordDialog() {

        // Built but not shown yet, because the custom-view fields have to be looked up and styled
        // before show().
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.account_list_change_password_title)
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_change_password, true)
                .positiveText(R.string.accept)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(webTypeface,webTypeface)
                .build();

        // Replacing the positive button's listener stops the automatic dismiss. The dialog stays
        // open on every validation failure and is dismissed only after the request has been
        // queued.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String current = currentPasswordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                // The entered current password is first checked against the cached
                // currentPassword, with no server call. If the cache holds "abcde" and the user
                // types "abcdf", only the wrong_current_pass toast appears.
                if (current.equals(currentPassword)) {

                    // Order of checks: length and space rules first, then the match with the
                    // confirmation field. A weak password moves focus back to the new-password
                    // input, and validatePassword has already shown a toast.
                    if (validatePassword(newPassword)) {
                        if (newPassword.equals(confirmPassword)) {
                            sendChangePasswordRequest(current, newPassword);
                            dialog.dismiss();
                        } else
                            showToast(R.string.passwords_not_equal);
                    } else {
                        newPasswordField.requestFocus();
                    }

                } else {
                    showToast(R.string.wrong_current_pass);
                }

            }
        });

        // The three inputs are found inside the custom view only after build(), because the view
        // does not exist earlier.
        currentPasswordField = (EditText) dialog.getCustomView().findViewById(R.id.etLayotDialogChangePasswordCurrent);
        newPasswordField = (EditText) dialog.getCustomView().findViewById(R.id.etLayotDialogChangePasswordNew1);
        confirmPasswordField = (EditText) dialog.getCustomView().findViewById(R.id.etLayotDialogChangePasswordNew2);

        currentPasswordField.setTypeface(webTypeface);
        newPasswordField.setTypeface(webTypeface);
        confirmPasswordField.setTypeface(webTypeface);

        // When the theme gives no widget color (0), the tint falls back to the ColorPrimaryDark
        // resource.
        int color = ThemeSingleton.get().widgetColor;
        if (color == 0) color = getResources().getColor(R.color.ColorPrimaryDark);

        MDTintHelper.setTint(currentPasswordField, color);
        MDTintHelper.setTint(newPasswordField, color);

        dialog.show();
    }


    /**
     * Builds the about dialog, whose logo and third text both open the same web page through
     * CustomTabHelper.
     */
    private void showAboutDialog() {

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.layout_dialog_about, true)
                .build();

        final TextView tv1 = (TextView) dialog.getCustomView().findViewById(R.id.tvDialogAbout1);
        final TextView tv2 = (TextView) dialog.getCustomView().findViewById(R.id.tvDialogAbout2);
        final TextView tv3 = (TextView) dialog.getCustomView().findViewById(R.id.tvDialogAbout3);
        final ImageView imageView = (ImageView) dialog.getCustomView().findViewById(R.id.ivDialogAboutLogo);
        tv1.setTypeface(typeface);
        tv2.setTypeface(typeface);
        // The third text, the tappable one, uses webTypeface; the other two use typeface.
        tv3.setTypeface(webTypeface);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabHelper.openUrl(getActivity(), "http://studio.example");
            }
        });
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabHelper.openUrl(getActivity(), "http://studio.example");
            }
        });

        // The dialog is shown only while aboutPending is true. The click listener in onCreate
        // calls this method only in that state, so the dialog appears on a second tap within 2000
        // ms.
        if (aboutPending)
            dialog.show();
    }


    /**
     * Shows a server-supplied message with a single OK button, aligned to the end for
     * right-to-left text.
     */
    private void showMessage(String msg) {

        new MaterialDialog.Builder(getActivity())
                .content(msg)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();

    }


    /**
     * Shown by parseSkipsJson when the server returns an empty skips list.
     */
    private void showNoSkippedDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.no_skipped_package)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }

    /**
     * Reads setting 29 (stored as "newsletter" by saveNewsletterPreference) as an int. Any
     * exception, such as a missing row or non-numeric text, leaves the result at 0, so the switch
     * starts off.
     */
    private int readNewsletterStatus(Context context) {
        int status = 0;

        try {
            DatabaseHelper db = new DatabaseHelper(context);
            status = Integer.parseInt((db.getSettingById(29)).getValue());
            db.close();
        } catch (Exception e) {e.printStackTrace();}

        return status;
    }


    private void showNotificationDialog() {

        int period = getNotificationPeriod(getActivity());
        int selection;

        // Maps the stored period to a list position: 1→0, 2→1, 7→2, and any other value, including
        // the 0 written for the last item, →3. A stored 7, for example, preselects the third
        // entry.
        if (period == 1)
            selection = 0;
        else if (period == 2)
            selection = 1;
        else if (period == 7)
            selection = 2;
        else
            selection = 3;


        // A single-choice list of the notification options. The labels come from
        // account_list_notification_array, which needs at least four items because position 3 is
        // used.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.account_list_notifications_title)
                .titleGravity(GravityEnum.END)
                .items(R.array.account_list_notification_array)
                .itemsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                .itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The reverse of the mapping above: positions 0, 1 and 2 store 1, 2 and 7,
                        // and any other position stores 0.
                        if (which == 0) {
                            setNotificationPeriod(getActivity(), 1);
                            Log.d("preferenceNotification", "notification set to = " + 1);
                        } else if (which == 1) {
                            setNotificationPeriod(getActivity(), 2);
                            Log.d("preferenceNotification", "notification set to = " + 2);
                        } else if (which == 2) {
                            setNotificationPeriod(getActivity(), 7);
                            Log.d("preferenceNotification", "notification set to = " + 7);
                        } else {
                            setNotificationPeriod(getActivity(), 0);
                            Log.d("preferenceNotification", "notification set to = " + 0);
                        }

                        // Runs only after the new period has been written, so the rescheduled
                        // alarm is set up after the new value is in place.
                        NotificationService.setRecurringAlarm(getActivity());

                        // The summary is rebuilt from the stored period, and then applyFont runs
                        // again because setSummary replaced the styled text with a plain string.
                        findPreference("preferenceNotification").setSummary(getNotificationSummary());

                        applyFont(getPreferenceScreen().findPreference("preferenceNotification"));

                        // Returning true accepts the selection.
                        return true;
                    }
                })
                .positiveText(R.string.account_list_notification_ok)
                .buttonsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }





    /**
     * Defaults to 0, which getSpinSummary and showSpinDialog both show as the last list entry.
     */
    public static int getSpinNotificationPeriod(Context context) {
        final SharedPreferences sp = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE);

        return sp.getInt("spinNotificationPeriod", 0);
    }


    public static void setSpinNotificationPeriod(Context context, int period) {
        final SharedPreferences sp = context.getSharedPreferences("beporsim", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("spinNotificationPeriod", period);
        editor.apply();

    }


    private void showSpinDialog() {

        int period = getSpinNotificationPeriod(getActivity());
        int selection;

        // Spin period to position: 0→3, 1→0, 2→1, 3→2, and any other value →3. With nothing
        // stored, the default 0 therefore preselects position 3.
        if (period == 0)
            selection = 3;
        else if (period == 1)
            selection = 0;
        else if (period == 2)
            selection = 1;
        else if (period == 3)
            selection = 2;
        else
            selection = 3;


        new MaterialDialog.Builder(getActivity())
                .title(R.string.account_list_spin_title)
                .titleGravity(GravityEnum.END)
                .items(R.array.account_list_spin_array)
                .itemsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                .itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Positions 0, 1 and 2 store periods 1, 2 and 3, and any other position
                        // stores 0. This is the reverse of the mapping used to preselect and in
                        // getSpinSummary.
                        if (which == 0) {
                            setSpinNotificationPeriod(getActivity(), 1);
                            Log.d("preferenceSpin", "notification set to = " + 1);
                        } else if (which == 1) {
                            setSpinNotificationPeriod(getActivity(), 2);
                            Log.d("preferenceSpin", "notification set to = " + 2);
                        } else if (which == 2) {
                            setSpinNotificationPeriod(getActivity(), 3);
                            Log.d("preferenceSpin", "notification set to = " + 3);
                        } else {
                            setSpinNotificationPeriod(getActivity(), 0);
                            Log.d("preferenceSpin", "notification set to = " + 0);
                        }

                        // The spin alarm is rescheduled only after the new period has been saved,
                        // then the summary is rebuilt and restyled.
                        SpinNotificationService.setSpinAlarm(getActivity());

                        findPreference("preferenceSpin").setSummary(getSpinSummary());

                        applyFont(getPreferenceScreen().findPreference("preferenceSpin"));

                        return true;
                    }
                })
                .positiveText(R.string.account_list_notification_ok)
                .buttonsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(typeface, typeface)
                .show();
    }


    /**
     * Lists the locally hidden cards and lets the user pick the ones to show again. Nothing is
     * sent to the server, although the click handler in onCreate still asks for a connection
     * first.
     */
    private void showHiddenCardsDialog() {

        // The array is read once here. The selection callback uses it to turn chosen positions
        // back into the stored strings.
        final JSONArray hiddenCardsArray = getHiddenCardsArray();

        // With no hidden cards, or an unreadable stored value, getHiddenCardsArray returns an
        // empty array, and only an informational dialog is shown.
        if (hiddenCardsArray.length() == 0) {
            new MaterialDialog.Builder(getActivity())
                    .content(R.string.no_hidden_cards)
                    .contentGravity(GravityEnum.END)
                    .positiveText(R.string.ok)
                    .buttonsGravity(GravityEnum.END)
                    .positiveColorRes(R.color.ColorDialogButtonOK)
                    .typeface(typeface, typeface)
                    .show();

            return;
        }


        String items[] = new String[hiddenCardsArray.length()];
        String cardString = getString(R.string.card);

        try {

            for (int i = 0; i < hiddenCardsArray.length(); i++) {
                // Each label is the localized "card" word followed by the stored string in « »
                // quotes, for example card «X» for an entry "X".
                items[i] = cardString + " «" + hiddenCardsArray.get(i).toString() + "»";
            }

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.account_list_hidden_title)
                    .titleGravity(GravityEnum.END)
                    .items(items)
                    .itemsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                    .itemsCallbackMultiChoice(null, new MaterialDialog
                            .ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            try {
                                // which holds the chosen positions in the captured array.
                                // unhideCard re-reads the database on every call and matches by
                                // string, so removing several cards in a row works even as the
                                // stored array shrinks.
                                for (int i : which) {
                                    unhideCard(hiddenCardsArray.get(i).toString());
                                }

                                // Sets RESULT_OK on the host activity so the screen that started
                                // it can tell that hidden cards changed.
                                getActivity().setResult(Activity.RESULT_OK);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            return true;
                        }
                    })
                    .positiveText(R.string._return)
                    .buttonsGravity(GravityEnum.END)
                    .positiveColorRes(R.color.ColorDialogButtonOK)
                    .typeface(typeface, typeface)
                    .show();

        } catch (Exception e) {

            // Any failure while building the labels or the dialog ends in a try_again toast, and
            // no dialog opens.
            e.printStackTrace();
            showToast(R.string.try_again);
        }
    }


    /**
     * Returns a new array without the element at indexToRemove. For example, [a,b,c] with index 1
     * gives [a,c]. An index outside the array removes nothing, so the result is a copy of in.
     */
    private JSONArray removeArrayItem(JSONArray in, int indexToRemove) {
        final JSONArray out = new JSONArray();

        try {
            for (int i = 0; i < in.length(); i++)
                if (i != indexToRemove)
                    out.put(in.get(i));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }


    /**
     * Removes one occurrence of pkg from the stored hidden-cards array and writes the array back.
     */
    private void unhideCard(String pkg) {

        int index = -1;
        JSONArray hiddenCardsArray = getHiddenCardsArray();

        try {

            // The loop keeps overwriting index, so with duplicate entries the last match is
            // removed and earlier copies stay.
            for (int i = 0; i < hiddenCardsArray.length(); i++) {
                if (hiddenCardsArray.get(i).equals(pkg))
                    index = i;
            }

            if (index != -1)
                hiddenCardsArray = removeArrayItem(hiddenCardsArray, index);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The array is saved even when pkg was not found; in that case the same contents are
        // written again.
        saveHiddenCards(hiddenCardsArray.toString());

    }


    /**
     * Converts the stored notification period into its label: 1, 2 and 7 map to items 0, 1 and 2,
     * and every other value maps to item 3.
     */
    private String getNotificationSummary() {

        int period = getNotificationPeriod(getActivity());
        String summary = "";
        String items[] = getActivity().getResources().getStringArray(R.array.account_list_notification_array);

        if (period == 1)
            summary = items[0];
        else if (period == 2)
            summary = items[1];
        else if (period == 7)
            summary = items[2];
        else
            summary = items[3];

        return summary;
    }


    /**
     * Same idea for spin: 1, 2 and 3 map to items 0, 1 and 2, and every other value, including the
     * default 0, maps to item 3.
     */
    private String getSpinSummary() {

        int period = getSpinNotificationPeriod(getActivity());
        String summary = "";
        String items[] = getActivity().getResources().getStringArray(R.array.account_list_spin_array);

        if (period == 1)
            summary = items[0];
        else if (period == 2)
            summary = items[1];
        else if (period == 3)
            summary = items[2];
        else
            summary = items[3];

        return summary;
    }


    /**
     * Returns the raw hidden-cards JSON text from setting 24, or null when the row is missing or
     * its value is empty.
     */
    private String getHiddenCardsSetting() {

        DatabaseHelper db = new DatabaseHelper(getActivity());
        String hiddenCards = null;

        try {
            hiddenCards = (db.getSettingById(24)).getValue();
            // An empty string becomes null so callers need only one null check.
            if (TextUtils.isEmpty(hiddenCards))
                hiddenCards = null;

        } catch (NullPointerException e) {
            Log.d("getHiddenCards", "there is no hiddenCards in db");
        }

        db.close();

        return hiddenCards;
    }

    /**
     * Parses the stored text into an array. Missing text and malformed JSON both give a new empty
     * array, so callers never get null.
     */
    private JSONArray getHiddenCardsArray() {

        JSONArray hiddenCardsArray;
        String hiddenCards = getHiddenCardsSetting();

        if (hiddenCards != null) {

            Log.d("getHiddenCardsArray", hiddenCards);

            try {
                hiddenCardsArray = new JSONArray(hiddenCards);

                return hiddenCardsArray;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONArray();
    }


    private void saveNewsletterPreference(int status) {

        //check if object exist
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Upsert: the setting row is inserted when it is missing and updated when it exists.
        // saveName, savePassword and saveHiddenCards below use the same pattern with their own
        // ids.
        Setting setting = db.getSettingById(29);

        //setting doesn't exist
        if (setting == null)
            db.addSetting(new Setting(29, "newsletter", String.valueOf(status)));
        else {
            setting.setValue(String.valueOf(status));
            db.updateSetting(setting);
        }

        db.close();
    }


    /**
     * Stores the name under setting 3, the same row onCreate reads into userName.
     */
    private void saveName(String name) {

        //check if object exist
        DatabaseHelper db = new DatabaseHelper(getActivity());
        Setting setting = db.getSettingById(3);

        //setting doesn't exist
        if (setting == null)
            db.addSetting(new Setting(3, "name", name));
        else {
            setting.setValue(name);
            db.updateSetting(setting);
        }

        db.close();
    }


    /**
     * Stores the password under setting 2. Every request reads that row to build its key, so after
     * a successful change later requests use the new password.
     */
    private void savePassword(String password) {

        //check if object exist
        DatabaseHelper db = new DatabaseHelper(getActivity());
        Setting setting = db.getSettingById(2);

        //setting doesn't exist
        if (setting == null)
            db.addSetting(new Setting(2, "password", password));
        else {
            setting.setValue(password);
            db.updateSetting(setting);
        }

        db.close();
    }


    /**
     * Stores the hidden-cards array under setting 24, in the text form that getHiddenCardsSetting
     * returns.
     */
    private void saveHiddenCards(String hiddenCardsSetting) {

        //check if object exist
        DatabaseHelper db = new DatabaseHelper(getActivity());
        Setting setting = db.getSettingById(24);

        //setting doesn't exist
        if (setting == null)
            db.addSetting(new Setting(24, "hiddenCards", hiddenCardsSetting));
        else {
            setting.setValue(hiddenCardsSetting);
            db.updateSetting(setting);
        }

        db.close();
    }


    /**
     * Writes the "isUserSigned" flag into the same "beporsim" preferences file that holds the
     * notification periods.
     */
    private void saveSignedState(boolean isSigned) {

        final SharedPreferences sp = getActivity().getSharedPreferences("beporsim", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isUserSigned", isSigned);
        editor.apply();

    }



    /**
     * Deletes every table through DatabaseHelper, which removes the stored email, password and
     * other settings. Only logout calls it.
     */
    private void clearDatabase() {

        DatabaseHelper db = new DatabaseHelper(getActivity());

        db.deleteAllTables();

        db.close();
    }


    //----------------VOLLEY IMPLEMENT ----

    private void sendNewsletterRequest(final int flag) {

        // The tag names the request in the shared queue; the URL is the current base URL plus the
        // endpoint path.
        String tag_json_obj = "json_obj_req_newsletter";
        String url = AppController.currentBaseUrl + "/user/newsletter";


        /**
         * show progress
         */
        progressDialog.setCancelable(false);
        // show() comes first, then the window background is made transparent and the content is
        // replaced with the custom loading layout, so only that layout is visible.
        // setCancelable(false) blocks the back button until a callback hides the dialog.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        /**
         * read stored email and password
         */
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // The stored email (setting 1) and password (setting 2) are read fresh on each request, so
        // a password saved after a change is used at once.
        String storedEmail = (db.getSettingById(1)).getValue();
        String storedPassword = (db.getSettingById(2)).getValue();
        db.close();

        /**
         * make parameters
         */
        final Map<String, String> params = new HashMap<String, String>();
        // The key parameter is derived by Encryptor from the provider's key and the stored
        // credentials, and the debug log below leaves it out.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), storedEmail, storedPassword));
        params.put("newsletter", String.valueOf(flag));

        //add to log, without the key
        Log.d("sendNewsletterRequest()", "newsletter = " + flag);


        //make the request
        ApiRequest jsonObjectRequest = new ApiRequest(ApiRequest.Method.POST,  url, params,

                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        //add to log
                        Log.d("sendNewsletterRequest()", response.toString());

                        // The progress dialog is hidden before parsing, so a parse path that opens
                        // a dialog or toast is not covered by the loading view.
                        progressDialog.hide();

                        //parse response
                        parseNewsletterJson(response, flag);

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                //add to log
                VolleyLog.d("sendNewsletterRequest()", "Error: " + error.getMessage());

                showToast(R.string.error_communicating);

                //hide progress
                progressDialog.hide();

                // On a transport error the switch is flipped back, because the change listener had
                // already let it change before the request.
                SwitchPreference preference = (SwitchPreference) findPreference("preferenceNewsletter");
                preference.setChecked(!preference.isChecked());

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Skips"));
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Each request overrides getHeaders to send its own User-agent value.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://app.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy set just before uses AppController.mediumTimeoutMs with zero retries,
        // so each request is tried once and a timeout goes straight to the error listener.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_json_obj);
    }



    /**
     * Asks the server for the user's skipped packages. parseSkipsJson shows them, and the user can
     * choose ones to restore.
     */
    private void sendSkipsRequest() {

        String tag_json_obj = "json_obj_req_skips";
        String url = AppController.currentBaseUrl + "/skips";


        /**
         * show progress
         */
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);


        /**
         * read stored email and password
         */
        DatabaseHelper db = new DatabaseHelper(getActivity());
        String storedEmail = (db.getSettingById(1)).getValue();
        String storedPassword = (db.getSettingById(2)).getValue();
        db.close();

        /**
         * make parameters
         */
        Map<String, String> params = new HashMap<>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), storedEmail, storedPassword));
        // limit and from are both sent as "0"; the server interprets these paging values.
        params.put("limit", "0");
        params.put("from", "0");


        //make the request
        ApiRequest jsonObjectRequest = new ApiRequest(ApiRequest.Method.POST,  url, params,

                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        //add to log
                        Log.d("sendSkipsRequest()", response.toString());

                        progressDialog.hide();

                        //parse response
                        parseSkipsJson(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                //add to log
                VolleyLog.d("sendSkipsRequest()", "Error: " + error.getMessage());

                showToast(R.string.error_communicating);

                //hide progress
                progressDialog.hide();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Skips"));
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://app.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_json_obj);
    }



    /**
     * Sends the chosen skip ids as a JSON array string in the "package" field. parseUSkipsJson
     * shows the server's reply.
     */
    private void sendUSkipRequest(final JSONArray pkgs) {

        String tag_json_obj = "json_obj_req_uskip";
        String url = AppController.currentBaseUrl + "/uskip";


        /**
         * show progress
         */
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);


        /**
         * read stored email and password
         */
        DatabaseHelper db = new DatabaseHelper(getActivity());
        String storedEmail = (db.getSettingById(1)).getValue();
        String storedPassword = (db.getSettingById(2)).getValue();
        db.close();

        /**
         * make parameters
         */
        Map<String, String> params = new HashMap<>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), storedEmail, storedPassword));
        params.put("package", pkgs.toString());



        //make the request
        ApiRequest jsonObjectRequest = new ApiRequest(ApiRequest.Method.POST,  url, params,

                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        //add to log
                        Log.d("sendUSkipRequest()", response.toString());

                        progressDialog.hide();

                        //parse response
                        parseUSkipsJson(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                //add to log
                VolleyLog.d("sendUSkipRequest()", "Error: " + error.getMessage());

                showToast(R.string.error_communicating);

                //hide progress
                progressDialog.hide();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "USkip"));
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://app.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_json_obj);
    }




    /**
     * Changes the password on the server. parseChangePassJson saves the new password locally only
     * when the server reports status 0.
     */
    private void sendChangePasswordRequest(final String currentPassword,final String newPassword ) {

        String tag_json_obj = "json_obj_req_user_password";
        String url = AppController.currentBaseUrl + "/user/password";


        /**
         * show progress
         */
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);


        /**
         * read stored email and password
         */
        DatabaseHelper db = new DatabaseHelper(getActivity());
        String storedEmail = (db.getSettingById(1)).getValue();
        String storedPassword = (db.getSettingById(2)).getValue();
        db.close();


        /**
         * doubly encode passwords
         */
        String encodedXPass = Base64.encodeToString((Encryptor.hash("" + System.currentTimeMillis())
                + Base64.encodeToString(currentPassword.getBytes(), Base64.NO_WRAP)).getBytes(), Base64.NO_WRAP);
        String encodedNPass = Base64.encodeToString((Encryptor.hash("" + System.currentTimeMillis())
                + Base64.encodeToString(newPassword.getBytes(), Base64.NO_WRAP)).getBytes(), Base64.NO_WRAP);

        /**
         * make parameters
         */
        Map<String, String> params = new HashMap<>();
        // Each password field is Base64(hash(current time) + Base64(password)). For "abcde" the
        // inner part is "YWJjZGU=", which follows the hash text before the outer encoding. The key
        // still uses the old stored password, because the new one has not been saved yet.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), storedEmail, storedPassword));
        params.put("xpassword", encodedXPass);
        params.put("npassword", encodedNPass);


        //make the request
        ApiRequest jsonObjectRequest = new ApiRequest(ApiRequest.Method.POST,  url, params,

                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        //add to log
                        Log.d("sendChangePasswordRequest()", response.toString());

                        progressDialog.hide();

                        //parse response
                        parseChangePassJson(response, newPassword);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                //add to log
                VolleyLog.d("sendChangePasswordRequest()", "Error: " + error.getMessage());

                showToast(R.string.error_communicating);

                //hide progress
                progressDialog.hide();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Password"));
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://app.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_json_obj);
    }



    /**
     * Sends the new display name. parseUpdateJson updates local state only when the server's
     * status is "0".
     */
    private void sendUserUpdateRequest(final String name ) {

        String tag_json_obj = "json_obj_req_user_update";
        String url = AppController.currentBaseUrl + "/user/update";


        /**
         * show progress
         */
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);


        /**
         * read stored email and password
         */
        DatabaseHelper db = new DatabaseHelper(getActivity());
        String storedEmail = (db.getSettingById(1)).getValue();
        String storedPassword = (db.getSettingById(2)).getValue();
        db.close();


        /**
         * make parameters
         */
        Map<String, String> params = new HashMap<>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), storedEmail, storedPassword));
        params.put("name", name);


        //make the request
        ApiRequest jsonObjectRequest = new ApiRequest(ApiRequest.Method.POST,  url, params,

                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        //add to log
                        Log.d("sendUserUpdateRequest()", response.toString());

                        progressDialog.hide();

                        //parse response
                        parseUpdateJson(response, name);

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                //add to log
                VolleyLog.d("sendUserUpdateRequest()", "Error: " + error.getMessage());

                showToast(R.string.error_communicating);

                //hide progress
                progressDialog.hide();

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Update"));
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", "Beporsim (+http://app.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppController.mediumTimeoutMs,
                0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_json_obj);
    }


    /**
     * Reads the "uskip" object and shows its msg in a dialog whatever the status. A missing object
     * sends control to the "error" branch.
     */
    private void parseUSkipsJson(JSONObject response) {

        try {
            JSONObject uskip = response.getJSONObject("uskip");
            String msg = uskip.getString("msg");
            String status = uskip.getString("status");

            //add to log
            Log.d("parseUSkipsJson()", "msg = " + msg + "\n" + "status = " + status);

            int statusNumber = Integer.parseInt(status);

            showMessage(msg);


        } catch (JSONException e) {
            // The error branch reads the server's "error" object. If that is also missing, a
            // try_again toast appears and Crashlytics records the exception.
            try {

                /**
                 * parse error json
                 */
                JSONObject jsonObject = response.getJSONObject("error");
                String msgError = jsonObject.getString("msg");
                String statusError = jsonObject.getString("status");

                //add to log
                Log.d("parseUSkipsJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "USkip")
                        .putCustomAttribute("Msg", msgError)
                        .putCustomAttribute("Status", statusError));

                // Status 401 logs the user out and clears local data; any other error status shows
                // the server message as a toast.
                int statusNumber = Integer.parseInt(statusError);

                //authorization error
                if (statusNumber == 401) {
                    logout();
                } else {
                    //show toast
                    showToastMessage(msgError);
                }

            } catch (JSONException ee) {
                //re-try
                showToast(R.string.try_again);

                e.printStackTrace();
                ee.printStackTrace();
                Crashlytics.logException(ee);
            }

        }

    }


    /**
     * Handles the newsletter reply. Only status 0 saves the flag and returns early; every other
     * outcome falls through to the switch revert at the end.
     */
    private void parseNewsletterJson(JSONObject response, final int newsletterFlag) {

        try {
            JSONObject newsletter = response.getJSONObject("user_newsletter");
            String msg = newsletter.getString("msg");
            String status = newsletter.getString("status");

            //add to log
            Log.d("parseNewsletterJson()", "msg = " + msg + "\n" + "status = " + status);

            int statusNumber = Integer.parseInt(status);

            // When the new flag is saved under setting 29, readNewsletterStatus shows the same
            // state the next time the screen opens.
            if (statusNumber == 0) {
                saveNewsletterPreference(newsletterFlag);
                return;
            }

        } catch (JSONException e) {
            // Any reply without "user_newsletter" is read as an error reply; after it is handled,
            // control still reaches the revert below.
            try {

                /**
                 * parse error json
                 */
                JSONObject jsonObject = response.getJSONObject("error");
                String msgError = jsonObject.getString("msg");
                String statusError = jsonObject.getString("status");

                //add to log
                Log.d("parseSkipsJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Skips")
                        .putCustomAttribute("Msg", msgError)
                        .putCustomAttribute("Status", statusError));

                int statusNumber = Integer.parseInt(statusError);

                //authorization error
                if (statusNumber == 401) {
                    logout();
                } else {
                    //show toast
                    showToastMessage(msgError);
                }

            } catch (JSONException ee) {
                //re-try
                showToast(R.string.try_again);

                e.printStackTrace();
                ee.printStackTrace();
                Crashlytics.logException(ee);
            }
        }

        //request not accepted: revert the switch
        SwitchPreference preference = (SwitchPreference) findPreference("preferenceNewsletter");
        // Reached on a non-zero status or an error reply. flag 1 sets the switch off, and flag 0
        // sets it on, which undoes the user's toggle.
        preference.setChecked(newsletterFlag == 0);

    }


    /**
     * Expects a "skips" object holding a "data" array of objects with "name" and "id". An empty
     * array shows the no-skipped dialog, and any other shape goes to the error branch.
     */
    private void parseSkipsJson(JSONObject response) {

        try {

            JSONObject data = response.getJSONObject("skips");
            final JSONArray skipsArray = data.getJSONArray("data");

            if (skipsArray.length() == 0) {
                showNoSkippedDialog();
                return;
            }

            String items[] = new String[skipsArray.length()];
            String packageString = getString(R.string._package);

            for (int i = 0; i < skipsArray.length(); i++) {
                // Labels read as the localized "package" word plus the name in « » quotes. A
                // single entry without "name" throws and sends the whole reply to the error
                // branch.
                items[i] = packageString + " «" + skipsArray.getJSONObject(i).getString("name") + "»";
            }


            new MaterialDialog.Builder(getActivity())
                    .title(R.string.account_list_skip_title)
                    .titleGravity(GravityEnum.END)
                    .items(items)
                    .itemsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                            // The selected positions are turned into their integer ids. An entry
                            // whose id cannot be read is skipped, and the rest are still sent.
                            JSONArray pkgs = new JSONArray();

                            for (int i = 0; i < which.length; i++)
                                try {
                                    // which[i] is a position in skipsArray. The "id" string is
                                    // parsed to an int, so "12", for example, is sent as 12 in the
                                    // JSON array.
                                    pkgs.put(Integer.parseInt(skipsArray.getJSONObject(which[i]).getString("id")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            // Sends the restore request right away from the selection callback.
                            sendUSkipRequest(pkgs);

                            return true;
                        }
                    })
                    .positiveText(R.string._return)
                    .buttonsGravity(GravityEnum.END)
                    .positiveColorRes(R.color.ColorDialogButtonOK)
                    .typeface(typeface, typeface)
                    .show();

        } catch (JSONException e) {
            try {

                /**
                 * parse error json
                 */
                JSONObject jsonObject = response.getJSONObject("error");
                String msgError = jsonObject.getString("msg");
                String statusError = jsonObject.getString("status");

                //add to log
                Log.d("parseSkipsJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Skips")
                        .putCustomAttribute("Msg", msgError)
                        .putCustomAttribute("Status", statusError));

                int statusNumber = Integer.parseInt(statusError);

                //authorization error
                if (statusNumber == 401) {
                    logout();
                } else {
                    //show toast
                    showToastMessage(msgError);
                }

            } catch (JSONException ee) {
                //re-try
                showToast(R.string.try_again);

                e.printStackTrace();
                ee.printStackTrace();
                Crashlytics.logException(ee);
            }

        }

    }


    /**
     * Status "0" in "user_update" applies the new name locally.
     */
    private void parseUpdateJson(JSONObject response, String newName) {

        try {
            JSONObject userUpdate = response.getJSONObject("user_update");
            String status = userUpdate.getString("status");
            String msg = userUpdate.getString("msg");

            if (status.equals("0")) {
                showToastMessage(msg);
                saveName(newName);
                // The summary and the cached userName are updated together so the next rename
                // dialog is pre-filled with the new name. applyFont runs again because setSummary
                // dropped the styling.
                changeNamePreference.setSummary(newName);
                userName = newName;
                applyFont(getPreferenceScreen().findPreference("preferenceChangeName"));
            }


        } catch (JSONException e) {
            try {

                /**
                 * parse error json
                 */
                JSONObject jsonObject = response.getJSONObject("error");
                String msgError = jsonObject.getString("msg");
                String statusError = jsonObject.getString("status");

                //add to log
                Log.d("parseAnswerJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Update")
                        .putCustomAttribute("Msg", msgError)
                        .putCustomAttribute("Status", statusError));

                int statusNumber = Integer.parseInt(statusError);

                //authorization error
                if (statusNumber == 401) {
                    logout();
                } else {
                    //show toast
                    showToastMessage(msgError);
                }

            } catch (JSONException ee) {
                //re-try
                showToast(R.string.try_again);

                e.printStackTrace();
                ee.printStackTrace();
                Crashlytics.logException(ee);
            }

        }
    }


    /**
     * On status 0 the new password is saved in the database and in the cache. The database copy
     * feeds later request keys, and the cache feeds the next change dialog's current-password
     * check.
     */
    private void parseChangePassJson(JSONObject response, String newPassword) {

        try {
            JSONObject userPassword = response.getJSONObject("user_password");
            String msg = userPassword.getString("msg");
            String status = userPassword.getString("status");

            //add to log
            Log.d("parseVerifyJson()", "msg = " + msg + "\n" + "status = " + status);

            int statusNumber = Integer.parseInt(status);
            if (statusNumber == 0) {
                savePassword(newPassword);
                currentPassword = newPassword;

                showToast(R.string.password_changed);

            } else {
                // A non-zero status inside "user_password" shows the server's msg, and stored
                // credentials stay unchanged.
                showToastMessage(msg);
            }

        } catch (JSONException e) {
            try {

                /**
                 * parse error json
                 */
                JSONObject jsonObject = response.getJSONObject("error");
                String msgError = jsonObject.getString("msg");
                String statusError = jsonObject.getString("status");

                //add to log
                Log.d("parseChangePass()-error", "msg = " + msgError + "\n" + "status = " + statusError);

                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
                        .putCustomAttribute("Activity", "SettingFragment")
                        .putCustomAttribute("Request", "Password")
                        .putCustomAttribute("Msg", msgError)
                        .putCustomAttribute("Status", statusError));

                int statusNumber = Integer.parseInt(statusError);

                //authorization error
                if (statusNumber == 401) {
                    logout();
                } else {
                    //show toast
                    showToastMessage(msgError);
                }

            } catch (JSONException ee) {
                //re-try
                showToast(R.string.try_again);

                e.printStackTrace();
                ee.printStackTrace();
                Crashlytics.logException(ee);
            }

        }
    }


    /**
     * Returns true when the name passes both rules. Otherwise it shows the first rule broken and
     * returns false.
     */
    private boolean validateName(String name) {

        int errorRes = -1;

        // The length check comes first, so "ab" fails on length. matches() must match the whole
        // string, so "   " fails as all whitespace while "a b" passes.
        if (name.length() < 3) errorRes = R.string.wrong_name_limit;
        else if (name.matches("\\s+")) errorRes = R.string.wrong_name_space;

        if (errorRes != -1) {
            showToast(errorRes);
            return false;
        } else
            return true;
    }


    /**
     * Passwords need at least 5 characters and must not contain a space. "abc" fails on length,
     * and "ab cdef" (7 characters, space at index 2) fails on the space rule.
     */
    private boolean validatePassword(String password) {

        Integer errorRes = null;

        if (password.length() < 5)
            errorRes = R.string.wrong_password_limit;
        else
            for (int i = 0; i < password.length(); i++)
                if (password.charAt(i) == ' ')
                    errorRes = R.string.wrong_password_space;

        if (errorRes != null) {
            showToast(errorRes);
            return false;
        }

        return true;
    }


    /**
     * Shows a long toast from a string resource in the BYekan font, using the application context
     * so the toast does not hold the activity.
     */
    private void showToast(int msgRes) {

        Toast toast = Toast.makeText(getActivity().getApplicationContext(), msgRes, Toast.LENGTH_LONG);
        // The toast view is looked up by the platform message id to change its font; this needs
        // the default toast layout that makeText returns.
        TextView toastTextView = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTextView.setTypeface(typeface);
        toast.show();

    }

    /**
     * Same as showToast but for text supplied directly, such as server messages.
     */
    private void showToastMessage(String msg) {

        Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
        TextView toastTextView = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTextView.setTypeface(typeface);
        toast.show();

    }


    /**
     * Reads setting 21 as a boolean. Any exception, including a missing row, gives false, which
     * makes onCreate remove the spin preference.
     */
    private boolean readBooleanSetting(Context mContext) {

        boolean status = false;

        try {
            DatabaseHelper db = new DatabaseHelper(mContext);
            status = Boolean.parseBoolean((db.getSettingById(21)).getValue());
            db.close();
        } catch (Exception e) {
        }

        return status;
    }

    /**
     * Shows the loading view, then after 1500 ms clears local state and restarts at
     * WelcomeActivity.
     */
    private void logout() {

        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The notification period returns to its default of 1 before the alarm is
                // rescheduled, so alarms after logout use the default.
                setNotificationPeriod(getActivity().getApplicationContext(), 1);

                NotificationService.setRecurringAlarm(getActivity().getApplicationContext());

                // The database is cleared and the signed flag set to false before the new activity
                // starts, so WelcomeActivity begins with no stored account.
                clearDatabase();

                saveSignedState(false);

                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                // NEW_TASK with CLEAR_TASK finishes the current task's activities, so the back
                // button cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                progressDialog.hide();
            }
        }, 1500);

    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * maps to false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The preference hierarchy must exist before any findPreference call below, or those
        // lookups return null.
        addPreferencesFromResource(R.xml.preferences);

        /**
         * initialize fonts and progress
         */
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        webTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/YekanWeb-Regular.ttf");
        // The typefaces and the shared progress dialog are created here, before any listener can
        // fire, because every dialog and request uses them.
        progressDialog = new ProgressDialog(getActivity());


        /**
         * read user info from db
         */
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Settings 1 to 4 are read without null checks, so opening this screen requires the email,
        // password, name and mobile rows to exist.
        email = (db.getSettingById(1)).getValue();
        currentPassword = (db.getSettingById(2)).getValue();
        userName = (db.getSettingById(3)).getValue();
        mobile = (db.getSettingById(4)).getValue();
        // The setting read into emailStatus may be missing; its NullPointerException is ignored,
        // and emailStatus stays null.
        try {
            emailStatus = (db.getSettingById(16)).getValue();
        } catch (NullPointerException ignored) {
        }
        db.close();


        changeNamePreference = findPreference("preferenceChangeName");
        changeNamePreference.setSummary(userName);
        changeNamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showChangeNameDialog(userName);
                return true;
            }
        });

        Preference emailPreference = findPreference("preferenceEmail");
        // Without a status the row shows only the email and has no click action.
        if (emailStatus == null)
            emailPreference.setSummary(email);
        else {
            // A status of "0" prefixes a cross and any other value a check mark. With status "0"
            // and email "a@b", the summary is "  ✗  a@b".
            emailPreference.setSummary((emailStatus.equals("0") ? "  ✗  " : "  ✓  ") + email);

            emailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent;

                    // Status "0" opens sign-up in verify-email mode; any other status opens email
                    // mode with the change-email flag set.
                    if (emailStatus.equals("0")) {
                        intent = new Intent(getActivity(), SignupActivity.class);
                        intent.putExtra("ACTIVITY_MODE", SignupActivity.MODE_VERIFY_EMAIL);
                    } else {
                        intent = new Intent(getActivity(), SignupActivity.class);
                        intent.putExtra("ACTIVITY_MODE", SignupActivity.MODE_EMAIL);
                        intent.putExtra("ACTIVITY_MODE_CHANGE_EMAIL", true);
                    }

                    startActivity(intent);

                    // Returning false lets other click handling for the row continue after the
                    // activity starts.
                    return false;
                }
            });
        }

        Preference mobilePreference = findPreference("preferenceMobile");
        mobilePreference.setSummary(mobile);


        Preference changePasswordPreference = findPreference("preferenceChangePassword");
        changePasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                showChangePasswordDialog();
                return true;
            }
        });


        Preference skipPreference = findPreference("preferenceSkip");
        skipPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                ConnectivityHelper connectivityHelper = new ConnectivityHelper(getActivity());
                // Skips need the server, so without a connection only the no-internet dialog
                // appears.
                if (connectivityHelper.isNetworkConnected())
                    sendSkipsRequest();
                else
                    connectivityHelper.showNoInternetDialog();

                return true;
            }
        });

        Preference hiddenPreference = findPreference("preferenceHiddenCards");
        hiddenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                ConnectivityHelper connectivityHelper = new ConnectivityHelper(getActivity());
                // The hidden-cards dialog is gated on connectivity as well, although
                // showHiddenCardsDialog works only on local data.
                if (connectivityHelper.isNetworkConnected())
                    showHiddenCardsDialog();
                else
                    connectivityHelper.showNoInternetDialog();

                return true;
            }
        });


        final Preference notificationPreference = findPreference("preferenceNotification");
        notificationPreference.setSummary(getNotificationSummary());
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showNotificationDialog();
                return true;
            }
        });


        final Preference spinPreference = findPreference("preferenceSpin");
        spinPreference.setSummary(getSpinSummary());
        spinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSpinDialog();
                return true;
            }
        });


        final Preference aboutPreference = findPreference("preferenceAbout");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // First tap: set aboutPending and clear it after 2000 ms. A second tap within that
                // time calls showAboutDialog, which checks the same flag.
                if (aboutPending)
                    showAboutDialog();
                else {
                    aboutPending = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            aboutPending = false;
                        }
                    }, 2000);
                }
                return true;
            }
        });


        final Preference miporsimPreference = findPreference("preferenceMiporsim");
        miporsimPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    Intent LaunchIntent = getActivity().getPackageManager()
                            .getLaunchIntentForPackage(miporsimPackage);
                    // getLaunchIntentForPackage returns null when the package has no launch
                    // activity; the exception startActivity then throws is caught and ignored.
                    startActivity(LaunchIntent);
                } catch (Exception e) {
                }


                return false;
            }
        });

        final SwitchPreference newsletterPreference = (SwitchPreference) findPreference("preferenceNewsletter");
        int currentNewsletterStatus = readNewsletterStatus(getActivity());
        Log.d("SettingFragment", "currentNewsletterStatus => " + currentNewsletterStatus);
        // The switch starts checked only when setting 29 is exactly 1.
        newsletterPreference.setChecked(currentNewsletterStatus == 1 ? true : false);
        newsletterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The new switch value is sent as 1 or 0. Returning true lets the switch change
                // right away, and the response handlers revert it if the server does not accept.
                boolean statusValue = (boolean) newValue;

                Log.d("SettingFragment", "newValue => " + newValue);

                if (statusValue) {
                    //send request and save preference
                    sendNewsletterRequest(1);
                } else {
                    //send request and save preference
                    sendNewsletterRequest(0);
                }

                return true;
            }
        });


        // Every row is styled once here after its summary is set. Code that changes a summary
        // later calls applyFont again.
        applyFont(getPreferenceScreen().findPreference("preferenceChangeName"));
        applyFont(getPreferenceScreen().findPreference("preferenceEmail"));
        applyFont(getPreferenceScreen().findPreference("preferenceMobile"));
        applyFont(getPreferenceScreen().findPreference("preferenceChangePassword"));
        applyFont(getPreferenceScreen().findPreference("preferenceSkip"));
        applyFont(getPreferenceScreen().findPreference("preferenceHiddenCards"));
        applyFont(getPreferenceScreen().findPreference("preferenceNotification"));
        applyFont(getPreferenceScreen().findPreference("preferenceSpin"));
        applyFont(getPreferenceScreen().findPreference("preferenceNewsletter"));
        applyFont(getPreferenceScreen().findPreference("preferenceAbout"));
        applyFont(getPreferenceScreen().findPreference("preferenceMiporsim"));


        PreferenceCategory otherCategory = (PreferenceCategory) findPreference("categoryOther");
        // The extra launcher row is removed from its category when the package is not installed on
        // the device.
        if (!isPackageInstalled(miporsimPackage, getActivity()))
            otherCategory.removePreference(miporsimPreference);


        /**
         * spin setting
         */
        PreferenceCategory settingCategory = (PreferenceCategory) findPreference("categorySetting");
        // The spin row is shown only when setting 21 reads as true.
        if (!readBooleanSetting(getActivity()))
            settingCategory.removePreference(spinPreference);

        // On platform versions above M, both the notification and spin rows are removed, whatever
        // the setting above says.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            settingCategory.removePreference(notificationPreference);
            settingCategory.removePreference(spinPreference);
        }


    }


    /**
     * Inflates a custom layout in place of the default; PreferenceFragment requires this layout to
     * hold a ListView with the id android:id/list, which it binds the preferences to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_2, container, false);
    }


}
