package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;


import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beporsim.server.StubServer;
import beporsim.server.VoteRoutes;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private StubServer s;

    /** A signed-in user as LoginActivity leaves one; the stand-in's password may differ. */
    private StubServer.Account signIn(String serverPassword) throws Exception {
        // The field is set here so that the tests can change routes later.
        s = Stand.server();
        StubServer.Account account = Stand.signIn(s, "sara@example.com", "09120000000", "secret1", "Sara");
        // Signing in used "secret1", so another value here makes the app's stored password no
        // longer match.
        account.password = serverPassword;
        // A second account makes the user count 2.
        s.addAccount("ali@example.com", "09121111111", "other", "Ali");
        return account;
    }

    private static String text(StatsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUsersFigures() throws Exception {
        StubServer.Account account = signIn("secret1");
        VoteRoutes votes = VoteRoutes.of(s);
        // The two packages give 3 questions (11, 12, 21) and 4 answers (111, 121, 122, 211), which
        // the asserts below expect.
        votes.answered.put(account.id, new HashSet<>(Arrays.asList(1, 2)));
        votes.votes.add(new JSONObject().put("account", account.id).put("package", 1)
                .put("answers", "{\"11\":[111],\"12\":[121,122]}"));
        votes.votes.add(new JSONObject().put("account", account.id).put("package", 2)
                .put("answers", "{\"21\":[211]}"));
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        Stand.until(() -> a.findViewById(R.id.flStats).getVisibility() == View.VISIBLE);
        assertEquals("2", text(a, R.id.tvStatsUserDesc));
        assertEquals("2", text(a, R.id.tvStatsPackageDesc));
        assertEquals("3", text(a, R.id.tvStatsQuestionsDesc));
        assertEquals("4", text(a, R.id.tvStatsAnswersDesc));
    }

    @Test
    public void unauthorizedRetriesOtherErrorsClose() throws Exception {
        signIn("changed");
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        // With the wrong password the app asks for /stats again, and the loading dialog stays up
        // meanwhile.
        Stand.until(() -> s.calls.stream().filter(c -> c.path.equals("/stats")).count() >= 2);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(!a.isFinishing());

        // Any other error closes the screen with the try_again toast, and the figures frame is
        // never shown.
        s.route("/stats", call -> StubServer.error("500", "Server busy"));
        Stand.until(a::isFinishing);
        assertEquals(a.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.flStats).getVisibility());
    }
}
