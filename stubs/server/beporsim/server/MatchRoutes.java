// Stand-in for the app's server: the matches paths (/matches the list, /match one match, /join). It keeps the
// matches and who joined each; joining spends the match's points from the account's balance.
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MatchRoutes {

    /** A match as the stand-in keeps it; winners are account emails. */
    public static class Match {
        public final int id;
        public String name, prize, description, video = "null", blog = "null";
        public int point, status = 1;
        public long start, end;
        public final Set<String> joined = new HashSet<>();
        public final List<String> winners = new ArrayList<>();

        Match(int id) {
            this.id = id;
        }
    }

    /** The matches of the last server, in list order. */
    public static List<Match> matches;

    /** Adds a match open from start to end (epoch seconds) that costs point to join. */
    public static synchronized Match add(String name, String prize, int point, long start, long end) {
        Match match = new Match(matches.size() + 1);
        match.name = name;
        match.prize = prize;
        match.point = point;
        match.start = start;
        match.end = end;
        match.description = "<p>" + name + ": join for " + point + " points and win " + prize + ".</p>";
        matches.add(match);
        return match;
    }

    static void register(StubServer s) {
        matches = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        add("Weekly draw", "A phone", 50, now - 86400, now + 3 * 86400);

        s.route("/matches", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONArray list = new JSONArray();
            synchronized (MatchRoutes.class) {
                for (Match match : matches) list.put(json(s, match, account));
            }
            return StubServer.ok("matches").put("list", list);
        });

        s.route("/match", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            Match match = find(call.get("match"));
            if (match == null) return StubServer.answer("match", "1", "No such match");
            return StubServer.ok("match").put("match", json(s, match, account));
        });

        s.route("/join", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            Match match = find(call.get("match"));
            if (match == null) return StubServer.answer("join", "1", "No such match");
            synchronized (MatchRoutes.class) {
                if (match.joined.contains(account.id)) {
                    return StubServer.answer("join", "2", "You have already joined this match");
                }
                if (account.balance < match.point) {
                    return StubServer.answer("join", "3", PointRoutes.NOT_ENOUGH);
                }
                PointRoutes.move(account, -match.point, "Match: " + match.name);
                match.joined.add(account.id);
            }
            return StubServer.answer("join", "0", "You joined the match");
        });
    }

    private static synchronized Match find(String id) {
        for (Match match : matches) {
            if (String.valueOf(match.id).equals(id)) return match;
        }
        return null;
    }

    private static JSONObject json(StubServer s, Match match, StubServer.Account account) throws Exception {
        JSONArray winners = new JSONArray();
        for (String email : match.winners) {
            StubServer.Account winner = s.find(email);
            if (winner != null) {
                winners.put(new JSONObject().put("id", winner.id).put("name", winner.name).put("email", email));
            }
        }
        return new JSONObject()
                .put("id", String.valueOf(match.id))
                .put("name", match.name)
                .put("description", match.description)
                .put("image", "null")
                .put("prize", match.prize)
                .put("point", String.valueOf(match.point))
                .put("start", String.valueOf(match.start))
                .put("end", String.valueOf(match.end))
                .put("date_start", date(match.start))
                .put("date_end", date(match.end))
                .put("status", String.valueOf(match.status))
                .put("u_status", match.joined.contains(account.id) ? "1" : "0")
                .put("participants", String.valueOf(match.joined.size()))
                .put("video", match.video)
                .put("blog", match.blog)
                .put("win", match.winners.contains(account.email) ? "1" : "0")
                .put("winners", winners);
    }

    private static String date(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(seconds * 1000));
    }
}
