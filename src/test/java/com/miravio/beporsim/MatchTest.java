package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beporsim.server.MatchRoutes;
import beporsim.server.StubServer;

/**
 * Robolectric tests of the match list and the match screen against StubServer and MatchRoutes.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    private StubServer s;
    private StubServer.Account account;
    /**
     * A time in seconds, from which the added matches' start and end times are set.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** A signed-in user as LoginActivity leaves one, with the balance and email state the match screen reads. */
    private void signIn(int balance, String emailVerified) throws Exception {
        s = Stand.server();
        account = s.addAccount("sara@example.com", "09120000000", "secret1", "Sara");
        account.balance = balance;
        account.emailVerified = emailVerified.equals("1");
        Stand.signIn(account);
    }

    /** The match screen as the push link app://match/<id> opens it, once its info shows. */
    private MatchActivity open(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class)
                .putExtra(MatchActivity.EXTRA_MATCH_ID, id);
        MatchActivity a = Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
        // The info views exist only after the match has loaded, so their presence shows that the
        // load is done.
        Stand.until(() -> a.findViewById(R.id.tvMatchKashi1Title) != null);
        return a;
    }

    private static String text(MatchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void pointsScreenOpensTheListAndARowOpensTheMatch() throws Exception {
        signIn(100, "1");
        PointActivity points = Robolectric.buildActivity(PointActivity.class).setup().get();
        points.findViewById(R.id.btnPointMatchArchive).performClick();
        Intent opened = shadowOf(points).getNextStartedActivity();
        assertEquals(MatchesActivity.class.getName(), opened.getComponent().getClassName());

        MatchesActivity list = Robolectric.buildActivity(MatchesActivity.class, opened).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.lvMatches);
        Stand.until(() -> rows.getAdapter() != null);
        View row = rows.getAdapter().getView(0, null, rows);
        // Match 1 is already on the server before any test adds matches.
        assertEquals("Match 1 : A phone", ((TextView) row.findViewById(R.id.tvListviewTransactionItemName)).getText());
        rows.performItemClick(row, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), next.getComponent().getClassName());

        MatchActivity a = Robolectric.buildActivity(MatchActivity.class, next).setup().get();
        assertEquals("A phone", text(a, R.id.tvMatchKashi4Title));
    }

    @Test
    public void joinAMatch() throws Exception {
        signIn(120, "1");
        MatchActivity a = open(1);
        assertEquals("50 " + a.getString(R.string.point), text(a, R.id.tvMatchKashi2Title));
        assertEquals("0 " + a.getString(R.string.people), text(a, R.id.tvMatchKashi3Title));
        assertEquals("A phone", text(a, R.id.tvMatchKashi4Title));
        WebView description = (WebView) a.findViewById(R.id.wvMatchDesc);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("win A phone"));

        Button join = (Button) a.findViewById(R.id.btnMatch);
        assertEquals(a.getString(R.string.match_go), join.getText().toString());
        join.performClick();
        Stand.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(a.getString(R.string.match_dialog_desc), dialogText());
        // Joining costs 50 points: 120 - 50 = 70.
        assertEquals(70, account.balance);
        assertEquals("Match: Weekly draw -50", Stand.lastMove(account));

        join.performClick();
        // A second join is refused by the server and nothing more is charged.
        Stand.until(() -> "You have already joined this match".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(70, account.balance);

        MatchActivity again = open(1);
        // Reopened, the screen shows the already-joined button in place of the join button.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnMatchDisable).getVisibility());
        assertEquals(a.getString(R.string.match_already_joined), text(again, R.id.btnMatchDisable));
        assertEquals(View.GONE, again.findViewById(R.id.btnMatch).getVisibility());
    }

    @Test
    public void matchesThatCannotBeJoined() throws Exception {
        signIn(20, "1");
        // This match costs 10, within the balance of 20, so the only reason it is refused is that
        // it starts a day from now.
        MatchRoutes.add("Next draw", "A watch", 10, now + 86400, now + 5 * 86400);
        // Match 3 ended two days ago. Status 3, a video and a winner make it show as finished.
        MatchRoutes.Match ended = MatchRoutes.add("Last draw", "A bike", 10, now - 9 * 86400, now - 2 * 86400);
        ended.status = 3;
        ended.video = "https://video.example/draw";
        ended.winners.add("sara@example.com");

        MatchActivity a = open(1);
        a.findViewById(R.id.btnMatch).performClick();
        // Match 1 costs 50, which is more than the balance of 20.
        assertEquals(a.getString(R.string.match_not_enough_point), dialogText());

        a = open(2);
        a.findViewById(R.id.btnMatch).performClick();
        assertEquals(a.getString(R.string.match_not_started), dialogText());

        a = open(3);
        assertEquals(a.getString(R.string.match_end), text(a, R.id.btnMatchEnd));
        assertEquals(a.getString(R.string.watch_video), text(a, R.id.tvMatchKashi4Title));
        ListView winners = (ListView) a.findViewById(R.id.lvMatchWinners);
        View winner = winners.getAdapter().getView(0, null, winners);
        // The winner is listed by the account name, although it was added by email.
        assertEquals("Sara", ((TextView) winner.findViewById(R.id.tvListviewWinnersTitle)).getText());
        assertEquals(20, account.balance);
    }

    @Test
    public void unverifiedEmailOrOfflineDoesNotJoin() throws Exception {
        signIn(100, "0");
        MatchActivity a = open(1);
        a.findViewById(R.id.btnMatch).performClick();
        MaterialDialog verify = (MaterialDialog) ShadowDialog.getLatestDialog();
        verify.getActionButton(DialogAction.POSITIVE).performClick();
        Intent signup = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // Mode 2 opens the sign-up screen for the email that is not yet verified.
        assertEquals(2, signup.getIntExtra("ACTIVITY_MODE", 0));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the join is stopped before any request, so /join is never called.
        shadowOf(cm).setDefaultNetworkActive(false);
        a.findViewById(R.id.btnMatch).performClick();
        assertEquals(a.getString(R.string.dialog_no_internet_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(s.last("/join"));
        assertEquals(100, account.balance);
    }

    @Test
    public void unauthorizedLogsOut() throws Exception {
        signIn(100, "1");
        MatchActivity a = open(1);
        // The key is invalidated only after the match has loaded, so it is the join request that
        // gets refused and leads to the logout.
        account.password = "changed elsewhere";
        a.findViewById(R.id.btnMatch).performClick();
        Stand.assertLoggedOut(a);
        assertEquals(100, account.balance);
    }
}
