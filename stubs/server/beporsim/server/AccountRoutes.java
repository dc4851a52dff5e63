// Stand-in routes of the account screen (SettingFragment): name, password, skipped packages, newsletter.
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An account's skipped packages are kept in its fields under "skips" as a JSON array of
 * {"id","name"} objects; its newsletter flag under "newsletter".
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
            return StubServer.ok("skips").put("data", skips(account));
        });
        s.route("/uskip", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONArray chosen = new JSONArray(call.get("package"));
            JSONArray kept = new JSONArray();
            JSONArray skips = skips(account);
            for (int i = 0; i < skips.length(); i++) {
                boolean back = false;
                for (int j = 0; j < chosen.length(); j++) {
                    if (skips.getJSONObject(i).getString("id").equals(String.valueOf(chosen.get(j)))) back = true;
                }
                if (!back) kept.put(skips.getJSONObject(i));
            }
            account.fields.put("skips", kept.toString());
            return StubServer.answer("uskip", "0", (skips.length() - kept.length()) + " package(s) returned");
        });
        s.route("/user/newsletter", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            account.fields.put("newsletter", call.get("newsletter"));
            return StubServer.ok("user_newsletter");
        });
    }

    static JSONArray skips(StubServer.Account account) throws Exception {
        String text = account.fields.get("skips");
        return text == null ? new JSONArray() : new JSONArray(text);
    }

    /** The app sends Base64(md5 hex of a time + Base64(password)). */
    static String password(String sent) {
        if (sent == null) return null;
        String inner = new String(Base64.getDecoder().decode(sent), StandardCharsets.UTF_8);
        return inner.length() < 32 ? null : new String(Base64.getDecoder().decode(inner.substring(32)), StandardCharsets.UTF_8);
    }
}
