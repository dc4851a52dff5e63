package com.miravio.beporsim.notification;

import android.content.Context;
import android.os.PowerManager;

import java.util.TimerTask;

/**
 * Releases the wake lock that a push notification took to light the screen, when its timer runs out.
 */
public class WakeLockReleaseTask extends TimerTask {

    Context context;
    PowerManager.WakeLock wakeLock;

    public WakeLockReleaseTask(Context context, PowerManager.WakeLock wakeLock) {
        this.context = context;
        this.wakeLock = wakeLock;
    }

    @Override
    public void run() {
        wakeLock.release();
    }
}
