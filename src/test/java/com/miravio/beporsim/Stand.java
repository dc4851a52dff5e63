package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import beporsim.server.StubServer;

/**
 * The tests' one helper: a fresh server stand-in with the app pointed at it, a wait that idles
 * the main looper until a condition holds, a signed-in user, settings rows, and the 401 logout check.
 */
public final class Stand {

    private static StubServer server;

    private Stand() {
    }

    public static StubServer server() throws Exception {
        if (server != null) server.stop();
        server = StubServer.start();
        String url = server.baseUrl();
        AppController.apiUrls = new String[]{url, url, url};
        AppController.currentBaseUrl = url;
        AppController.currentUrlIndex = 0;
        return server;
    }

    /** Idles the main looper (with the clock moving) until the condition holds, for at most 10 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * A signed-in user as LoginActivity leaves one: the stand-in's account, settings rows 1 email,
     * 2 password, 3 name, 4 mobile, 8 userId, 18 login, and prefs "beporsim" isUserSigned and email.
     */
    public static StubServer.Account signIn(StubServer s, String email, String mobile, String password, String name) {
        StubServer.Account account = s.addAccount(email, mobile, password, name);
        setting(1, email);
        setting(2, password);
        setting(3, name);
        setting(4, mobile);
        setting(8, account.id);
        setting(18, "true");
        RuntimeEnvironment.getApplication().getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit()
                .putBoolean("isUserSigned", true).putString("email", email).commit();
        return account;
    }

    /** Writes settings row id (adds it or updates it). */
    public static void setting(int id, String value) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        if (db.getSettingById2(id) == null) db.addSetting2(new Setting(id, "s" + id, value));
        else db.updateSetting2(new Setting(id, "s" + id, value));
        db.close();
    }

    /** The value of settings row id, or null when there is none. */
    public static String setting(int id) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Setting setting = db.getSettingById2(id);
        db.close();
        return setting == null ? null : setting.getValue();
    }

    /** After a 401 the app waits 1.5 s, clears its data and restarts at WelcomeActivity. */
    public static void assertLoggedOut(Activity activity) throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(setting(1));
        assertFalse(activity.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getBoolean("isUserSigned", true));
    }
}
