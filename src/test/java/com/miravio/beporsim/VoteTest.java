package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import beporsim.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoteTest.LegacyToast.class)
public class VoteTest {

    /**
     * Robolectric's toasts have no view, so the app's toast helpers (which set the font on the
     * view's android.R.id.message) would fail; this gives them the view a device gives.
     */
    @Implements(Toast.class)
    public static class LegacyToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getString(resId), duration);
        }
    }

    /** A signed-in person as LoginActivity leaves one: settings 1, 2 and 10, and the prefs flag. */
    static StubServer.Account signIn(StubServer s) {
        Context app = RuntimeEnvironment.getApplication();
        StubServer.Account account = s.addAccount("ali@example.com", "09120000000", "secret1", "Ali");
        DatabaseHelper db = new DatabaseHelper(app);
        db.deleteAllTables();
        db.addSetting2(new Setting(1, "email", account.email));
        db.addSetting2(new Setting(2, "password", account.password));
        db.addSetting2(new Setting(10, "balance", "0"));
        db.close();
        app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putBoolean("isUserSigned", true).apply();
        return account;
    }
}
