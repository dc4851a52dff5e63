// Stand-in routes of the account screen (SettingFragment): name, password, skipped packages, newsletter.
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;

/**
 * Skipped packages are those that VoteRoutes keeps per account; the newsletter flag is kept in the
 * account's fields under "newsletter".
 */
public final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer s) {
        s.route("/user/update", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            account.name = call.get("name");
            return StubServer.answer("user_update", "0", "Your name has been changed");
        });
        s.route("/user/password", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            if (!account.password.equals(password(call.get("xpassword")))) {
                return StubServer.answer("user_password", "1", "The current password is wrong");
            }
            account.password = password(call.get("npassword"));
            return StubServer.ok("user_password");
        });
        s.route("/skips", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            VoteRoutes v = VoteRoutes.of(s);
            JSONArray data = new JSONArray();
            for (int id : skipped(v, account)) {
                VoteRoutes.Pkg pkg = v.packages.get(id);
                data.put(new JSONObject().put("id", String.valueOf(id)).put("name", pkg == null ? "" : pkg.name));
            }
            return StubServer.ok("skips").put("data", data);
        });
        s.route("/uskip", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONArray chosen = new JSONArray(call.get("package"));
            Set<Integer> skipped = skipped(VoteRoutes.of(s), account);
            int returned = 0;
            for (int i = 0; i < chosen.length(); i++) {
                if (skipped.remove(chosen.getInt(i))) returned++;
            }
            return StubServer.answer("uskip", "0", returned + " package(s) returned");
        });
        s.route("/user/newsletter", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            account.fields.put("newsletter", call.get("newsletter"));
            return StubServer.ok("user_newsletter");
        });
    }

    /** The account's skipped packages, as the question packages' stand-in keeps them. */
    static Set<Integer> skipped(VoteRoutes v, StubServer.Account account) {
        if (!v.skipped.containsKey(account.id)) v.skipped.put(account.id, new TreeSet<Integer>());
        return v.skipped.get(account.id);
    }

    /** The app sends Base64(md5 hex of a time + Base64(password)). */
    static String password(String sent) {
        if (sent == null) return null;
        String inner = new String(Base64.getDecoder().decode(sent), StandardCharsets.UTF_8);
        return inner.length() < 32 ? null : new String(Base64.getDecoder().decode(inner.substring(32)), StandardCharsets.UTF_8);
    }
}
