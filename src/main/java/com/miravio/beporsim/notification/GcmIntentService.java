/*
 * Turns incoming cloud messages into user-visible results: onHandleIntent accepts only data
 * messages from the expected sender and passes their "data" JSON to handleMessage. handleMessage
 * either completes a private mobile-verification step or shows a text or image notification.
 * createLinkIntent maps the payload's link string to a PendingIntent, choosing the screen by link
 * scheme, by the signed-in flag kept in the "beporsim" preferences, and by
 * VoteActivity.isVoteRunning. The class also reads and writes user settings 8 (encrypted user id)
 * and 4 (mobile) through DatabaseHelper. Every intent must end with completeWakefulIntent so the
 * broadcast receiver's wake lock is released.
 */
package com.miravio.beporsim.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import com.miravio.beporsim.app.NotificationChannel;
import android.util.Base64;
import android.util.Log;

import com.miravio.beporsim.AccountActivity;
import com.miravio.beporsim.ArchiveActivity;
import com.miravio.beporsim.BlogListActivity;
import com.miravio.beporsim.DashboardActivity;
import com.miravio.beporsim.InviteActivity;
import com.miravio.beporsim.LoginActivity;
import com.miravio.beporsim.MatchActivity;
import com.miravio.beporsim.MatchesActivity;
import com.miravio.beporsim.MoreInfoActivity;
import com.miravio.beporsim.PointActivity;
import com.miravio.beporsim.R;
import com.miravio.beporsim.SignupActivity;
import com.miravio.beporsim.SplashScreenActivity;
import com.miravio.beporsim.StatsActivity;
import com.miravio.beporsim.VoteActivity;
import com.miravio.beporsim.security.AesCipher;
import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static String miporsimPackageName = "com.miravio.miporsim";
    /**
     * Each text notification is posted under the current value, and then the value is incremented,
     * so a new notification does not replace an earlier one. Because the field is static, it
     * starts again at 1 whenever the process is created.
     */
    public static int nextNotificationId = 1;
    /**
     * Reassigned on every showTextNotification call, so it holds no state between calls.
     */
    NotificationManager notificationManager;

    /**
     * IntentService uses this name for its single worker thread, which runs onHandleIntent for one
     * queued intent at a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static PendingIntent createLinkIntent(Context context, String link) {
        PendingIntent pendingIntent = null;
        if (link.toLowerCase().startsWith("http") || link.toLowerCase().startsWith("market")) {
            Log.d("sendNotification()", "link is http or market");
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
        } else if (link.toLowerCase().equals("vote://bazaar")) {
            try {
                Log.d("sendNotification()", "link is vote://bazaar ");
                String path = "bazaar://details?id=com.miravio.beporsim";
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(Uri.parse(path));
                // Setting the package limits which app can resolve the store link.
                intent.setPackage("com.farsitel.bazaar");
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            } catch (ActivityNotFoundException e) {
                Log.d("sendNotification()", "bazaar is not install on user device");
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.miravio.beporsim")), 0);
            }
        } else if (link.toLowerCase().startsWith("app")) {
            Log.d("sendNotification()", "link is app");
            String action = link.substring(Math.min(6, link.length()));
            // A signed-in user can reach any app screen. A user who is not signed in can reach
            // only signup, login or the splash screen.
            if (isUserSigned(context)) {
                // While a vote is in progress, no intent is built. The notification is still
                // shown, but tapping it opens nothing.
                if (!VoteActivity.isVoteRunning) {
                    Intent intent;
                    if (action.toLowerCase().contains("dashboard")) {
                        Log.d("sendNotification()", "link --> dashboard");
                        intent = new Intent(context, DashboardActivity.class);
                        // Clearing the task makes the dashboard the only activity on the back
                        // stack after the tap.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Request code 0 with no flags is enough here because these intents carry
                        // no extras. Equal intents with the same request code share one
                        // PendingIntent.
                        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    } else if (action.toLowerCase().contains("account")) {
                        Log.d("sendNotification()", "link --> account");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, AccountActivity.class), 0);
                    } else if (action.toLowerCase().contains("invite")) {
                        Log.d("sendNotification()", "link --> invite");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, InviteActivity.class), 0);
                    } else if (action.toLowerCase().contains("stats")) {
                        Log.d("sendNotification()", "link --> stats");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, StatsActivity.class), 0);
                    } else if (action.toLowerCase().contains("matches")) {
                        Log.d("sendNotification()", "link --> matches");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MatchesActivity.class), 0);
                    } else if (action.toLowerCase().contains("iprofile")) {
                        Log.d("sendNotification()", "link --> iprofile");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MoreInfoActivity.class), 0);
                    } else if (action.toLowerCase().contains("weblog")) {
                        Log.d("sendNotification()", "link --> weblog");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, BlogListActivity.class), 0);
                    } else if (action.toLowerCase().contains("point")) {
                        Log.d("sendNotification()", "link --> point");
                        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, PointActivity.class), 0);
                    } else if (action.toLowerCase().contains("miporsim")) {
                        Log.d("intentAction()", "link --> miporsim");
                        if (isPackageInstalled(miporsimPackageName, context)) {
                            try {
                                // Any failure here is swallowed, so pendingIntent stays null.
                                pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(miporsimPackageName), 0);
                            } catch (Exception e) {
                            }
                        } else {
                            Log.d("intentAction()", "miporsim is not installed");
                        }
                    } else if (action.toLowerCase().contains("email")) {
                        try {
                            Log.d("sendNotification()", "link --> email");
                            Intent verifyEmailIntent = new Intent(context, SignupActivity.class);
                            verifyEmailIntent.putExtra("ACTIVITY_MODE", SignupActivity.MODE_VERIFY_EMAIL);
                            // Masking the clock with 268435455 (2^28 - 1) gives a non-negative
                            // request code that changes between calls. Combined with
                            // FLAG_UPDATE_CURRENT, this makes sure the extras of this notification
                            // are the ones delivered.
                            pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 268435455), verifyEmailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.toLowerCase().contains("package")) {
                        try {
                            action = action.substring(8);
                            Log.d("sendNotification()", "link --> package ( id : " + action + " ) ");
                            intent = new Intent(context, VoteActivity.class);
                            intent.putExtra(VoteActivity.packageIdExtra, Integer.valueOf(action));
                            pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 268435455), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.toLowerCase().contains("archive")) {
                        Log.d("sendNotification()", "link --> archive");
                        try {
                            action = action.substring(8);
                            Log.d("sendNotification()", "link --> archive ( tab : " + Integer.valueOf(action) + " ) ");
                            intent = new Intent(context, ArchiveActivity.class);
                            intent.putExtra(ArchiveActivity.selectedTabExtra, Integer.valueOf(action));
                            pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 268435455), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.toLowerCase().contains("match")) {
                        Log.d("sendNotification()", "link --> match");
                        try {
                            action = action.substring(6);
                            Log.d("sendNotification()", "link --> match ( id : " + Integer.valueOf(action) + " ) ");
                            intent = new Intent(context, MatchActivity.class);
                            intent.putExtra(MatchActivity.EXTRA_MATCH_ID, Integer.valueOf(action));
                            pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 268435455), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } catch (Exception e) {
                            Log.d("sendNotification()", "link --> match (go for last match)");
                            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MatchActivity.class), 0);
                        }
                    } else {
                        Log.d("sendNotification()", "something is wrong about link");
                    }
                } else {
                    Log.d("sendNotification()", "Vote Activity is running ! notificaiton action is disable");
                }
            } else {
                // Not-signed-in users are routed here without the vote-running check.
                if (action.toLowerCase().contains("signup")) {
                    Log.d("sendNotification()", "link --> signup");
                    pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, SignupActivity.class), 0);
                } else if (action.toLowerCase().contains("login")) {
                    Log.d("sendNotification()", "link --> login");
                    pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, LoginActivity.class), 0);
                } else {
                    Log.d("sendNotification()", "link --> not login or signup (dashboard)");
                    Intent intent = new Intent(context, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                }
            }
        } else {
            Log.d("sendNotification()", "unknown link !");
            // An unrecognised link falls back to a fresh splash-screen task, unless a vote is in
            // progress.
            if (!VoteActivity.isVoteRunning) {
                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            } else {
                Log.d("sendNotification()", "Vote Activity is running ! notificaiton action is disable");
            }
        }
        return pendingIntent;
    }

    /**
     * Reads setting 8 and decrypts it with a key made from the first 16 characters of the hash. If
     * decryption throws, the raw stored value is returned instead of failing. Each call opens and
     * closes its own DatabaseHelper.
     */
    private String getStoredUserId() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        String userId = databaseHelper.getSettingById(8).getValue();
        databaseHelper.close();
        try {
            userId = new String(new AesCipher(AesCipher.hash("bep0r30m-user").substring(0, 16)).decrypt(userId));
            Log.d("getUserId", userId);
            return userId;
        } catch (Exception e) {
            e.printStackTrace();
            return userId;
        }
    }

    /**
     * All five keys are read with getString, so a payload missing any one of them throws
     * JSONException, and the message is only logged. Private messages are never shown as ordinary
     * notifications.
     */
    private void handleMessage(String data) {
        String subject;
        String link;
        String message;
        String image;
        String isPrivate;
        String id;
        String mobile;

        try {
            JSONObject jsonObject = new JSONObject(data);
            subject = jsonObject.getString("subject");
            link = jsonObject.getString("link");
            message = jsonObject.getString("message");
            image = jsonObject.getString("image");
            isPrivate = jsonObject.getString("private");
            Log.d("sendNotification()", "subject = " + subject);
            Log.d("sendNotification()", "link = " + link);
            Log.d("sendNotification()", "message = " + message);
            Log.d("sendNotification()", "image = " + image);
            Log.d("sendNotification()", "private = " + isPrivate);

            // Turning the link into an https store URL when the miporsim package is absent sends
            // createLinkIntent down its http branch instead of its app branch.
            if (link.contains("app://miporsim") && !isPackageInstalled(miporsimPackageName, this) ) {
                link = "https://play.google.com/store/apps/details?id=" + miporsimPackageName;
            }

            // The flag is compared as the string "1". Private messages whose subject is not
            // "mobileverify" are dropped without any output.
            if (isPrivate.equals("1")) {
                if (subject.equals("mobileverify")) {
                    //------------------------------------------------------------------------------- Verification
                    byte[] base64De = Base64.decode(message.getBytes(), Base64.NO_WRAP);
                    // For mobileverify, the message field is Base64-encoded JSON holding an
                    // encrypted "id" and a plain "mobile".
                    message = new String(base64De);
                    JSONObject mobileObject = new JSONObject(message);

                    id = mobileObject.getString("id");
                    mobile = mobileObject.getString("mobile");
                    try {
                        AesCipher aesCipher = new AesCipher(AesCipher.hash("bep0r30m-user").substring(0, 16));
                        String decryptedId = new String(aesCipher.decrypt(id));
                        Log.d("sendNotification()", "Decrypted id = " + decryptedId + " user real id = " + getStoredUserId());
                        // The mobile is saved and the user marked as signed only when the
                        // decrypted id equals the stored user id. A mismatch, or any exception
                        // while decrypting, leaves the state unchanged and shows nothing.
                        if (decryptedId.equals(getStoredUserId())) {
                            saveMobile(mobile);
                            setUserSigned(true);

                            // Show notification.
                            String tempSubject = getString(R.string.signup_notification_mobileverify_subject);
                            String tempMessage = getString(R.string.signup_notification_mobileverify_message);
                            // Because setUserSigned(true) has just run, this link resolves to the
                            // signed-in dashboard branch of createLinkIntent.
                            String tempLink = "app://dashboard";
                            showTextNotification(tempSubject, tempMessage, tempLink);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A JSON null read with getString comes back as the text "null", so that string
                // also counts as having no image.
                if (image != null && (!image.equals("null"))) {

                    Log.d("sendNotification()", "Image Notification received");
                    // The image notification is handed off to ImageNotificationTask instead of
                    // being built by showTextNotification.
                    new ImageNotificationTask(this, this ,subject, message, link, image).execute();

                } else {

                    Log.d("sendNotification()", "Text Notification received");
                    showTextNotification(subject, message, link);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("sendNotification()", "msg is not JSONObject");
        }
    }

    /**
     * Builds and posts a tap-to-dismiss notification whose expanded form shows the whole message.
     * It then wakes the screen for a short time.
     */
    private void showTextNotification(String subject, String message, String link) {

        PendingIntent pendingIntent = createLinkIntent(this, link);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        NotificationCompat.Builder mBuilder;
        // The channel id is the enum constant's name, so it must match the id the channel was
        // registered under.
        mBuilder = new NotificationCompat.Builder(this, NotificationChannel.GENERAL.name()).setContentTitle(subject).setSmallIcon(R.drawable.ic_stat_notif_icon).setAutoCancel(true).setStyle(bigTextStyle).setContentText(message);

        // When createLinkIntent returns null, the notification is posted without a content intent.
        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);
        }

        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        mBuilder.setColor(getResources().getColor(R.color.ColorPrimary));

        notificationManager.notify(nextNotificationId, mBuilder.build());
        nextNotificationId++;

        // Wake the screen briefly and release the lock after five seconds.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is
        // acquired. ON_AFTER_RELEASE keeps the screen on a little longer after the release.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "demo");
        wakeLock.acquire();
        // The Timer runs on its own thread, so the release happens five seconds later, after this
        // method has returned.
        new Timer().schedule(new WakeLockReleaseTask(this, wakeLock), 5000);
    }

    /**
     * Writes the same preferences file and key that isUserSigned reads. apply writes
     * asynchronously, but later reads in this process already see the new value.
     */
    private void setUserSigned(boolean signed) {
        SharedPreferences.Editor edit = getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit();
        edit.putBoolean("isUserSigned", signed);
        edit.apply();
    }

    /**
     * If the key has never been written, the user is treated as not signed in.
     */
    public static boolean isUserSigned(Context context) {
        return context.getSharedPreferences("beporsim", Context.MODE_PRIVATE).getBoolean("isUserSigned", false);
    }

    /**
     * Returns false only when the package manager reports the name as unknown.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Inserts or updates setting 4, named "mobile", so there is only one stored mobile value.
     */
    private void saveMobile(String mobile) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        Setting mobileSetting = databaseHelper.getSettingById(4);
        if (mobileSetting == null) {
            databaseHelper.addSetting(new Setting(4, "mobile", mobile));
        } else {
            mobileSetting.setValue(mobile);
            databaseHelper.updateSetting(mobileSetting);
        }
        databaseHelper.close();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        // The message type separates send errors, server-side deletions and ordinary data
        // messages. Only data messages are processed further.
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        // An intent with empty extras skips straight to completeWakefulIntent.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                Log.d("onHandleIntent()", "Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                Log.d("onHandleIntent()", "Deleted messages on server: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.i("GcmIntentService", "Received: " + extras.toString());
                Log.i("GcmIntentService", "Passed to Notif : " + extras.getString("data"));
                Log.i("GcmIntentService", "from: " + extras.getString("from"));
                Log.i("GcmIntentService", "collapse_key: " + extras.getString("collapse_key"));

                String fromSender = extras.getString("from");

                // Payloads from any other sender are logged and ignored.
                if (fromSender.equals("YOUR_GCM_SENDER_ID")) {
                    handleMessage(extras.getString("data"));
                } else {
                    Log.d("onHandleIntent()", "MSG is not from SENDER_ID");
                }
            }
        }
        // Releases the wake lock taken when GcmBroadcastReceiver started this service. It must run
        // for every handled intent, or the device stays awake.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
