/*
 * Shows the user's point balance and lets them earn points from a server ad list and rewarded
 * videos, redeem gift card serials, and trade points through a server list of conversions; two
 * more buttons open the transaction and match history screens. Each network action takes the same
 * path: a button checks connectivity, a send method shows the shared loading dialog, builds a key
 * parameter with Encryptor from the stored email and password and queues a POST through
 * AppController, and its success listener hides the loading dialog and hands the JSON to a
 * matching parse method. Parse methods change the balance in both the field and settings row 10,
 * then show a dialog or toast. A response without its expected object is re-read as an "error"
 * object, where status 401 logs the user out. Rewarded-video state is kept in settings rows 26 to
 * 28 (a view counter and two timestamps), which decide which ads are listed and when the server is
 * asked to credit points.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.b.AdListAdapter;
import com.miravio.beporsim.b.BankSpinnerAdapter;
import com.miravio.beporsim.b.ConversionListAdapter;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.AdItem;
import com.miravio.beporsim.model.ConversionItem;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.notification.GcmIntentService;
import com.miravio.beporsim.service.ExchangeService;
import com.miravio.beporsim.ui.swipelistview.SwipeListView;
import com.miravio.beporsim.ui.swipelistview.SwipeListener;

import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdRequestListener;
import ir.tapsell.sdk.TapsellAdRequestOptions;
import ir.tapsell.sdk.TapsellRewardListener;
import ir.tapsell.sdk.TapsellShowOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The progressDialog field is the one loading indicator shared by every send method except
 * sendDebugRequest and by logoutAndRestart, so it must exist (it is created in onCreate) before
 * any of them runs. The exchange, bank and gift card view fields are reassigned each time their
 * dialog is built, and the dialog's button callbacks read them at click time, so they always refer
 * to the most recently built dialog. balance mirrors settings row 10 and caps the exchange seek
 * bar.
 */
public class PointActivity extends AppCompatActivity {
    // Progress Dialog
    ProgressDialog progressDialog;

    // Toolbar
    Toolbar toolbar;
    boolean isActive=true;
    // Font Family
    Typeface primaryFont;
    Typeface secondaryFont;
    // Balance
    int balance;
    // EditText
    EditText exchangeInput, bankShabaInput, giftcardInput;
    // TextView
    TextView pointText, descText, exchangeDescText, exchangePointText, giftcardDesc;
    // SeekBar
    SeekBar exchangeSeekBar;
    // Spinner
    Spinner bankSpinner;
    // Button
    Button getPointButton, conversionsButton, giftCardButton, transactionArchiveButton, matchArchiveButton;
    // List
    List<ConversionItem> conversions;


