package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beporsim.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The tests seed and read flags in the "beporsim" preferences file that the app itself uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("beporsim", Context.MODE_PRIVATE);

    @Before
    public void device() {
        // A device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private Activity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /** Waits until the screen opens another one and returns its class name. */
    private static String next(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll keeps the first one
        // that is not null.
        Stand.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }

    private String loginSetting() {
        // Setting 18 holds "true" or "false" as text, and the tests compare it with the signed-in
        // state.
        return new DatabaseHelper(app).getSettingById(18).getValue();
    }

    @Test
    public void firstStartRegistersAndOpensTheGuide() throws Exception {
        StubServer s = Stand.server();
        Activity splash = splash();
        // With no "GuideActivity" flag in the preferences, a first start goes to the guide.
        assertEquals(GuideActivity.class.getName(), next(splash));
        StubServer.Call register = s.last("/register");
        assertEquals("a1b2c3d4e5f60718", register.get("identity"));
        assertEquals("1", register.get("type"));
        assertEquals("none", register.get("code"));
        assertEquals(String.valueOf(SplashScreenActivity.getVersionCode(app)), register.get("iversion"));
        assertFalse(register.get("aid").isEmpty());
        // The server answers with the device id "dev1", and the app stores it in the preferences.
        assertEquals("dev1", prefs.getString("device", ""));
        assertFalse(prefs.getBoolean("mustUpdate", true));
        assertFalse(SplashScreenActivity.isAppUpdated(app));
        assertEquals("false", loginSetting());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartsOpenWelcomeOrDashboard() throws Exception {
        Stand.server();
        // commit() writes synchronously, so the flag is in place before the new splash reads it.
        prefs.edit().putBoolean("GuideActivity", true).commit();
        assertEquals(WelcomeActivity.class.getName(), next(splash()));
        assertEquals("false", loginSetting());

        // With both flags set the dashboard opens, and setting 18 turns "true".
        prefs.edit().putBoolean("isUserSigned", true).commit();
        assertEquals(DashboardActivity.class.getName(), next(splash()));
        assertEquals("true", loginSetting());
    }

    @Test
    public void registerErrorsShowTheirMessageOrGoOn() throws Exception {
        StubServer s = Stand.server();
        // Code "3" shows the server's message as a toast and keeps the splash open behind a
        // dialog.
        s.route("/register", call -> StubServer.answer("register", "3", "This device is blocked"));
        Activity splash = splash();
        Stand.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("This device is blocked", ShadowToast.getTextOfLatestToast());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.register_problem_dialog_title), dialog.getTitleView().getText().toString());
        // The positive button opens a chooser that wraps a mail intent; the address is the
        // scheme-specific part of its mailto data.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
        // The negative button closes the splash.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(splash.isFinishing());

        // -5: the app must be updated later, the start goes on.
        s.route("/register", call -> StubServer.error("-5", "Please update"));
        assertEquals(GuideActivity.class.getName(), next(splash()));
        assertTrue(prefs.getBoolean("mustUpdate", false));
    }

    @Test
    public void failedRegisterOffersRetry() throws Exception {
        StubServer s = Stand.server();
        // A route that returns null gives no answer, so the request fails.
        s.route("/register", call -> null);
        Activity splash = splash();
        Button retry = splash.findViewById(R.id.btnSplashScreenTryAgain);
        Stand.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_communicating), ShadowToast.getTextOfLatestToast());

        // The route is replaced before the click, so the second try succeeds and stores "dev9".
        s.route("/register", call -> StubServer.ok("register").put("device", "dev9"));
        retry.performClick();
        assertEquals(GuideActivity.class.getName(), next(splash));
        assertEquals("dev9", prefs.getString("device", ""));
    }

    @Test
    public void offlineStartShowsTheNoInternetDialogAndRetry() throws Exception {
        StubServer s = Stand.server();
        // Every network is marked disconnected, so the splash sees no connection at all.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Activity splash = splash();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_no_internet_title), dialog.getTitleView().getText().toString());
        assertEquals(app.getString(R.string.dialog_no_internet_btn_wifi), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.dialog_no_internet_btn_cel), dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.cancel), dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        // While offline, the splash sends no request.
        assertTrue(s.calls.isEmpty());
        splash.findViewById(R.id.btnSplashScreenTryAgain).performClick();
        assertEquals(GuideActivity.class.getName(), next(splash));
    }

    @Test
    public void guidePagesDotsButtonsAndFinger() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Building the guide sets the "GuideActivity" flag that later starts read.
        assertTrue(prefs.getBoolean("GuideActivity", false));
        ViewPager pager = guide.findViewById(R.id.vpGuide);
        LinearLayout dots = guide.findViewById(R.id.llGuideDots);
        Button login = guide.findViewById(R.id.btnGuideLogin);
        Button signup = guide.findViewById(R.id.btnGuideSignup);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(app.getString(R.string.guide_section1_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.tvViewPagerGuideTitle)).getText().toString());
        // Both buttons stay disabled until the last of the three pages is shown.
        assertFalse(login.isEnabled() || signup.isEnabled());

        // A touch on the finger overlay hides it.
        View finger = guide.findViewById(R.id.flGuideFinger);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN alone is enough to hide the overlay.
        finger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, finger.getVisibility());

        pager.setCurrentItem(1);
        assertFalse(login.isEnabled());
        pager.setCurrentItem(2);
        assertNotNull(dots.getChildAt(2));
        assertTrue(login.isEnabled() && signup.isEnabled());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        signup.performClick();
        // The earlier call removed the login intent, so this one returns the signup intent.
        assertEquals(SignupActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
