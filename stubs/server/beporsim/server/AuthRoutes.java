// Stand-in routes of the app's server for sign-up, log-in (password and Google), password recovery, the email and
// mobile steps and the profile steps. Accounts, codes and profile answers are kept in memory.
package beporsim.server;

import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

public final class AuthRoutes {

    private static final Random RANDOM = new Random();

    private AuthRoutes() {
    }

    static void register(StubServer s) {
        s.route("/login", call -> {
            StubServer.Account account = s.find(call.get("username"));
            if (account == null) return StubServer.answer("login", "12", "No account with this email or mobile");
            if (!account.password.equals(password(call.get("password")))) {
                return StubServer.answer("login", "11", "Wrong password");
            }
            if (!account.verified) return StubServer.answer("login", "13", "The account is not verified");
            return StubServer.ok("login").put("info", info(account));
        });
        s.route("/ologin", call -> {
            JSONObject claims = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(call.get("token").split("\\.")[1]), StandardCharsets.UTF_8));
            String email = claims.getString("email");
            StubServer.Account account = s.find(email);
            if (account == null) account = s.addAccount(email, null, null, claims.optString("name", email));
            account.password = StubServer.decrypt(call.get("extra"), KeyProvider.getKey());
            return StubServer.ok("ologin").put("user", info(account));
        });
        s.route("/forgot/submit", call -> {
            StubServer.Account account = s.find(call.get("username"));
            if (account == null) return StubServer.answer("forgot_submit", "16", "Not found");
            account.fields.put("resetCode", code());
            return StubServer.answer("forgot_submit", "0", "A code was sent to " + call.get("username"));
        });
        s.route("/forgot/resend", call -> {
            StubServer.Account account = s.find(call.get("username"));
            if (account == null) return StubServer.answer("forgot_resend", "16", "Not found");
            return StubServer.answer("forgot_resend", "0", "The code was sent again");
        });
        s.route("/forgot/recover", call -> {
            StubServer.Account account = s.find(call.get("username"));
            if (account == null) return StubServer.answer("forgot_recover", "16", "Not found");
            if (!call.get("code").equals(account.fields.get("resetCode"))) {
                return StubServer.answer("forgot_recover", "16", "Wrong code");
            }
            account.password = call.get("password");
            account.fields.remove("resetCode");
            return StubServer.ok("forgot_recover");
        });
        s.route("/signup", call -> {
            if (s.find(call.get("email")) != null) {
                return StubServer.answer("signup", "14", "This email has an account already");
            }
            StubServer.Account account = s.addAccount(call.get("email"), null, password(call.get("password")),
                    call.get("name"));
            account.emailVerified = false;
            account.fields.put("age", call.get("age"));
            return StubServer.ok("signup").put("info", info(account));
        });
        s.route("/signup/mobile", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            StubServer.Account other = s.find(call.get("mobile"));
            if (other != null && other != account) {
                return StubServer.answer("signup_mobile", "15", "This mobile has an account already");
            }
            account.mobile = call.get("mobile");
            return StubServer.ok("signup_mobile");
        });
        s.route("/email/send", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            account.fields.put("emailCode", code());
            return StubServer.answer("email_send", "0", "A code was sent to " + account.email);
        });
        s.route("/email/verify", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            if (!call.get("code").equals(account.fields.get("emailCode"))) {
                return StubServer.answer("email_verify", "17", "Wrong code");
            }
            account.emailVerified = true;
            return StubServer.answer("email_verify", "0", "Your email is verified");
        });
        s.route("/email/change", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            if (s.find(call.get("email")) != null) {
                return StubServer.answer("email_change", "14", "This email has an account already");
            }
            account.email = call.get("email");
            account.emailVerified = false;
            return StubServer.ok("email_change");
        });
        s.route("/profile/lists", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            return StubServer.ok("profile_lists")
                    .put("age", account.fields.containsKey("age") ? account.fields.get("age") : "0")
                    .put("education", new JSONArray().put("Below diploma").put("Diploma").put("Bachelor")
                            .put("Master"))
                    .put("field", new JSONObject()
                            .put("Math and Physics", new JSONArray().put("Computer").put("Civil engineering"))
                            .put("Natural Sciences", new JSONArray().put("Medicine").put("Biology"))
                            .put("Humanities", new JSONArray().put("Law").put("Economics"))
                            .put("Foreign Languages", new JSONArray().put("English").put("French"))
                            .put("Art", new JSONArray().put("Music").put("Painting")))
                    .put("university", new JSONArray().put("None").put("State university").put("Open university"))
                    .put("job", new JSONArray().put("Unemployed").put("Employee").put("Self-employed"))
                    .put("job_field", new JSONArray().put("Education").put("Health").put("Trade"))
                    .put("social_network", new JSONArray()
                            .put(new JSONObject().put("name", "Telegram").put("value", "telegram"))
                            .put(new JSONObject().put("name", "Instagram").put("value", "instagram"))
                            .put(new JSONObject().put("name", "Twitter").put("value", "twitter")));
        });
        s.route("/profile/step2", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            for (String name : new String[]{"education", "field", "university", "job", "job_field"}) {
                account.fields.put(name, call.get(name));
            }
            return StubServer.ok("profile_step2");
        });
        s.route("/profile/step3", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            account.fields.put("social_network", call.get("social_network"));
            return StubServer.ok("profile_step3");
        });
    }

    /**
     * The account as the app's login parsers read it: the id is AES-encrypted (hex) with the first 16 characters
     * of the hash of KeyProvider.userKey(), as the app decrypts its stored user id.
     */
    static JSONObject info(StubServer.Account account) throws Exception {
        Encryptor idCipher = new Encryptor(Encryptor.hash(KeyProvider.userKey()).substring(0, 16));
        return new JSONObject().put("name", account.name)
                .put("mobile", account.mobile == null ? "null" : account.mobile)
                .put("balance", String.valueOf(account.balance))
                .put("id", Encryptor.encode(idCipher.encrypt(account.id)))
                .put("email_status", account.emailVerified ? "1" : "0");
    }

    /**
     * The password inside the app's envelope: Base64(Encryptor.encryptText(time) + Base64(password)), where the
     * encrypted time is 32 hex characters.
     */
    static String password(String envelope) {
        String inner = new String(Base64.getDecoder().decode(envelope), StandardCharsets.UTF_8);
        if (inner.length() < 32 || StubServer.decrypt(inner.substring(0, 32), KeyProvider.getKey()) == null) return null;
        return new String(Base64.getDecoder().decode(inner.substring(32)), StandardCharsets.UTF_8);
    }

    private static String code() {
        return String.valueOf(10000 + RANDOM.nextInt(90000));
    }
}
