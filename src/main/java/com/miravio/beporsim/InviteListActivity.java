/*
 * Shows a paged list of the user's referrals fetched from the server, under a header with the
 * registered and not-yet-registered invite counts. onCreate sets up the list, the load-more footer
 * and the page size, then calls loadReferrals, which posts an encrypted key with from and limit
 * values. parseReferrals appends each returned row to both invites, the adapter's backing list,
 * and allReferrals, then moves offset forward and shows or hides the footer. Tapping a row swaps
 * it between the referral's name and email. A 401 error signs the user out and restarts at the
 * welcome screen, while other failures show a toast and close.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.b.InviteAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.fragment.SettingFragment;
import com.miravio.beporsim.model.InviteItem;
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

public class InviteListActivity extends AppCompatActivity {

	ListView inviteListView;
	InviteAdapter adapter;
	/**
	 * Grows by one item per referral row across all loaded pages, so its indexes line up with
	 * allReferrals.
	 */
	List<InviteItem> invites;
	Typeface typeface;
	ProgressDialog progressDialog;
	/**
	 * Holds only the data array from the most recent response.
	 */
	JSONArray referralData;
	/**
	 * Collects every row received, in the same order as invites, so position pos points to the
	 * same referral in both.
	 */
	JSONArray allReferrals = new JSONArray();
	Toolbar toolbar;

	View loadMoreFooter;
	/**
	 * Rows requested per page; onCreate raises it to 15 on large screens before the first load.
	 */
	int pageSize = 10;
	/**
	 * Start index for the next page request; only parseReferrals moves it forward, and only when
	 * more rows remain.
	 */
	int offset = 0;
	/**
	 * The total count reported by the latest response, compared against offset plus pageSize to
	 * decide if another page exists.
	 */
	int totalReferrals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_list);

		//---------------------------------------------------------------------
		// Setting Toolbar
		//---------------------------------------------------------------------
		toolbar = (Toolbar) findViewById(R.id.activity_my_toolbar);
		setSupportActionBar(toolbar);

		// Setting toolbar logo
		toolbar.setLogo(R.drawable.actionbar_logo);
		getSupportActionBar().setTitle("");

		typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
		TextView title = (TextView) findViewById(R.id.tvInviteListTitle);
		TextView title2 = (TextView) findViewById(R.id.tvInviteListTitle2);
		progressDialog = new ProgressDialog(this);
		
		title.setTypeface(typeface);
		title2.setTypeface(typeface);
		
		String registered = getIntent().getStringExtra("registered");
		String invited = getIntent().getStringExtra("invited");
		
		// Both extras are parsed as integers and the unregistered count is their difference:
		// invited "8" and registered "3" give 5, shown after the invited label.
		int invitedCount = Integer.parseInt(invited);
		int registeredCount = Integer.parseInt(registered);
		int unregisteredCount = invitedCount - registeredCount;
		
		title2.setText(getText(R.string.invite_list_title_registered)+": "+registered+" " + getText(R.string.invite_list_title_invited)+": "+unregisteredCount+"");

		invites = new ArrayList<InviteItem>();
		adapter = new InviteAdapter(InviteListActivity.this, invites);
		inviteListView = (ListView) findViewById(R.id.lvInviteList);
		RelativeLayout emptyView = (RelativeLayout)findViewById(android.R.id.empty);
		TextView emptyTV = (TextView) findViewById(R.id.empty1);
		emptyTV.setTypeface(typeface);
		inviteListView.setEmptyView(emptyView);
		loadMoreFooter = getLayoutInflater().inflate(R.layout.load_more_button,null);

		//
		// to load more referrals
		//
		Button btnLoadMore = (Button) loadMoreFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setTypeface(typeface);

		// Requests the next page from the current offset, which the previous response already
		// moved forward.
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loading referrals
				loadReferrals(offset, pageSize);
			}
		});

		// hide the buttonLodeMore in startup loading
		loadMoreFooter.setVisibility(View.INVISIBLE);

		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		inviteListView.addFooterView(loadMoreFooter);
		inviteListView.setAdapter(adapter);

		// listen for onClick for switching the row item between name and email
		inviteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				try {

					// The row is read from allReferrals, which holds every page. Reading referralData fails:
					// Row pos in invites and referralData match only for the latest page;
					// referralData holds just the most recent response while invites accumulates
					// all pages, so a tap on an earlier page's row reads the wrong JSON entry or
					// throws.
					if (invites.get(pos).getType() == 1) {
						final String referralEmail = allReferrals.getJSONObject(pos).getString("email");
						invites.get(pos).setName(referralEmail);
						invites.get(pos).setType(2);
						adapter.notifyDataSetChanged();
					} else {
						final String referralName = allReferrals.getJSONObject(pos).getString("name");
						// A JSON null read with getString arrives as the text "null", so a row
						// with no name stays on its email.
						if (referralName != null && !referralName.equals("null")) {
							invites.get(pos).setName(referralName);
							invites.get(pos).setType(1);
							adapter.notifyDataSetChanged();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Computes the screen diagonal in inches from pixels and dpi. For example, 1080x1920
		// pixels at 400 dpi gives 2.7² + 4.8² = 30.33, and its square root is about 5.5, so
		// pageSize stays 10.
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);

		if (screenInches >= 6.5) {
			pageSize = 15;
		}

		// The first page starts at offset 0.
		loadReferrals(offset, pageSize);
	}

	/**
	 * Posts one page request for rows from..from+limit; the listeners hand the result to
	 * parseReferrals or close the activity on a network error.
	 */
	private void loadReferrals(final int from, final int limit) {

		final String tag_json_obj = "json_obj_req_referrals";
		final String url = AppController.currentBaseUrl + "/referrals";

		// Showing progress dialog
		progressDialog.setCancelable(false);
		// The non-cancelable dialog blocks the screen until the response or error listener
		// dismisses it.
		progressDialog.show();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.layout_loading);

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		// Setting 1 holds the email and setting 2 the password; both feed the encrypted key
		// sent with every page request.
		final String email = databaseHelper.getSettingById(1).getValue();
		final String password = databaseHelper.getSettingById(2).getValue();
		databaseHelper.close();

		Map<String, String> params = new HashMap<>();

		// The key is rebuilt on each request from the stored credentials rather than cached.
		String token = Encryptor.encrypt(KeyProvider.getKey(), email, password);
		params.put("key", token);
		params.put("from", String.valueOf(from));
		params.put("limit", String.valueOf(limit));
		params.put("type", String.valueOf(0));

		// a POST request
		final ApiRequest req = new ApiRequest(ApiRequest.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is dismissed before parsing, so the error paths in
						// parseReferrals can finish the activity without leaving it on screen.
						Log.d("sendReferralsRequest()", response.toString());
						// hiding the progress dialog
						progressDialog.dismiss();

						// parse json data and fill object
						parseReferrals(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d("sendReferralsRequest()", "Error: "
								+ error.getMessage());
						// Any network error shows a toast, logs an Answers event and closes the
						// activity.
						showToast(R.string.error_communicating);
						progressDialog.dismiss();
						Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
								.putCustomAttribute("Activity","InviteListActivity")
								.putCustomAttribute("Request","Referrals"));
						finish();
					}
				}) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("User-agent", "Beporsim (+http://www.app.example)");
				return headers;
			}
		};

		// Sends a single attempt with the medium timeout, because the retry count is 0.
		int socketTimeout = AppController.mediumTimeoutMs;
		DefaultRetryPolicy policy = new  DefaultRetryPolicy(socketTimeout,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		req.setRetryPolicy(policy);

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req, tag_json_obj);
	}

	/**
	 * The success path needs referral.total and referral.data. Any JSONException there, including
	 * a response that carries an error object instead, falls through to reading error.msg and
	 * error.status. Rows appended before an exception stay in the list.
	 */
	private void parseReferrals(JSONObject jObj) {

		try {

			JSONObject referralJSON = jObj.getJSONObject("referral");
			String total         = referralJSON.getString("total");
			totalReferrals = Integer.valueOf(total);
			referralData   = referralJSON.getJSONArray("data");

			for (int i = 0; i < referralData.length(); i++) {

				JSONObject row = referralData.getJSONObject(i);
				allReferrals.put(row);

				final String state = row.getString("state");
				final String date  = row.getString("date");
				final String email = row.getString("email");
				final String name  = row.getString("name");

				if (name != null && !name.equals("null")) {
					invites.add(new InviteItem(name, date , state, 1));
				} else {
					invites.add(new InviteItem(email, date , state, 2));
				}

			}

			adapter.notifyDataSetChanged();

			// With a total of 23 and a pageSize of 10, the first page moves offset to 10 (23 > 10)
			// and the second to 20 (23 > 20), both showing the footer. The third page fails 23 >
			// 30, so the footer is removed.
			if (totalReferrals > offset + pageSize) {
				offset += pageSize;
				loadMoreFooter.setVisibility(View.VISIBLE);
				Log.d("parseReferralsJson", " totalOfHistory > from ");
			} else {
				Log.d("parseReferralsJson", " totalOfHistory < from ");
				loadMoreFooter.setVisibility(View.GONE);
			}

		} catch (final JSONException e) {

			try {

				JSONObject errorJSON = jObj.getJSONObject("error");
				String msg       = errorJSON.getString("msg");
				final String status    = errorJSON.getString("status");

				Log.d("parseReferrals-error", "msg = " + msg + "\nstatus = " + status);

				Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.apiError)
						.putCustomAttribute("Activity","InviteListActivity")
						.putCustomAttribute("Request","Referrals")
						.putCustomAttribute("Msg",msg)
						.putCustomAttribute("Status",status));

				// A 401 status leads to sign-out; any other status shows a toast and closes the
				// activity.
				if(Integer.parseInt(status) == 401) {

					signOutAndRestart();

				} else {

					e.printStackTrace();
					showToast(R.string.try_again);
					finish();
				}

			} catch (JSONException e1) {
				// The response has neither the expected data nor an error object: both exceptions
				// are logged and the activity closes.
				showToast(R.string.try_again);
				e.printStackTrace();
				e1.printStackTrace();
				Crashlytics.logException(e1);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_account, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		final int id = item.getItemId();

		// action bar back
		if (id == R.id.action_back) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reuses the default toast view's message TextView to apply the app font.
	 */
	private void showToast(final int message) {
		// Toast for showing messages
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		v.setTypeface(typeface);
		toast.show();
	}

	/**
	 * Stores the signed-in flag in the "beporsim" private preferences; apply writes it
	 * asynchronously.
	 */
	private void setUserSigned(boolean toSIGNIN) {

		SharedPreferences preferences = getSharedPreferences("beporsim", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isUserSigned", toSIGNIN);
		editor.apply();
	}

	/**
	 * Shows the loading dialog, then after 1500 ms resets the notification period to 1 and
	 * reschedules the alarm. It then wipes the database, clears the signed-in flag and opens
	 * WelcomeActivity.
	 */
	private void signOutAndRestart() {

		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.layout_loading);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// change setting to default
				SettingFragment.setNotificationPeriod(getApplicationContext(), 1);
				NotificationService.setRecurringAlarm(getApplicationContext());

				// clear user local data
				clearLocalData();

				setUserSigned(false);

				// Staring WelcomeActivity
				Intent iWelcome = new Intent(getApplicationContext(), WelcomeActivity.class);
				//clear past activities and make this activity new
				iWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// NEW_TASK with CLEAR_TASK starts a fresh task, so this activity and the ones
				// below it leave the back stack.
				startActivity(iWelcome);
				progressDialog.dismiss();
			}
		}, 1500);
	}

	/**
	 * Deleting all tables also removes the stored settings that loadReferrals reads to build the
	 * request key.
	 */
	private void clearLocalData() {

		// clear local database data
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		databaseHelper.deleteAllTables();
		databaseHelper.close();
	}
}
