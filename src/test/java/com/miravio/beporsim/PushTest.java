package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.miravio.beporsim.notification.NotificationService;
import com.miravio.beporsim.notification.SpinNotificationService;
import com.miravio.beporsim.software.SoftwareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import beporsim.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private void period(String name, int days) {
        app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putInt(name, days).commit();
    }

    /** Fires the one scheduled alarm and returns the notifications shown after it. */
    private List<Notification> fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void reminderAlarmsFollowTheChosenPeriodsAndNotify() {
        // The reminder: every day by default, every week when chosen, none when off.
        NotificationService.setRecurringAlarm(app);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        period("notificationPeriod", 7);
        NotificationService.setRecurringAlarm(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        List<Notification> shown = fire();
        assertEquals(app.getString(R.string.reminder_notification_title), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.miravio.beporsim.SplashScreenActivity", opens(shown.get(0)));
        period("notificationPeriod", 0);
        NotificationService.setRecurringAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());

        // The spin reminder: off by default, every 3 days when chosen; it opens the wheel game.
        SpinNotificationService.setSpinAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
        period("spinNotificationPeriod", 3);
        SpinNotificationService.setSpinAlarm(app);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        shown = fire();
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
        db.addSetting2(new Setting(1, "email", "ana@mail.example"));
        db.addSetting2(new Setting(2, "password", "secret1"));
        db.addSetting2(new Setting(25, "softwareSync", "0"));

        SoftwareService.scheduleDailyAlarm(app);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        fire();
        Setting sync = db.getSettingById2(25);
        sync.setValue("1");
        db.updateSetting2(sync);
        SoftwareService.scheduleDailyAlarm(app);
        fire();
        Stand.until(() -> account.fields.containsKey("apps"));
        assertTrue(account.fields.get("apps").contains(app.getPackageName()));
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
