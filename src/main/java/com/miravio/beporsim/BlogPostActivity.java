/*
 * Shows one blog post passed in through the launching intent: title, counts, cover and avatar
 * images, and the post's HTML body wrapped in a right-to-left styled page inside a WebView.
 * onCreate binds the views and shows a loading dialog that stays up until the WebView reports the
 * page finished. It then reports the view to the server and logs an analytics content view. Links
 * tapped in the body, and taps on the comment row, open through CustomTabHelper instead of
 * navigating the WebView. Every step after the intent is read depends on blogPost, so the extra
 * must be present.
 */
package com.miravio.beporsim;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.miravio.beporsim.app.ApiRequest;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.model.BlogPost;
import com.miravio.beporsim.g.CustomTabHelper;
import com.miravio.beporsim.g.ErrorMessages;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BlogPostActivity extends AppCompatActivity {

    /**
     * Key under which callers put the parcelable BlogPost; onCreate reads it back with
     * getParcelableExtra.
     */
    public static String EXTRA_BLOG_POST = "blog_post";

    TextView titleView;
    TextView commentCountView;
    TextView viewCountView;
    ImageView coverImage;
    CircleImageView avatarImage;
    WebView contentWebView;
    RelativeLayout commentLayout;
    View divider;
    ProgressDialog loadingDialog;

    /**
     * Set once in onCreate from the intent, then read by the page builder, sendBlogViewRequest and
     * the comment-row click listener.
     */
    BlogPost blogPost;

    private Toolbar toolbar;

    private Typeface typeface;

    /**
     * Reports one view of the current post by posting its id as "post" to /blogview on the current
     * base URL. A reply is only logged; a failure is logged and also recorded as a custom
     * analytics event naming this activity and the request.
     */
    private void sendBlogViewRequest() {
        String url = AppController.currentBaseUrl + "/blogview";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("post", String.valueOf(blogPost.getId()));

        // a POST request
        ApiRequest jsonObjReq = new ApiRequest(ApiRequest.Method.POST, url,
                params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("sendBlogViewRequest()", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("sendBlogViewRequest()", "Error: " + error.getMessage());
                Answers.getInstance().logCustom(new CustomEvent(ErrorMessages.responseError)
                        .putCustomAttribute("Activity", "BlogPostActivity")
                        .putCustomAttribute("Request", "blogview"));
            }
        }) {

            // Replaces the request headers with a single fixed User-agent entry.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap();
                headers.put("User-agent", "AppClient (+http://app.example)");
                return headers;
            }
        };

        // Uses the medium timeout with zero retries, so a timed-out attempt ends the request and
        // goes straight to the error listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(AppController.mediumTimeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req_blogview");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_post);

        // Must run before anything else touches blogPost; the log call on the next line already
        // dereferences it.
        blogPost = getIntent().getParcelableExtra(EXTRA_BLOG_POST);
        Log.d("BlogPostActivity", blogPost.toString());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);

        getSupportActionBar().setTitle("");

        // Loaded once and applied to the three text views below; the HTML page loads the same font
        // file through its own @font-face rule.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        coverImage = (ImageView) findViewById(R.id.ivBlogPostCover);
        avatarImage = (CircleImageView) findViewById(R.id.ivBlogPostAvatar);
        titleView = (TextView) findViewById(R.id.tvBlogPostTitle);
        commentCountView = (TextView) findViewById(R.id.tvBlogPostComment);
        viewCountView = (TextView) findViewById(R.id.tvBlogPostView);
        commentLayout = (RelativeLayout) findViewById(R.id.rlBlogPostCommentView);
        divider = (View) findViewById(R.id.vBlogPostLine);
        contentWebView = (WebView) findViewById(R.id.wvBlogPost);
        // Makes the WebView start zoomed out so content wider than the view fits its width.
        contentWebView.getSettings().setLoadWithOverviewMode(true);

        // Non-cancelable, so the user cannot dismiss it; only the onPageFinished callback below
        // closes it. Its window background and layout are replaced after show().
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setContentView(R.layout.layout_loading);

        titleView.setTypeface(typeface);
        commentCountView.setTypeface(typeface);
        viewCountView.setTypeface(typeface);

        // The comment row and divider start hidden and are revealed 500 ms later by the handler
        // posted below.
        commentLayout.setVisibility(View.INVISIBLE);
        divider.setVisibility(View.INVISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commentLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        }, 500);

        titleView.setText(blogPost.getTitle());

        try {
            // The cover loads only when its URL is neither null nor the literal string "null";
            // otherwise the view keeps its layout's image, whereas the avatar branch below hides
            // its view instead.
            if (blogPost.getCoverUrl() != null && !blogPost.getCoverUrl().equals("null")) {
                Picasso.with(this).load(blogPost.getCoverUrl()).placeholder(R.drawable.icon_place_holder)
                        .into(coverImage);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            if (blogPost.getAvatarUrl() != null && !blogPost.getAvatarUrl().equals("null")) {
                Picasso.with(this).load(blogPost.getAvatarUrl()).placeholder(R.drawable.place_holder_avatar)
                        .into(avatarImage);
            } else
                avatarImage.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the avatar branch also hides the avatar.
            avatarImage.setVisibility(View.GONE);
        }

        String htmlData;
        // Head styles the page right-to-left with the bundled font, centres images and caps their
        // width at the view width. The body then opens with a grey line giving author and date,
        // each after a string resource label.
        String htmlHead = "<!DOCTYPE HTML PUBLIC \\\"-//W3C//DTD HTML 4.01//EN\\\" \\\"http://www.w3.org/TR/html4/strict.dtd\\\">\n" +
                "<html xmlns=\\\"http://www.w3.org/1999/xhtml\\\" dir=\\\"rtl\\\" lang=\\\"en\\\">\n" +
                "<head profile=\\\"http://gmpg.org/xfn/11\\\">\n" +
                "    <meta http-equiv=\\\"content-type\\\" content=\\\"text/html; charset=UTF-8\\\" />\n" +
                "    <style>\n" +
                "        @font-face {\n" +
                "        font-family: 'webyekan';\n" +
                "        src: url('file:///android_asset/fonts/BYekan.ttf') format('truetype');\n" +
                "        }\n" +
                "        body {line-height: 30px; direction:rtl; background:#ededed; text-align:right; font-family:webyekan;\n" +
                "        font-size:16px; color:#36485b; }\n" +
                "        img{display:block;margin:10px auto; height: auto; max-width: 100%;}\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body><p style=\"color:#9e9e9e\">" + getString(R.string.written_by) + " " + blogPost.getAuthor() + "<br>" +
                getString(R.string.indate) + " " + blogPost.getDate() + "</p>";

        String htmlBody = htmlHead + "</br>";
        String htmlFooter = "</br></br></br></body>\n" + "</html>";
        // Final document: head, a line break, the post's raw HTML content, then three breaks and
        // the closing tags.
        htmlData = htmlBody + blogPost.getContent() + htmlFooter;

        contentWebView.getSettings().setDomStorageEnabled(true);
        // No base URL or history URL is given, so the HTML is loaded straight from the string as
        // UTF-8.
        contentWebView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);

        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Keeps the loading dialog up an extra 500 ms after the page reports it finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 500);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating, so each tapped link opens
                // externally and the post stays on screen.
                CustomTabHelper.openUrl(BlogPostActivity.this, url);
                return true;
            }
        });

        // Counts are shown exactly as they arrived in the intent; the view reported by
        // sendBlogViewRequest is not added here.
        viewCountView.setText(String.valueOf(blogPost.getViewCount()));
        commentCountView.setText(String.valueOf(blogPost.getCommentCount()));

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomTabHelper.openUrl(BlogPostActivity.this, blogPost.getUrl());
            }
        });

        // Sent on every onCreate, so an activity that is recreated reports another view.
        sendBlogViewRequest();

        // Records the content view with the post title, the type "blog" and the post id.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(blogPost.getTitle())
                .putContentType("blog")
                .putContentId(String.valueOf(blogPost.getId())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the action_back item of this menu is handled below.
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back action closes the activity; any other item falls through to the superclass.
        if (item.getItemId() == R.id.action_back) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
