// The server stand-in's paths for the start and the push area: /software keeps the reported package names.
package beporsim.server;

class StartRoutes {

    static void register(StubServer s) {
        s.route("/software", call -> {
            StubServer.Account account = s.user(call);
            if (account == null) return StubServer.unauthorized();
            account.fields.put("apps", call.get("apps"));
            return StubServer.ok("software");
        });
    }
}
