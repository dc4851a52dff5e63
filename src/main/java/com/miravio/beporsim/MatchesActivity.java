package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.b.MatchAdapter;
import com.miravio.beporsim.model.MatchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of matches from the server; a row opens its match.
 */
public class MatchesActivity extends AppCompatActivity {

    ListView listView;
    ProgressDialog progressDialog;
    /**
     * Row positions index into this list, so it must hold exactly what the adapter shows. The
     * click listener reads it by position.
     */
    final List<MatchItem> matches = new ArrayList<>();

    private void loadMatches() {
        progressDialog.setCancelable(false);
        progressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("key", MatchActivity.userKey(this));

        ApiRequest request = new ApiRequest(Request.Method.POST, AppController.currentBaseUrl + "/matches", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.hide();
                        try {
                            JSONArray list = response.getJSONObject("matches").getJSONArray("list");
                            // One entry that fails to parse ends the loop. The adapter is then
                            // never set, so none of the rows read before it are shown.
                            for (int i = 0; i < list.length(); i++) {
                                matches.add(MatchActivity.readMatch(list.getJSONObject(i)));
                            }
                            listView.setAdapter(new MatchAdapter(MatchesActivity.this, matches));
                        } catch (JSONException e) {
                            Toast.makeText(MatchesActivity.this, MatchActivity.message(response, "matches"),
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.hide();
                        Toast.makeText(MatchesActivity.this, R.string.error_communicating, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
        // Retry count 0: the POST is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, "json_obj_req_matches");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_my_toolbar));
        progressDialog = new ProgressDialog(this);

        listView = (ListView) findViewById(R.id.lvMatches);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MatchesActivity.this, MatchActivity.class);
                // The parceled match lets MatchActivity show it without asking the server again.
                intent.putExtra(MatchActivity.EXTRA_MATCH, matches.get(position));
                startActivity(intent);
            }
        });

        // Loads once per creation. The list is never cleared, so loading again would append
        // duplicates.
        loadMatches();
    }
}
