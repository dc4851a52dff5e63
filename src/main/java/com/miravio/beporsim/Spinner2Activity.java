/*
 * Shows a prize wheel whose slices come from the server, spins it on a pointer tap or a device
 * shake, and asks the server to confirm a prize for the slice it lands on. onCreate wires the
 * views and listeners, reads any stored draw response to decide whether a new draw is allowed,
 * then requestPrizes loads the slices and their chances. spin picks a weighted position and
 * rotates the PieView; onRotationDone then highlights the slice and, unless an unexpired stored
 * draw blocks it, calls drawPrize, whose response is shown in a dialog and stored under setting
 * 22. The refresh path, requestChance, deducts points from the stored balance and deletes that
 * stored draw. Shake detection is stopped while dialogs are open and is started again when they
 * close.
 */
package com.miravio.beporsim;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.arch.lifecycle.Lifecycle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.model.Chance;
import com.miravio.beporsim.model.PrizeItem;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.ui.RotatableImageView;
import com.miravio.beporsim.ui.spinner2.PieItem;
import com.miravio.beporsim.ui.spinner2.PieView;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.miravio.beporsim.g.ShakeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Spinner2Activity extends AppCompatActivity {
	/**
	 * Result codes of canSpinState: no blocking draw, an unexpired empty draw, or an unexpired
	 * real prize.
	 */
	private final int statusNone = 0;
	private final int statusNull = 1;
	private final int statusLimit = 2;
	/**
	 * Count of full turns for the next spin; computeRotation increments it up to maxSpinCount + 10
	 * and onRotationDone resets it to maxSpinCount, so a spin normally makes 11 full turns.
	 */
	int spinStreak = 10;
	final int maxSpinCount = 10;
	/**
	 * Delay before shake detection is created in onCreate and restarted in onResume.
	 */
	public static int spinDelayMs = 2000;
	/**
	 * Keeps setTitleSpinning(true) from starting a second blink animation; onRotationDone clears
	 * it before stopping the animation.
	 */
	boolean titleAnimating = false;
	/**
	 * False from rotation start to rotation end, so neither a tap nor a shake can start a second
	 * spin mid-turn.
	 */
	boolean canSpin = true;
	/**
	 * Set when a stored draw exists or a draw just succeeded; while set, drawRandomPosition uses
	 * equal weights and onRotationDone skips one draw request and clears it. parseChanceJson also
	 * clears it.
	 */
	boolean awaitingRetry = false;
	/**
	 * Position returned by drawRandomPosition; onRotationDone uses it both to highlight a slice
	 * and as an index into prizes.
	 */
	int selectedIndex = 0;
	/**
	 * "shake" or "button", reported with each analytics event for the spin.
	 */
	String spinType = "";
	Typeface typeface;
	ProgressDialog progressDialog;
	RotatableImageView pointerView;
	PieView pieView;
	Button spinButton;
	Button refreshButton;
	TextView prizeTitle;
	TextView prizeDesc;
	Button errorButton;
	TextView errorText;
	ObjectAnimator objectAnimator;
	ArrayList<PieItem> pieItems;
	ArrayList<PrizeItem> prizes;
	ArrayList<Chance> chances;
	RelativeLayout errorLayout;
	RelativeLayout contentLayout;
	private Toolbar toolbar;

	/**
	 * Stops shake detection so shaking while the full-screen guide is open does not spin the
	 * wheel; the dismiss listener starts it again.
	 */
	private void showGuideDialog() {
		ShakeDetector.stop();
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.layout_dialog_spin2_guide);
		TextView tvSpinGuideDesc1 = (TextView) dialog.findViewById(R.id.tvSpinGuideDesc1);
		TextView tvSpinGuideDesc2 = (TextView) dialog.findViewById(R.id.tvSpinGuideDesc2);
		TextView tvSpinGuideDesc3 = (TextView) dialog.findViewById(R.id.tvSpinGuideDesc3);
		TextView btnSpinGuideDesc1 = (TextView) dialog.findViewById(R.id.btnSpinGuideDesc1);
		TextView btnSpinGuideDesc2 = (TextView) dialog.findViewById(R.id.btnSpinGuideDesc2);
		TextView btnSpinGuideDesc3 = (TextView) dialog.findViewById(R.id.btnSpinGuideDesc3);
		TextView btnSpinGuideClose = (TextView) dialog.findViewById(R.id.btnSpinGuideClose);
		tvSpinGuideDesc1.setTypeface(typeface);
		tvSpinGuideDesc2.setTypeface(typeface);
		tvSpinGuideDesc3.setTypeface(typeface);
		btnSpinGuideDesc1.setTypeface(typeface);
		btnSpinGuideDesc2.setTypeface(typeface);
		btnSpinGuideDesc3.setTypeface(typeface);
		btnSpinGuideClose.setTypeface(typeface);
		btnSpinGuideClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				ShakeDetector.start();
			}
		});
		dialog.show();
	}

	/**
	 * Signed distance from from to to; computeRotation uses it to mirror a slice position.
	 */
	private int difference(int from, int to) {
		return to - from;
	}

	/**
	 * Sets up the title animation and starts the PieView rotation; computeRotation throws when the
	 * chances cannot produce a position, and the spin is then abandoned with a toast.
	 */
	private void spin(String type) {
		spinType = type;
		pieView.clearHighlight();
		int rotationDegree = 0;
		int durationMs = 0;
		try {
			rotationDegree = computeRotation();
			setTitleSpinning(true);
		} catch (Exception e) {
			e.printStackTrace();
			showToastRes(R.string.try_again);
			return;
		}
		// Integer division counts whole turns, so each turn lasts 300 ms; for example 4140 degrees
		// gives 11 turns and 3300 ms.
		durationMs = rotationDegree / 360 * 300;
		pieView.rotate(rotationDegree, durationMs);
	}

	/**
	 * Builds a result dialog whose buttons depend on whether link and gift are empty; every button
	 * and a cancel start shake detection again.
	 */
	private void showPrizeDialog(final String prizeName, String message, final String link, final String gift) {
		ShakeDetector.stop();
		MaterialDialog.SingleButtonCallback linkCallback = new MaterialDialog.SingleButtonCallback() {
			public void onClick(MaterialDialog dialog, DialogAction which) {
				ShakeDetector.start();
				CustomTabHelper.openUrl(Spinner2Activity.this, link);
			}
		};
		// Copies the gift text to the clipboard as a plain-text clip and confirms with a toast.
		MaterialDialog.SingleButtonCallback copyCallback = new MaterialDialog.SingleButtonCallback() {
			public void onClick(MaterialDialog dialog, DialogAction which) {
				ShakeDetector.start();
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData.Item itemData = new ClipData.Item(gift);
				String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
				ClipData clipData = new ClipData("beporsim gift", mimeTypes, itemData);
				clipboardManager.setPrimaryClip(clipData);
				showToastRes(R.string.spin2_gift_copy);
			}
		};
		MaterialDialog.SingleButtonCallback okCallback = new MaterialDialog.SingleButtonCallback() {
			public void onClick(MaterialDialog dialog, DialogAction which) {
				ShakeDetector.start();
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ShakeDetector.start();
			}
		};

		Log.d("showPointDialog", "prize=" + prizeName);
		Log.d("showPointDialog", "msg=" + message);
		Log.d("showPointDialog", "link=" + link + " status=" + TextUtils.isEmpty(link));
		Log.d("showPointDialog", "gift=" + gift + " status=" + TextUtils.isEmpty(gift));
		MaterialDialog.Builder builder = null;
		// Both present gives link and copy buttons; only a link gives the link button; only a gift
		// gives the copy button; neither gives only OK.
		if (TextUtils.isEmpty(link) || TextUtils.isEmpty(gift)) {
			if (!TextUtils.isEmpty(link)) {
				builder = new MaterialDialog.Builder(this)
						.title(getString(R.string.spin2_dialog_gift_title) + ": " + prizeName).titleGravity(GravityEnum.END).contentLineSpacing(2f)
						.content(message).contentGravity(GravityEnum.END).neutralText(R.string.spin2_dialog_gift_ok)
						.positiveText(R.string.spin2_dialog_gift_link);
			} else if (TextUtils.isEmpty(gift)) {
				builder = new MaterialDialog.Builder(this)
						.title(getString(R.string.spin2_dialog_gift_title) + ": " + prizeName).titleGravity(GravityEnum.END).contentLineSpacing(2f)
						.content(message).contentGravity(GravityEnum.END).neutralText(R.string.spin2_dialog_gift_ok);
			} else {
				builder = new MaterialDialog.Builder(this)
						.title(getString(R.string.spin2_dialog_gift_title) + ": " + prizeName).titleGravity(GravityEnum.END).contentLineSpacing(2f)
						.content(message).contentGravity(GravityEnum.END).neutralText(R.string.spin2_dialog_gift_ok)
						.negativeText(R.string.spin2_dialog_gift_gift);
			}
		} else {
			builder = new MaterialDialog.Builder(this)
					.title(getString(R.string.spin2_dialog_gift_title) + ": " + prizeName).titleGravity(GravityEnum.END).contentLineSpacing(2f)
					.content(message).contentGravity(GravityEnum.END).neutralText(R.string.spin2_dialog_gift_ok)
					.positiveText(R.string.spin2_dialog_gift_link).negativeText(R.string.spin2_dialog_gift_gift);
		}

		// All callbacks are attached in every case; a callback only runs if its button was added
		// above.
		builder.buttonsGravity(GravityEnum.END).positiveColorRes(R.color.ColorSpinShare).negativeColorRes(R.color.ColorSpinShare)
				.neutralColorRes(R.color.ColorDialogButtonOK).typeface(this.typeface, this.typeface)
				.onPositive(linkCallback).onNegative(copyCallback)
				.onNeutral(okCallback).cancelListener(cancelListener).build().show();

	}

	/**
	 * Fills prizes, pieItems and chances from the prize list response and shows the wheel, or the
	 * error layout when the list is empty, the status is nonzero or the JSON is malformed.
	 */
	private void parsePrizeJson(JSONObject response) {
		try {
			JSONObject gamePrizes = response.getJSONObject("game_prizes");
			String message = gamePrizes.getString("msg");
			String status = gamePrizes.getString("status");
			Log.d("parseChanceJson()", "msg = " + message + "\n" + "status = " + status);
			if (Integer.parseInt(status) == 0) { // success
				JSONArray prizesJsonArray = gamePrizes.getJSONArray("prizes");
				prizes.clear();
				pieItems.clear();
				chances.clear();
				// Every slice gets the same integer share, for example 6 prizes give 16 each; the
				// guard avoids dividing by zero on an empty list.
				int share = prizesJsonArray.length() == 0 ? 0 : 100 / prizesJsonArray.length();
				for (int i = 0; i < prizesJsonArray.length(); i++) {
					JSONObject prizeJson = prizesJsonArray.getJSONObject(i);
					int id = prizeJson.getInt("id");
					String name = prizeJson.getString("name");
					String desc = prizeJson.getString("desc");
					String icon = prizeJson.getString("icon");
					String color = prizeJson.getString("color");
					double chance = prizeJson.getDouble("chance");

					PrizeItem prizeItem = new PrizeItem(id, name, desc, icon, chance);
					prizes.add(prizeItem);

					// The slice label is the string of the prize's icon resource, drawn with the
					// icon font set on pieView in onCreate; the color arrives as hex without a
					// leading '#'.
					pieItems.add(new PieItem(share, getString(prizeItem.getIconRes()),
							Color.parseColor("#" + color)));
				}

				// Each chance key is one leading character followed by a slice position, so a key
				// such as "c3" yields position 3; entries whose value is not a number are skipped.
				JSONObject chanceList = gamePrizes.getJSONObject("chlist");
				Iterator<String> keys = chanceList.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						double value = chanceList.getDouble(key);
						int position = Integer.valueOf(key.substring(1));
						Chance chance = new Chance(value, position);
						Log.d("parseChanceJson()", chance.toString());
						chances.add(chance);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (pieItems.size() > 0) {
					// Turns the pointer so it rests in the middle of a slice: with 6 slices, 360 /
					// 6 / 2 = 30, giving 330 degrees, applied with no animation.
					int screenShift = 360 - 360 / pieItems.size() / 2;
					pointerView.rotate(screenShift, 0L);

					pieView.setData(pieItems);

					contentLayout.setVisibility(View.VISIBLE);
					errorLayout.setVisibility(View.GONE);
				} else {
					contentLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			} else {
				showToast(message);
				contentLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e1) {
			contentLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			try { // if error json found
				JSONObject error = response.getJSONObject("error");
				String msgError = error.getString("msg");
				String statusError = error.getString("status");
				Log.d("parseChanceJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);
				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
						.putCustomAttribute("Activity", "Spinner2Activity")
						.putCustomAttribute("Request", "Game/Prizes").putCustomAttribute("Msg", msgError)
						.putCustomAttribute("Status", statusError));
				if (Integer.parseInt(statusError) == 401) {
					forceRelogin();
				} else {
					showToast(msgError);
				}
			} catch (JSONException je) {
				showToastRes(R.string.try_again);
				e1.printStackTrace();
				je.printStackTrace();
				Crashlytics.logException(je);
			}
		}
	}

	/**
	 * Sends the draw for the chosen slice; the caller passes the prize id, not the wheel position.
	 */
	private void drawPrize(int index) {
		String url = AppController.currentBaseUrl + "/game/draw";
		// The non-cancelable loader is shown before setContentView because ProgressDialog installs
		// its own layout when it is first shown.
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.layout_loading);
		DatabaseHelper db = new DatabaseHelper(this);
		String email = db.getSettingById(1).getValue();
		String password = db.getSettingById(2).getValue();
		db.close();
		String device = getDevice();
		String prize = "";
		try {
			Random random = new Random();
			// The prize payload is layered: Base64 of "<userId>_<index>", prefixed by the current
			// Unix seconds and Base64-encoded again, then prefixed by three random numbers, then
			// encrypted with the draw key and encoded.
			String encodedPrize = Base64.encodeToString((getStoredUserId() + "_" + index).getBytes(), Base64.NO_WRAP);
			String timedPrize = Base64.encodeToString(
					(String.valueOf(System.currentTimeMillis() / 1000) + encodedPrize).getBytes(), Base64.NO_WRAP);
			// nextInt(899) yields 0 to 898, so each number is 101 to 999 and always has three
			// digits, making the prefix exactly nine characters.
			int r1 = 101 + random.nextInt(899),
					r2 = 101 + random.nextInt(899),
					r3 = 101 + random.nextInt(899);
			String surroundedPrize = String.valueOf(r1) + String.valueOf(r2) + String.valueOf(r3) + timedPrize;
			Encryptor encryptor = new Encryptor(KeyProvider.drawKey());
			prize = Encryptor.encode(encryptor.encrypt(surroundedPrize));
			Log.d("sendDrawRequest()", "cards[encoded] = " + prize);
		} catch (Exception e1) {
			e1.printStackTrace();
			showToastRes(R.string.try_again);
			progressDialog.dismiss();
			return;
		}


		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", Encryptor.encrypt(KeyProvider.apiKey(), email, password));
		params.put("device", device);
		params.put("prize", prize);

		ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonResponse) {
						Log.d("sendDrawRequest()", jsonResponse.toString());
						progressDialog.dismiss();
						parseDrawJson(jsonResponse);
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("sendDrawRequest()",
						"Error: " + error.getMessage());
				showToastRes(R.string.error_communicating);
				progressDialog.dismiss();
				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
						.putCustomAttribute("Activity", "Spinner2Activity")
						.putCustomAttribute("Request", "Game/Draw"));
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("User-agent", "Beporsim (+http://quiz.example)");
				return params;
			}
		};

		// Zero retries, so a timed-out draw POST is not sent a second time.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_draw");
	}

	/**
	 * Inserts or updates setting 22 with the raw draw response so canSpinState, showLastPrize and
	 * the spin button can read it later.
	 */
	private void savePrize(String prize) {
		DatabaseHelper db = new DatabaseHelper(this);
		Setting s = db.getSettingById(22);
		if (s == null) {
			db.addSetting(new Setting(22, "prize", prize));
		} else {
			s.setValue(prize);
			db.updateSetting(s);
		}
		db.close();
	}

	/**
	 * Runs both for a fresh draw response and when the spin button replays the stored one; on
	 * success it shows the dialog, stores the response and sets awaitingRetry.
	 */
	private void parseDrawJson(JSONObject response) {
		try {
			JSONObject gameDraw = response.getJSONObject("game_draw");
			String message = gameDraw.getString("msg");
			String status = gameDraw.getString("status");
			Log.d("parseDrawJson()", "msg = " + message + "\n" + "status = " + status);
			if (Integer.parseInt(status) == 0) { // success
				String link = gameDraw.getString("link");
				String gift = gameDraw.getString("gift");
				String prizeName = gameDraw.getString("prize");
				showPrizeDialog(prizeName, message, link, gift);
				savePrize(response.toString());

				awaitingRetry = true;
				// A prize named like the empty-result string enables refresh; any other prize
				// enables the spin button so the dialog can be shown again.
				if (prizeName.equals(getString(R.string.spin2_null))) {
					spinButton.setEnabled(false);
					refreshButton.setEnabled(true);
				} else {
					spinButton.setEnabled(true);
					refreshButton.setEnabled(false);
				}
				Answers.getInstance().logCustom(new CustomEvent("Gardone")
						.putCustomAttribute("type", spinType)
						.putCustomAttribute("prize", 1));
			} else {
				showToast(message);
			}
		} catch (JSONException e1) {
			// Same error handling as parsePrizeJson: status 401 forces a new login, other errors
			// show their message, and an unknown shape shows a generic toast.
			try { // if error json found
				JSONObject error = response.getJSONObject("error");
				String msgError = error.getString("msg");
				String statusError = error.getString("status");
				Log.d("parseDrawJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);
				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
						.putCustomAttribute("Activity", "Spinner2Activity")
						.putCustomAttribute("Request", "Game/Draw").putCustomAttribute("Msg", msgError)
						.putCustomAttribute("Status", statusError));
				if (Integer.parseInt(statusError) == 401) {
					forceRelogin();
				} else {
					showToast(msgError);
				}
			} catch (JSONException je) {
				showToastRes(R.string.try_again);
				e1.printStackTrace();
				je.printStackTrace();
				Crashlytics.logException(je);
			}
		}
	}

	/**
	 * The "isUserSigned" preference is written asynchronously with apply.
	 */
	private void saveSignedState(boolean signed) {
		SharedPreferences sharedPref = this.getSharedPreferences("beporsim", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isUserSigned", signed);
		editor.apply();
	}

	/**
	 * Inserts or updates setting 10 with the balance as a decimal string.
	 */
	private void saveBalance(int balance) {
		DatabaseHelper db = new DatabaseHelper(this);
		Setting s = db.getSettingById(10);
		if (s == null) {
			db.addSetting(new Setting(10, "balance", String.valueOf(balance)));
		} else {
			s.setValue(String.valueOf(balance));
			db.updateSetting(s);
		}
		db.close();
	}

	/**
	 * Applies the app font to the toast's standard message view before showing it.
	 */
	private void showToast(String str) {
		Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
		View view = toast.getView();
		TextView text = (TextView) view.findViewById(android.R.id.message);
		text.setTypeface(typeface);
		toast.show();
	}

	/**
	 * Handles the refresh response: the returned point cost is subtracted from the stored balance,
	 * for example 120 - 30 = 90, and the stored draw is deleted so canSpinState returns
	 * statusNone.
	 */
	private void parseChanceJson(JSONObject response) {
		try {
			JSONObject gameChance = response.getJSONObject("game_chance");
			String message = gameChance.getString("msg");
			String status = gameChance.getString("status");
			Log.d("parseChanceJson()", "msg = " + message + "\n" + "status = " + status);
			if (Integer.parseInt(status) == 0) { // success
				int point = gameChance.getInt("point");
				int currentBalance = loadBalance();
				int newBalance = currentBalance - point;
				saveBalance(newBalance);
				refreshButton.setEnabled(false);
				clearStoredDraw();
				// Clearing the flag lets the next spin use the real chances and request a draw.
				awaitingRetry = false;
			} else {
				showToast(message);
			}
		} catch (JSONException e1) {
			try { // if error json found
				JSONObject error = response.getJSONObject("error");
				String msgError = error.getString("msg");
				String statusError = error.getString("status");
				Log.d("parseChanceJson()-error", "msg = " + msgError + "\n" + "status = " + statusError);
				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
						.putCustomAttribute("Activity", "Spinner2Activity")
						.putCustomAttribute("Request", "Game/Chance")
						.putCustomAttribute("Msg", msgError).putCustomAttribute("Status", statusError));
				if (Integer.parseInt(statusError) == 401) {
					forceRelogin();
				} else {
					showToast(msgError);
				}
			} catch (JSONException je) {
				showToastRes(R.string.try_again);
				e1.printStackTrace();
				je.printStackTrace();
				Crashlytics.logException(je);
			}
		}
	}

	/**
	 * With true, shows a large "..." that fades from white to transparent and back every 300 ms
	 * forever; with false, cancels that animation and restores white text at the smaller size.
	 */
	private void setTitleSpinning(boolean status) {
		if (status) {
			if (!titleAnimating) {
				titleAnimating = true;
				prizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen._56sdp));
				prizeTitle.setText("...");
				prizeDesc.setText("");
				objectAnimator = ObjectAnimator.ofInt(prizeTitle, "textColor", new int[]{Color.WHITE, Color.TRANSPARENT});
				objectAnimator.setDuration(300);
				objectAnimator.setEvaluator(new ArgbEvaluator());
				objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
				objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
				objectAnimator.start();
			}
		} else {
			if (objectAnimator != null) {
				objectAnimator.cancel();
				prizeTitle.clearAnimation();
				prizeTitle.setTextColor(Color.WHITE);
				prizeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen._18sdp));
			}
		}
	}

	private void showToastRes(int stringId) {
		Toast toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG);
		View view = toast.getView();
		TextView text = (TextView) view.findViewById(android.R.id.message);
		text.setTypeface(typeface);
		toast.show();
	}

	/**
	 * Loads the wheel contents with type "1" and hides both layouts while waiting; a network error
	 * shows the error layout, whose button calls this method again.
	 */
	private void requestPrizes() {
		String url = AppController.currentBaseUrl + "/game/prizes";
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.layout_loading);
		contentLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		DatabaseHelper db = new DatabaseHelper(this);
		String email = db.getSettingById(1).getValue();
		String password = db.getSettingById(2).getValue();
		db.close();
		String device = getDevice();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", Encryptor.encrypt(KeyProvider.apiKey(), email, password));
		params.put("device", device);
		// Distinguishes this request from requestChance, which sends type "2".
		params.put("type", "1");

		ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonResponse) {
						Log.d("sendPrizeRequest()", jsonResponse.toString());
						progressDialog.dismiss();
						parsePrizeJson(jsonResponse);
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("sendPrizeRequest()",
						"Error: " + error.getMessage());
				showToastRes(R.string.error_communicating);
				progressDialog.dismiss();
				contentLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
						.putCustomAttribute("Activity", "Spinner2Activity")
						.putCustomAttribute("Request", "Game/Prizes"));
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("User-agent", "Beporsim (+http://quiz.example)");
				return params;
			}
		};

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_prize"); // Adding request to request queue
	}

	/**
	 * Refresh request: after the user confirms in showRefreshDialog, it asks the server to spend
	 * points so another real draw becomes possible.
	 */
	private void requestChance() {
		String url = AppController.currentBaseUrl + "/game/chance";
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.layout_loading);
		DatabaseHelper db = new DatabaseHelper(this);
		String email = db.getSettingById(1).getValue();
		String password = db.getSettingById(2).getValue();
		db.close();
		String device = getDevice();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", Encryptor.encrypt(KeyProvider.apiKey(), email, password));
		params.put("device", device);
		params.put("type", "2");

		ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonResponse) {
						Log.d("sendChanceRequest()", jsonResponse.toString());
						progressDialog.dismiss();
						parseChanceJson(jsonResponse);
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d("sendChanceRequest()",
						"Error: " + error.getMessage());
				showToastRes(R.string.error_communicating);
				progressDialog.dismiss();
				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
						.putCustomAttribute("Activity", "Spinner2Activity")
						.putCustomAttribute("Request", "Game/Chance"));
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("User-agent", "Beporsim (+http://quiz.example)");
				return params;
			}
		};

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_change"); // Adding request to request queue
	}

	/**
	 * Weighted pick: randomNum is 1 to 10000, and each chance percentage is scaled to 10000 and
	 * added to a running total. For example, chances 50, 30 and 20 give totals 5000, 8000 and
	 * 10000, so 6200 picks the second entry.
	 */
	private int drawRandomPosition() throws Exception {
		Random random = new Random();
		int randomNum = random.nextInt(10000) + 1;
		Log.d("generateRandomNumber", "generated Random number = " + randomNum);
		int sum = 0;
		for (int i = 0; i < chances.size(); i++) {
			double chance = chances.get(i).getChance();
			// While awaitingRetry, every entry gets an equal share, for example 100 / 4 = 25 each.
			if (awaitingRetry) chance = 100.0 / chances.size();
			sum += (int) (chance / 100 * 10000);
			Log.d("generateRandomNumber", "sum = " + sum);
			Log.d("generateRandomNumber", "i = " + i);
			Log.d("generateRandomNumber", "getPosition = " + chances.get(i).getPosition());
			if (randomNum <= sum) {
				return chances.get(i).getPosition();
			}
		}
		// Reached when randomNum exceeds the final total, as with an empty list.
		throw new Exception("Sum of chances is not equal to 100");
	}

	/**
	 * Mirrors the position because the wheel and the pointer count slices in opposite directions.
	 * With 6 prizes and position 2, the mirrored value is 3; at 60 degrees a slice and 11 turns,
	 * that gives 3960 + 180 = 4140 degrees.
	 */
	private int computeRotation() throws Exception {
		int randomIndex = drawRandomPosition();
		Log.d("getRotateDegree", "randomDegree = " + randomIndex);
		int invertedIndex = difference(randomIndex, prizes.size() - 1);
		Log.d("getRotateDegree", "inversedRandomDegree = " + invertedIndex);
		selectedIndex = randomIndex;
		int circleDegree = 360;
		int oneSlice = circleDegree / prizes.size();
		// At most 20 full turns; the reset in onRotationDone keeps it near maxSpinCount.
		if (spinStreak < maxSpinCount + 10) { // add one more full turn, up to 20 turns
			spinStreak++;
		}
		return spinStreak * circleDegree + invertedIndex * oneSlice;
	}

	/**
	 * Reads the stored draw. A successful draw whose "expire" time, in Unix seconds, is still in
	 * the future blocks spinning as statusNull or statusLimit; a missing, expired, failed or
	 * unparsable draw gives statusNone.
	 */
	private int canSpinState() {
		String jsonStringResponse = loadStoredDraw();
		if (jsonStringResponse != null) {
			try {
				JSONObject response = new JSONObject(jsonStringResponse);
				JSONObject gameDraw = response.getJSONObject("game_draw");
				String message = gameDraw.getString("msg");
				String status = gameDraw.getString("status");
				Log.d("canSpinGardone()", response.toString());
				if (Integer.parseInt(status) == 0) { // success
					String prizeName = gameDraw.getString("prize");
					long expire = gameDraw.getLong("expire");
					long currentTime = System.currentTimeMillis() / 1000;
					if (currentTime < expire) {
						if (prizeName.equals(getString(R.string.spin2_null))) {
							Log.d("canSpinGardone()", "USER_HAS_NULL");
							return statusNull; // null user
						} else {
							Log.d("canSpinGardone()", "USER_HAS_PRIZE");
							return statusLimit; // limit user
						}
					} else { // prize or null is expired
						Log.d("canSpinGardone()", "prize or null has been expired");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("canSpinGardone()", "USER_CAN_SPIN_GARDONE");
		return statusNone; // new user
	}

	/**
	 * Applies the same expiry check as canSpinState: an unexpired successful draw shows the
	 * last-try title with its prize name, otherwise the default title shows and the description is
	 * hidden.
	 */
	private void showLastPrize() {
		String jsonStringResponse = loadStoredDraw();
		if (jsonStringResponse != null) {
			try {
				JSONObject response = new JSONObject(jsonStringResponse);
				JSONObject gameDraw = response.getJSONObject("game_draw");
				String message = gameDraw.getString("msg");
				String status = gameDraw.getString("status");
				Log.d("showLastPrize()", response.toString());
				if (Integer.parseInt(status) == 0) { // success
					String prizeName = gameDraw.getString("prize");
					long expire = gameDraw.getLong("expire");
					long currentTime = System.currentTimeMillis() / 1000;
					if (currentTime < expire) {
						prizeTitle.setText(R.string.spin2_last_try);
						if (prizeName.equals(getString(R.string.spin2_null))) {
							Log.d("showLastPrize()", "USER_HAS_NULL");
							prizeDesc.setText(prizeName);
						} else {
							Log.d("showLastPrize()", "USER_HAS_PRIZE");
							prizeDesc.setText(prizeName);
						}
						return;
					} else { // prize or null is expired
						Log.d("canSpinGardone()", "prize or null has been expired");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		prizeTitle.setText(R.string.spin2_try);
		prizeDesc.setVisibility(View.GONE);
		Log.d("canSpinGardone()", "USER_CAN_SPIN_GARDONE");
	}

	/**
	 * Decrypts setting 8 with a key taken from the first 16 characters of a hash of the user key;
	 * if decryption fails, the stored value is returned unchanged.
	 */
	private String getStoredUserId() {
		String value = "";
		DatabaseHelper db = new DatabaseHelper(this);
		value = db.getSettingById(8).getValue();
		db.close();
		try {
			String keyHash = Encryptor.hash(KeyProvider.userKey());
			String key = keyHash.substring(0, 16);
			Encryptor encryptor = new Encryptor(key);
			byte[] decrypted = encryptor.decrypt(value);
			value = new String(decrypted);
			Log.d("getUserId", value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	private String getDevice() {
		SharedPreferences sharedPref = this.getSharedPreferences("beporsim", Context.MODE_PRIVATE);
		return sharedPref.getString("device", "");
	}

	/**
	 * Returns null when setting 22 is missing, which surfaces as the caught NullPointerException,
	 * or when it is empty.
	 */
	private String loadStoredDraw() {
		String draw = null;
		DatabaseHelper db = new DatabaseHelper(this);
		try {
			Setting s = db.getSettingById(22);
			draw = s.getValue();
			if (TextUtils.isEmpty(draw)) {
				draw = null;
			}
		} catch (NullPointerException npe) {
			Log.d("getPrize", "there is no prize in db");
		}
		db.close();
		return draw;
	}

	private void clearStoredDraw() {
		DatabaseHelper db = new DatabaseHelper(this);
		db.deleteSetting(22);
		db.close();
	}

	/**
	 * Parses setting 10 as an int.
	 */
	private int loadBalance() {
		int balance = 0;
		DatabaseHelper db = new DatabaseHelper(this);
		Setting s = db.getSettingById(10);
		balance = Integer.parseInt(s.getValue());
		db.close();
		return balance;
	}

	/**
	 * After 1.5 seconds, resets notifications, deletes all tables, marks the user signed out and
	 * starts WelcomeActivity in a cleared task, so the back button cannot return here.
	 */
	private void forceRelogin() {
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.layout_loading);
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
				NotificationService.setRecurringAlarm(getApplicationContext());
				clearDatabase();
				saveSignedState(false);
				Intent intentLogin = new Intent(getApplicationContext(), WelcomeActivity.class);
				intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				Spinner2Activity.this.startActivity(intentLogin);
				progressDialog.dismiss();
			}
		}, 1500);
	}

	private void clearDatabase() {
		DatabaseHelper db = new DatabaseHelper(this);
		db.deleteAllTables();
		db.close();
	}

	/**
	 * Non-cancelable confirmation; only the positive button starts shake detection again and sends
	 * requestChance.
	 */
	private void showRefreshDialog() {
		ShakeDetector.stop();
		new MaterialDialog.Builder(this)
				.title(R.string.spin2_dialog_refresh_title).titleGravity(GravityEnum.END).contentLineSpacing(2f)
				.content(R.string.spin2_dialog_refresh_desc).contentGravity(GravityEnum.END)
				.positiveText(R.string.spin2_dialog_refresh_ok).negativeText(R.string.spin2_dialog_refresh_cancel).buttonsGravity(GravityEnum.END)
				.positiveColorRes(R.color.ColorDialogButtonOK).negativeColorRes(R.color.ColorDialogButtonCancel)
				.typeface(this.typeface, this.typeface).callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				ShakeDetector.start();
				requestChance();
			}
		}).cancelable(false).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spinner2);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setLogo(R.drawable.actionbar_logo);
		getSupportActionBar().setTitle("");

		typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
		contentLayout = (RelativeLayout) findViewById(R.id.rlSpinner2);
		errorLayout = (RelativeLayout) findViewById(R.id.rlSpinner2Error);
		pieView = (PieView) findViewById(R.id.ivSpin2Colors);
		pointerView = (RotatableImageView) findViewById(R.id.ivSpin2Pointer);
		TextView tvSpin2Spin = (TextView) findViewById(R.id.tvSpin2Spin);
		spinButton = (Button) findViewById(R.id.btnSpin2Gift);
		refreshButton = (Button) findViewById(R.id.btnSpin2Refresh);
		prizeTitle = (TextView) findViewById(R.id.tvSpin2PrizeTitle);
		prizeDesc = (TextView) findViewById(R.id.tvSpin2PrizeDesc);
		TextView tvSpin2Guide = (TextView) findViewById(R.id.tvSpin2Guide);
		RelativeLayout btnSpin2Guide = (RelativeLayout) findViewById(R.id.btnSpin2Guide);
		errorButton = (Button) findViewById(R.id.btnSpinner2Error);
		errorText = (TextView) findViewById(R.id.tvSpinner2Error);
		progressDialog = new ProgressDialog(this);

		tvSpin2Spin.setTypeface(typeface);
		tvSpin2Guide.setTypeface(typeface);
		spinButton.setTypeface(typeface);
		refreshButton.setTypeface(typeface);
		prizeTitle.setTypeface(typeface);
		prizeDesc.setTypeface(typeface);
		errorButton.setTypeface(typeface);
		errorText.setTypeface(typeface);
		pieView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf"));

		pieItems = new ArrayList<>();
		prizes = new ArrayList<>();
		chances = new ArrayList<>();

		// Shake detection is created only after spinDelayMs and is skipped if the activity is
		// already finishing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				ShakeDetector.create(Spinner2Activity.this, new ShakeDetector.ShakeListener() {
					@Override
					public void onShake() {
						if (canSpin) {
							Log.d("OnShake", "Device shaken!");
							spin("shake");
						}
					}
				});
			}
		}, spinDelayMs);

		pointerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canSpin) {
					spin("button");
				}
			}
		});

		btnSpin2Guide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showGuideDialog();
			}
		});

		// Blocks further spins as soon as the wheel starts moving.
		pieView.setOnRotatingListener(new PieView.RotatingListener() {
			@Override
			public void onRotationStart() {
				canSpin = false;
			}

			@Override
			public void onRotating(int angle) {
			}
		});

		// Unlocks spinning, resets the turn count and the title, and highlights the chosen slice
		// before deciding whether to request a draw.
		pieView.setOnRotationDoneListener(new PieView.RotationDoneListener() {
			@Override
			public void onRotationDone(int angle) {
				canSpin = true;
				spinStreak = maxSpinCount;
				// Must be cleared before stopping the animation so the next spin's
				// setTitleSpinning(true) starts a new one.
				titleAnimating = false;
				setTitleSpinning(false);

				// show the selected prize
				Log.d("onRotationDone", "selected item index => " + selectedIndex);
				pieView.highlight(selectedIndex);

				// A blocked spin is still reported, with prize 0.
				int gardoneStatus = canSpinState();
				if (gardoneStatus != statusNone) {
					Answers.getInstance().logCustom(new CustomEvent("Gardone")
							.putCustomAttribute("type", spinType)
							.putCustomAttribute("prize", 0));
				}
				if (gardoneStatus == statusLimit) {
					showToastRes(R.string.spin2_gift_limit);
				} else if (gardoneStatus == statusNull) {
					showToastRes(R.string.spin2_null_limit);
				} else {
					// Reached when awaitingRetry is set but no unexpired draw is stored, for
					// example when it expired during this session; this spin only shows a toast,
					// and the cleared flag lets the next one draw.
					if (awaitingRetry) {
						showToastRes(R.string.spin2_try_again);
						awaitingRetry = false;
						return;
					}
					// if user is eligible to get new prize request server for prize
					PrizeItem selectedPrize = prizes.get(selectedIndex);
					Log.d("onRotationDone", "selected prize => " + selectedPrize.toString());
					drawPrize(selectedPrize.getId());
				}
			}
		});

		// Tapping a slice shows that prize's name and description instead of the spin title.
		pieView.setOnPieClickListener(new PieView.PieClickListener() {
			@Override
			public void onPieClick(int index) {
				if (index != PieView.NO_SLICE) {
					setTitleSpinning(false);
					prizeTitle.setVisibility(View.VISIBLE);
					prizeDesc.setVisibility(View.VISIBLE);
					prizeTitle.setText(prizes.get(index).getName());
					prizeDesc.setText(prizes.get(index).getDesc());
				}
			}
		});

		errorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestPrizes();
			}
		});

		// Replays the stored draw response through parseDrawJson to show the won prize again.
		spinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					JSONObject response = new JSONObject(loadStoredDraw());
					parseDrawJson(response);
				} catch (JSONException e1) {
					e1.printStackTrace();
					showToastRes(R.string.try_again);
				}
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRefreshDialog();
			}
		});

		// Restores button state from the stored draw: a real prize enables showing it again, an
		// empty result enables refresh, and both set awaitingRetry.
		int spinState = canSpinState();
		if (spinState == statusLimit) { // allow user to get already won prize
			spinButton.setEnabled(true);
			awaitingRetry = true;
		} else if (spinState == statusNull) { // empty user, show refresh button
			refreshButton.setEnabled(true);
			awaitingRetry = true;
		}
		showLastPrize();

		// Both layouts stay hidden until requestPrizes decides which one to show.
		contentLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		requestPrizes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_account, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shake detector created in onCreate.
		ShakeDetector.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// The toolbar back item just closes this activity.
		if (id == R.id.action_back) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Restarts shake detection after the delay only if the activity is still at least
				// started, so a quick stop does not leave it running.
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
					ShakeDetector.start();
			}
		}, spinDelayMs);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops shake detection whenever the activity is no longer visible.
		ShakeDetector.stop();
	}
}