    /* This method is for resetting tapsell temp counter for showing x video left */
    private void resetTapsellCounter() {
        // Save & Keep in local database
        DatabaseHelper db = new DatabaseHelper(this);
        // Row 26 holds the rewarded-video counter as text. It is created if missing and otherwise
        // overwritten with 0, so the next finished video makes incrementTapsellCounter store 1.
        // showTapsellAd calls this before loading an ad once the last counted view is more than a
        // day old.
        Setting tapsellCounterEntry = db.getSettingById(26);
        if(tapsellCounterEntry==null) db.addSetting(new Setting(26, "tapsellCounter", String.valueOf(0)));
        else {
            tapsellCounterEntry.setValue(String.valueOf(0));
            db.updateSetting(tapsellCounterEntry);
        }
        db.close();
    }
    /* This method is for showing email verify requirement for exchange */
    private void showEmailVerifyDialog() {
        // Init & show the dialog
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_email_verify_title)
                .titleGravity(GravityEnum.END)
                .content(R.string.dialog_email_verify_desc_match)
                .contentGravity(GravityEnum.END)
                .positiveText(R.string.dialog_email_verify_button)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(primaryFont, primaryFont)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Open signup activity for email verification
                        Intent intent = new Intent(PointActivity.this, SignupActivity.class);
                        // The extra selects the signup screen's email-verification mode instead of
                        // its normal flow; the builder's default auto-dismiss closes this prompt
                        // when the button is pressed.
                        intent.putExtra("ACTIVITY_MODE", SignupActivity.MODE_VERIFY_EMAIL);
                        startActivity(intent);
                    }
                })
                .show();
    }
    /* This method is for getting user app version code */
    public static int getVersionCode(Context context) {
        try
        {
            // Looks up this app's own package with flag 0 (no optional package details) and
            // returns its integer version code, which the conversions request and the debug report
            // send to the server.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The checked lookup exception is rethrown unchecked so the callers need no try block;
            // for the app's own package name the lookup is expected to succeed.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /* This method is for sending exchange request for exchanging points to profit */
    private void sendExchangeRequest(final int id, final int point, boolean withBank, final String bank, final String shaba) {
        // Request tag
        String tag_json_obj = "json_obj_req_exchange";
        // Request URL
        String url = AppController.currentBaseUrl+"/exchange";

        // Check provided accountnumber
        if(withBank && shaba.length() != 24) {
            // The 24-character length check only applies when bank fields are sent; for example,
            // an account of 23 characters shows the invalid toast and returns before the loading
            // dialog appears or any request is queued.
            showToastResource(R.string.shaba_not_valid);
            return;
        }

        // Show loading layout
        progressDialog.setCancelable(false);
        // The dialog is shown first, then its window background is made transparent and its
        // content replaced with the loading layout, so only that layout is drawn over the screen;
        // setCancelable(false) stops the back key from hiding it while the request is running.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Get email & password from local database
        DatabaseHelper db = new DatabaseHelper(this);
        // Setting 1 holds the email and setting 2 the password; a missing row throws
        // NullPointerException here.
        String email = db.getSettingById(1).getValue();
        // Credentials are read and the helper closed before the request is built, so no database
        // handle stays open while the network call is pending.
        String password = db.getSettingById(2).getValue();
        db.close();

        Log.d("sendExchangeRequest", "type = "+id);
        Log.d("sendExchangeRequest", "point = "+point);
        Log.d("sendExchangeRequest", "bank = "+bank);
        Log.d("sendExchangeRequest", "account = "+shaba);
        // Build request params
        Map<String, String> params = new HashMap<String, String>();
        // Every authenticated request sends this key built from the email and password rather than
        // sending them directly.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        // type carries the conversion id and point the amount chosen on the seek bar plus the
        // conversion's minimum, as computed in showExchangeDialog.
        params.put("type", String.valueOf(id));
        params.put("point", String.valueOf(point));
        // Bank name and account are only sent on the withdraw path; other conversions send just
        // key, type and point even though empty strings are passed in.
        if(withBank) {
            params.put("bank", bank);
            params.put("account", shaba);
        }
        // Making json object request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendExchangeRequest()", response.toString());
                progressDialog.hide();
                parseExchangeJson(response, point);
            }
        }, new Response.ErrorListener() {
            // A transport failure or timeout lands here: the user sees a generic communication
            // toast, the loading dialog is hidden, and an analytics event records which screen and
            // request failed. No balance change happens on this path.
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendExchangeRequest()", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.hide();
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.responseError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Exchange");
                answersInstance.logCustom(customEvent);
            }
        }) {
            // getHeaders is overridden on the anonymous subclass, so the request carries only this
            // User-agent header from this method.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "Beporsim (+http://app.example)");
                return params;
            }
        };

        // Set retry policy with our timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /* This method is for showing exchange dialog */
    private void showExchangeDialog(final ConversionItem item) {
        // Init the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The local named progressDialog hides the activity's loading-dialog field inside this
        // method; the field is untouched. autoDismiss(false) means a button only closes the dialog
        // where its callback calls dismiss, so the descriptions button can open a link while the
        // dialog stays up.
        MaterialDialog progressDialog = builder
                .title(getString(R.string.point_list_exchange_title)+" "+item.getName())
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_exchange, true)
                .positiveText(R.string.point_exchange_dialog_accept)
                .negativeText(R.string.descriptions)
                .neutralText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorExchangeWebsiteLink)
                .neutralColorRes(R.color.ColorDialogButtonCancel)
                .typeface(primaryFont, primaryFont)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Hide dialog
                        dialog.dismiss();

                        // The amount is the seek bar progress offset by the minimum, e.g. progress
                        // 50 with minimum 100 gives 150 points. An action starting with "withdraw"
                        // first asks for bank details; every other action sends the exchange at
                        // once with no bank fields.
                        if(item.getAction().length()>=8 && item.getAction().substring(0, 8).equals("withdraw")) {
                            showBankExchangeDialog(item, exchangeSeekBar.getProgress()+item.getMin());
                        } else sendExchangeRequest(item.getId(), exchangeSeekBar.getProgress()+item.getMin(), false, "", "");
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The description link is opened in a custom tab only when it is neither
                        // empty nor the text "null"; otherwise the button does nothing and the
                        // dialog stays open.
                        if(!item.getLink().equals("") && !item.getLink().equals("null")) CustomTabHelper.openUrl(PointActivity.this, item.getLink());
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel dialog
                        dialog.dismiss();
                    }
                }).build();
        // Init views
        exchangeDescText = (TextView) progressDialog.getCustomView().findViewById(R.id.tvDialogExchangeDesc);
        // The seek bar, input and texts come from the freshly inflated custom view and are stored
        // in fields, which the positive callback and the seek listener read later.
        exchangePointText = (TextView) progressDialog.getCustomView().findViewById(R.id.tvDialogExchangePoint);
        exchangeInput = (EditText) progressDialog.getCustomView().findViewById(R.id.etDialogExchange);
        exchangeSeekBar = (SeekBar) progressDialog.getCustomView().findViewById(R.id.sbDialogExchange);
        // Set values
        exchangeDescText.setTypeface(primaryFont);
        exchangePointText.setTypeface(primaryFont);
        exchangeInput.setTypeface(primaryFont);
        exchangeInput.setOnKeyListener(null);
        final String pointMenu = getString(R.string.point);
        final String pointDesc1 = getString(R.string.point_exchange_dialog_desc1);
        final String pointDesc2 = getString(R.string.point_exchange_dialog_desc2);
        // The description is rendered as HTML, so markup from the server shows as formatting
        // rather than raw tags.
        exchangeDescText.setText(Html.fromHtml(item.getDescription()));
        exchangeInput.setText(item.getMin()+pointMenu);
        // The initial line shows the minimum amount times the rate, e.g. minimum 100 at rate 5
        // reads 500 followed by the conversion name.
        exchangePointText.setText(pointDesc1+"  "+item.getMin()*item.getRate()+"  "+pointDesc2+" "+item.getName());
        // Progress runs from 0 up to the smaller of the conversion maximum and the balance, less
        // the minimum. For example minimum 100, maximum 500 and balance 300 give a max of 200, so
        // the chosen amount spans 100 to 300 and can never exceed the balance.
        exchangeSeekBar.setMax((item.getMax()<balance ? item.getMax() : balance)-item.getMin());
        // Seek bar changed
        exchangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Both texts are recomputed from the progress on every change, e.g. progress 20
                // with minimum 100 and rate 5 shows 120 points and 600 in return.
                exchangeInput.setText((i+item.getMin())+pointMenu);
                exchangePointText.setText(pointDesc1+"  "+((i+item.getMin())*item.getRate())+"  "+pointDesc2+" "+item.getName());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Check if enough for exchange
        if(balance < item.getMin()) {
            // When the balance is below the minimum, a touch listener returning true consumes
            // every touch so the bar cannot move, the bar is dimmed, the amount text becomes a
            // notice, and the accept button is disabled, so no request can be sent from this
            // dialog.
            exchangeSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Set seek bar transparency
            exchangeSeekBar.setAlpha(0.5f);
            // Set texts
            exchangeInput.setText(getString(R.string.atleast)+" "+item.getMin()+" "+getString(R.string.point_exchange_dialog_not_enough));
            exchangePointText.setVisibility(View.GONE);
            // Disable ok button
            progressDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        }

        // Show the builder
        progressDialog.show();
    }
    /* This method is for showing bank account dialog for withdraw exchange */
    private void showBankExchangeDialog(final ConversionItem item, final int points) {
        // Init the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // cancelable(false) keeps back presses and outside taps from closing the bank dialog; it
        // closes only through cancel or a valid accept, because autoDismiss is off.
        final MaterialDialog progressDialog = builder
                .title(R.string.point_list_exchange_title)
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_bank, true)
                .positiveText(R.string.point_exchange_dialog_accept)
                .neutralText(R.string.cancel)
                .autoDismiss(false)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .neutralColorRes(R.color.ColorDialogButtonCancel)
                .typeface(primaryFont, primaryFont)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Account numbers must be exactly 24 characters; sendExchangeRequest
                        // repeats the same check before sending.
                        if(bankShabaInput.getText().toString().length()!=24) showToastResource(R.string.shaba_not_valid);
                        else {
                            // Spinner position 0 is the prompt entry inserted below, not a real
                            // bank, so it is rejected with its own toast.
                            if(bankSpinner.getSelectedItemPosition()==0) showToastResource(R.string.point_select_bank_error);
                            else {
                                // The selected entry's text is sent as the bank name; the dialog
                                // closes only after the request has been queued, so the user can
                                // correct invalid input without retyping.
                                sendExchangeRequest(item.getId(), points, true, bankSpinner.getSelectedItem().toString(), bankShabaInput.getText().toString());
                                dialog.dismiss();
                            }
                        }
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Cancel dialog
                        dialog.dismiss();
                    }
                }).build();
        // Init views
        bankShabaInput = (EditText) progressDialog.getCustomView().findViewById(R.id.etlDialogExchangeBankShaba);
        bankSpinner = (Spinner) progressDialog.getCustomView().findViewById(R.id.spDialogExchangeBank);
        // Set values
        bankShabaInput.setTypeface(secondaryFont);
        // The prompt is inserted at index 0 of the conversion's own bank list, which is the list
        // the adapter displays, so positions 1 and up map to the server's banks.
        item.getBanks().add(0, getString(R.string.point_select_bank));
        BankSpinnerAdapter spinnerAdapter = new BankSpinnerAdapter(this, android.R.layout.simple_spinner_item, item.getBanks());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankSpinner.setAdapter(spinnerAdapter);

        // Show the builder
        progressDialog.show();
    }
    /* This method is for sending giftcard request for getting giftcard */
    private void sendGiftcardRequest(final String serial) {
        // Request tag
        String tag_json_obj = "json_obj_req_giftcard";
        // Request URL
        String url = AppController.currentBaseUrl+"/giftcard";

        // Check provided serial
        if(serial.length()<2) {
            // Serials shorter than two characters are refused locally with a toast; anything
            // longer is sent as typed.
            showToastResource(R.string.point_giftcard_not_valid);
            return;
        }

        // Show loading layout
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Get email & password from local database
        DatabaseHelper db = new DatabaseHelper(this);
        String email = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();

        // Build request params
        Map<String, String> params = new HashMap<String, String>();
        // The gift card request carries only the key and the serial; the server's reply decides
        // how many points are added.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        params.put("serial", serial);
        // Making json object request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loading dialog is hidden before parsing so a result dialog or toast from
                // parseGiftcardJson appears on a clear screen.
                Log.d("sendGiftcardRequest()", response.toString());
                progressDialog.hide();
                parseGiftcardJson(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendGiftcardRequest()", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.hide();
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.responseError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Giftcard");
                answersInstance.logCustom(customEvent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "Beporsim (+http://app.example)");
                return params;
            }
        };

        // Set retry policy with our timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /* This method is for opening ads */
    private void handleAdsIntentAction(String link, int id) {
        // Choose intent or open link
        if(link.length()>4 && link.toLowerCase().substring(0, 4).equals("http")) {
            // Link prefixes are compared case-insensitively on their first characters only, so
            // both "http" and "https" links open in a custom tab and this branch returns without a
            // toast.
            Log.d("adsIntentAction()", "link is http");
            CustomTabHelper.openUrl(this, link);
            return;
        }
        else if(link.length()>7 && link.toLowerCase().substring(0, 7).equals("package")) {
            Log.d("adsIntentAction()", "link is package");
            // Get package name
            String pkg = link.substring(10);
            // Check installed apps
            if (GcmIntentService.isPackageInstalled(pkg, this)) {
                try {
                    // Start intent
                    startActivity(this.getPackageManager().getLaunchIntentForPackage(pkg));
                    return;
                } catch (Exception error) {}
            }
            Log.d("adsIntentAction()", "package is not installed!");
        }
        else if(link.length()>8 && link.toLowerCase().substring(0, 8).equals("deeplink")) {
            Log.d("adsIntentAction()", "link is deeplink");
            String deeplink = link.substring(11);
            int slashIndex = deeplink.indexOf('/');
            String pkg = deeplink.substring(0, slashIndex);
            String action = deeplink.substring(slashIndex+1);
            // Check installed apps
            if (GcmIntentService.isPackageInstalled(pkg, this)) {
                // Start intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The VIEW intent is bound to that package, so only the named app can handle the
                // URI; if the package is not installed the method falls to the try-again toast.
                intent.setData(Uri.parse(action));
                intent.setPackage(pkg);
                startActivity(intent);
                return;
            }
            Log.d("adsIntentAction()", "package is not installed!");
        }
        else if(link.length()>3 && link.toLowerCase().substring(0, 3).equals("app")) {
            Log.d("adsIntentAction()", "link is app");
            String appAction = link.substring(6);

            if(appAction.equals("tapsell")) {
                Log.d("adsIntentAction()", "link is tapsell");
                showTapsellAd(id);
                return;
            } else if(appAction.equals("tapsell/click")) {
                Log.d("adsIntentAction()", "link is tapsell/click");
                // A "tapsell/click" action is accepted but does nothing, and any other app action
                // returns too, so this branch never shows the try-again toast.
                return;
            }
            return;
        } else if(link.length()>6 && link.toLowerCase().substring(0, 6).equals("market")) {
            // Get application id
            String[] str = link.split("id=");
            String app_id = str[1];

            try {
                // Check bazaar
                if (GcmIntentService.isPackageInstalled("com.farsitel.bazaar", this)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("bazaar://details?id=" + app_id));
                    i.setPackage("com.farsitel.bazaar");
                    startActivity(i);
                } else if (GcmIntentService.isPackageInstalled("ir.mservices.market", this)) {
                    // This store's intent is not bound to its package, so any app that claims the
                    // custom scheme may receive it.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String url = "myket://details?id=" + app_id + "&refId=app";
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (GcmIntentService.isPackageInstalled("ir.tgbs.android.iranapp", this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("ir.tgbs.android.iranapp");
                    intent.setData(Uri.parse("iranapps://app/" + app_id));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                }
                // Any started intent returns here; only ActivityNotFoundException is caught, which
                // falls through to the try-again toast.
                return;
            } catch(ActivityNotFoundException error) {}
        } else return;
        // Reached only when a package or deeplink target is not installed, its launch threw, or no
        // activity could take a market intent; links with no known prefix return silently above.
        showToastResource(R.string.try_again);
    }
    /* This method is for showing exchange result */
    private void showExchangeResultDialog(String msg, final String code) {
        // Init the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The result dialog cannot be cancelled by back or outside taps; only the OK button closes
        // it.
        MaterialDialog progressDialog = builder
                .title(R.string.point_done)
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_exchange_result, true)
                .contentGravity(GravityEnum.END)
                .contentLineSpacing(2.0f)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .typeface(primaryFont, primaryFont)
                .cancelable(false)
                .build();
        // Init views
        TextView descDialog = (TextView) progressDialog.getCustomView().findViewById(R.id.tvDialogExchangeResultDialogDesc);
        EditText giftCodeLayot = (EditText) progressDialog.getCustomView().findViewById(R.id.etLayotDialogExchangeResultCode);
        // Set text & fonts
        descDialog.setTypeface(primaryFont);
        giftCodeLayot.setTypeface(secondaryFont);
        descDialog.setText(msg);
        // Check for additional code
        if(code!=null && !code.equals("null")) {
            giftCodeLayot.setText(code);
            // Removing the key listener makes the field read-only while its text stays visible and
            // selectable by touch.
            giftCodeLayot.setKeyListener(null);

            giftCodeLayot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The code is copied on finger lift; returning true there consumes the lift,
                    // while other events return false so the field still receives the press.
                    if(event.getAction()==MotionEvent.ACTION_UP) {
                        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("beporsim exchange code", code);
                        clipboard.setPrimaryClip(clip);
                        showToastResource(R.string.exchange_code_copy);
                        return true;
                    }
                    return false;
                }
            });
        }
        else giftCodeLayot.setVisibility(View.GONE);

        // Show the builder
        progressDialog.show();
    }
    /* This method is for sending result to server on failure */
    private void sendDebugRequest(final String email, String msg, final String activityName, final String requestName) {
        // Request tag
        String tag_json_obj = "json_obj_req_debug";
        // Request URL
        String url = AppController.currentBaseUrl+"/debug";
        Log.d("sendDebugRequest", "Email = "+email);
        Log.d("sendDebugRequest", "MSG = "+msg);
        // Get device data
        String device = Build.MANUFACTURER+" "+Build.MODEL;
        // ANDROID_ID is read from the secure settings and sent with manufacturer, model, SDK level
        // and app version so the report can be matched to a device.
        String deviceid = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String sdk = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String appVersion = String.valueOf(getVersionCode(getApplicationContext()));

        // Get username from local database
        DatabaseHelper db = new DatabaseHelper(this);
        // Row 1, read elsewhere as the email, is labelled username in the report text; the email
        // parameter itself is the address passed in by the caller.
        String username = db.getSettingById(1).getValue();
        db.close();
        // Build message
        msg = "activityName = "+activityName+"\nrequestName = "+requestName+"\nusername = "+username+"\ndevice = "+device+"\ndeviceid = "+deviceid+"\nsdk = "+sdk
                +"\nappVersion = "+appVersion+"\nmsg = "+msg;

        // Build request params
        Map<String, String> params = new HashMap<String, String>();
        // The server receives the caller's email and a message assembled from the activity,
        // request, user, device and original error text.
        params.put("email", email);
        params.put("msg", msg);
        // Making json object request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendDebugRequest", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendDebugRequest", "Error: " + error.getMessage());
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.responseError);
                customEvent.putCustomAttribute("Activity", activityName);
                customEvent.putCustomAttribute("Request", requestName);
                answersInstance.logCustom(customEvent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "Beporsim (+http://app.example)");
                return params;
            }
        };

        // Set retry policy with the debug timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.longTimeoutMs,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /* This method is for showing and handling the ads list */
    private void showAdsListDialog(final List<AdItem> adsList) {
        // Init the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The ads dialog has no buttons; it closes when an item is tapped or when it is cancelled.
        final MaterialDialog progressDialog = builder
                .title(R.string.point_list_get_point_title)
                .titleColorRes(R.color.ColorPrimary)
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_ads_listview, false)
                .typeface(primaryFont, primaryFont)
                .build();
        // Init views
        final ImageView arrow = (ImageView) progressDialog.getCustomView().findViewById(R.id.ivDialogConversionListviewArrow);
        TextView desc = (TextView) progressDialog.getCustomView().findViewById(R.id.tvDialogConversionListview);
        // Set fonts
        desc.setTypeface(primaryFont);

        // Init views
        SwipeListView listView = (SwipeListView) progressDialog.getCustomView().findViewById(R.id.lvDialogConversionListview);
        // SwipeListView reports taps through its own listener rather than an item click listener,
        // so both front and back taps are handled below.
        AdListAdapter adapter = new AdListAdapter(this, adsList);
        listView.setAdapter(adapter);

        // Item onCliked listener
        listView.setSwipeListViewListener(new SwipeListener() {
            @Override
            public void onClickFrontView(int position) {
                // An ad marked software 1 sets settings row 25 to 1 before its link is handled; 0
                // or other values leave the row as it is.
                if(adsList.get(position).getSoftware()==1) saveSoftwareSync(1);
                // Handle ads intent
                handleAdsIntentAction(adsList.get(position).getLink(), adsList.get(position).getId());
                // Hide dialog
                progressDialog.dismiss();
            }

            @Override
            public void onClickBackView(int position) {
                // A tap on the back view does the same as a tap on the front view, so a
                // swiped-open row behaves like a closed one.
                if(adsList.get(position).getSoftware()==1) saveSoftwareSync(1);
                // Handle ads intent
                handleAdsIntentAction(adsList.get(position).getLink(), adsList.get(position).getId());
                // Hide dialog
                progressDialog.dismiss();
            }

            // The remaining swipe callbacks are required by the listener interface and do nothing
            // here.
            @Override public void onClosed(int position, boolean selected) {}
            @Override public void onDismiss(int[] reverseSortedPositions) {}
            @Override public void onStartSwipe(int position, int height, boolean opened) {}
            @Override public void onMove(int position, float x) {}
            @Override public void onListChanged() {}
            @Override public void onSelectionChanged(int position, boolean selected) {}
            @Override public void onOpened(int position, boolean selected) {}
        });

        // Scroll listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // arrowHidden latches, so once the hint arrow is hidden the scroll callback stops
            // checking.
            boolean arrowHidden = false;
            boolean top = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!arrowHidden) {
                    // The arrow hides when every row fits or the first visible row is past the
                    // top, e.g. 3 rows with 3 visible, or first visible index 1 in a longer list.
                    if(visibleItemCount==totalItemCount || firstVisibleItem>0) {
                        arrow.setVisibility(View.GONE);
                        arrowHidden = true;
                    }
                }
            }
        });

        // Show the builder
        progressDialog.show();
    }
    /* This method is for parsing ads json request */
    private void parseAdsJson(JSONObject response) {
        try {
            // Get ads
            JSONArray adsJson = response.getJSONObject("ads").getJSONArray("data");

            List<AdItem> adsList = new ArrayList<>();
            for(int i=0; i<adsJson.length(); i++) {
                // Get each ad
                JSONObject adJson = adsJson.getJSONObject(i);

                // Get ad data
                int id = adJson.getInt("id");
                String data = adJson.getString("data");
                String link = adJson.getString("link");
                // type, point and software arrive as strings and are converted with
                // Integer.parseInt, while id is read directly as an int.
                int type = Integer.parseInt(adJson.getString("type"));
                int point = Integer.parseInt(adJson.getString("point"));
                int software = Integer.parseInt(adJson.getString("software"));

                // Check if tapsell ads & time duration is passed
                if(link.contains("tapsell") && !canShowTapsellAds()) continue;

                // Add to list
                adsList.add(new AdItem(id, data, link, type, point, software));
            }

            // Show list dialog
            if(adsList.size()>0) showAdsListDialog(adsList);
            else showToastResource(R.string.point_no_ads);

        } catch (JSONException e) {
            // The body lacked the expected ads structure, so it is re-read as an "error" object
            // with "msg" and "status"; the pair is logged and sent to analytics.
            try {
                // Check error handling
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Log.d("parseAds-error", "msg = "+msg+"\nstatus = "+status);
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.apiError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Ads");
                customEvent.putCustomAttribute("Msg", msg);
                customEvent.putCustomAttribute("Status", status);
                answersInstance.logCustom(customEvent);

                // Check if unauthorized
                if(Integer.parseInt(status)==401) logoutAndRestart();
                else {
                    // Any error status other than 401 closes this screen after a try-again toast;
                    // 401 instead triggers logoutAndRestart.
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    finish();
                }
            } catch (JSONException e2) {
                // Neither the ads object nor an error object could be read, so the second
                // exception is reported to Crashlytics and a debug request is sent carrying its
                // text.
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e2.printStackTrace();
                Crashlytics.logException(e2);
                // Send debug to server
                sendDebugRequest("development@app.example", e2.toString(), "PointActivity", "Ads");
            }
        }
    }
    /* This method is for parsing exchange response json */
    private void parseExchangeJson(JSONObject response, int removePoint) {
        // Success is status 0 inside an "exchange" object; a response without that object, or one
        // missing a field read below, goes to the error path.
        try {
            // Parse json data
            JSONObject exchange = response.getJSONObject("exchange");
            String msg = exchange.getString("msg");
            String status = exchange.getString("status");

            Log.d("parseExchangeJson()", "msg = "+msg+"\nstatus = "+status);
            // A non-zero status is a refusal from the server, and its message is shown as a toast
            // with no balance change.
            if(Integer.parseInt(status)!=0) showToast(msg);
            else {
                // Update balance
                int newBalance = getBalance() - removePoint;
                // The stored balance, not the field, is the base, e.g. stored 300 minus 150 sent
                // gives 150, which becomes the new field value, row 10 value and on-screen text.
                saveBalance(newBalance);
                pointText.setText(String.valueOf(newBalance));
                // The result dialog shows the server message and, if present, a copyable code.
                showExchangeResultDialog(msg, exchange.getString("code"));
                String log = exchange.getString("log");
                // When review is 1, ExchangeService schedules a later verification using the log
                // value; other values schedule nothing.
                int review = Integer.parseInt(exchange.getString("review"));
                if(review==1) ExchangeService.scheduleExchangeVerify(this, log, 1);
            }
        } catch (JSONException err) {
            // The same two-stage error handling as parseAdsJson, except that a non-401 error only
            // shows the server message and keeps the screen open.
            try {
                // Check error handling
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Log.d("parseExchange()-error", "msg = "+msg+"\nstatus = "+status);
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.apiError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Exchange");
                customEvent.putCustomAttribute("Msg", msg);
                customEvent.putCustomAttribute("Status", status);
                answersInstance.logCustom(customEvent);

                // Check if unauthorized or show server error
                if(Integer.parseInt(status)==401) logoutAndRestart();
                else showToast(msg);
            } catch (JSONException e) {
                // Both parses failed, so a try-again toast appears, the second exception goes to
                // Crashlytics and a debug request is sent; no balance change is made.
                showToastResource(R.string.try_again);
                err.printStackTrace();
                e.printStackTrace();
                Crashlytics.logException(e);
                // Send debug to server
                sendDebugRequest("development@app.example", e.toString(), "PointActivity", "Exchange");
            }
        }
    }
    /* This method is for showing tapsell video ad */
    private void showTapsellAd(final int id) {
        // Check if reward period is passed from last reward time
        if(canShowTapsellReward()) resetTapsellCounter();

        // Show loading dialog
        TapsellAdRequestOptions options = new TapsellAdRequestOptions(1);
        // Just before this the counter is reset if the last counted view is over a day old, so the
        // 20-video count restarts for a new day; the shared loading dialog then covers the screen
        // until the SDK answers.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Show tapsell ad
        Tapsell.requestAd(this, null, options, new TapsellAdRequestListener() {
            // The loading dialog is dismissed before the ad is shown so it does not sit above the
            // video.
            @Override
            public void onAdAvailable(TapsellAd ad) {
                // Hide loading dialog
                progressDialog.dismiss();

                // Show the ad
                TapsellShowOptions showOptions = new TapsellShowOptions();
                // The rotation mode value is passed to the SDK as given, and the SDK's own dialog
                // option is enabled.
                showOptions.setRotationMode(3);
                showOptions.setShowDialog(true);
                ad.show(PointActivity.this, showOptions, null);
            }

            @Override
            public void onError(String message) {
                Log.d("PointActivity", "showTapsellAds -> onError -> " + message);
                progressDialog.dismiss();
                showToastResource(R.string.ad_load_error);
            }

            // Every failure callback (error, expiry, no ad, no network) dismisses the loading
            // dialog and shows a toast, so the screen is never left blocked.
            @Override
            public void onExpiring(TapsellAd ad) {
                progressDialog.dismiss();
                showToastResource(R.string.ad_load_error);
                Log.d("PointActivity", "showTapsellAds -> onExpiring ");
            }

            @Override
            public void onNoAdAvailable() {
                progressDialog.dismiss();
                showToastResource(R.string.ad_not_available);
                Log.d("PointActivity", "showTapsellAds -> onNoAdAvailable ");
            }

            @Override
            public void onNoNetwork() {
                progressDialog.dismiss();
                showToastResource(R.string.ad_load_error);
                Log.d("PointActivity", "showTapsellAds -> onNoNetwork ");
            }
        });

        // Set tapsell reward listener
        Tapsell.setRewardListener(new TapsellRewardListener() {
            @Override
            public void onAdShowFinished(TapsellAd ad, boolean completed) {
                // Only rewarded ads watched to completion count: the view timestamp in row 28 is
                // saved first, then the counter is raised, and the updated count decides what
                // happens next.
                if (ad.isRewardedAd() && completed) {
                    // Save ads view time
                    saveTapsellViewTime();
                    // Increment tapsell counter
                    incrementTapsellCounter();
                    int counter = getTapsellCounter();
                    Log.d("PointActivity", "onAdShowFinished -> tapsellCounter = "+counter);
                    // The twentieth completed video requests the credit for this ad id. For
                    // example, after 19 counted views the next one stores 20 and calls
                    // sendAdsViewRequest; the one after that wraps the counter to 1.
                    if(counter==20) sendAdsViewRequest(id);
                    else {
                        // Remaining videos are 20 minus the count, e.g. count 7 shows 13 left; the
                        // check on a non-negative value guards the toast.
                        int videoLeft = 20-counter;
                        if(videoLeft>=0) showToast(String.format(getString(R.string.point_ad_video_left), String.valueOf(videoLeft)));
                    }
                }
            }
        });
    }
    /* This method is for showing a long toast with custom font */
    private void showToast(String msg) {
        // The toast's message view gets the custom font before it is shown.
        Toast toast =  Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTypeface(primaryFont);
        toast.show();
    }
    /* This method is for showing conversions list dialog */
    private void showConversionsDialog(final List<ConversionItem> list) {
        // Init the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The conversions list dialog has no buttons; tapping an item closes it and opens the next
        // step.
        final MaterialDialog progressDialog = builder
                .title(R.string.point_list_exchange_title)
                .titleColorRes(R.color.ColorPrimary)
                .titleGravity(GravityEnum.END)
                .typeface(primaryFont, primaryFont)
                .customView(R.layout.layout_dialog_conversion_listview, false)
                .build();
        // Init views
        final ImageView arrow = (ImageView) progressDialog.getCustomView().findViewById(R.id.ivDialogConversionListviewArrow);
        TextView desc = (TextView) progressDialog.getCustomView().findViewById(R.id.tvDialogConversionListview);
        desc.setVisibility(View.GONE);

        // Init views
        ListView listView = (ListView) progressDialog.getCustomView().findViewById(R.id.lvDialogConversionListview);
        // The adapter holds the same list the click listener indexes, so position n maps directly
        // to the tapped conversion.
        ConversionListAdapter adapter = new ConversionListAdapter(this, list);
        listView.setAdapter(adapter);

        // Item onCliked listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int n, long l) {
                // Hide dialog
                progressDialog.dismiss();
                // Exchanges need a verified email: "0" opens the verification prompt instead.
                // getEStatus also returns "0" when the status cannot be read, after it has
                // already called finish.
                if(getEStatus().equals("0")) showEmailVerifyDialog();
                else showExchangeDialog(list.get(n));
            }
        });

        // Scroll listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean arrowHidden = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!arrowHidden) {
                    if(visibleItemCount==totalItemCount || firstVisibleItem>0) {
                        arrow.setVisibility(View.GONE);
                        arrowHidden = true;
                    }
                    // Set height to wrap contents when all items are visible
                    if(visibleItemCount==totalItemCount) {
                        // Once every row fits, the list height is switched to wrap content so the
                        // dialog shrinks around the rows instead of keeping its layout height.
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        view.setLayoutParams(params);
                        view.requestLayout();
                    }
                }
            }
        });

        // Show the builder
        progressDialog.show();
    }
    /* This method is for parsing ads view json response */
    private void parseAdsViewJson(JSONObject response) {
        // The credit reply uses an "ads_view" object; status 0 means points were granted.
        try {
            // Parse json data
            JSONObject adsView = response.getJSONObject("ads_view");
            String msg = adsView.getString("msg");
            String status = adsView.getString("status");

            Log.d("parseAdsViewJson()", "msg = "+msg+"\nstatus = "+status);
            // On success the ads time in row 27 is saved, which hides video ads from the list for
            // the next 24 hours, and the returned points are added to the stored balance.
            if(Integer.parseInt(status)==0) {
                // Save tapsell ads time
                saveTapsellAdsTime();
                // Save new point
                int point = adsView.getInt("point");
                int newBalance = getBalance() + point;
                saveBalance(newBalance);
                pointText.setText(String.valueOf(newBalance));
            }
            // The server message is shown on both success and refusal.
            showToast(msg);
        } catch (JSONException err) {
            try {
                // Check error handling
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Log.d("parseAdsViewJson-error", "msg = "+msg+"\nstatus = "+status);
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.apiError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Giftcard");
                customEvent.putCustomAttribute("Msg", msg);
                customEvent.putCustomAttribute("Status", status);
                answersInstance.logCustom(customEvent);

                // Check if unauthorized or show server message
                if(Integer.parseInt(status)==401) logoutAndRestart();
                else showToast(msg);
            } catch (JSONException e) {
                showToastResource(R.string.try_again);
                err.printStackTrace();
                e.printStackTrace();
                Crashlytics.logException(e);
                // Send debug to server
                sendDebugRequest("development@app.example", e.toString(), "PointActivity", "Giftcard");
            }
        }
    }
    /* This method is for saving signed state for user */
    private void saveSignedState(boolean isSigned) {
        // Save into shared preference
        SharedPreferences pref = getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        // Logout stores false under this key in the app's private preferences, the same file that
        // holds the device id.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isUserSigned", isSigned);
        editor.apply();
    }
    /* This method is for sending ads view request */
    private void sendAdsViewRequest(final int id) {
        // Request tag
        String tag_json_obj = "json_obj_req_adsview";
        // Request URL
        String url = AppController.currentBaseUrl+"/ads/view";

        // Show loading layout
        progressDialog.setCancelable(false);
        // Called only from the reward listener after the twentieth completed video; it uses the
        // same loading sequence as the other send methods.
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Get email & password from local database
        DatabaseHelper db = new DatabaseHelper(this);
        String email = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();

        // Build request params
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        // The id is that of the ad whose link started the video, passed through
        // handleAdsIntentAction and showTapsellAd.
        params.put("id", String.valueOf(id));
        // Making json object request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendAdsViewRequest()", response.toString());
                progressDialog.hide();
                parseAdsViewJson(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendAdsViewRequest()", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.hide();
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.responseError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Ads/View");
                answersInstance.logCustom(customEvent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "Beporsim (+http://app.example)");
                return params;
            }
        };

        // Set retry policy with our timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /* This method is for parsing conversions json response & showing list dialog */
    private void parseConversionsJson(JSONObject response) {
        try {
            // Get conversions
            JSONArray conversionsJson = response.getJSONArray("conversions");

            // The conversions field is replaced with a new list on each successful response,
            // dropping any earlier one.
            conversions = new ArrayList<>();
            for(int i=0; i<conversionsJson.length(); i++) {
                // Get each conversion
                JSONObject conversionJson = conversionsJson.getJSONObject(i);

                // Get conversion data
                int id = Integer.parseInt(conversionJson.getString("id"));
                String name = conversionJson.getString("name");
                String description = conversionJson.getString("description");
                String excerpt = conversionJson.getString("excerpt");
                String link = conversionJson.getString("link");
                // min, max and rate are integers sent as strings; min and max bound the seek bar
                // and rate multiplies the amount in the exchange dialog.
                int min = Integer.parseInt(conversionJson.getString("min"));
                int max = Integer.parseInt(conversionJson.getString("max"));
                int rate = Integer.parseInt(conversionJson.getString("rate"));
                String action = conversionJson.getString("action");
                String icon = conversionJson.getString("icon");
                int status = Integer.parseInt(conversionJson.getString("status"));

                // Check if action is withdraw
                if(action.length()>=8 && action.substring(0, 8).equals("withdraw")) {
                    // Get banks list
                    JSONArray bankArray = conversionJson.getJSONArray("banks");
                    // Only withdraw conversions read a "banks" array and use the constructor that
                    // takes it; other conversions are built without banks. If the list ends up
                    // empty, no dialog or toast appears.
                    ArrayList<String> bankList = new ArrayList<>();
                    for(int j=0; j<bankArray.length(); j++)
                        bankList.add(bankArray.getString(j));
                    // Add to conversion list
                    conversions.add(new ConversionItem(id, name, description, excerpt, link, min, max, rate, action, icon, status, bankList));
                } else conversions.add(new ConversionItem(id, name, description, excerpt, link, min, max, rate, action, icon, status));
            }

            // Show conversions dialog
            if(conversions.size()>0) showConversionsDialog(conversions);
        } catch (JSONException e) {
            // Same two-stage error handling as parseAdsJson: 401 logs out, other statuses close
            // the screen, and an unreadable body is reported.
            try {
                // Check error handling
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Log.d("parseConversions-error", "msg = "+msg+"\nstatus = "+status);
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.apiError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Conversions");
                customEvent.putCustomAttribute("Msg", msg);
                customEvent.putCustomAttribute("Status", status);
                answersInstance.logCustom(customEvent);

                // Check if unauthorized
                if(Integer.parseInt(status)==401) logoutAndRestart();
                else {
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    finish();
                }
            } catch (JSONException e2) {
                showToastResource(R.string.try_again);
                e.printStackTrace();
                e2.printStackTrace();
                Crashlytics.logException(e2);
                // Send debug to server
                sendDebugRequest("development@app.example", e2.toString(), "PointActivity", "Conversions");
            }
        }
    }
    /* This method is for showing giftcard finish dialog */
    private void showGiftcardFinishDialog(int point) {
        // The finish dialog uses a plain support AlertDialog with its own style instead of the
        // material dialog builder.
        LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        View alertLayout = inflater.inflate(R.layout.layout_dialog_giftcart_finish, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.GiftcardDialog);
        // this is set the view from XML inside AlertDialog
        alert.setView(alertLayout);
        alert.setCancelable(true);

        // The dialog is shown before its texts are filled; this works because the views are looked
        // up on the inflated layout object, which the dialog displays.
        alert.create().show();

        TextView title = (TextView) alertLayout.findViewById(R.id.tvDialogGiftcartDoneTitle);
        TextView desc = (TextView) alertLayout.findViewById(R.id.tvDialogGiftcartDoneDesc);
        // The local pointText here hides the activity's balance field and shows the points just
        // added.
        TextView pointText = (TextView) alertLayout.findViewById(R.id.tvDialogGiftcartDonePoint);
        pointText.setText(String.valueOf(point));
        title.setTypeface(primaryFont);
        desc.setTypeface(primaryFont);
        pointText.setTypeface(primaryFont);
    }
    /* This method is for parsing giftcard json response */
    private void parseGiftcardJson(JSONObject response) {
        try {
            // Parse json data
            JSONObject giftcard = response.getJSONObject("giftcard");
            String msg = giftcard.getString("msg");
            String status = giftcard.getString("status");

            Log.d("parseGiftcardJson()", "msg = "+msg+"\nstatus = "+status);
            // Status 0 adds the returned points to the stored balance and shows the finish dialog;
            // any other status shows the server message.
            if(Integer.parseInt(status)==0) {
                // Save new point
                int point = giftcard.getInt("point");
                int newBalance = getBalance() + point;
                saveBalance(newBalance);
                pointText.setText(String.valueOf(newBalance));
                showGiftcardFinishDialog(point);
            } else showToast(msg);
        } catch (JSONException err) {
            try {
                // Check error handling
                JSONObject error = response.getJSONObject("error");
                String msg = error.getString("msg");
                String status = error.getString("status");
                Log.d("parseGiftcard()-error", "msg = "+msg+"\nstatus = "+status);
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.apiError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Giftcard");
                customEvent.putCustomAttribute("Msg", msg);
                customEvent.putCustomAttribute("Status", status);
                answersInstance.logCustom(customEvent);

                // Check if unauthorized or show server error
                if(Integer.parseInt(status)==401) logoutAndRestart();
                else showToast(msg);
            } catch (JSONException e) {
                showToastResource(R.string.try_again);
                err.printStackTrace();
                e.printStackTrace();
                Crashlytics.logException(e);
                // Send debug to server
                sendDebugRequest("development@app.example", e.toString(), "PointActivity", "Giftcard");
            }
        }
    }
    /* This method is for saving new balance into local database */
    private void saveBalance(int value) {
        // The field is set first and the value is then written to row 10, created if missing, so
        // the seek bar cap and the stored balance stay equal.
        balance = value;
        // Save & Keep in local database
        DatabaseHelper db = new DatabaseHelper(this);
        Setting balanceEntry = db.getSettingById(10);
        if(balanceEntry==null) db.addSetting(new Setting(10, "balance", String.valueOf(value)));
        else {
            balanceEntry.setValue(String.valueOf(value));
            db.updateSetting(balanceEntry);
        }
        db.close();
    }
    /* This method is for saving software sync into local database */
    private void saveSoftwareSync(int value) {
        // Save & Keep in local database
        DatabaseHelper db = new DatabaseHelper(this);
        // Row 25 is created with the given value if absent and otherwise overwritten.
        Setting syncEntry = db.getSettingById(25);
        if(syncEntry==null) db.addSetting(new Setting(25, "softwareSync", String.valueOf(value)));
        else {
            syncEntry.setValue(String.valueOf(value));
            db.updateSetting(syncEntry);
        }
        db.close();
    }
    /* This method is for showing a long toast from a string resource with custom font */
    private void showToastResource(int res) {
        // Takes a string resource id instead of text; otherwise the same as showToast.
        Toast toast =  Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTypeface(primaryFont);
        toast.show();
    }
    /* This method is for sending request for getting ads list */
    private void sendAdsRequest() {
        // Request tag
        String tag_json_obj = "json_obj_req_ads";
        // Request URL
        String url = AppController.currentBaseUrl+"/ads";

        // Show loading layout
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Get email & password from local database
        DatabaseHelper db = new DatabaseHelper(this);
        String email = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();

        // Get device id
        String device = getStoredDeviceId();

        // Build request params
        Map<String, String> params = new HashMap<String, String>();
        // Ads are requested with type "1" and the stored device id, which is an empty string when
        // none has been saved.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        params.put("type", "1");
        params.put("device", device);
        // Making json object request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendAdsRequest()", response.toString());
                progressDialog.hide();
                parseAdsJson(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendAdsRequest()", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.hide();
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.responseError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Ads");
                answersInstance.logCustom(customEvent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "Beporsim (+http://app.example)");
                return params;
            }
        };

        // Set retry policy with our timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /* This method is for sending request for getting conversions list */
    private void sendConversionsRequest() {
        // Request tag
        String tag_json_obj = "json_obj_req_conversions";
        // Request URL
        String url = AppController.currentBaseUrl+"/conversions";

        // Show loading layout
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Get email & password from local database
        DatabaseHelper db = new DatabaseHelper(this);
        String email = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();

        // Get version code
        String versionCode = String.valueOf(getVersionCode(getApplicationContext()));

        // Build request params
        Map<String, String> params = new HashMap<String, String>();
        // Conversions are requested with type "1" and this app's version code, taken from
        // getVersionCode.
        params.put("key", Encryptor.encrypt(KeyProvider.getKey(), email, password));
        params.put("type", "1");
        params.put("iversion", versionCode);
        // Making json object request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendConversionsRequest", response.toString());
                progressDialog.hide();
                parseConversionsJson(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendConversionsRequest", "Error: " + error.getMessage());
                showToastResource(R.string.error_communicating);
                progressDialog.hide();
                Answers answersInstance = Answers.getInstance();
                CustomEvent customEvent = new CustomEvent(ErrorMessages.responseError);
                customEvent.putCustomAttribute("Activity", "PointActivity");
                customEvent.putCustomAttribute("Request", "Conversions");
                answersInstance.logCustom(customEvent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "Beporsim (+http://app.example)");
                return params;
            }
        };

        // Set retry policy with our timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    /* This method is for showing giftcard dialog */
    private void showGiftcardDialog() {
        // Init the dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // This dialog keeps the builder's default auto-dismiss, so accepting closes it and sends
        // the serial typed at that moment.
        MaterialDialog progressDialog = builder
                .title(R.string.point_list_giftcard_title)
                .titleGravity(GravityEnum.END)
                .customView(R.layout.layout_dialog_giftcard, true)
                .positiveText(R.string.accept)
                .negativeText(R.string.cancel)
                .buttonsGravity(GravityEnum.END)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonCancel)
                .typeface(primaryFont, primaryFont)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The serial is read from the giftcardInput field, which the lines below
                        // point at this dialog's input.
                        sendGiftcardRequest(giftcardInput.getText().toString());
                    }
                })
                .build();
        // Init views
        giftcardDesc = (TextView) progressDialog.getCustomView().findViewById(R.id.tvDialogGiftcardDesc);
        giftcardInput = (EditText) progressDialog.getCustomView().findViewById(R.id.etDialogGiftcard);
        // Set values
        giftcardDesc.setTypeface(primaryFont);
        giftcardInput.setTypeface(secondaryFont);

        // Show the builder
        progressDialog.show();
    }
    /* This method is for logout user & restart application */
    private void logoutAndRestart() {
        // The loading dialog stays up during the delay and is hidden only after the welcome screen
        // has been started.
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        // Run a new handler after 1.5 seconds
        final Handler handler = new Handler();
        // After 1500 ms the notification period is reset to 1 and its alarm re-registered, every
        // local table is cleared, the signed flag is set to false, and the welcome screen opens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset notification settings
                SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
                NotificationService.setRecurringAlarm(getApplicationContext());
                // Clear entire database
                clearDatabase();
                // Save signed state
                saveSignedState(false);
                // Start welcome intent
                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                // CLEAR_TASK together with NEW_TASK removes the whole back stack, so back cannot
                // return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Hide loading
                progressDialog.hide();
            }
        }, 1500);
    }
    /* This method is for clearing local database */
    private void clearDatabase() {
        // Clear all tables from local database
        DatabaseHelper db = new DatabaseHelper(this);
        // Deletes every table, including the credential and balance rows the send methods read.
        db.deleteAllTables();
        db.close();
    }
    /* This method is for getting user point balance */
    private int getBalance() {
        // Get from local database
        DatabaseHelper db = new DatabaseHelper(this);
        // Reads row 10 directly rather than the field, so parse methods add to or subtract from
        // what is stored.
        int balance = Integer.parseInt(db.getSettingById(10).getValue());
        db.close();
        return balance;
    }
    /* This method is for getting user email verify status */
    private String getEStatus() {
        // Row 16 holds the email verification status as text; a missing row makes the read throw,
        // and the catch returns "0".
        try {
            DatabaseHelper db = new DatabaseHelper(this);
            String emailStatus = db.getSettingById(16).getValue();
            db.close();
            return emailStatus;
        }catch (Exception e) {
            Log.d("getEStatus()", "etstatus is null");
            showToastResource(R.string.try_again);
            finish();
        }
        return "0";
    }
    /* This method is for getting user device id */
    private String getStoredDeviceId() {
        // Read from shared preference
        SharedPreferences pref = getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        // Returns an empty string when no device id has been saved.
        return pref.getString("device", "");
    }
    /* This method is for increasing tapsell view counter status */
    private void incrementTapsellCounter() {
        // The counter wraps before incrementing, so values run 1 to 20: 19 becomes 20, and 20
        // becomes 1.
        int counter = getTapsellCounter();
        // Reset the counter once it reaches 20
        if(counter>=20) counter = 0;
        counter++;

        // Save into local database
        DatabaseHelper db = new DatabaseHelper(this);
        Setting tapsellCounterEntry = db.getSettingById(26);
        if(tapsellCounterEntry==null) db.addSetting(new Setting(26, "tapsellCounter", String.valueOf(counter)));
        else {
            tapsellCounterEntry.setValue(String.valueOf(counter));
            db.updateSetting(tapsellCounterEntry);
        }
        db.close();
    }
    /* This method is for getting tapsell counter of ads */
    private int getTapsellCounter() {
        // Get & Check from local database
        DatabaseHelper db = new DatabaseHelper(this);
        // A missing row 26 or an unreadable value counts as 0.
        int counter;
        try {
            counter = Integer.parseInt(db.getSettingById(26).getValue());
        } catch (Exception e) {
            Log.d("getTapsellCounter()", "tapsellCounter is null");
            counter = 0;
        }
        db.close();
        return counter;
    }
    /* This method is for saving tapsell ads time */
    private void saveTapsellAdsTime() {
        // Row 27 gets the current time in milliseconds; canShowTapsellAds measures its 24-hour
        // window from this value.
        long time = System.currentTimeMillis();
        // Save & Keep in local database
        DatabaseHelper db = new DatabaseHelper(this);
        Setting tapsellTimeEntry = db.getSettingById(27);
        if(tapsellTimeEntry==null) db.addSetting(new Setting(27, "tapsellAdsTime", String.valueOf(time)));
        else {
            tapsellTimeEntry.setValue(String.valueOf(time));
            db.updateSetting(tapsellTimeEntry);
        }
        db.close();
    }
    /* This method is for checking tapsell 24h rule */
    private boolean canShowTapsellAds() {
        // Get & Check from local database
        DatabaseHelper db = new DatabaseHelper(this);
        long time;
        try {
            time = Long.parseLong(db.getSettingById(27).getValue());
        } catch (Exception e) {
            Log.d("canShowTapsell()", "tapsellAdsTime is null");
            time = 0;
        }
        db.close();
        // No stored time (0) or at least 86,400,000 ms since then allows video ads in the list,
        // e.g. a time saved 23 hours ago keeps them hidden.
        return time==0 || (System.currentTimeMillis()-time)>=(1000*60*60*24);
    }
    /* This method is for saving tapsell ads view time */
    private void saveTapsellViewTime() {
        // Row 28 records when a rewarded video was last completed and drives the daily counter
        // reset.
        long time = System.currentTimeMillis();
        // Save & Keep in local database
        DatabaseHelper db = new DatabaseHelper(this);
        Setting tapsellTimeEntry = db.getSettingById(28);
        if(tapsellTimeEntry==null) db.addSetting(new Setting(28, "tapsellViewTimestamp", String.valueOf(time)));
        else {
            tapsellTimeEntry.setValue(String.valueOf(time));
            db.updateSetting(tapsellTimeEntry);
        }
        db.close();
    }
    /* This method is for checking tapsell video 24h rule */
    private boolean canShowTapsellReward() {
        // Get & Check from local database
        DatabaseHelper db = new DatabaseHelper(this);
        long time;
        try {
            time = Long.parseLong(db.getSettingById(28).getValue());
        } catch (Exception e) {
            Log.d("canShowTapsell()", "tapsellAdsTime is null");
            time = 0;
        }
        db.close();
        // Unlike canShowTapsellAds, a missing time gives false here, so a first-ever video does
        // not reset the counter; otherwise the view must be strictly more than 24 hours old.
        return time!=0 && (System.currentTimeMillis()-time)>(1000*60*60*24);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The balance is read from row 10 before any view is set up, so it can be shown right away
        // and used as the seek bar cap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        // Get balance
        balance = getBalance();

        // Init Actionbar
        toolbar = (Toolbar) findViewById(R.id.activity_my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);
        getSupportActionBar().setTitle("");

        // Init Font
        primaryFont = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        secondaryFont = Typeface.createFromAsset(getAssets(), "fonts/YekanWeb-Regular.ttf");

        // Init views
        pointText = (TextView) findViewById(R.id.tvPointPoint);
        descText = (TextView) findViewById(R.id.tvPointDesc);
        getPointButton = (Button) findViewById(R.id.btnPointGetPoint);
        conversionsButton = (Button) findViewById(R.id.btnPointConversions);
        giftCardButton = (Button) findViewById(R.id.btnPointGiftCard);
        transactionArchiveButton = (Button) findViewById(R.id.btnPointTransactionArchive);
        matchArchiveButton = (Button) findViewById(R.id.btnPointMatchArchive);
        // The loading dialog is created here; every send method other than sendDebugRequest, and
        // logoutAndRestart, show it, so none of them may run before onCreate.
        progressDialog = new ProgressDialog(this);

        // Set fonts
        getPointButton.setTypeface(primaryFont);
        conversionsButton.setTypeface(primaryFont);
        giftCardButton.setTypeface(primaryFont);
        transactionArchiveButton.setTypeface(primaryFont);
        matchArchiveButton.setTypeface(primaryFont);
        pointText.setTypeface(primaryFont);
        descText.setTypeface(primaryFont);
        pointText.setText(String.valueOf(balance));

        // Get points button OnClickListener
        getPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check internet connection
                ConnectivityHelper connectivity = new ConnectivityHelper(PointActivity.this);
                // Each button checks connectivity first and shows the no-internet dialog instead
                // of acting when the device is offline.
                if(!connectivity.isNetworkConnected()) connectivity.showNoInternetDialog();
                else sendAdsRequest();
            }
        });

        // Exchange button OnClickListener
        conversionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check internet connection
                ConnectivityHelper connectivity = new ConnectivityHelper(PointActivity.this);
                if(!connectivity.isNetworkConnected()) connectivity.showNoInternetDialog();
                else sendConversionsRequest();
            }
        });

        // Giftcart button OnClickListener
        giftCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check internet connection
                ConnectivityHelper connectivity = new ConnectivityHelper(PointActivity.this);
                // The gift card dialog also needs a connection before it opens, because its accept
                // button sends the serial at once.
                if(!connectivity.isNetworkConnected()) connectivity.showNoInternetDialog();
                else showGiftcardDialog();
            }
        });

        // Transaction button OnClickListener
        transactionArchiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check internet connection
                ConnectivityHelper connectivity = new ConnectivityHelper(PointActivity.this);
                if(!connectivity.isNetworkConnected()) connectivity.showNoInternetDialog();
                else {
                    Intent intent = new Intent(PointActivity.this, TransactionActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Match button OnClickListener
        matchArchiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check internet connection
                ConnectivityHelper connectivity = new ConnectivityHelper(PointActivity.this);
                if(!connectivity.isNetworkConnected()) connectivity.showNoInternetDialog();
                else {
                    Intent intent = new Intent(PointActivity.this, MatchesActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        // The account menu supplies the back action handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the back action
        int id = item.getItemId();

        // The menu back item closes this screen; every other item goes to the default handling.
        if (id == R.id.action_back) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
