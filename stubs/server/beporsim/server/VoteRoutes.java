// Stand-in routes of the question packages: the archive (/packages, /skip), one package (/package), the
// answered list (/upackages) and the answers of a package (/answers). Packages are what a test adds; skips,
// answers and the points they give are kept per account.
package beporsim.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class VoteRoutes {

    /** A package; type 2 stays locked (27) while its account has type-1 packages to answer. */
    public static class Pkg {
        public final int id;
        public int type = 1, point = 10, mini = 0, answerLimit = 0;
        public String name, description = "", image1 = "null", image2 = "null", business = "0",
                estimate = "5 minutes", about = "", media = "null", mediaType = "null", answerLimitMsg = "";
        public final JSONArray questions = new JSONArray();

        Pkg(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a question; each answer is {text, exclusive, next}. Ids: question id*10+n, answer *10+m. */
        public Pkg question(String text, int min, int max, Object[]... answers) throws Exception {
            int qid = id * 10 + questions.length() + 1;
            JSONArray list = new JSONArray();
            for (Object[] a : answers) {
                list.put(new JSONObject().put("id", String.valueOf(qid * 10 + list.length() + 1))
                        .put("answer", a[0]).put("type", "1")
                        .put("exclusive", String.valueOf(a[1])).put("next", String.valueOf(a[2])));
            }
            questions.put(new JSONObject().put("id", String.valueOf(qid)).put("question", text)
                    .put("num", String.valueOf(questions.length() + 1)).put("type", "1")
                    .put("min", String.valueOf(min)).put("max", String.valueOf(max))
                    .put("media_type", "null").put("media", "null").put("answers", list));
            return this;
        }
    }

    private static final Map<StubServer, VoteRoutes> ROUTES = new WeakHashMap<>();

    public final Map<Integer, Pkg> packages = new LinkedHashMap<>();
    /** Per account id: the packages answered, the packages skipped. */
    public final Map<String, Set<Integer>> answered = new HashMap<>();
    public final Map<String, Set<Integer>> skipped = new HashMap<>();
    /** Every /answers call: account, package, answers (JSON text), time. */
    public final List<JSONObject> votes = new ArrayList<>();

    public static VoteRoutes of(StubServer s) {
        return ROUTES.get(s);
    }

    public Pkg addPackage(int id, String name) {
        Pkg pkg = new Pkg(id, name);
        packages.put(id, pkg);
        return pkg;
    }

    private static Set<Integer> of(Map<String, Set<Integer>> map, StubServer.Account account) {
        if (!map.containsKey(account.id)) map.put(account.id, new HashSet<Integer>());
        return map.get(account.id);
    }

    private boolean locked(Pkg pkg, StubServer.Account account) {
        if (pkg.type != 2) return false;
        for (Pkg other : packages.values()) {
            if (other.type == 1 && !of(answered, account).contains(other.id)
                    && !of(skipped, account).contains(other.id)) return true;
        }
        return false;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static void register(StubServer s) {
        final VoteRoutes v = new VoteRoutes();
        ROUTES.put(s, v);

        s.route("/packages", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            JSONArray list = new JSONArray();
            for (Pkg pkg : v.packages.values()) {
                list.put(new JSONObject().put("id", String.valueOf(pkg.id)).put("type", String.valueOf(pkg.type))
                        .put("name", pkg.name).put("description", pkg.description)
                        .put("point", String.valueOf(pkg.point))
                        .put("status", of(v.skipped, account).contains(pkg.id) ? "-1" : "1")
                        .put("image2", pkg.image2).put("image1", pkg.image1).put("mini", String.valueOf(pkg.mini))
                        .put("answered", of(v.answered, account).contains(pkg.id) ? "1" : "0"));
            }
            return new JSONObject().put("#", "packages").put("[]", list);
        });

        s.route("/skip", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            Pkg pkg = v.packages.get(number(call.get("package")));
            if (pkg == null) return StubServer.answer("skip", "1", "No such package");
            of(v.skipped, account).add(pkg.id);
            return StubServer.answer("skip", "0", "The package was skipped");
        });

        s.route("/package", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            Pkg pkg = v.packages.get(number(call.get("id")));
            if (pkg == null) return StubServer.error("404", "No such package");
            if (of(v.answered, account).contains(pkg.id)) return StubServer.error("26", "Already answered");
            if (v.locked(pkg, account)) return StubServer.error("27", "Locked");
            return StubServer.ok("package").put("id", String.valueOf(pkg.id)).put("type", String.valueOf(pkg.type))
                    .put("name", pkg.name).put("description", pkg.description).put("point", String.valueOf(pkg.point))
                    .put("image2", pkg.image2).put("image1", pkg.image1).put("status", "1")
                    .put("business", pkg.business).put("mini", String.valueOf(pkg.mini))
                    .put("estimate", pkg.estimate).put("about", pkg.about).put("media", pkg.media)
                    .put("media_type", pkg.mediaType).put("answer_limit", String.valueOf(pkg.answerLimit))
                    .put("answer_limit_msg", pkg.answerLimitMsg).put("questions", pkg.questions);
        });

        s.route("/upackages", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            return new JSONObject().put("#", "upackages").put("[]", new JSONArray(of(v.answered, account)));
        });

        s.route("/answers", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            Pkg pkg = v.packages.get(number(call.get("package")));
            if (pkg == null) return StubServer.answer("answers", "1", "No such package");
            if (!of(v.answered, account).add(pkg.id)) return StubServer.answer("answers", "26", "Already answered");
            v.votes.add(new JSONObject().put("account", account.id).put("package", pkg.id)
                    .put("answers", call.get("answers")).put("time", call.get("time")));
            PointRoutes.move(account, pkg.point, "Package: " + pkg.name);
            return StubServer.answer("answers", "0", "Thank you").put("point", String.valueOf(pkg.point));
        });
    }
}
