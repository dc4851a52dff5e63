// Stand-in for the app's server: the blog paths (/blog, /blogview) and the invitation paths (/referral, /invite,
// /referrals). It keeps the posts with their view counts and each account's invitations in memory.
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogRoutes {

    /** The registration states the invite list shows (the server's texts). */
    public static final String NOT_REGISTERED = "ثبت نام نشده";
    public static final String REGISTERED = "ثبت نام کامل";

    /** The points a registered friend brings, and the most friends that count. */
    public static final String POINT = "100";
    public static final String MAX = "50";

    /** The posts of the last server, newest first, in the JSON shape /blog answers. */
    public static List<JSONObject> posts;

    /** The invitations of the last server: account id to the invited emails with their dates. */
    public static Map<String, List<JSONObject>> invites;

    static void register(StubServer s) throws Exception {
        posts = Collections.synchronizedList(new ArrayList<JSONObject>());
        invites = Collections.synchronizedMap(new HashMap<String, List<JSONObject>>());
        for (int id = 1; id <= 7; id++) {
            addPost(s, id, "Post " + id, "<p>The text of post " + id + ".</p><img src=\"" + s.baseUrl() + "/blog/images/body"
                    + id + ".png\">", "Author " + id);
        }

        s.route("/blog", call -> {
            int limit = Integer.parseInt(call.get("limit"));
            JSONArray list = new JSONArray();
            synchronized (posts) {
                for (int i = 0; i < Math.min(limit, posts.size()); i++) list.put(posts.get(i));
            }
            return StubServer.list("blog", list);
        });

        s.route("/blogview", call -> {
            JSONObject post = post(call.get("post"));
            if (post != null) post.put("view", String.valueOf(Integer.parseInt(post.getString("view")) + 1));
            return StubServer.ok("blogview");
        });

        s.route("/referral", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            List<JSONObject> mine = invitesOf(account);
            int registered = 0;
            synchronized (mine) {
                for (JSONObject invite : mine) if (s.find(invite.getString("email")) != null) registered++;
            }
            return StubServer.ok("referral")
                    .put("point", POINT)
                    .put("invited", String.valueOf(mine.size()))
                    .put("registered", String.valueOf(registered))
                    .put("max", MAX)
                    .put("ref", "https://quizsite.example/r/" + account.id)
                    .put("suspicious", false)
                    .put("suspicious_msg", "")
                    .put("share", "Join me and get points: https://quizsite.example/r/" + account.id)
                    .put("share2", "An invitation from " + account.name);
        });

        s.route("/invite", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            synchronized (invitesOf(account)) {
                for (JSONObject invite : invitesOf(account)) {
                    if (invite.getString("email").equals(call.get("email"))) {
                        return StubServer.answer("invite", "4", call.get("email") + " was invited already.");
                    }
                }
            }
            invite(account, call.get("email"), PointRoutes.today());
            return StubServer.answer("invite", "0", "An invitation was sent to " + call.get("email") + ".");
        });

        s.route("/referrals", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            List<JSONObject> mine = invitesOf(account);
            int from = Integer.parseInt(call.get("from"));
            int limit = Integer.parseInt(call.get("limit"));
            JSONArray data = new JSONArray();
            synchronized (mine) {
                for (int i = from; i < Math.min(mine.size(), from + limit); i++) {
                    String email = mine.get(i).getString("email");
                    StubServer.Account friend = s.find(email);
                    data.put(new JSONObject()
                            .put("state", friend == null ? NOT_REGISTERED : REGISTERED)
                            .put("date", mine.get(i).getString("date"))
                            .put("email", email)
                            .put("name", friend == null ? "null" : friend.name));
                }
            }
            return StubServer.ok("referral").put("total", String.valueOf(mine.size())).put("data", data);
        });
    }

    /** Adds a post in front of the list (the newest); its images are under the stand-in's base URL. */
    public static JSONObject addPost(StubServer s, int id, String title, String html, String author) throws Exception {
        JSONObject post = new JSONObject()
                .put("id", String.valueOf(id))
                .put("title", title)
                .put("description", html)
                .put("link", "https://quiz.example/blog/" + id)
                .put("time", "10:00")
                .put("image", s.baseUrl() + "/blog/images/cover" + id + ".png")
                .put("avatar", s.baseUrl() + "/blog/images/avatar" + id + ".png")
                .put("author", author)
                .put("date", "1405/09/" + (10 + id))
                .put("comment", String.valueOf(id))
                .put("view", String.valueOf(10 * id));
        posts.add(0, post);
        return post;
    }

    /** The post with the id, or null. */
    public static JSONObject post(String id) throws Exception {
        synchronized (posts) {
            for (JSONObject post : posts) if (post.getString("id").equals(id)) return post;
        }
        return null;
    }

    /** Records an invitation of the email by the account. */
    public static void invite(StubServer.Account account, String email, String date) throws Exception {
        invitesOf(account).add(new JSONObject().put("email", email).put("date", date));
    }

    public static List<JSONObject> invitesOf(StubServer.Account account) {
        synchronized (invites) {
            List<JSONObject> mine = invites.get(account.id);
            if (mine == null) {
                mine = Collections.synchronizedList(new ArrayList<JSONObject>());
                invites.put(account.id, mine);
            }
            return mine;
        }
    }
}
