package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.b.WinnerAdapter;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.fragment.MatchDescriptionFragment;
import com.miravio.beporsim.fragment.MatchInfoFragment;
import com.miravio.beporsim.model.MatchItem;
import com.miravio.beporsim.model.WinnerItem;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One match: its info with the join button, its winners and its description. The match comes from
 * the list (EXTRA_MATCH) or is asked from the server by its id (EXTRA_MATCH_ID).
 */
public class MatchActivity extends AppCompatActivity {

    public static final String EXTRA_MATCH_ID = "matchId";
    public static final String EXTRA_MATCH = "bmatch";

    ProgressDialog progressDialog;

    /**
     * A match from the server's JSON, as /matches and /match give it.
     */
    static MatchItem readMatch(JSONObject json) throws JSONException {
        MatchItem match = new MatchItem();
        // Both id and sid come from "id".
        match.setId(json.getInt("id"));
        match.setSid(json.getInt("id"));
        match.setName(json.getString("name"));
        match.setDescription(json.getString("description"));
        match.setImage(json.getString("image"));
        match.setPrize(json.getString("prize"));
        match.setPoint(json.getInt("point"));
        match.setStart(json.getString("start"));
        match.setEnd(json.getString("end"));
        match.setDateStart(json.getString("date_start"));
        match.setDateEnd(json.getString("date_end"));
        // Every field is required: getInt and getString throw JSONException on a missing key, so
        // one absent field fails the whole match.
        match.setStatus(json.getInt("status"));
        match.setUStatus(json.getInt("u_status"));
        match.setParticipants(json.getInt("participants"));
        match.setVideo(json.getString("video"));
        match.setBlog(json.getString("blog"));
        match.setWin(json.getInt("win"));
        // Winners are kept as the array's JSON text.
        match.setWinnerListJson(json.getJSONArray("winners").toString());
        return match;
    }

    /**
     * The stored user's request key.
     */
    static String userKey(AppCompatActivity activity) {
        DatabaseHelper db = new DatabaseHelper(activity);
        // Rows 1 and 2 hold the email and password, as SignupActivity saves them.
        String email = db.getSettingById(1).getValue();
        String password = db.getSettingById(2).getValue();
        db.close();
        return Encryptor.encrypt(KeyProvider.getKey(), email, password);
    }

    /**
     * The server's message in an answer that is not the one asked for (an error, or a refusal).
     */
    static String message(JSONObject response, String name) {
        // An "error" object takes precedence over the named answer. With neither present the
        // message is the empty string.
        JSONObject answer = response.has("error") ? response.optJSONObject("error") : response.optJSONObject(name);
        return answer == null ? "" : answer.optString("msg");
    }

    private void showMatch(MatchItem match) {
        // The title is the match string, the sid and the prize, for example "<match> 12 :
        // <prize>".
        setTitle(getString(R.string.match) + " " + match.getSid() + " : " + match.getPrize());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flMatchInfo, MatchInfoFragment.newInstance(match))
                .replace(R.id.flMatchDescription, MatchDescriptionFragment.newInstance(match))
                .commit();

        List<WinnerItem> winners = match.getWinners();
        // With no winners the winners section keeps the visibility the layout gives it.
        if (!winners.isEmpty()) {
            ListView winnersList = (ListView) findViewById(R.id.lvMatchWinners);
            winnersList.setAdapter(new WinnerAdapter(this, winners));
            findViewById(R.id.llMatchWinners).setVisibility(View.VISIBLE);
        }
    }

    private void loadMatch(int id) {
        // Not cancelable, so the screen waits for the answer; both listeners hide the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("key", userKey(this));
        params.put("match", String.valueOf(id));

        ApiRequest request = new ApiRequest(Request.Method.POST, AppController.currentBaseUrl + "/match", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.hide();
                        try {
                            // The match is nested twice: {"match": {"match": {...}}}. Any parse
                            // failure, a refusal included, shows the server's message and closes
                            // the screen.
                            showMatch(readMatch(response.getJSONObject("match").getJSONObject("match")));
                        } catch (JSONException e) {
                            Toast.makeText(MatchActivity.this, message(response, "match"), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.hide();
                        Toast.makeText(MatchActivity.this, R.string.error_communicating, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
        // Retry count 0, so the POST is sent only once within mediumTimeoutMs.
        request.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, "json_obj_req_match");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_my_toolbar));
        progressDialog = new ProgressDialog(this);

        MatchItem match = getIntent().getParcelableExtra(EXTRA_MATCH);
        if (match != null) {
            showMatch(match);
        } else {
            // With neither extra the id is 0, and it is sent as is.
            loadMatch(getIntent().getIntExtra(EXTRA_MATCH_ID, 0));
        }
    }
}
