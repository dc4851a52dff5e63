package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import beporsim.server.BlogRoutes;
import beporsim.server.StubServer;
import beporsim.server.VoteRoutes;

/**
 * Robolectric tests of DashboardActivity's drawer and buttons for a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Set by signedIn(), which every test calls first.
     */
    private StubServer s;

    /** A user with 120 points, signed in through LoginActivity. */
    private StubServer.Account signedIn() throws Exception {
        s = Stand.server();
        StubServer.Account account = s.addAccount("sara@example.com", "09120000000", "secret1", "Sara");
        account.balance = 120;
        return Stand.signIn(account);
    }

    private static String count(RecyclerView rows, int row) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null.
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvDrawerItemCount))
                .getText().toString();
    }

    @Test
    public void dashboardOpensWithTheUsersDrawer() throws Exception {
        // (the signed-in start and the login that open it are StartTest's and AuthTest's)
        StubServer.Account account = signedIn();
        // two unanswered packages that the archive stores, and one invited friend that the invite screen caches
        VoteRoutes.of(s).addPackage(1, "Food");
        VoteRoutes.of(s).addPackage(2, "Sport");
        BlogRoutes.invite(account, "bob@example.com", "2026-12-01");
        // The archive and invite screens are opened and waited for first, so the counts they store
        // exist before the dashboard reads them.
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        Stand.until(() -> archive.findViewById(R.id.rlArchive).getVisibility() == View.VISIBLE);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        Stand.until(() -> invite.findViewById(R.id.rlInvite).getVisibility() == View.VISIBLE);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) dashboard.findViewById(R.id.dlDashboard);
        // The drawer opens from the end edge and starts closed.
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        dashboard.findViewById(R.id.btnDashboardMenu).performClick();
        Stand.until(() -> drawer.isDrawerOpen(GravityCompat.END));
        assertEquals("Sara", ((TextView) dashboard.findViewById(R.id.tvDrawerName)).getText().toString());
        assertEquals("09120000000", ((TextView) dashboard.findViewById(R.id.tvDrawerMobile)).getText().toString());
        RecyclerView rows = (RecyclerView) dashboard.findViewById(R.id.rvDrawer);
        assertEquals(6, rows.getAdapter().getItemCount());
        // Rows 0 to 2 count unanswered packages, points and invited friends: 2, 120 and 1.
        assertEquals("2 120 1", count(rows, 0) + " " + count(rows, 1) + " " + count(rows, 2));
    }

    /** Taps drawer row i and returns the screen it starts. */
    private Intent tapRow(DashboardActivity dashboard, int i) {
        RecyclerView rows = (RecyclerView) dashboard.findViewById(R.id.rvDrawer);
        rows.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Idled so any start queued by the tap has happened before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        signedIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(ArchiveActivity.class.getName(), tapRow(dashboard, 0).getComponent().getClassName());
        assertEquals(PointActivity.class.getName(), tapRow(dashboard, 1).getComponent().getClassName());
        assertEquals(InviteActivity.class.getName(), tapRow(dashboard, 2).getComponent().getClassName());

        RecyclerView rows = (RecyclerView) dashboard.findViewById(R.id.rvDrawer);
        // Row 3 opens the account screen for a result with REQUEST_ACCOUNT, so it is read from the
        // for-result record.
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowActivity.IntentForResult account = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), account.intent.getComponent().getClassName());
        assertEquals(DashboardActivity.REQUEST_ACCOUNT, account.requestCode);

        assertEquals("https://app.example/faq", tapRow(dashboard, 4).getDataString());

        Intent chooser = tapRow(dashboard, 5);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@app.example", email.getData().getSchemeSpecificPart());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Android V"));
    }

    @Test
    public void entriesOpenTheScreensNothingElseOpens() throws Exception {
        signedIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Buttons and screens pair by index. Both arrays must keep the same length and order.
        int[] buttons = {R.id.btnDashboardSpin, R.id.btnDashboardBlog, R.id.btnDashboardStats, R.id.btnDashboardMatches};
        Class<?>[] screens = {Spinner1Activity.class, BlogListActivity.class, StatsActivity.class, MatchesActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
