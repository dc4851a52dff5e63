package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.fragment.ArchiveFragment;
import com.miravio.beporsim.model.PackageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

import beporsim.server.StubServer;
import beporsim.server.VoteRoutes;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Waits for either the content or the error layout, then for the current tab's list.
     */
    private static ArchiveActivity open(Intent intent) throws Exception {
        final ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        Stand.until(() -> activity.findViewById(R.id.rlArchive).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.rlArchiveError).getVisibility() == View.VISIBLE);
        Stand.until(() -> list(activity, ((ViewPager) activity.findViewById(R.id.pagerArchive)).getCurrentItem()) != null);
        return activity;
    }

    /** The list of the archive tab at the position, once the pager has built it. */
    private static ListView list(ArchiveActivity activity, int position) {
        // The pager builds tab fragments lazily. Each is found by its "position" argument and
        // counts only once its view exists.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ArchiveFragment && f.getView() != null
                    && f.getArguments().getInt("position") == position) {
                return (ListView) f.getView().findViewById(R.id.lvFragmentArchive);
            }
        }
        return null;
    }

    private static String title(ListView list) {
        // The title lives in the list's grandparent layout, not in the list.
        return ((TextView) ((View) list.getParent().getParent()).findViewById(R.id.tvFragmentArchiveTitle))
                .getText().toString();
    }

    @Test
    public void archiveFillsTheTabsAndOpensAPackage() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = VoteTest.signIn(s);
        VoteRoutes v = VoteRoutes.of(s);
        v.addPackage(1, "Food");
        v.addPackage(2, "Sport");
        // Type 2 makes Cars a level-2 package, locked here because Food is still unanswered.
        v.addPackage(3, "Cars").type = 2;
        v.answered.put(account.id, new HashSet<>(java.util.Arrays.asList(2)));

        ArchiveActivity activity = open(new Intent());

        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The local database mirrors the split: 1 and 3 unanswered, 2 answered.
        assertEquals(2, db.getUnansweredPackages().size());
        List<PackageItem> answered = db.getAnsweredPackages();
        assertEquals(1, answered.size());
        assertEquals(2, answered.get(0).getSid());
        db.close();

        // Something is unanswered: the first tab stays; it lists 1 and 3, the last one locked.
        ViewPager pager = activity.findViewById(R.id.pagerArchive);
        assertEquals(0, pager.getCurrentItem());
        ListView unanswered = list(activity, 0);
        assertEquals("2 unanswered packages", title(unanswered));
        assertEquals(1, list(activity, 1).getAdapter().getCount());
        // The packages have no icon (the text null): no image is loaded for the row.
        View row = unanswered.getAdapter().getView(0, null, unanswered);
        assertNull(((ImageView) row.findViewById(R.id.ivDashboardAvatar)).getDrawable());

        // The row order is not fixed, so the locked row's index is worked out.
        int locked = ((PackageItem) unanswered.getAdapter().getItem(0)).getSid() == 3 ? 0 : 1;
        // A null view is enough because the listener goes by position.
        unanswered.performItemClick(null, locked, locked);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.archive_locked_error), dialog.getContentView().getText().toString());
        dialog.dismiss();

        unanswered.performItemClick(null, 1 - locked, 1 - locked);
        Intent vote = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
        assertEquals(1, vote.getIntExtra(VoteActivity.packageIdExtra, -1));

        // The answered tab refuses its package.
        pager.setCurrentItem(1);
        Stand.until(() -> list(activity, 1) != null);
        list(activity, 1).performItemClick(null, 0, 0);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.archive_answered_error), dialog.getContentView().getText().toString());
    }

    @Test
    public void skippingAPackageMovesItAndNothingUnansweredShowsTheLastTab() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = VoteTest.signIn(s);
        VoteRoutes v = VoteRoutes.of(s);
        v.addPackage(1, "Food");
        v.addPackage(3, "Cars").type = 2;
        v.answered.put(account.id, new HashSet<>(java.util.Arrays.asList(1)));

        ArchiveActivity activity = open(new Intent());
        ListView unanswered = list(activity, 0);
        assertEquals(1, unanswered.getAdapter().getCount());

        // A level-2 package, unlocked now: a long press offers to skip it.
        unanswered.getOnItemLongClickListener().onItemLongClick(unanswered, null, 0, 0);
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getItems().size());
        // Picks the second item, the skip, by calling the dialog's selection handler directly.
        choice.onItemSelected(choice, new View(activity), 1, choice.getItems().get(1), false);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getContentView().getText().toString().contains("Cars"));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // Waits for the skip request, the second load of /packages that follows it, and the
        // emptied list.
        Stand.until(() -> s.last("/skip") != null && s.calls.stream().filter(c -> c.path.equals("/packages")).count() == 2
                && list(activity, 0) != null && list(activity, 0).getAdapter().getCount() == 0);
        assertEquals("3", s.last("/skip").get("package"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MaterialDialog
                && ((MaterialDialog) d).getContentView().getText().toString().equals("The package was skipped")));

        // Nothing is left to answer (a skipped package still counts as unanswered): the last tab.
        v.packages.remove(3);
        ArchiveActivity again = open(new Intent());
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pagerArchive)).getCurrentItem());

        // A tab asked for by the intent wins.
        ArchiveActivity asked = open(new Intent().putExtra(ArchiveActivity.selectedTabExtra, 1));
        assertEquals(1, ((ViewPager) asked.findViewById(R.id.pagerArchive)).getCurrentItem());
    }

    @Test
    public void archiveErrorsAndLogout() throws Exception {
        StubServer s = Stand.server();
        VoteTest.signIn(s);
        VoteRoutes.of(s).addPackage(1, "Food");

        // The server away: the error layout, whose button tries again.
        s.stop();
        ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        Stand.until(() -> activity.findViewById(R.id.rlArchiveError).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_communicating), ShadowToast.getTextOfLatestToast());

        // A new server that knows only another account, so the stored one is refused.
        StubServer back = Stand.server();
        VoteRoutes.of(back).addPackage(1, "Food");
        StubServer.Account stranger = back.addAccount("x@example.com", "0912", "other", "X");
        assertNotNull(stranger);
        // The stored account is unknown here: 401 logs out to the welcome screen with the data gone.
        activity.findViewById(R.id.btnArchiveError).performClick();
        Stand.until(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(WelcomeActivity.class.getName());
        });
        DatabaseHelper db = new DatabaseHelper(activity);
        assertEquals(null, db.getSettingById(1));
        db.close();
        // The default of true makes a missing key fail the check; only a stored false passes.
        assertFalse(activity.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getBoolean("isUserSigned", true));
    }
}
