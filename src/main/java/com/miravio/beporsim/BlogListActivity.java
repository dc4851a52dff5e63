/*
 * Fetches blog posts from the server, lists them, and opens a tapped post in BlogPostActivity.
 * onCreate requests five posts, and the reply goes to parseBlogJson. That method refills the
 * shared blogs list the adapter reads, shows the list, and adds a footer button that opens the
 * blog site in a custom tab. When the request fails or the reply cannot be parsed, the list is
 * hidden and an error text with a retry button appears; retry sends the same five-post request.
 * The list, error text and retry button are hidden while a request is pending, and one
 * progressDialog is shown and hidden around each request.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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
import com.miravio.beporsim.b.BlogAdapter;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.model.BlogPost;
import com.miravio.beporsim.g.ConnectivityHelper;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogListActivity extends AppCompatActivity {

    Toolbar toolbar;
    ListView listView;
    BlogAdapter blogAdapter;
    /**
     * This same list object is passed to BlogAdapter in onCreate; it is cleared and refilled in
     * place so notifyDataSetChanged shows the new items.
     */
    List<BlogPost> blogs;
    ProgressDialog progressDialog;
    Button retryButton;
    TextView errorText;
    Typeface typeface;

    private void parseBlogJson(JSONObject response) {
        try {
            JSONArray jsonBlogs;
            // The list is cleared before the "blog" array is read, so a reply without that array
            // leaves it empty as well as showing the error.
            blogs.clear();
            jsonBlogs = response.getJSONArray("blog");
            for (int i = 0; i < jsonBlogs.length(); i++) {
                JSONObject oo = jsonBlogs.getJSONObject(i);

                // id, comment and view arrive as strings and are converted with Integer.parseInt.
                int id = Integer.parseInt(oo.getString("id"));
                String title = oo.getString("title");
                String description = oo.getString("description");
                String link = oo.getString("link");
                String time = oo.getString("time");
                String image = oo.getString("image");
                String avatar = oo.getString("avatar");
                String author = oo.getString("author");
                String date = oo.getString("date");
                int comment = Integer.parseInt(oo.getString("comment"));
                int view = Integer.parseInt(oo.getString("view"));

                // adding the new blog to blog array
                BlogPost blogPost = new BlogPost();
                blogPost.setId(id);
                blogPost.setTitle(title);
                blogPost.setDescription(description);
                // The one description string fills the description, the short description and the
                // text alike.
                blogPost.setShortDescription(description);
                blogPost.setText(description);
                blogPost.setLink(link);
                blogPost.setTime(time);
                blogPost.setImage(image);
                blogPost.setAvatar(avatar);
                blogPost.setAuthor(author);
                blogPost.setDate(date);
                blogPost.setCommentCount(comment);
                blogPost.setViewCount(view);

                blogs.add(blogPost);

            }
            blogAdapter.notifyDataSetChanged();
            errorText.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            // Inflated with a null parent and attachToRoot false, giving the detached view that
            // ListView.addFooterView expects.
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerLayout = li.inflate(R.layout.layout_listview_blog_footer, null, false);
            Button footerButton = (Button) footerLayout.findViewById(R.id.btnBlogListFooter);
            footerButton.setTypeface(typeface);
            footerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BlogListActivity.this);
                    String preferenceHttp = "http";

                    // The scheme follows the default-preference flag preferenceSSL, which gives
                    // http when unset; it is read at tap time, so a changed setting applies
                    // without reloading.
                    if (sharedPref.getBoolean("preferenceSSL", false))
                        preferenceHttp = "https";

                    String url = preferenceHttp + "://quiz.example/blog/";

                    CustomTabHelper.openUrl(BlogListActivity.this, url);
                }
            });

            // The footer is added as not selectable, so its row does not reach the item click
            // listener; clicks go to its own button.
            listView.addFooterView(footerLayout, null, false);
        } catch (JSONException e) {
            showToast(R.string.try_again);
            e.printStackTrace();
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);

            /* report error to crashlytics */
            Crashlytics.logException(e);
        }
    }

    /**
     * Hides every view, shows the loading dialog and posts limit as the only parameter.
     */
    private void sendBlogRequest(int limit) {
        String url = AppController.currentBaseUrl + "/blog";

        errorText.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);

        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.layout_loading);

        Map<String, String> params = new HashMap<>();

        params.put("limit", String.valueOf(limit));

        // making fresh volley request and getting json
        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST,
                url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendBlogRequest()",
                        response.toString());

                // hide() keeps the dialog object, so the same instance is shown again by the next
                // request.
                progressDialog.hide();
                parseBlogJson(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendBlogRequest()", "Error: "
                        + error.getMessage());
                errorText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                progressDialog.hide();

                // Connectivity is checked only after a failure, to pick the message. Online, it
                // shows the communication error and logs an analytics event; offline, it shows the
                // connection hint.
                if (new ConnectivityHelper(BlogListActivity.this).isNetworkConnected()) {
                    showToast(R.string.error_communicating);

					/* report error to answers */
                    Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                            .putCustomAttribute("Activity", "BlogListActivity")
                            .putCustomAttribute("Request", "Blog"));

                } else {
                    showToast(R.string.check_internet_connection);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Every request carries a fixed User-agent header.
                headers.put("User-agent", "Beporsim (+http://quiz.example)");
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                AppController.mediumTimeoutMs, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "json_obj_req_blog");
    }

    private void showToast(int text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        TextView tv = (TextView) toast.getView().findViewById(android.R.id
                .message);
        tv.setTypeface(typeface);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);
        getSupportActionBar().setTitle("");

        typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        listView = (ListView) findViewById(R.id.lvBloglist);
        retryButton = (Button) findViewById(R.id.btnBlogListError);
        errorText = (TextView) findViewById(R.id.tvBlogListError);

        progressDialog = new ProgressDialog(this);

        errorText.setTypeface(typeface);
        retryButton.setTypeface(typeface);

        blogs = new ArrayList<>();
        blogAdapter = new BlogAdapter(this, blogs);
        listView.setAdapter(blogAdapter);

        errorText.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Clicked", "Clicked");
                Intent intent = new Intent(BlogListActivity.this, BlogPostActivity.class);
                // No header views are added, so the clicked position indexes the adapter directly.
                intent.putExtra(BlogPostActivity.EXTRA_BLOG_POST, blogAdapter.getItemAt(position));
                startActivity(intent);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the initial request with the same limit of 5.
                sendBlogRequest(5);
            }
        });

        // The first load happens here in onCreate, unlike ArchiveActivity, so returning to this
        // screen does not fetch again.
        sendBlogRequest(5);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_account; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
