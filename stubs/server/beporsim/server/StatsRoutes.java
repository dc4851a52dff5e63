// Stand-in for the app's server: /stats, the statistics screen's figures, from what the stand-in keeps: its
// accounts, and the user's own counts that the other paths keep in the account's fields.
package beporsim.server;

import org.json.JSONObject;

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
            return StubServer.ok("stats")
                    .put("users", new JSONObject().put("active", String.valueOf(active))
                            .put("total", String.valueOf(s.accounts.size())))
                    .put("packages", count(account, "packages"))
                    .put("questions", count(account, "questions"))
                    .put("answers", count(account, "answers"));
        });
    }

    /** The user's count under the name, "0" when nothing was kept. */
    private static String count(StubServer.Account account, String name) {
        String value = account.fields.get(name);
        return value == null ? "0" : value;
    }
}
