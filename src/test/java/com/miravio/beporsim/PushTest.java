package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.security.AesCipher;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.notification.GcmIntentService;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.notification.SpinNotificationService;
import com.miravio.beporsim.software.SoftwareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

import beporsim.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Periods are whole days kept in the "beporsim" preferences. commit() writes synchronously, so
     * the next scheduling call sees the new value.
     */
    private void period(String name, int days) {
        app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putInt(name, days).commit();
    }

    /** Fires the one scheduled alarm and returns the notifications shown after it. */
    private List<Notification> fire() {
        // Idling the main looper runs the work that the alarm's broadcast queued. The list
        // returned holds every notification shown so far, not only new ones.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A push as GCM delivers it: the receiver hands it to GcmIntentService, which handles it. */
    private List<Notification> push(String subject, String message, String link, String image, String isPrivate) throws Exception {
        // All values are strings; the image "null" means no picture.
        String data = new org.json.JSONObject().put("subject", subject).put("message", message).put("link", link)
                .put("image", image).put("private", isPrivate).toString();
        // Counted beforehand so the wait ends on a new notification.
        int before = shown().size();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the test builds and runs
        // GcmIntentService itself.
        Intent work = shadowOf(app).getNextStartedService();
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, work).create().startCommand(0, 1).get();
        Stand.until(() -> shadowOf(service).isStoppedBySelf());
        // Private pushes show no notification, so waiting for one would time out.
        if (isPrivate.equals("0")) Stand.until(() -> shown().size() > before);
        return shown();
    }

    private Notification titled(String title) {
        // Returns the first notification with this title, or null.
        for (Notification n : shown()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    private String link(String link) {
        PendingIntent tap = GcmIntentService.createLinkIntent(app, link);
        // createLinkIntent returns null when a tap should open nothing.
        if (tap == null) return null;
        Intent intent = shadowOf(tap).getSavedIntent();
        // An activity target becomes its short class name plus its extras with the Bundle[...]
        // wrapper stripped, e.g. ".VoteActivity{packageId=5}". An outside link becomes its data
        // string.
        return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName()
                + (intent.getExtras() == null ? "" : intent.getExtras().toString().replaceAll("^Bundle\\[(.*)\\]$", "$1"));
    }

    @Test
    public void pushesShowNotificationsWhoseTapOpensTheirLink() throws Exception {
        push("Quiz", "New package online", "app://dashboard", "null", "0");
        Notification text = titled("Quiz");
        assertEquals("New package online", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(".SplashScreenActivity", shadowOf(text.contentIntent).getSavedIntent().getComponent().getShortClassName());
        // An empty or short link still shows the push, and its tap opens the splash (no vote left
        // running by an earlier test).
        VoteActivity.isVoteRunning = false;
        push("No link", "Hello", "", "null", "0");
        assertEquals(".SplashScreenActivity", shadowOf(titled("No link").contentIntent).getSavedIntent().getComponent().getShortClassName());
        // A link with no "://" at all also falls back to the splash.
        assertEquals(".SplashScreenActivity", link("app"));

        File png = new File("src/main/res/drawable/guide1.png");
        push("Prize", "See the prize", "app://point", png.toURI().toString(), "0");
        Notification image = titled("Prize");
        assertNotNull(image.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Signed out: signup, login, else the splash; outside links as they are.
        assertEquals(".SignupActivity", link("app://signup"));
        assertEquals(".LoginActivity", link("app://login"));
        assertEquals(".SplashScreenActivity", link("app://stats"));
        assertEquals("https://app.example/news", link("https://app.example/news"));
        assertEquals("market://details?id=x", link("market://details?id=x"));
        // Signed in: the screen that the link names.
        app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putBoolean("isUserSigned", true).commit();
        String[][] links = {{"dashboard", ".DashboardActivity"}, {"account", ".AccountActivity"},
                {"invite", ".InviteActivity"}, {"stats", ".StatsActivity"}, {"matches", ".MatchesActivity"},
                {"iprofile", ".MoreInfoActivity"}, {"weblog", ".BlogListActivity"}, {"point", ".PointActivity"},
                {"email", ".SignupActivity{ACTIVITY_MODE=2}"}, {"package/5", ".VoteActivity{packageId=5}"},
                {"archive/2", ".ArchiveActivity{selectedTab=2}"}, {"match/12", ".MatchActivity{matchId=12}"},
                {"match/x", ".MatchActivity"}};
        for (String[] l : links) assertEquals(l[1], link("app://" + l[0]));
        // While a vote runs, a tap opens nothing.
        VoteActivity.isVoteRunning = true;
        try {
            assertNull(link("app://dashboard"));
            assertNull(link("other://x"));
        } finally {
            VoteActivity.isVoteRunning = false;
        }
    }

    @Test
    public void mobileVerifiedPushSignsInOnlyItsUser() throws Exception {
        StubServer.Account sara = Stand.signIn(Stand.server(), "sara@example.com", "09120000000", "secret1", "Sara");
        AesCipher cipher = new AesCipher(AesCipher.hash("bep0r30m-user").substring(0, 16));
        DatabaseHelper db = new DatabaseHelper(app);
        // An id with a character appended belongs to no one here, so the stored mobile (row 4)
        // stays and nothing is shown.
        String other = "{\"id\":\"" + Encryptor.encode(cipher.encrypt(sara.id + "8")) + "\",\"mobile\":\"09129999999\"}";
        // The message is the JSON in Base64, without line breaks.
        push("mobileverify", Base64.encodeToString(other.getBytes(), Base64.NO_WRAP), "app://dashboard", "null", "1");
        assertEquals("09120000000", db.getSettingById(4).getValue());
        assertTrue(shown().isEmpty());

        String mine = "{\"id\":\"" + Encryptor.encode(cipher.encrypt(sara.id)) + "\",\"mobile\":\"09121111111\"}";
        // Cleared so the matching push can be seen to set it again.
        app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putBoolean("isUserSigned", false).commit();
        push("mobileverify", Base64.encodeToString(mine.getBytes(), Base64.NO_WRAP), "app://dashboard", "null", "1");
        assertEquals("09121111111", db.getSettingById(4).getValue());
        assertTrue(app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getBoolean("isUserSigned", false));
        assertNotNull(titled(app.getString(R.string.signup_notification_mobileverify_subject)));
    }

    @Test
    public void reminderAlarmsFollowTheChosenPeriodsAndNotify() {
        // The reminder: every day by default, every week when chosen, none when off.
        NotificationService.setRecurringAlarm(app);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        period("notificationPeriod", 7);
        NotificationService.setRecurringAlarm(app);
        // Rescheduling replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        List<Notification> shown = fire();
        assertEquals(app.getString(R.string.reminder_notification_title), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.miravio.beporsim.SplashScreenActivity", opens(shown.get(0)));
        period("notificationPeriod", 0);
        NotificationService.setRecurringAlarm(app);
        // A period of 0 cancels the reminder.
        assertNull(alarms.peekNextScheduledAlarm());

        // The spin reminder: off by default, every 3 days when chosen; it opens the wheel game.
        SpinNotificationService.setSpinAlarm(app);
        // The reminder alarm was cancelled above, so no alarm at all means no spin alarm by
        // default.
        assertNull(alarms.peekNextScheduledAlarm());
        period("spinNotificationPeriod", 3);
        SpinNotificationService.setSpinAlarm(app);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        shown = fire();
        // fire() also lists the reminder shown earlier, hence two; their order is not assumed.
        assertEquals(2, shown.size());
        Notification spin = shown.get(0).extras.getString(Notification.EXTRA_TITLE).equals(app.getString(R.string.spin_notification_title)) ? shown.get(0) : shown.get(1);
        assertEquals(app.getString(R.string.spin_notification_title), spin.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.miravio.beporsim.Spinner1Activity", opens(spin));
    }

    @Test
    public void softwareReportReachesTheServerOnlyWhenSettingAsksForIt() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = s.addAccount("ana@mail.example", "09120000000", "secret1", "Ana");
        DatabaseHelper db = new DatabaseHelper(app);
        db.addSetting(new Setting(1, "email", "ana@mail.example"));
        db.addSetting(new Setting(2, "password", "secret1"));
        // Row 25 at "0" means the report is not sent.
        db.addSetting(new Setting(25, "softwareSync", "0"));

        SoftwareService.scheduleDailyAlarm(app);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        // This first fire, with sync off, must send nothing; the count below proves it.
        fire();
        Setting sync = db.getSettingById(25);
        sync.setValue("1");
        db.updateSetting(sync);
        SoftwareService.scheduleDailyAlarm(app);
        fire();
        Stand.until(() -> account.fields.containsKey("apps"));
        assertTrue(account.fields.get("apps").contains(app.getPackageName()));
        // Exactly one call: only the fire after row 25 became "1" reported.
        assertEquals(1, s.calls.stream().filter(c -> c.path.equals("/software")).count());
    }

    @Test
    public void debugScreenShowsItsTextOrTheFallback() {
        Intent intent = new Intent(app, DebugActivity.class).putExtra(DebugActivity.EXTRA_DEBUG, "status 7 at /vote");
        DebugActivity shown = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        assertEquals("status 7 at /vote", ((TextView) shown.findViewById(R.id.tvDebugInfo)).getText().toString());
        DebugActivity empty = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertEquals("Something is wrong", ((TextView) empty.findViewById(R.id.tvDebugInfo)).getText().toString());
    }
}
