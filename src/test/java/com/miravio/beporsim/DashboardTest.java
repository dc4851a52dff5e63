package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** A signed-in user, as LoginActivity leaves one. */
    private void signedIn() throws Exception {
        Stand.server().addAccount("sara@example.com", "09120000000", "secret1", "Sara");
        Context c = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(c);
        db.addSetting2(new Setting(1, "email", "sara@example.com"));
        db.addSetting2(new Setting(2, "password", "secret1"));
        db.addSetting2(new Setting(3, "name", "Sara"));
        db.addSetting2(new Setting(4, "mobile", "09120000000"));
        db.addSetting2(new Setting(10, "balance", "120"));
        db.close();
        c.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putBoolean("isUserSigned", true).apply();
    }

    @Test
    public void entriesOpenTheScreensNothingElseOpens() throws Exception {
        signedIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        int[] buttons = {R.id.btnDashboardSpin, R.id.btnDashboardBlog, R.id.btnDashboardStats, R.id.btnDashboardMatches};
        Class<?>[] screens = {Spinner1Activity.class, BlogListActivity.class, StatsActivity.class, MatchesActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
