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
import android.widget.EditText;

import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import beporsim.server.PointRoutes;
import beporsim.server.StubServer;

/**
 * The tests' one helper: a fresh server stand-in with the app pointed at it, a wait that idles
 * the main looper until a condition holds, a log-in through the app's own screen, settings rows, and the 401
 * logout check.
 */
public final class Stand {

    /**
     * Only one server runs at a time across tests.
     */
    private static StubServer server;

    private Stand() {
    }

    public static StubServer server() throws Exception {
        // The previous server is stopped before a new one starts.
        if (server != null) server.stop();
        server = StubServer.start();
        String url = server.baseUrl();
        // Every API URL points at this server, so switching to another index still reaches it. The
        // index is reset to the first.
        AppController.apiUrls = new String[]{url, url, url};
        AppController.currentBaseUrl = url;
        AppController.currentUrlIndex = 0;
        return server;
    }

    /** Idles the main looper (with the clock moving) until the condition holds, for at most 10 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, while the looper's clock moves 50 ms per round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Moving the clock lets delayed posts run, such as the 1.5 s logout delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short sleep gives background threads, such as network calls, time to finish.
            Thread.sleep(5);
        }
    }

    /**
     * Logs in as a person does: types the username (email or mobile) and password in LoginActivity, taps log in
     * and waits until it opens the dashboard.
     */
    public static void logIn(String username, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText(username);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The login screen finishes once the server accepts the login.
        until(login::isFinishing);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** The account signed in through LoginActivity; the app holds what it stores itself. */
    public static StubServer.Account signIn(StubServer.Account account) throws Exception {
        logIn(account.email, account.password);
        return account;
    }

    /** A new account of the stand-in, signed in through LoginActivity. */
    public static StubServer.Account signIn(StubServer s, String email, String mobile, String password, String name)
            throws Exception {
        return signIn(s.addAccount(email, mobile, password, name));
    }

    /** Writes settings row id (adds it or updates it). */
    public static void setting(int id, String value) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Rows added here are named "s" + id.
        if (db.getSettingById(id) == null) db.addSetting(new Setting(id, "s" + id, value));
        else db.updateSetting(new Setting(id, "s" + id, value));
        db.close();
    }

    /** The value of settings row id, or null when there is none. */
    public static String setting(int id) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Setting setting = db.getSettingById(id);
        db.close();
        return setting == null ? null : setting.getValue();
    }

    /** The account's newest line of /transactions: its name and amount. */
    public static String lastMove(StubServer.Account account) throws Exception {
        // The first entry is the newest.
        JSONObject line = PointRoutes.transactions(account).get(0);
        return line.getString("name") + " " + line.getInt("iamount");
    }

    /** After a 401 the app waits 1.5 s, clears its data and restarts at WelcomeActivity. */
    public static void assertLoggedOut(Activity activity) throws Exception {
        // The restart comes after a delay, so this waits for it; at 50 ms per round that is about
        // 30 rounds.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Settings row 1 being gone shows the stored data was cleared.
        assertNull(setting(1));
        // The default is true, so a missing key fails too.
        assertFalse(activity.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getBoolean("isUserSigned", true));
    }
}
