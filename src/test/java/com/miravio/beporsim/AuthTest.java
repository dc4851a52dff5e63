package com.miravio.beporsim;

import static com.miravio.beporsim.Stand.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import beporsim.server.StubServer;

/**
 * Robolectric tests of sign-up, login, Google sign-in, password recovery and email change, each
 * against a fresh StubServer from Stand.server(). The asserts read setting rows 1 email, 2
 * password, 3 name, 4 mobile, 10 balance and 16 email verified as 0 or 1.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {


    private static final String EMAIL = "ana@example.com";
    private static final String MOBILE = "09120000001";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Clicks and waits for the toast that the click leads to. */
    private static void expectToast(Activity a, int id, String toast) throws Exception {
        // Cleared first so a toast left by an earlier step with the same text cannot end the wait
        // at once. The resend link below expects the same text twice.
        ShadowToast.reset();
        click(a, id);
        Stand.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void expectToast(Activity a, int id, int toast) throws Exception {
        expectToast(a, id, app().getString(toast));
    }

    /** Clicks and waits for the activity to finish; returns the screen it opened. */
    private static Intent leave(Activity a, int id, Class<?> next) throws Exception {
        click(a, id);
        // The next screen starts only after the server answers, so the intent is read once the
        // activity is finishing.
        Stand.until(a::isFinishing);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Implicit intents have no component, so this fits only explicit screen starts.
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static SharedPreferences prefs() {
        // The file holding isUserSigned, isGoogleSigned, email and mustUpdate.
        return app().getSharedPreferences("beporsim", Context.MODE_PRIVATE);
    }

    /** Row 8 as the games and the push decrypt it. */
    static String userId() throws Exception {
        // Row 8 is stored encrypted. The key is the first 16 characters of Encryptor.hash of
        // KeyProvider.userKey().
        return new String(new Encryptor(Encryptor.hash(KeyProvider.userKey()).substring(0, 16)).decrypt(setting(8)));
    }

    /** Opens a list dialog by its row and picks an item as a tap on it does. */
    private static void choose(Activity a, int row, int item) {
        click(a, row);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list has no laid-out items right after the click. Idling lets it lay out;
        // without that, findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dialog.getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    /**
     * Sign-up takes two screens: the details, then SignupActivity again in ACTIVITY_MODE 4 for the
     * mobile. The account is checked on the server only after both steps.
     */
    @Test
    public void signUpWithMobileOpensTheProfileSteps() throws Exception {
        StubServer s = Stand.server();
        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        click(welcome, R.id.btnWelcomeJoin);
        SignupActivity signup = open(SignupActivity.class, shadowOf(welcome).getNextStartedActivity());
        type(signup, R.id.etSignupName, "Ana");
        type(signup, R.id.etSignupEmail, EMAIL);
        type(signup, R.id.etSignupPassword, "abc");
        type(signup, R.id.etSignupPassword2, "abc");
        type(signup, R.id.etSignupAge, "25");
        // "abc" has three characters, under the password limit, so this tap is refused while every
        // other field is valid.
        expectToast(signup, R.id.btnSignup, R.string.wrong_password_limit);
        type(signup, R.id.etSignupPassword, "secret1");
        type(signup, R.id.etSignupPassword2, "secret1");
        // A valid form starts the same activity again, in mode 4, the mobile step.
        Intent next = leave(signup, R.id.btnSignup, SignupActivity.class);
        assertEquals(4, next.getIntExtra("ACTIVITY_MODE", 0));

        SignupActivity mobile = open(SignupActivity.class, next);
        type(mobile, R.id.etSignupMobile, "0912");
        expectToast(mobile, R.id.btnSignupMobile, R.string.signup_wrong_mobile);
        type(mobile, R.id.etSignupMobile, MOBILE);
        leave(mobile, R.id.btnSignupMobile, MoreInfoActivity.class);

        StubServer.Account account = s.find(EMAIL);
        assertEquals("secret1", account.password);
        assertEquals(MOBILE, account.mobile);
        assertEquals("25", account.fields.get("age"));
        assertTrue(prefs().getBoolean("isUserSigned", false));
        // A new account has balance 0 and an unverified email, so rows 10 and 16 read 0. Row 8
        // decrypts to the server's account id.
        assertEquals(EMAIL + " secret1 Ana " + MOBILE + " " + account.id + " 0 0 true", setting(1) + " " + setting(2)
                + " " + setting(3) + " " + setting(4) + " " + userId() + " " + setting(10) + " " + setting(16) + " " + setting(18));
        PointActivity points = open(PointActivity.class, null);
        // The points screen shows the same zero balance.
        assertEquals("0", ((TextView) points.findViewById(R.id.tvPointPoint)).getText().toString());
    }

    /**
     * Each fix leaves the next check as the first failure. The toasts therefore come in the order
     * name length, email form, age, password match, then the server's refusal of a known email.
     */
    @Test
    public void signUpRejectsFields() throws Exception {
        StubServer s = Stand.server();
        s.addAccount("bob@example.com", "09120000002", "secret2", "Bob");
        SignupActivity signup = open(SignupActivity.class, null);
        // Two characters is under the name limit.
        type(signup, R.id.etSignupName, "Al");
        expectToast(signup, R.id.btnSignup, R.string.wrong_name_limit);
        type(signup, R.id.etSignupName, "Ana");
        type(signup, R.id.etSignupEmail, "ana@");
        expectToast(signup, R.id.btnSignup, R.string.wrong_email);
        type(signup, R.id.etSignupEmail, "bob@example.com");
        type(signup, R.id.etSignupPassword, "secret1");
        type(signup, R.id.etSignupPassword2, "secret1");
        type(signup, R.id.etSignupAge, "x");
        expectToast(signup, R.id.btnSignup, R.string.signup_wrong_age);
        type(signup, R.id.etSignupAge, "30");
        type(signup, R.id.etSignupPassword2, "secret2");
        expectToast(signup, R.id.btnSignup, R.string.passwords_not_equal);
        type(signup, R.id.etSignupPassword2, "secret1");
        // This text comes from the server's answer, not from a string resource.
        expectToast(signup, R.id.btnSignup, "This email has an account already");

        // The mobile step: a mobile that another account has is refused with the server's message.
        type(signup, R.id.etSignupEmail, EMAIL);
        Intent next = leave(signup, R.id.btnSignup, SignupActivity.class);
        SignupActivity mobile = open(SignupActivity.class, next);
        type(mobile, R.id.etSignupMobile, "09120000002");
        expectToast(mobile, R.id.btnSignupMobile, "This mobile has an account already");
        // A refused mobile leaves the user signed out.
        assertFalse(prefs().getBoolean("isUserSigned", false));
    }

    /**
     * Steps 2 to 4 of MoreInfoActivity for a signed-in account. Picks are list positions, so the
     * names expected at the end depend on the order of each list.
     */
    @Test
    public void profileStepsReachTheServerAndOpenTheDashboard() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account account = Stand.signIn(s, EMAIL, MOBILE, "secret1", "Ana");
        account.fields.put("age", "25");
        MoreInfoActivity info = open(MoreInfoActivity.class, null);
        // The step 2 views are absent until the activity has loaded, so the lookup is null until
        // then.
        Stand.until(() -> info.findViewById(R.id.rlProfileStep2Education) != null);
        choose(info, R.id.rlProfileStep2Education, 2);
        choose(info, R.id.rlProfileStep2SuperField, 0);
        choose(info, R.id.rlProfileStep2MainField, 0);
        choose(info, R.id.rlProfileStep2University, 0);
        choose(info, R.id.rlProfileStep2Job, 1);
        choose(info, R.id.rlProfileStep2JobField, 1);
        click(info, R.id.btnProfileStep2Next);
        Stand.until(() -> info.findViewById(R.id.llProfileStep3) != null);
        // Step 3 refuses to go on with nothing picked.
        expectToast(info, R.id.btnProfileStep3Next, R.string.select_on_atleast);
        ((ViewGroup) info.findViewById(R.id.llProfileStep3)).getChildAt(0).performClick();
        click(info, R.id.btnProfileStep3Next);
        Stand.until(() -> info.findViewById(R.id.btnProfileStep4Next) != null);
        click(info, R.id.btnProfileStep4Next);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // "field" joins the super field and the main field with a hyphen, and social_network
        // arrives as a JSON array. The first step 3 option gives ["telegram"].
        assertEquals("Bachelor|Math and Physics-Computer|State university|Employee|Health|[\"telegram\"]",
                String.join("|", account.fields.get("education"), account.fields.get("field"),
                        account.fields.get("university"), account.fields.get("job"),
                        account.fields.get("job_field"), account.fields.get("social_network")));
    }

    /**
     * The server password changes after sign-in, so the stored credentials no longer match and the
     * profile screen signs the user out.
     */
    @Test
    public void profileWithAStaleKeyLogsOut() throws Exception {
        StubServer s = Stand.server();
        Stand.signIn(s, EMAIL, MOBILE, "secret1", "Ana").password = "changed";
        MoreInfoActivity info = open(MoreInfoActivity.class, null);
        Stand.until(info::isFinishing);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // The default is true, so this passes only if false was written, not if the flag is
        // missing.
        assertFalse(prefs().getBoolean("isUserSigned", true));
        // Row 1 is cleared on logout.
        assertNull(setting(1));
    }

    @Test
    public void logInWithEmailOrMobile() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account ana = s.addAccount(EMAIL, MOBILE, "secret1", "Ana");
        // The balance and the unverified email show up in rows 10 and 16 after login.
        ana.balance = 250;
        ana.emailVerified = false;
        Stand.logIn(EMAIL, "secret1");
        assertEquals(EMAIL + " secret1 Ana " + MOBILE + " " + ana.id + " 250 0 true", setting(1) + " " + setting(2)
                + " " + setting(3) + " " + setting(4) + " " + userId() + " " + setting(10) + " " + setting(16) + " " + setting(18));
        assertTrue(prefs().getBoolean("isUserSigned", false));
        assertEquals(EMAIL, prefs().getString("email", ""));

        s.addAccount("bob@example.com", "09120000002", "secret2", "Bob");
        // The mobile number works in place of the email.
        Stand.logIn("09120000002", "secret2");
        assertEquals("Bob", setting(3));

        // An account without a mobile is sent to the mobile step of sign-up.
        s.addAccount("cy@example.com", null, "secret3", "Cy");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.etLoginEmail, "cy@example.com");
        type(login, R.id.etLoginPassword, "secret3");
        // An account without a mobile lands on the same mode 4 step as sign-up.
        Intent next = leave(login, R.id.btnLogin, SignupActivity.class);
        assertEquals(4, next.getIntExtra("ACTIVITY_MODE", 0));
    }

    /**
     * A malformed email never reaches the server. A wrong password and an unverified account are
     * refused, error code -5 asks for an update, and no network shows a dialog without a call.
     */
    @Test
    public void logInRefused() throws Exception {
        StubServer s = Stand.server();
        s.addAccount(EMAIL, MOBILE, "secret1", "Ana").verified = false;
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.etLoginEmail, "ana@example");
        type(login, R.id.etLoginPassword, "secret1");
        expectToast(login, R.id.btnLogin, R.string.wrong_email_passwrod);
        // No /login request was made for the malformed email.
        assertNull(s.last("/login"));
        type(login, R.id.etLoginEmail, EMAIL);
        type(login, R.id.etLoginPassword, "secret9");
        expectToast(login, R.id.btnLogin, R.string.wrong_email_passwrod);
        type(login, R.id.etLoginPassword, "secret1");
        expectToast(login, R.id.btnLogin, R.string.account_not_verify);

        // Error code -5 sets mustUpdate and shows the upgrade dialog.
        s.route("/login", call -> StubServer.error("-5", "Update the app"));
        click(login, R.id.btnLogin);
        Stand.until(() -> prefs().getBoolean("mustUpdate", false));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getCustomView().findViewById(R.id.tvDialogUpgradeDesc) != null);
        // Declining the update closes the login screen.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(login.isFinishing());

        // Offline: the no-internet dialog and no call.
        prefs().edit().putBoolean("mustUpdate", false).commit();
        LoginActivity offline = open(LoginActivity.class, null);
        // The network goes off after setup, so only the tap meets it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // Counted so the check below proves the tap made no call.
        int calls = s.calls.size();
        click(offline, R.id.btnLogin);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.dialog_no_internet_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals(calls, s.calls.size());
    }

    /**
     * A three-part token shaped like a JWT. Only the middle part carries data: unpadded base64url
     * JSON with the email and name.
     */
    private static String idToken(String email) {
        String claims = "{\"email\":\"" + email + "\",\"name\":\"Gil\"}";
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".s";
    }

    @Test
    public void googleSignIn() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account gil = s.addAccount("gil@example.com", "09120000003", "old", "Gil");
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.btnGoogleLogin);
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;

        // A failed sign-in says so and stays.
        ShadowToast.reset();
        // A cancelled sign-in with no data shows error_communicating and keeps the login screen
        // without calling /ologin.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.error_communicating), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(s.last("/ologin"));

        Intent result = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                new GoogleSignInAccount(idToken("gil@example.com"), "gil@example.com"));
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
        Stand.until(login::isFinishing);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("google", s.last("/ologin").get("type"));
        // The stored password is the one the server holds for the account, not one the user typed.
        assertEquals(gil.password, setting(2));
        assertEquals("gil@example.com", setting(1));
        assertTrue(prefs().getBoolean("isGoogleSigned", false));
        assertTrue(prefs().getBoolean("isUserSigned", false));
    }

    /**
     * Recovery runs through ForgetActivity three times: the email, the code, then the new
     * password. Each screen is started by the one before.
     */
    @Test
    public void forgottenPasswordIsRecoveredAndLogsIn() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account ana = s.addAccount(EMAIL, MOBILE, "secret1", "Ana");
        ForgetActivity submit = open(ForgetActivity.class, null);
        type(submit, R.id.etForgetEmail, "nobody@example.com");
        expectToast(submit, R.id.btnForget, R.string.email_not_found);
        type(submit, R.id.etForgetEmail, EMAIL);
        Intent next = leave(submit, R.id.btnForget, ForgetActivity.class);

        ForgetActivity verify = open(ForgetActivity.class, next);
        assertEquals("A code was sent to " + EMAIL,
                ((TextView) verify.findViewById(R.id.tvForgetVerifyDesc)).getText().toString());
        // Too short a code is refused.
        type(verify, R.id.etForgetVerifyCode, "12");
        expectToast(verify, R.id.btnForgetVerify, R.string.wrong_verify_code);
        TextView resend = verify.findViewById(R.id.tvForgetVerifyResend);
        expectToast(verify, R.id.tvForgetVerifyResend, "The code was sent again");
        // After a resend the link is disabled and counts down. It reads "03 : 00" or "02 : 59",
        // depending on whether a tick has passed.
        assertFalse(resend.isClickable());
        assertTrue(resend.getText().toString().matches("0[23] : \\d\\d"));
        // Three minutes later the link offers a resend again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(app().getString(R.string.forget_verify_code_resend), resend.getText().toString());
        expectToast(verify, R.id.tvForgetVerifyResend, "The code was sent again");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // After the second resend the link becomes a support contact instead of another resend.
        assertEquals(app().getString(R.string.support_contact), resend.getText().toString());
        click(verify, R.id.tvForgetVerifyResend);
        // The support link opens a chooser wrapping a mailto intent.
        Intent mail = shadowOf(verify).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@sampleapp.example", mail.getData().getSchemeSpecificPart());

        // A wrong code comes back to the verify screen; the right one sets the new password.
        ForgetActivity wrong = open(ForgetActivity.class,
                new Intent().putExtra("ACTIVITY_MODE", 3).putExtra("VERIFY_CODE", "0000"));
        type(wrong, R.id.etForgetChangePassword1, "newpass1");
        type(wrong, R.id.etForgetChangePassword2, "newpass1");
        leave(wrong, R.id.btnForgetChangePassword, ForgetActivity.class);

        // The code the stub stored for the account.
        type(verify, R.id.etForgetVerifyCode, ana.fields.get("resetCode"));
        ForgetActivity change = open(ForgetActivity.class, leave(verify, R.id.btnForgetVerify, ForgetActivity.class));
        type(change, R.id.etForgetChangePassword1, "abc");
        // Checked in this order: length, then a space, then a mismatch.
        expectToast(change, R.id.btnForgetChangePassword, R.string.wrong_password_limit);
        type(change, R.id.etForgetChangePassword1, "new pass");
        expectToast(change, R.id.btnForgetChangePassword, R.string.wrong_password_space);
        type(change, R.id.etForgetChangePassword1, "newpass1");
        type(change, R.id.etForgetChangePassword2, "newpass2");
        expectToast(change, R.id.btnForgetChangePassword, R.string.passwords_not_equal);
        type(change, R.id.etForgetChangePassword2, "newpass1");
        expectToast(change, R.id.btnForgetChangePassword, R.string.password_changed);
        assertEquals("newpass1", ana.password);
        // Logging in with the new password shows the server took it.
        Stand.logIn(EMAIL, "newpass1");
    }

    @Test
    public void loginLinksOpenTheFaqAndTheForgotScreen() throws Exception {
        Stand.server();
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.tvLoginFaq);
        assertEquals("https://survey.example/faq", shadowOf(login).getNextStartedActivity().getDataString());
        click(login, R.id.tvLoginForget);
        assertEquals(ForgetActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Mode 5 with ACTIVITY_MODE_CHANGE_EMAIL asks for the new email, then mode 2 verifies it.
     */
    @Test
    public void changeAndVerifyTheEmail() throws Exception {
        StubServer s = Stand.server();
        StubServer.Account ana = Stand.signIn(s, EMAIL, MOBILE, "secret1", "Ana");
        SignupActivity change = open(SignupActivity.class, new Intent()
                .putExtra("ACTIVITY_MODE", 5).putExtra("ACTIVITY_MODE_CHANGE_EMAIL", true));
        type(change, R.id.etSignupNewEmail, "ana2@example.com");
        Intent next = leave(change, R.id.btnSignupNewEmail, SignupActivity.class);
        assertEquals(2, next.getIntExtra("ACTIVITY_MODE", 0));
        // The new email is stored at once, and row 16 stays 0 until it is verified.
        assertEquals("ana2@example.com " + "0", setting(1) + " " + setting(16));

        SignupActivity verify = open(SignupActivity.class, next);
        // Waits for the stub to hold the code before it is read below.
        Stand.until(() -> ana.fields.containsKey("emailCode"));
        type(verify, R.id.etSignupEmailCode, "99999");
        // A wrong code gets the server's message and keeps the screen open.
        expectToast(verify, R.id.btnSignupEmailVerify, "Wrong code");
        type(verify, R.id.etSignupEmailCode, ana.fields.get("emailCode"));
        expectToast(verify, R.id.btnSignupEmailVerify, "Your email is verified");
        assertTrue(verify.isFinishing());
        assertTrue(ana.emailVerified);
        // The server and row 16 both show the email as verified.
        assertEquals("ana2@example.com 1", ana.email + " " + setting(16));
    }
}
