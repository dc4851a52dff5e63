package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miravio.beporsim.model.BlogPost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import beporsim.server.BlogRoutes;
import beporsim.server.StubServer;

/**
 * Robolectric tests of the blog list and a single post against the stub blog routes. The stub
 * lists posts newest first, so row 0 is Post 7 and row 1 is Post 6.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

    /** Job 1: the list of the newest posts, its "more" button, and a post opened from it. */
    @Test
    public void blogListAndPost() throws Exception {
        StubServer s = Stand.server();
        BlogListActivity list = Robolectric.buildActivity(BlogListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.lvBloglist);
        Stand.until(() -> listView.getVisibility() == View.VISIBLE);

        assertEquals("5", s.last("/blog").get("limit"));
        // The adapter counts the footer, so it is subtracted to leave the five posts asked for.
        assertEquals(5, listView.getAdapter().getCount() - listView.getFooterViewsCount());
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("Post 6", ((TextView) row.findViewById(R.id.tvListviewBloglistTitle)).getText().toString());
        assertEquals("The text of post 6.", ((TextView) row.findViewById(R.id.tvListviewBloglistDesc)).getText().toString().trim());

        // the footer row is no post: the list lets no tap or key choose it
        assertFalse(listView.getAdapter().isEnabled(5));

        // "more": the whole blog on the website (https, as AppController sets preferenceSSL)
        list.findViewById(R.id.btnBlogListFooter).performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals("https://quiz.example/blog/", web.getDataString());

        listView.performItemClick(row, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(BlogPostActivity.class.getName(), open.getComponent().getClassName());

        BlogPostActivity post = Robolectric.buildActivity(BlogPostActivity.class, open).setup().get();
        assertEquals("Post 6", ((TextView) post.findViewById(R.id.tvBlogPostTitle)).getText().toString());
        // The stub gives post 6 60 views and 6 comments.
        assertEquals("60", ((TextView) post.findViewById(R.id.tvBlogPostView)).getText().toString());
        assertEquals("6", ((TextView) post.findViewById(R.id.tvBlogPostComment)).getText().toString());
        String html = shadowOf((android.webkit.WebView) post.findViewById(R.id.wvBlogPost))
                .getLastLoadDataWithBaseURL().data;
        // The image path in the post body is resolved against the server's base URL.
        assertTrue(html, html.contains("<p>The text of post 6.</p><img src=\"" + s.baseUrl() + "/blog/images/body6.png\">"));
        assertTrue(html, html.contains("Written by Author 6<br>on 1405/09/16"));

        // the view is counted on the server, and the cover and avatar are fetched from it
        Stand.until(() -> s.last("/blogview") != null && s.last("/blog/images/cover6.png") != null
                && s.last("/blog/images/avatar6.png") != null);
        assertEquals("6", s.last("/blogview").get("post"));
        // The /blogview call raises the server's count from 60 to 61.
        Stand.until(() -> "61".equals(BlogRoutes.post("6").getString("view")));

        // the comment bar opens the post's page
        post.findViewById(R.id.rlBlogPostCommentView).performClick();
        assertEquals("https://quiz.example/blog/6", shadowOf(post).getNextStartedActivity().getDataString());
    }

    /** An unreadable answer offers a retry that then shows the list; a lost server or connection is told apart. */
    @Test
    public void blogListErrors() throws Exception {
        StubServer s = Stand.server();
        // A 500 answer shows the retry button and the try_again toast.
        s.route("/blog", call -> StubServer.error("500", "Server error"));
        BlogListActivity list = Robolectric.buildActivity(BlogListActivity.class).setup().get();
        View retry = list.findViewById(R.id.btnBlogListError);
        Stand.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        s.route("/blog", call -> StubServer.list("blog", new JSONArray().put(BlogRoutes.posts.get(0))));
        retry.performClick();
        ListView listView = list.findViewById(R.id.lvBloglist);
        Stand.until(() -> listView.getVisibility() == View.VISIBLE);
        BlogPost first = (BlogPost) listView.getAdapter().getItem(0);
        assertEquals("Post 7", first.getTitle());
        assertNotNull(first.getContent());

        // A stopped server and then a lost network each give their own toast: error_communicating,
        // then check_internet_connection.
        s.stop();
        BlogListActivity down = Robolectric.buildActivity(BlogListActivity.class).setup().get();
        Stand.until(() -> down.findViewById(R.id.btnBlogListError).getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.error_communicating), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Turned off before the activity is built, so its first load sees no network.
        shadowOf(cm).setDefaultNetworkActive(false);
        BlogListActivity offline = Robolectric.buildActivity(BlogListActivity.class).setup().get();
        Stand.until(() -> offline.findViewById(R.id.btnBlogListError).getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
