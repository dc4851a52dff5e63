package com.miravio.beporsim;

import static com.miravio.beporsim.Stand.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.fragment.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import beporsim.server.StubServer;
import beporsim.server.VoteRoutes;

/**
 * Each test runs the app against a StubServer started through Stand.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StubServer s;
    private StubServer.Account account;
    private Activity activity;
    private SettingFragment fragment;

    /** A signed-in user (settings rows as LoginActivity writes them), then the account screen. */
    private void open(int[] ids, String[] values) throws Exception {
        // Each call starts from a new server and a new sign-in.
        s = Stand.server();
        account = Stand.signIn(s, "sara@example.com", "09120000000", "secret1", "Sara");
        // ids and values pair by index, so both arrays must be the same length.
        for (int i = 0; i < ids.length; i++) Stand.setting(ids[i], values[i]);
        // setup() takes the activity through create, start and resume, so the fragment and its
        // list exist on return.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.flAccount);
    }

    private void open() throws Exception {
        open(new int[0], new String[0]);
    }

    /** Taps the row of the preference with the key, as a user does. */
    private void tap(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Runs the work the click posted, such as showing a dialog, before the caller
                // looks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Also fails when the screen leaves the row out, as it does with the reminder rows above
        // M.
        throw new AssertionError("no row " + key);
    }

    /** The latest dialog if it is a MaterialDialog (not the progress dialog), else null. */
    private MaterialDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof MaterialDialog ? (MaterialDialog) latest : null;
    }

    private void positive(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int res) {
        return activity.getString(res);
    }

    @Test
    public void changeName() throws Exception {
        open();
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard.pause(); // the account screen is in front
        tap("preferenceChangeName");
        MaterialDialog dialog = dialog();
        assertEquals("Sara", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("Sara Ahmadi");
        positive(dialog);
        // The new name reaches setting row 3 only after the server answers, so the test waits for
        // it.
        Stand.until(() -> "Sara Ahmadi".equals(setting(3)));
        assertEquals("Sara Ahmadi", account.name);
        assertEquals("Sara Ahmadi", fragment.findPreference("preferenceChangeName").getSummary().toString());

        dashboard.resume(); // back on the dashboard, its drawer has the new name
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sara Ahmadi", ((TextView) dashboard.get().findViewById(R.id.tvDrawerName)).getText().toString());
    }

    @Test
    public void shortOrBlankNameIsRefused() throws Exception {
        open();
        tap("preferenceChangeName");
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText("");
        // An empty name leaves the button disabled. Two letters, or only spaces, pass the dialog
        // but are refused with their own toasts, and no update request is sent.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("ab");
        positive(dialog);
        assertEquals(text(R.string.wrong_name_limit), ShadowToast.getTextOfLatestToast());
        tap("preferenceChangeName");
        dialog = dialog();
        dialog.getInputEditText().setText("    ");
        positive(dialog);
        assertEquals(text(R.string.wrong_name_space), ShadowToast.getTextOfLatestToast());
        assertNull(s.last("/user/update"));
        assertEquals("Sara", setting(3));
    }

    private void changePassword(String current, String new1, String new2) {
        tap("preferenceChangePassword");
        MaterialDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etLayotDialogChangePasswordCurrent)).setText(current);
        ((EditText) dialog.findViewById(R.id.etLayotDialogChangePasswordNew1)).setText(new1);
        ((EditText) dialog.findViewById(R.id.etLayotDialogChangePasswordNew2)).setText(new2);
        positive(dialog);
    }

    @Test
    public void changePasswordTwice() throws Exception {
        open();
        changePassword("secret1", "secret2", "secret2");
        Stand.until(() -> text(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret2", account.password);
        assertEquals("secret2", setting(2));
        // Without the reset, the second wait could pass on the first toast.
        ShadowToast.reset();
        changePassword("secret2", "secret3", "secret3");
        Stand.until(() -> text(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret3", account.password);
        assertEquals("secret3", setting(2));
    }

    @Test
    public void badPasswordFieldsAreRefused() throws Exception {
        open();
        // The three cases in the order checked are a wrong current password, a new one of three
        // letters, and two new ones that differ. None of them reaches the server.
        changePassword("wrong", "secret2", "secret2");
        assertEquals(text(R.string.wrong_current_pass), ShadowToast.getTextOfLatestToast());
        changePassword("secret1", "abc", "abc");
        assertEquals(text(R.string.wrong_password_limit), ShadowToast.getTextOfLatestToast());
        changePassword("secret1", "secret2", "secret9");
        assertEquals(text(R.string.passwords_not_equal), ShadowToast.getTextOfLatestToast());
        assertNull(s.last("/user/password"));
        assertEquals("secret1", account.password);
    }

    @Test
    public void skippedPackagesAndUnskip() throws Exception {
        open();
        VoteRoutes v = VoteRoutes.of(s);
        v.addPackage(12, "Food");
        v.addPackage(15, "Cars");
        // TreeSet keeps 12 before 15, so Food is the first item.
        v.skipped.put(account.id, new TreeSet<>(Arrays.asList(12, 15)));
        tap("preferenceSkip");
        // The list comes from the server. A non-null items list tells the list dialog apart from a
        // message dialog.
        Stand.until(() -> dialog() != null && dialog().getItems() != null);
        MaterialDialog list = dialog();
        assertEquals(2, list.getItems().size());
        assertTrue(list.getItems().get(0).toString().contains("Food"));
        list.setSelectedIndices(new Integer[]{0});
        positive(list);
        // Waits for the result message to replace the list.
        Stand.until(() -> dialog() != null && dialog() != list);
        // The chosen ids go as one bracketed list in the package parameter.
        assertEquals("[12]", s.last("/uskip").get("package"));
        assertEquals("1 package(s) returned", dialog().getContentView().getText().toString());
        tap("preferenceSkip");
        // Only Cars is still skipped, so the list has one item.
        Stand.until(() -> dialog() != null && dialog().getItems() != null && dialog().getItems().size() == 1);
        assertTrue(dialog().getItems().get(0).toString().contains("Cars"));
        v.skipped.get(account.id).clear();
        tap("preferenceSkip");
        // An empty skipped set gives a message dialog with no items.
        Stand.until(() -> dialog() != null && dialog().getItems() == null);
        assertEquals(text(R.string.no_skipped_package), dialog().getContentView().getText().toString());
    }

    @Test
    public void hiddenCardsAreShownAgain() throws Exception {
        // Setting row 24 holds the hidden cards as a JSON array.
        open(new int[]{24}, new String[]{"[\"pkgA\",\"pkgB\"]"});
        tap("preferenceHiddenCards");
        MaterialDialog list = dialog();
        assertEquals(2, list.getItems().size());
        list.setSelectedIndices(new Integer[]{0});
        positive(list);
        assertEquals("[\"pkgB\"]", setting(24));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        tap("preferenceHiddenCards");
        // Showing the last card again empties the row, so the next tap finds nothing to list.
        dialog().setSelectedIndices(new Integer[]{0});
        positive(dialog());
        tap("preferenceHiddenCards");
        assertEquals(text(R.string.no_hidden_cards), dialog().getContentView().getText().toString());
    }

    @Test
    public void reminderPeriods() throws Exception {
        // the rows exist up to Android 6 (the code removes them above M); the spin row also needs row 21 true
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set by reflection for this test only. The finally block puts the real value
        // back for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            open(new int[]{21}, new String[]{"true"});
            tap("preferenceNotification");
            // Index 2 stores a period of 7. Below, index 1 of the spin list stores 2.
            dialog().setSelectedIndex(2);
            positive(dialog());
            assertEquals(7, SettingFragment.getNotificationPeriod(activity));
            assertEquals(activity.getResources().getStringArray(R.array.account_list_notification_array)[2],
                    fragment.findPreference("preferenceNotification").getSummary().toString());
            tap("preferenceSpin");
            dialog().setSelectedIndex(1);
            positive(dialog());
            assertEquals(2, SettingFragment.getSpinNotificationPeriod(activity));
            assertEquals(activity.getResources().getStringArray(R.array.account_list_spin_array)[1],
                    fragment.findPreference("preferenceSpin").getSummary().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void newsletterOnAndOff() throws Exception {
        open();
        SwitchPreference newsletter = (SwitchPreference) fragment.findPreference("preferenceNewsletter");
        assertFalse(newsletter.isChecked());
        tap("preferenceNewsletter");
        // Setting row 29 holds the switch as "1" or "0", and the server field follows it.
        Stand.until(() -> "1".equals(setting(29)));
        assertTrue(newsletter.isChecked());
        assertEquals("1", account.fields.get("newsletter"));
        tap("preferenceNewsletter");
        Stand.until(() -> "0".equals(setting(29)));
        assertFalse(newsletter.isChecked());
        assertEquals("0", account.fields.get("newsletter"));
        // the server out of reach: the switch goes back
        s.stop();
        tap("preferenceNewsletter");
        Stand.until(() -> text(R.string.error_communicating).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed request the switch is off again and row 29 keeps "0".
        assertFalse(newsletter.isChecked());
        assertEquals("0", setting(29));
    }

    @Test
    public void aboutNeedsADoubleTap() throws Exception {
        open();
        // One tap shows nothing. Waiting 2.5 s lets that tap lapse, so the next single tap shows
        // nothing either. Only the two quick taps that follow open the dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        tap("preferenceAbout");
        assertEquals(before, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        tap("preferenceAbout");
        assertEquals(before, ShadowDialog.getLatestDialog());
        tap("preferenceAbout");
        MaterialDialog about = dialog();
        assertTrue(about.isShowing());
        // The logo opens the site in a browser.
        about.findViewById(R.id.ivDialogAboutLogo).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://studio.example", web.getDataString());
    }

    @Test
    public void emailRow() throws Exception {
        // verified at log-in: a check mark, and the row opens the change of email
        open();
        assertEquals("  ✓  sara@example.com", fragment.findPreference("preferenceEmail").getSummary().toString());
        tap("preferenceEmail");
        Intent change = shadowOf(activity).getNextStartedActivity();
        // Mode 5 with the change-email flag. The unverified case below opens mode 2.
        assertEquals(5, change.getIntExtra("ACTIVITY_MODE", 0));
        assertTrue(change.getBooleanExtra("ACTIVITY_MODE_CHANGE_EMAIL", false));

        // not verified: a cross, and the row opens the verification
        account.emailVerified = false;
        // Signs in again so the stored account is the unverified one, then opens a new screen that
        // reads it.
        Stand.signIn(account);
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.flAccount);
        assertEquals("  ✗  sara@example.com", fragment.findPreference("preferenceEmail").getSummary().toString());
        tap("preferenceEmail");
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("ACTIVITY_MODE", 0));
    }

    @Test
    public void unauthorizedLogsOut() throws Exception {
        open();
        // The server now refuses the stored password, so the next request is unauthorized. Logging
        // out also resets the notification period to 1.
        account.password = "changed elsewhere";
        tap("preferenceSkip");
        Stand.assertLoggedOut(activity);
        assertEquals(1, SettingFragment.getNotificationPeriod(activity));
    }
}
