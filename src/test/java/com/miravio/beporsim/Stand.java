package com.miravio.beporsim;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravio.beporsim.app.AppController;

import java.time.Duration;
import java.util.concurrent.Callable;

import beporsim.server.StubServer;

/**
 * The tests' one helper: a fresh server stand-in with the app pointed at it, and a wait that idles
 * the main looper until a condition holds.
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
}
