// Stand-in for the app's server: the points paths (ads, rewarded views, conversions, exchanges, gift cards,
// transactions, debug reports). It keeps what the app sends: the points move on the account's balance through
// move() (the other parts' too), which lists every move under /transactions; every exchange is under /exchanges.
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointRoutes {

    public static final String NOT_ENOUGH = "You do not have enough points";

    /** What the server offers: ads, conversions and unused gift cards (serial to points), of the last server. */
    public static List<JSONObject> ads;
    public static List<JSONObject> conversions;
    public static Map<String, Integer> giftcards;

    private static final Map<StubServer.Account, List<JSONObject>> transactions = new HashMap<>();
    private static final Map<StubServer.Account, List<JSONObject>> exchanges = new HashMap<>();

    /** The account's transactions, newest first. */
    public static synchronized List<JSONObject> transactions(StubServer.Account account) {
        if (!transactions.containsKey(account)) transactions.put(account, new ArrayList<JSONObject>());
        return transactions.get(account);
    }

    /** The account's exchanges, newest first. */
    public static synchronized List<JSONObject> exchanges(StubServer.Account account) {
        if (!exchanges.containsKey(account)) exchanges.put(account, new ArrayList<JSONObject>());
        return exchanges.get(account);
    }

    static void register(StubServer s) throws Exception {
        ads = new ArrayList<>();
        ads.add(ad(1, s.baseUrl() + "/images/web.png", "https://shop.example/offer", "1", "10", "0"));
        ads.add(ad(2, s.baseUrl() + "/images/app.png", "package://com.example.partner", "1", "20", "1"));
        ads.add(ad(3, s.baseUrl() + "/images/deep.gif", "deeplink://com.example.partner/partner://offer/3", "2", "15", "0"));
        ads.add(ad(4, s.baseUrl() + "/images/video.png", "app://tapsell", "1", "50", "0"));
        conversions = new ArrayList<>();
        conversions.add(conversion(1, "Mobile credit", "charge", 100, 1000, 10, null));
        conversions.add(conversion(2, "Bank transfer", "withdraw", 500, 5000, 10, new JSONArray().put("Bank A").put("Bank B")));
        giftcards = new HashMap<>();
        giftcards.put("GIFT100", 100);

        s.route("/ads", call -> s.user(call) == null ? StubServer.unauthorized()
                : StubServer.ok("ads").put("data", new JSONArray(ads)));

        s.route("/ads/view", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONObject ad = find(ads, call.get("id"));
            if (ad == null) return StubServer.answer("ads_view", "1", "No such ad");
            int point = Integer.parseInt(ad.getString("point"));
            move(account, point, "Ad view");
            return StubServer.answer("ads_view", "0", point + " points added").put("point", point);
        });

        s.route("/conversions", call -> s.user(call) == null ? StubServer.unauthorized()
                : StubServer.list("conversions", new JSONArray(conversions)));

        s.route("/exchange", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONObject conversion = find(conversions, call.get("type"));
            if (conversion == null) return StubServer.answer("exchange", "1", "No such conversion");
            int point = Integer.parseInt(call.get("point"));
            int min = Integer.parseInt(conversion.getString("min"));
            int max = Integer.parseInt(conversion.getString("max"));
            if (point < min || point > max) {
                return StubServer.answer("exchange", "2", "Choose between " + min + " and " + max + " points");
            }
            if (point > account.balance) return StubServer.answer("exchange", "3", NOT_ENOUGH);
            boolean withdraw = conversion.getString("action").startsWith("withdraw");
            String log = String.valueOf(1000 + exchanges(account).size());
            move(account, -point, "Exchange: " + conversion.getString("name"));
            exchanges(account).add(0, new JSONObject()
                    .put("name", conversion.getString("name"))
                    .put("point", String.valueOf(point))
                    .put("amount", String.valueOf(point * Integer.parseInt(conversion.getString("rate"))))
                    .put("status", withdraw ? "0" : "1")
                    .put("date", today())
                    .put("state", withdraw ? "In review: " + call.get("bank") : "Done"));
            return StubServer.answer("exchange", "0", "Exchange registered")
                    .put("code", withdraw ? "null" : "CODE-" + log)
                    .put("log", log)
                    .put("review", withdraw ? "1" : "0");
        });

        s.route("/exchange/verify", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            int index = exchanges(account).size() - 1 - (Integer.parseInt(call.get("log")) - 1000);
            return StubServer.ok("exchange_verify").put("state", exchanges(account).get(index).getString("state"));
        });

        s.route("/giftcard", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            Integer point = giftcards.remove(call.get("serial"));
            if (point == null) return StubServer.answer("giftcard", "1", "This gift card is not valid");
            move(account, point, "Gift card");
            return StubServer.answer("giftcard", "0", "Gift card accepted").put("point", point);
        });

        s.route("/debug", call -> StubServer.ok("debug"));

        s.route("/transactions", call -> {
            StubServer.Account account = s.user(call);
            return account == null ? StubServer.unauthorized() : page("transactions", transactions(account), call);
        });

        s.route("/exchanges", call -> {
            StubServer.Account account = s.user(call);
            return account == null ? StubServer.unauthorized() : page("exchanges", exchanges(account), call);
        });
    }

    private static JSONObject ad(int id, String data, String link, String type, String point, String software)
            throws Exception {
        return new JSONObject().put("id", id).put("data", data).put("link", link).put("type", type)
                .put("point", point).put("software", software);
    }

    private static JSONObject conversion(int id, String name, String action, int min, int max, int rate,
                                         JSONArray banks) throws Exception {
        JSONObject conversion = new JSONObject().put("id", String.valueOf(id)).put("name", name)
                .put("description", "<p>" + name + "</p>").put("excerpt", name).put("link", "null")
                .put("min", String.valueOf(min)).put("max", String.valueOf(max)).put("rate", String.valueOf(rate))
                .put("action", action).put("icon", "null").put("status", "1");
        return banks == null ? conversion : conversion.put("banks", banks);
    }

    private static JSONObject find(List<JSONObject> list, String id) throws Exception {
        for (JSONObject item : list) {
            if (String.valueOf(item.get("id")).equals(id)) return item;
        }
        return null;
    }

    /** Adds point (or takes it, when negative) to the account's balance and lists the move under /transactions. */
    static synchronized void move(StubServer.Account account, int point, String name) throws Exception {
        account.balance += point;
        transactions(account).add(0, new JSONObject().put("iamount", point).put("name", name).put("date", today()));
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static JSONObject page(String name, List<JSONObject> rows, StubServer.Call call) throws Exception {
        int from = Integer.parseInt(call.get("from"));
        int limit = Integer.parseInt(call.get("limit"));
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + limit); i++) data.put(rows.get(i));
        return StubServer.ok(name).put("total", String.valueOf(rows.size())).put("data", data);
    }
}
