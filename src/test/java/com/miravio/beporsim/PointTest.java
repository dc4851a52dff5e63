package com.miravio.beporsim;

import static com.miravio.beporsim.Stand.assertLoggedOut;
import static com.miravio.beporsim.Stand.setting;
import static com.miravio.beporsim.TransactionTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.model.ConversionItem;
import com.miravio.beporsim.service.ExchangeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beporsim.server.PointRoutes;
import beporsim.server.StubServer;

/**
 * Each test gets a new server and a freshly signed-in account whose balance starts at 300, then
 * opens PointActivity. Settings row 10 holds the balance as the app stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class PointTest {

    private StubServer server;
    private StubServer.Account account;
    private PointActivity activity;

    @Before
    public void open() throws Exception {
        // Must run before signIn, because logging in goes through the app's network calls to this
        // server.
        server = Stand.server();
        account = signIn(server);
        // Built after signing in so the screen reads the stored account and balance.
        activity = Robolectric.buildActivity(PointActivity.class).setup().get();
    }

    /**
     * Opens a dialog by button and returns it once it shows. The dialog seen before the click is
     * remembered so an already open one cannot end the wait.
     */
    private MaterialDialog dialogAfter(int button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(button).performClick();
        // The dialog's content loads over the network, so it appears only after the looper has run
        // for a while. A dialog of another kind showing first does not end the wait.
        Stand.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView list(MaterialDialog dialog) {
        // The list lives inside the dialog's custom view, not in the dialog's own layout.
        return dialog.getCustomView().findViewById(R.id.lvDialogConversionListview);
    }

    /** Opens the ads (or conversions) list and taps one row. */
    private void tap(int button, int row) throws Exception {
        // No row view is passed; position and id are both the row index.
        list(dialogAfter(button)).performItemClick(null, row, row);
    }

    private String balanceText() {
        return ((TextView) activity.findViewById(R.id.tvPointPoint)).getText().toString();
    }

    private void toastIs(int text) throws Exception {
        // Waits because the toast follows an asynchronous request.
        Stand.until(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pointsScreenShowsBalanceAdsOfEachKindAndConversions() throws Exception {
        // The signed-in account starts at 300 points.
        assertEquals("300", balanceText());
        // Four ads, one of each kind tapped below: 0 a web link, 1 one that fails, 2 a partner
        // app, 3 a rewarded video.
        assertEquals(4, list(dialogAfter(R.id.btnPointGetPoint)).getAdapter().getCount());
        // The ads request carries the device id.
        assertEquals("dev1", server.last("/ads").get("device"));

        tap(R.id.btnPointGetPoint, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/offer", web.getDataString());

        tap(R.id.btnPointGetPoint, 1);
        toastIs(R.string.try_again);
        // A failed ad tap leaves settings row 25 at "1".
        assertEquals("1", setting(25));

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        // The partner package must be installed before the tap, or the deep link has no app to
        // open.
        shadowOf(activity.getPackageManager()).installPackage(partner);
        tap(R.id.btnPointGetPoint, 2);
        Intent deepLink = shadowOf(activity).getNextStartedActivity();
        assertEquals("partner://offer/3", deepLink.getDataString());
        assertEquals("com.example.partner", deepLink.getPackage());

        // Two conversions: row 0 is used for code exchanges, row 1 ("Bank transfer") for
        // withdrawals.
        MaterialDialog conversions = dialogAfter(R.id.btnPointConversions);
        assertEquals(2, list(conversions).getAdapter().getCount());
        assertEquals("Bank transfer", ((ConversionItem) list(conversions).getAdapter().getItem(1)).getName());
    }

    @Test
    public void rewardedVideosCountToTwentyThenRewardOncePerDay() throws Exception {
        // A single view only counts toward twenty: settings row 26 becomes 1 and nothing is
        // reported to the server yet.
        tap(R.id.btnPointGetPoint, 3);
        Stand.until(() -> "19 more videos to go.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", setting(26));
        assertNull(server.last("/ads/view"));

        // Puts the counter at 19 so the next view is the twentieth.
        setting(26, "19");
        tap(R.id.btnPointGetPoint, 3);
        Stand.until(() -> "350".equals(balanceText()));
        // The twentieth view reports ad 4 and adds 50 points: 300 + 50 = 350, on the server and in
        // row 10.
        assertEquals("4", server.last("/ads/view").get("id"));
        assertEquals("350", setting(10));
        assertEquals(350, account.balance);
        // Row 27 is written when the reward is given.
        assertNotNull(setting(27));
        assertEquals("50 points added", ShadowToast.getTextOfLatestToast());
        // an exchange in the same visit offers the new balance: 100 to 350
        tap(R.id.btnPointConversions, 0);
        MaterialDialog exchange = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The seek bar counts up from a floor of 100: 350 - 100 = 250.
        assertEquals(250, ((SeekBar) exchange.getCustomView().findViewById(R.id.sbDialogExchange)).getMax());
        exchange.dismiss();

        // Once rewarded, the video row is gone from the list: 3 ads instead of 4.
        assertEquals(3, list(dialogAfter(R.id.btnPointGetPoint)).getAdapter().getCount());
    }

    @Test
    public void exchangeTakesTheChosenAmountAndShowsTheCode() throws Exception {
        tap(R.id.btnPointConversions, 0);
        MaterialDialog exchange = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar amount = exchange.getCustomView().findViewById(R.id.sbDialogExchange);
        // 300 - 100 floor = 200.
        assertEquals(200, amount.getMax());
        // Progress 50 above the 100 floor is an exchange of 150, leaving 300 - 150 = 150.
        amount.setProgress(50);
        exchange.getActionButton(DialogAction.POSITIVE).performClick();

        Stand.until(() -> "150".equals(balanceText()));
        assertEquals("150", server.last("/exchange").get("point"));
        // Type 1 is the type of conversion row 0.
        assertEquals("1", server.last("/exchange").get("type"));
        assertEquals("150", setting(10));
        assertEquals(150, account.balance);
        MaterialDialog result = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The code shown comes from the server's reply.
        assertEquals("CODE-1000", ((EditText) result.getCustomView().findViewById(R.id.etLayotDialogExchangeResultCode)).getText().toString());
    }

    @Test
    public void exchangeOverTheBalanceIsLockedAndAnUnverifiedEmailGoesToSignup() throws Exception {
        // points spent elsewhere: the server refuses more than it holds, and the app shows why
        account.balance = 100;
        // The app still stores 300, so the dialog allows up to 200 above the floor. The server,
        // holding only 100, refuses 150.
        tap(R.id.btnPointConversions, 0);
        MaterialDialog tooMuch = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) tooMuch.getCustomView().findViewById(R.id.sbDialogExchange)).setProgress(50);
        tooMuch.getActionButton(DialogAction.POSITIVE).performClick();
        Stand.until(() -> PointRoutes.NOT_ENOUGH.equals(ShadowToast.getTextOfLatestToast()));
        // A refused exchange leaves the stored balance as it was.
        assertEquals("300", setting(10));
        // Kept so the end of the test can show that no further /exchange request was sent.
        StubServer.Call refused = server.last("/exchange");

        // A bank transfer costs 500 (see the withdraw test), which is more than the stored 300, so
        // it cannot be confirmed.
        tap(R.id.btnPointConversions, 1);
        MaterialDialog exchange = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertFalse(exchange.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertTrue(((EditText) exchange.getCustomView().findViewById(R.id.etDialogExchange)).getText().toString()
                .contains(activity.getString(R.string.point_exchange_dialog_not_enough)));

        account.emailVerified = false;
        // The unverified state is read on login, so the test logs in again and rebuilds the
        // screen.
        Stand.signIn(account);
        activity = Robolectric.buildActivity(PointActivity.class).setup().get();
        tap(R.id.btnPointConversions, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent signup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // With an unverified email, confirming sends the user to signup in mode 2 instead of
        // exchanging.
        assertEquals(2, signup.getIntExtra("ACTIVITY_MODE", 0));
        assertEquals(refused, server.last("/exchange"));
    }

    @Test
    public void withdrawNeedsShebaAndBankAndSchedulesTheReview() throws Exception {
        // The account needs at least 500 on the server, and logging in again copies the balance
        // into the app.
        account.balance = 1000;
        Stand.signIn(account);
        activity = Robolectric.buildActivity(PointActivity.class).setup().get();
        tap(R.id.btnPointConversions, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog bank = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText sheba = bank.getCustomView().findViewById(R.id.etlDialogExchangeBankShaba);
        Spinner banks = bank.getCustomView().findViewById(R.id.spDialogExchangeBank);

        // A 4-digit sheba is refused. The 24-digit one below passes the format check but still
        // needs a bank.
        sheba.setText("1234");
        bank.getActionButton(DialogAction.POSITIVE).performClick();
        toastIs(R.string.shaba_not_valid);
        sheba.setText("123456789012345678901234");
        bank.getActionButton(DialogAction.POSITIVE).performClick();
        toastIs(R.string.point_select_bank_error);
        // Spinner position 2 is sent as "Bank B".
        banks.setSelection(2);
        bank.getActionButton(DialogAction.POSITIVE).performClick();

        // 1000 - 500 = 500.
        Stand.until(() -> "500".equals(balanceText()));
        assertEquals("Bank B", server.last("/exchange").get("bank"));
        assertEquals("123456789012345678901234", server.last("/exchange").get("account"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent review = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The review alarm carries the exchange's log value from the server's reply.
        assertEquals("1000", review.getStringExtra("log"));
        // The alarm's check shows the exchange's state from the server.
        Robolectric.buildIntentService(ExchangeService.class, review).create().handleIntent();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Stand.until(() -> shadowOf(notifications).size() == 1);
        assertEquals("In review: Bank B", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void giftCardAddsItsPointsAndBadCodesAreRefused() throws Exception {
        MaterialDialog giftcard = dialogAfter(R.id.btnPointGiftCard);
        EditText serial = giftcard.getCustomView().findViewById(R.id.etDialogGiftcard);
        // A one-character code fails the local format check.
        serial.setText("A");
        giftcard.getActionButton(DialogAction.POSITIVE).performClick();
        toastIs(R.string.point_giftcard_not_valid);

        // Each attempt reopens the dialog.
        giftcard = dialogAfter(R.id.btnPointGiftCard);
        ((EditText) giftcard.getCustomView().findViewById(R.id.etDialogGiftcard)).setText("NOPE42");
        giftcard.getActionButton(DialogAction.POSITIVE).performClick();
        // A well-formed code the server does not know gets a message different from the format
        // check's.
        Stand.until(() -> "This gift card is not valid".equals(ShadowToast.getTextOfLatestToast()));

        giftcard = dialogAfter(R.id.btnPointGiftCard);
        ((EditText) giftcard.getCustomView().findViewById(R.id.etDialogGiftcard)).setText("GIFT100");
        giftcard.getActionButton(DialogAction.POSITIVE).performClick();
        // GIFT100 adds 100 points: 300 + 100 = 400.
        Stand.until(() -> "400".equals(balanceText()));
        assertEquals("400", setting(10));
        assertEquals(400, account.balance);
        TextView points = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogGiftcartDonePoint);
        assertEquals("100", points.getText().toString());
    }

    @Test
    public void anErrorStatusA401AndOffline() throws Exception {
        // An error status on /conversions closes the screen and shows try_again.
        server.route("/conversions", call -> StubServer.error("500", "Server busy"));
        activity.findViewById(R.id.btnPointConversions).performClick();
        Stand.until(() -> activity.isFinishing());
        toastIs(R.string.try_again);

        // A new screen is needed because the previous one finished.
        activity = Robolectric.buildActivity(PointActivity.class).setup().get();
        // The app still sends the old password, so the next request gets a 401.
        account.password = "changed";
        activity.findViewById(R.id.btnPointGetPoint).performClick();
        assertLoggedOut(activity);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network down, the gift card button shows the no-internet dialog instead of
        // its own.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        MaterialDialog offline = dialogAfter(R.id.btnPointGiftCard);
        assertEquals(activity.getString(R.string.dialog_no_internet_title), offline.getTitleView().getText().toString());
    }
}
