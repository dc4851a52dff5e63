// Stand-in for the app's server: /stats, the statistics screen's figures, from what the stand-in keeps: its
// accounts, and the user's answered packages and answers that the vote paths keep (VoteRoutes).
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class StatsRoutes {

    static void register(StubServer s) {
        s.route("/stats", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            int active = 0;
            synchronized (s.accounts) {
                for (StubServer.Account a : s.accounts) {
                    if (a.verified) active++;
                }
            }
            VoteRoutes votes = VoteRoutes.of(s);
            Set<Integer> answered = votes.answered.get(account.id);
            int questions = 0, answers = 0;
            for (JSONObject vote : new ArrayList<>(votes.votes)) {
                if (!account.id.equals(String.valueOf(vote.get("account")))) continue;
                JSONObject chosen = new JSONObject(vote.getString("answers"));
                for (Iterator<String> it = chosen.keys(); it.hasNext(); ) {
                    questions++;
                    answers += ((JSONArray) chosen.get(it.next())).length();
                }
            }
            return StubServer.ok("stats")
                    .put("users", new JSONObject().put("active", String.valueOf(active))
                            .put("total", String.valueOf(s.accounts.size())))
                    .put("packages", String.valueOf(answered == null ? 0 : answered.size()))
                    .put("questions", String.valueOf(questions))
                    .put("answers", String.valueOf(answers));
        });
    }
}
