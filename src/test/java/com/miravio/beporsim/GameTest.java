package com.miravio.beporsim;

import static com.miravio.beporsim.Stand.assertLoggedOut;
import static com.miravio.beporsim.Stand.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.security.Encryptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import beporsim.server.GameRoutes;
import beporsim.server.StubServer;

/**
 * Robolectric tests of both spinner screens against StubServer: the card wheel (Spinner1Activity)
 * keeps its cards in encrypted setting 19, and the prize wheel (Spinner2Activity) draws from
 * GameRoutes.prizes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A person with 100 points and a registered device, signed in through LoginActivity; when not known, the
     * stand-in then forgets the account.
     */
    private StubServer.Account signIn(StubServer s, boolean known) throws Exception {
        // The balance of 100 is the base the later balances are counted from: 130 after a 30 point
        // win, 80 after a chance is bought.
        StubServer.Account account = s.addAccount("sara@example.com", "09120000000", "secret1", "Sara");
        account.balance = 100;
        Stand.signIn(account);
        // The account is dropped only after Stand.signIn, so the app still holds a signed-in state
        // that the server no longer recognises.
        if (!known) s.accounts.remove(account);
        app.getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit().putString("device", "dev1").apply();
        return known ? account : null;
    }

    /**
     * Must equal the key the app uses for setting 19: the tests write wheel state that the app
     * reads, and read back state that the app writes.
     */
    private static final String SPIN_KEY = Encryptor.hash(
            Base64.encodeToString("test your chance".getBytes(), Base64.NO_WRAP)).substring(0, 16);

    /** Stores the card wheel's state of this week with cards of the given colours from earlier days. */
    private void storeCards(String... colors) throws Exception {
        // Locale.ENGLISH fixes the week numbering whatever the device locale is.
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        // DAY_OF_WEEK 7 is Saturday, so a Saturday counts into the next week; the stored week must
        // follow the same rule.
        int week = now.get(Calendar.WEEK_OF_YEAR) + (now.get(Calendar.DAY_OF_WEEK) == 7 ? 1 : 0);
        long seconds = System.currentTimeMillis() / 1000;
        JSONArray cards = new JSONArray();
        for (int i = 0; i < colors.length; i++) {
            // Card i of n is dated n - i days back. With three colours the cards are 3, 2 and 1
            // days old, so none is from today.
            cards.put(new JSONObject().put("color", colors[i]).put("id", 4).put("time", seconds - 86400 * (colors.length - i)));
        }
        // More than three cards marks a six-card wheel (type 6); otherwise it is a three-card
        // wheel (type 3). "modify" is set one hour back.
        JSONObject state = new JSONObject().put("week", week).put("timezone", TimeZone.getDefault().getID())
                .put("start", "2026-01-01").put("type", colors.length > 3 ? 6 : 3).put("cards", cards)
                .put("last", "2026-01-01").put("modify", seconds - 3600).put("submit", 0).put("point", 0);
        // The state is encrypted with SPIN_KEY and then encoded to the text form that storedCards
        // decrypts.
        Stand.setting(19, Encryptor.encode(new Encryptor(SPIN_KEY).encrypt(state.toString())));
    }

    private JSONArray storedCards() throws Exception {
        String hex = setting(19);
        return new JSONObject(new String(new Encryptor(SPIN_KEY).decrypt(hex))).getJSONArray("cards");
    }

    @Test
    public void spinner1SpinsByTapAndByShake() throws Exception {
        StubServer s = Stand.server();
        signIn(s, true);
        // The accelerometer is registered before the activity is built, so the screen finds it
        // when it sets up shake detection.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Spinner1Activity activity = Robolectric.buildActivity(Spinner1Activity.class).setup().get();

        activity.findViewById(R.id.ivSpinPointer).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4)); // the wheel turns
        ViewFlipper first = activity.findViewById(R.id.vfSpin1);
        // Child 1 of the first slot means a card has been placed there.
        Stand.until(() -> first.getDisplayedChild() == 1);
        assertNotNull(s.last("/time"));
        assertEquals(1, storedCards().length());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the detector starts 2 s after the screen
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // An x value of 30 is far above the 9.8 of gravity alone, so it reads as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 0f, 9.8f}).build());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A second spin on the same day is refused and the card count stays at 1.
        Stand.until(() -> app.getString(R.string.spin_cant_add_cart).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, storedCards().length());
    }

    /**
     * Waits for a MaterialDialog other than the given one. The question dialog is a MaterialDialog
     * too, and without this check it would match at once.
     */
    private static MaterialDialog dialogAfter(Dialog before) throws Exception {
        Stand.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void spinner1ClaimsThreeCardsOfOneColour() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = signIn(s, true);
        // Three cards of one colour, all from earlier days, enable the claim.
        storeCards("RED", "RED", "RED");
        Spinner1Activity activity = Robolectric.buildActivity(Spinner1Activity.class).setup().get();
        ViewFlipper third = activity.findViewById(R.id.vfSpin3);
        Stand.until(() -> third.getDisplayedChild() == 1);
        View claim = activity.findViewById(R.id.btnSpinClaim);
        assertTrue(claim.isEnabled());

        // With no chances left the server refuses the claim, and the balance in setting 10 stays
        // at 100.
        account.fields.put("chances", "0");
        claim.performClick();
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        question.getActionButton(DialogAction.NEGATIVE).performClick(); // claim now
        Stand.until(() -> "You have no chance left".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100", setting(10));

        // With one chance the claim adds 30 points (100 + 30 = 130) on both sides, uses up the
        // chance and empties the wheel.
        account.fields.put("chances", "1");
        claim.performClick();
        question = (MaterialDialog) ShadowDialog.getLatestDialog();
        question.getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog won = dialogAfter(question);
        assertEquals("You won 30 points", won.getContentView().getText().toString());
        assertEquals("130", setting(10));
        assertEquals(130, account.balance);
        assertEquals("Card wheel 30", Stand.lastMove(account));
        assertEquals("0", account.fields.get("chances"));
        assertEquals(0, storedCards().length());
        won.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spinner1RefreshesADifferentLastCard() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = signIn(s, true);
        // The last card differs from the first two, so refresh is enabled and claim is not.
        storeCards("RED", "RED", "BLUE");
        Spinner1Activity activity = Robolectric.buildActivity(Spinner1Activity.class).setup().get();
        View refresh = activity.findViewById(R.id.btnSpinRefresh);
        Stand.until(refresh::isEnabled);
        assertFalse(activity.findViewById(R.id.btnSpinClaim).isEnabled());

        refresh.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Refreshing removes the last card (3 cards become 2) and takes the view of that card out
        // of the third slot.
        Stand.until(() -> storedCards().length() == 2);
        // Type 1 is the chance bought from the card wheel; the prize wheel sends type 2.
        assertEquals("1", s.last("/game/chance").get("type"));
        // 100 - 20 = 80, the CHANCE_POINTS that the move text also shows as -20.
        assertEquals("80", setting(10));
        assertEquals(100 - GameRoutes.CHANCE_POINTS, account.balance);
        assertEquals("Wheel chance -20", Stand.lastMove(account));
        assertEquals("2", account.fields.get("chances"));
        assertFalse(refresh.isEnabled());
        ViewFlipper third = activity.findViewById(R.id.vfSpin3);
        assertEquals(1, third.getChildCount());
    }

    @Test
    public void spinner1GuideAndSwitch() throws Exception {
        StubServer s = Stand.server();
        signIn(s, true);
        Spinner1Activity activity = Robolectric.buildActivity(Spinner1Activity.class).setup().get();

        activity.findViewById(R.id.btnSpinGuide).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(app.getString(R.string.games_spin1_guide_1),
                ((TextView) guide.findViewById(R.id.tvSpinGuideDesc1)).getText().toString());
        guide.findViewById(R.id.btnSpinGuideClose).performClick();
        assertFalse(guide.isShowing());

        activity.findViewById(R.id.btnSpinSwitch).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Spinner2Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A down and an up at the same point 50 ms apart, which the view handles as a tap at (x, y).
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Makes the wheel stop on the prize at the index. */
    private static void sure(int index) throws Exception {
        // Every other prize gets chance 0, so only the prize at the index can be drawn.
        for (int i = 0; i < GameRoutes.prizes.length(); i++) {
            GameRoutes.prizes.getJSONObject(i).put("chance", i == index ? 100 : 0);
        }
    }

    private static Spinner2Activity openSpinner2() throws Exception {
        Spinner2Activity activity = Robolectric.buildActivity(Spinner2Activity.class).setup().get();
        View content = activity.findViewById(R.id.rlSpinner2);
        // The screen must be shown and laid out: tap() works from the view's width and height,
        // which are 0 before layout.
        Stand.until(() -> content.getVisibility() == View.VISIBLE && content.getWidth() > 0);
        return activity;
    }

    private static void spin(Activity activity) {
        activity.findViewById(R.id.ivSpin2Pointer).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4)); // the wheel turns
    }

    @Test
    public void spinner2ShowsPrizesAndDrawsAGift() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = signIn(s, true);
        // Prize 0 is the gift card checked below.
        sure(0);
        Spinner2Activity activity = openSpinner2();

        View pie = activity.findViewById(R.id.ivSpin2Colors);
        tap(pie, pie.getWidth() * 0.9f, pie.getHeight() * 0.6f); // the second slice, clockwise from twelve
        TextView title = activity.findViewById(R.id.tvSpin2PrizeTitle);
        assertEquals("Cinema ticket", title.getText().toString());
        assertEquals("One cinema ticket", ((TextView) activity.findViewById(R.id.tvSpin2PrizeDesc)).getText().toString());

        Dialog before = ShadowDialog.getLatestDialog();
        spin(activity);
        MaterialDialog prize = dialogAfter(before);
        assertEquals(app.getString(R.string.spin2_dialog_gift_title) + ": Gift card", prize.getTitleView().getText().toString());
        // The draw uses up the account's chance.
        assertEquals("0", account.fields.get("chances"));
        prize.getActionButton(DialogAction.NEGATIVE).performClick(); // copy the code
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-10000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The gift button shows the drawn prize again in a new dialog with the same title.
        View gift = activity.findViewById(R.id.btnSpin2Gift);
        assertTrue(gift.isEnabled());
        gift.performClick();
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != prize && again.isShowing());
        assertEquals(prize.getTitleView().getText().toString(), again.getTitleView().getText().toString());
    }

    @Test
    public void spinner2EmptyDrawBuysAChance() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = signIn(s, true);
        // Prize 2 is an empty draw.
        sure(2);
        Spinner2Activity activity = openSpinner2();

        Dialog before = ShadowDialog.getLatestDialog();
        spin(activity);
        MaterialDialog empty = dialogAfter(before);
        assertTrue(empty.getTitleView().getText().toString().endsWith(app.getString(R.string.spin2_null)));
        empty.getActionButton(DialogAction.NEUTRAL).performClick();
        View refresh = activity.findViewById(R.id.btnSpin2Refresh);
        assertTrue(refresh.isEnabled());

        spin(activity); // the stored empty draw holds
        Stand.until(() -> app.getString(R.string.spin2_null_limit).equals(ShadowToast.getTextOfLatestToast()));

        // Buying a chance enables the next spin. Afterwards setting 22 is empty and the server's
        // chance count is "1".
        refresh.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Stand.until(() -> !refresh.isEnabled());
        assertEquals("2", s.last("/game/chance").get("type"));
        assertEquals("80", setting(10));
        assertEquals("1", account.fields.get("chances"));
        assertNull(setting(22));
    }

    @Test
    public void spinner2OfflineShowsTheErrorAndRetries() throws Exception {
        StubServer s = Stand.server();
        signIn(s, true);
        // Nothing listens on port 1 of the loopback address, so every request fails and the error
        // panel shows.
        AppController.currentBaseUrl = "http://127.0.0.1:1/api/v2";
        Spinner2Activity activity = Robolectric.buildActivity(Spinner2Activity.class).setup().get();
        View error = activity.findViewById(R.id.rlSpinner2Error);
        Stand.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_communicating), ShadowToast.getTextOfLatestToast());

        // With the real address restored, the retry button loads the wheel and hides the error.
        AppController.currentBaseUrl = s.baseUrl();
        activity.findViewById(R.id.btnSpinner2Error).performClick();
        Stand.until(() -> activity.findViewById(R.id.rlSpinner2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void unknownAccountLogsOut() throws Exception {
        StubServer s = Stand.server();
        signIn(s, false);
        // The prize wheel logs out as soon as it loads for an account that the server does not
        // know.
        assertLoggedOut(Robolectric.buildActivity(Spinner2Activity.class).setup().get());

        signIn(s, false);
        // GOLD, GOLD, WHITE enables refresh, so the card wheel reaches a server request and logs
        // out there.
        storeCards("GOLD", "GOLD", "WHITE");
        Spinner1Activity activity = Robolectric.buildActivity(Spinner1Activity.class).setup().get();
        View refresh = activity.findViewById(R.id.btnSpinRefresh);
        Stand.until(refresh::isEnabled);
        refresh.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertLoggedOut(activity);
    }
}
