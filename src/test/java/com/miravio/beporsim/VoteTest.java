package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.PackageItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import beporsim.server.StubServer;
import beporsim.server.VoteRoutes;

@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    /** A signed-in person as LoginActivity leaves one (Stand.signIn) with balance 0, on an emptied database. */
    static StubServer.Account signIn(StubServer s) throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Emptying the tables keeps anything stored before from deciding the package state.
        db.deleteAllTables();
        db.close();
        return Stand.signIn(s, "ali@example.com", "09120000000", "secret1", "Ali");
    }

    private static VoteActivity open(int packageId) throws Exception {
        // Only dialogs shown after this count, so an older MaterialDialog does not end the wait.
        int shown = ShadowDialog.getShownDialogs().size();
        VoteActivity activity = Robolectric.buildActivity(VoteActivity.class,
                new Intent().putExtra(VoteActivity.packageIdExtra, packageId)).setup().get();
        // A refused package shows a dialog and no page, so either one ends the wait.
        Stand.until(() -> page(activity) != null || ShadowDialog.getShownDialogs().stream().skip(shown)
                .anyMatch(d -> d instanceof MaterialDialog));
        return activity;
    }

    /** The last MaterialDialog shown. */
    private static MaterialDialog dialog() {
        MaterialDialog last = null;
        // The loop keeps the last MaterialDialog in shown order.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MaterialDialog) last = (MaterialDialog) d;
        return last;
    }

    /** The view of the pager's page in sight. */
    private static View page(VoteActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // votePager is static on VoteActivity; the adapter check keeps a pager left without an
            // adapter from counting.
            if (f.getUserVisibleHint() && f.getView() != null && VoteActivity.votePager.getAdapter() != null) return f.getView();
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((android.widget.TextView) page.findViewById(id)).getText().toString();
    }

    private static CheckBox answer(View page, int i) {
        // The answer checkboxes are the children of llViewpagerVoteAnswers, in the order they were
        // given.
        return (CheckBox) ((ViewGroup) page.findViewById(R.id.llViewpagerVoteAnswers)).getChildAt(i);
    }

    @Test
    public void votingAPackageGivesItsPoints() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = signIn(s);
        VoteRoutes.Pkg pkg = VoteRoutes.of(s).addPackage(7, "Food");
        pkg.about = "About food";
        pkg.point = 30;
        // The two numbers after the text are the fewest and most answers, as the toasts below
        // show: (1, 1) and then (1, 2).
        pkg.question("Favourite food?", 1, 1, new Object[]{"Pizza", 0, 0}, new Object[]{"Rice", 0, 3});
        pkg.question("Sports you play?", 1, 2, new Object[]{"Football", 0, 0}, new Object[]{"Tennis", 0, 0},
                new Object[]{"Swimming", 0, 0}, new Object[]{"None", 1, 4});
        pkg.question("Do you drive?", 1, 1, new Object[]{"Yes", 0, 0}, new Object[]{"No", 0, 0});
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        PackageItem stored = new PackageItem();
        // A local copy of package 7 with status 1 must exist, because its uStatus is checked after
        // voting.
        stored.setSid(7);
        stored.setStatus(1);
        db.addPackage(stored);
        db.close();

        VoteActivity activity = open(7);
        View description = page(activity);
        assertEquals("Package Food", text(description, R.id.tvViewpagerVoteTitle));
        assertEquals("30 points", text(description, R.id.tvViewpagerVotePoint));
        assertEquals("3 questions", text(description, R.id.tvViewpagerVoteQuestions));
        assertEquals("About food", text(description, R.id.tvViewpagerVoteDesc));
        description.findViewById(R.id.btnViewpagerVote).performClick();

        // Question 1: one answer at most, and one is needed.
        View first = page(activity);
        assertEquals("Favourite food?", text(first, R.id.tvViewpagerVoteQuestion));
        first.findViewById(R.id.btnViewpagerVoteNext).performClick();
        assertEquals("Please choose at least 1 answers.", ShadowToast.getTextOfLatestToast());
        // Without an answer the pager stays on page 1, the first question.
        assertEquals(1, VoteActivity.votePager.getCurrentItem());
        answer(first, 1).performClick();
        answer(first, 0).performClick();
        // On a one-answer question, a new choice replaces the old one.
        assertFalse(answer(first, 1).isChecked());
        first.findViewById(R.id.btnViewpagerVoteNext).performClick();

        // Question 2: two at most; "None" is exclusive and leads past question 3.
        View second = page(activity);
        assertEquals("Sports you play?", text(second, R.id.tvViewpagerVoteQuestion));
        answer(second, 0).performClick();
        answer(second, 1).performClick();
        answer(second, 2).performClick();
        // A third choice beyond the limit of 2 is refused and stays unchecked.
        assertFalse(answer(second, 2).isChecked());
        assertEquals("You can choose at most 2 answers.", ShadowToast.getTextOfLatestToast());
        answer(second, 3).performClick();
        assertFalse(answer(second, 0).isChecked() || answer(second, 1).isChecked());
        second.findViewById(R.id.btnViewpagerVoteNext).performClick();

        // The points page sends the answers and shows the points that come back.
        assertEquals(4, VoteActivity.votePager.getCurrentItem());
        Stand.until(() -> {
            // A new helper is opened and closed on every poll, so each check reads the stored
            // value afresh.
            DatabaseHelper helper = new DatabaseHelper(activity);
            String balance = helper.getSettingById(10).getValue();
            helper.close();
            return balance.equals("30");
        });
        assertEquals("30 points", text(page(activity), R.id.tvViewpagerVotePointValue));
        StubServer.Call call = s.last("/answers");
        assertEquals("7", call.get("package"));
        assertEquals("Package: Food 30", Stand.lastMove(account));
        // The ids join the package, question and answer positions: 71/711 is Pizza, the first
        // answer of question 1, and 72/724 is None, the fourth answer of question 2; question 3 is
        // absent.
        assertEquals(new JSONObject("{\"71\":[711],\"72\":[724]}").toString(), new JSONObject(call.get("answers")).toString());
        assertTrue(Integer.parseInt(call.get("time")) >= 0);
        db = new DatabaseHelper(activity);
        assertEquals("30", db.getSettingById(10).getValue());
        assertEquals(1, db.getPackageBySid(7).getUStatus());
        db.close();

        page(activity).findViewById(R.id.btnViewpagerVotePoint).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoPackageWaitsForTheVideoToEnd() throws Exception {
        StubServer s = Stand.server();
        signIn(s);
        VoteRoutes.Pkg pkg = VoteRoutes.of(s).addPackage(8, "Clip");
        pkg.mediaType = "video";
        pkg.media = "http://127.0.0.1/clip.mp4";
        pkg.question("Did you like it?", 1, 1, new Object[]{"Yes", 0, 0}, new Object[]{"No", 0, 0});

        ActivityController<VoteActivity> screen = Robolectric.buildActivity(VoteActivity.class,
                new Intent().putExtra(VoteActivity.packageIdExtra, 8)).setup();
        VoteActivity activity = screen.get();
        Stand.until(() -> page(activity) != null);
        View description = page(activity);
        Button start = description.findViewById(R.id.btnViewpagerVote);
        View player = description.findViewById(R.id.playerViewPagerVoteVideo);
        View frame = description.findViewById(R.id.clViewpagerVoteMediaFrame);
        assertEquals(activity.getString(R.string.vote_watch_video), start.getText().toString());
        // The wait lets the player load the 5-second clip before the button is pressed.
        Stand.until(() -> "00:05".equals(text(description, R.id.bp_duration_reverse)));
        start.performClick();
        // Pressing start before the video ends does not leave the description page.
        assertEquals(0, VoteActivity.votePager.getCurrentItem());

        // The app goes to the background and comes back: the video still plays to its end.
        screen.pause().stop().restart().start().resume();
        description.findViewById(R.id.exo_play).performClick();
        Stand.until(() -> "00:03".equals(text(description, R.id.bp_duration_reverse)));
        description.findViewById(R.id.exo_fullscreen_button).performClick();
        // Full screen moves the player out of its frame.
        assertNotSame(frame, player.getParent());

        // At the end the player leaves full screen and the start button works.
        Stand.until(() -> activity.getString(R.string.vote_start).equals(start.getText().toString()));
        // At the end of the video the player is back in its frame.
        assertSame(frame, player.getParent());
        start.performClick();
        assertEquals(1, VoteActivity.votePager.getCurrentItem());
    }

    @Test
    public void leavingAndRefusedPackagesShowTheirDialogs() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = signIn(s);
        VoteRoutes v = VoteRoutes.of(s);
        v.addPackage(1, "Food").question("Favourite food?", 1, 1, new Object[]{"Pizza", 0, 0});
        v.addPackage(2, "Sport").question("Sports?", 1, 1, new Object[]{"Football", 0, 0});
        v.addPackage(3, "Cars").type = 2;
        // Package 2 is marked as answered by this account, which gives the code 26 case.
        v.answered.put(account.id, new HashSet<>(Arrays.asList(2)));

        // Leaving in the middle asks first.
        VoteActivity voting = open(1);
        page(voting).findViewById(R.id.btnViewpagerVote).performClick();
        voting.onBackPressed();
        MaterialDialog confirm = dialog();
        assertEquals(voting.getString(R.string.vote_back_dialog_desc), confirm.getContentView().getText().toString());
        // Back in the middle of a vote only asks, and the screen closes on the positive button.
        assertFalse(voting.isFinishing());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(voting.isFinishing());

        // 26: already answered; the answered list is fetched again.
        VoteActivity answered = open(2);
        MaterialDialog dialog = dialog();
        assertEquals(answered.getString(R.string.archive_answered_error), dialog.getContentView().getText().toString());
        Stand.until(() -> s.last("/upackages") != null);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(answered.isFinishing());

        // 27: a level-2 package while level-1 packages wait.
        VoteActivity locked = open(3);
        dialog = dialog();
        assertEquals(locked.getString(R.string.archive_locked_error), dialog.getContentView().getText().toString());

        // With the dialog closed by Back, the empty screen is left by Back or the toolbar's back.
        dialog.cancel();
        locked.onBackPressed();
        assertTrue(locked.isFinishing());
        VoteActivity lockedAgain = open(3);
        dialog().cancel();
        shadowOf(lockedAgain).clickMenuItem(R.id.action_back);
        assertTrue(lockedAgain.isFinishing());
    }
}
