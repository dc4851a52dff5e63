// Stand-in routes of the two wheel games (Spinner1Activity, Spinner2Activity): server time, card claim,
// buying a chance, the prize list and the prize draw.
package beporsim.server;

import com.miravio.beporsim.security.KeyProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An account's chances to play are kept in its fields under "chances" (one to start with): a card claim
 * or a prize draw spends one, /game/chance buys one for CHANCE_POINTS points. The game payloads are
 * "ddddddddd" + Base64(unix seconds + Base64(userId + "_" + cards or prize id)), AES with drawKey, hex.
 */
public final class GameRoutes {

    public static final int CHANCE_POINTS = 20;
    public static final int CARD_POINTS = 10;

    /** The prize wheel's prizes: id, name, desc, icon, color, chance (percent), link, gift. */
    public static JSONArray prizes;

    private GameRoutes() {
    }

    static void register(StubServer s) throws Exception {
        prizes = new JSONArray()
                .put(prize(1, "Gift card", "A 10,000 gift card", "gift", "e53935", 25, "", "GIFT-10000"))
                .put(prize(2, "Cinema ticket", "One cinema ticket", "ticket", "8e24aa", 25, "https://tickets.example/", "TICKET-1"))
                .put(prize(3, "Empty", "Nothing this time", "null", "546e7a", 25, "", ""))
                .put(prize(4, "Trophy", "The week's trophy", "trophy", "43a047", 25, "https://trophy.example/", ""));
        s.route("/time", call -> StubServer.ok("time").put("timestamp", System.currentTimeMillis() / 1000));
        s.route("/game/card", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            String cards = payload(call.get("cards"), account);
            if (cards == null || (cards.length() != 3 && cards.length() != 6)) {
                return StubServer.answer("game_card", "1", "The cards are not valid");
            }
            if (!spend(account)) return StubServer.answer("game_card", "1", "You have no chance left");
            int point = CARD_POINTS * cards.length();
            PointRoutes.move(account, point, "Card wheel");
            return StubServer.answer("game_card", "0", "You won " + point + " points")
                    .put("point", point).put("share", "I won " + point + " points in Beporsim!");
        });
        s.route("/game/chance", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            if (account.balance < CHANCE_POINTS) return StubServer.answer("game_chance", "3", PointRoutes.NOT_ENOUGH);
            PointRoutes.move(account, -CHANCE_POINTS, "Wheel chance");
            account.fields.put("chances", String.valueOf(chances(account) + 1));
            return StubServer.answer("game_chance", "0", "You have a new chance").put("point", CHANCE_POINTS);
        });
        s.route("/game/prizes", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONArray list = new JSONArray();
            JSONObject chlist = new JSONObject();
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject prize = prizes.getJSONObject(i);
                list.put(new JSONObject().put("id", prize.getInt("id")).put("name", prize.getString("name"))
                        .put("desc", prize.getString("desc")).put("icon", prize.getString("icon"))
                        .put("color", prize.getString("color")).put("chance", prize.getDouble("chance")));
                chlist.put("c" + i, prize.getDouble("chance"));
            }
            return StubServer.ok("game_prizes").put("prizes", list).put("chlist", chlist);
        });
        s.route("/game/draw", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            String id = payload(call.get("prize"), account);
            JSONObject prize = null;
            for (int i = 0; i < prizes.length(); i++) {
                if (String.valueOf(prizes.getJSONObject(i).getInt("id")).equals(id)) prize = prizes.getJSONObject(i);
            }
            if (prize == null) return StubServer.answer("game_draw", "1", "The prize is not valid");
            if (!spend(account)) return StubServer.answer("game_draw", "1", "You have no chance left");
            return StubServer.answer("game_draw", "0", prize.getString("desc"))
                    .put("prize", prize.getString("name")).put("link", prize.getString("link"))
                    .put("gift", prize.getString("gift")).put("expire", System.currentTimeMillis() / 1000 + 86400);
        });
    }

    static JSONObject prize(int id, String name, String desc, String icon, String color, double chance,
                            String link, String gift) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("desc", desc).put("icon", icon)
                .put("color", color).put("chance", chance).put("link", link).put("gift", gift);
    }

    static int chances(StubServer.Account account) {
        String text = account.fields.get("chances");
        return text == null ? 1 : Integer.parseInt(text);
    }

    static boolean spend(StubServer.Account account) {
        int left = chances(account);
        if (left <= 0) return false;
        account.fields.put("chances", String.valueOf(left - 1));
        return true;
    }

    /** What follows "userId_" in a game payload, or null when it does not decrypt or names another user. */
    static String payload(String hex, StubServer.Account account) {
        String plain = StubServer.decrypt(hex, KeyProvider.drawKey());
        if (plain == null || plain.length() < 9) return null;
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            String timed = new String(b64.decode(plain.substring(9)), StandardCharsets.UTF_8);
            String inner = new String(b64.decode(timed.replaceFirst("^\\d+", "")), StandardCharsets.UTF_8);
            String prefix = account.id + "_";
            return inner.startsWith(prefix) ? inner.substring(prefix.length()) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
