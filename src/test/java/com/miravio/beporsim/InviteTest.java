package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.model.InviteItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import beporsim.server.BlogRoutes;
import beporsim.server.StubServer;

/**
 * Robolectric tests of InviteActivity and InviteListActivity against StubServer.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * The signed-in user's own address, which the email invite must refuse.
     */
    private static final String EMAIL = "ana@example.com";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A signed-in state as LoginActivity leaves it. */
    private static StubServer.Account signIn(StubServer s) throws Exception {
        return Stand.signIn(s, EMAIL, "09120000001", "secret1", "Ana");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the input dialog, so that the caller can wait for the next dialog that replaces it.
     */
    private static MaterialDialog inviteByEmail(InviteActivity invite, String email) {
        invite.findViewById(R.id.rlInviteEmail).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDialogInviteViaEmail)).setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** Job 2: the referral code, its copy and share actions, and an invitation by email. */
    @Test
    public void referralCodeShareCopyAndEmailInvite() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account ana = signIn(s);
        BlogRoutes.invite(ana, "bob@example.com", "1405/09/01");
        // Bob is registered as well as invited.
        s.addAccount("bob@example.com", "09120000002", "secret2", "Bob");
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        Stand.until(() -> invite.findViewById(R.id.rlInvite).getVisibility() == View.VISIBLE);

        String link = "https://quizsite.example/r/" + ana.id;
        assertEquals(link, text(invite, R.id.etInvitePublicLink));
        // The spaces make sure the number 100 stands alone in the description.
        assertTrue(text(invite, R.id.tvInviteDesc).contains(" 100 "));
        // One person invited out of a limit of 50.
        assertTrue(text(invite, R.id.tvInviteInvitedFriends).endsWith("\n(1/50)"));

        // a tap on the link copies it
        invite.findViewById(R.id.etInvitePublicLink).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(invite.getString(R.string.invite_copy), ShadowToast.getTextOfLatestToast());

        // share: a chooser over a text to send
        invite.findViewById(R.id.rlInviteSocial).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        // The share action starts a chooser that wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join me and get points: " + link, send.getStringExtra(Intent.EXTRA_TEXT));

        // by email: a bad address and one's own are refused before any request
        inviteByEmail(invite, "carol@example");
        assertEquals(invite.getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        inviteByEmail(invite, EMAIL);
        assertEquals(invite.getString(R.string.cannot_invite_your_self), ShadowToast.getTextOfLatestToast());
        assertNull(s.last("/invite"));
        // an address invited before is refused by the server, which says why
        inviteByEmail(invite, "bob@example.com");
        // The server's own message is shown in the toast as it is.
        Stand.until(() -> "bob@example.com was invited already.".equals(ShadowToast.getTextOfLatestToast()));

        MaterialDialog asked = inviteByEmail(invite, "carol@example.com");
        Stand.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != asked);
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("An invitation was sent to carol@example.com.", done.getContentView().getText().toString());
        // The invites are now Bob's from before and the new one for Carol.
        assertEquals(2, BlogRoutes.invitesOf(ana).size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), BlogRoutes.invitesOf(ana).get(1).getString("date"));

        // OK reopens the screen with the new count
        done.getActionButton(DialogAction.POSITIVE).performClick();
        // The screen finishes and starts itself again, so that the invited count is reloaded.
        assertTrue(invite.isFinishing());
        Intent again = shadowOf(invite).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), again.getComponent().getClassName());
    }

    /** Job 2: the invited people, a page at a time, and a tap that switches a row between name and email. */
    @Test
    public void invitedListLoadMoreAndTap() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account ana = signIn(s);
        // Twelve invites, of which only f1 and f11 have registered.
        for (int i = 1; i <= 12; i++) BlogRoutes.invite(ana, "f" + i + "@example.com", "1405/09/" + (10 + i));
        s.addAccount("f1@example.com", "09120000011", "x", "Friend 1");
        s.addAccount("f11@example.com", "09120000021", "x", "Friend 11");

        Intent intent = new Intent(app(), InviteListActivity.class).putExtra("invited", "12").putExtra("registered", "2");
        InviteListActivity list = Robolectric.buildActivity(InviteListActivity.class, intent).setup().get();
        // The title shows invited minus registered: 12 - 2 = 10.
        assertEquals("Registered: 2 Invited: 10", text(list, R.id.tvInviteListTitle2));
        ListView listView = list.findViewById(R.id.lvInviteList);
        View more = list.findViewById(R.id.btnLoadMore);
        // The adapter count is one more than the invites loaded: 11 after a first page of 10, and
        // 13 after all 12.
        Stand.until(() -> more.getVisibility() == View.VISIBLE && listView.getAdapter().getCount() == 11);
        assertEquals("10", s.last("/referrals").get("limit"));

        more.performClick();
        Stand.until(() -> listView.getAdapter().getCount() == 13);
        // The second page starts at offset 10. Load more hides once no invites are left.
        assertEquals("10", s.last("/referrals").get("from"));
        assertEquals(View.GONE, more.getVisibility());

        // rows of the first and the second page: the name, and after a tap the same person's email
        InviteItem first = (InviteItem) listView.getAdapter().getItem(0);
        InviteItem eleventh = (InviteItem) listView.getAdapter().getItem(10);
        assertEquals("Friend 1", first.getEmail());
        // Each tap switches a registered friend's row between the name and the email.
        listView.performItemClick(null, 0, 0);
        assertEquals("f1@example.com", first.getEmail());
        listView.performItemClick(null, 0, 0);
        assertEquals("Friend 1", first.getEmail());
        listView.performItemClick(null, 10, 10);
        assertEquals("f11@example.com", eleventh.getEmail());
        // A newly built row shows the switched value, not the name.
        View row = listView.getAdapter().getView(10, null, listView);
        assertEquals("f11@example.com", ((TextView) row.findViewById(R.id.tvListviewInvitesEmail)).getText().toString());

        // an unregistered friend has no name: the email stays
        listView.performItemClick(null, 11, 11);
        assertEquals("f12@example.com", ((InviteItem) listView.getAdapter().getItem(11)).getEmail());
    }

    /** Job 3: a key the server no longer knows (401) logs out to WelcomeActivity with the data cleared. */
    @Test
    public void unauthorizedLogsOut() throws Exception {
        StubServer s = Stand.server();
        // Changing the password on the server makes the app's stored key unknown to it.
        signIn(s).password = "changed";
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        Stand.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent welcome = shadowOf(app()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // CLEAR_TASK removes the signed-in screens behind WelcomeActivity.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(Stand.setting(1));
        assertFalse(app().getSharedPreferences("beporsim", Context.MODE_PRIVATE).getBoolean("isUserSigned", true));

        // the invite list does the same
        signIn(Stand.server()).password = "changed";
        Intent intent = new Intent(app(), InviteListActivity.class).putExtra("invited", "1").putExtra("registered", "0");
        Robolectric.buildActivity(InviteListActivity.class, intent).setup();
        Stand.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(Stand.setting(2));
    }
}
