package com.miravio.beporsim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (run by name: mvn -q test -Dtest=StartApp): the app from its launcher screen against the server
 * stand-in, in Robolectric. Each screen that opens is followed and printed with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server has to be up before the splash is built, because setup() already sends the
        // splash's first requests.
        Stand.server();
        // The host's device id (Robolectric's device has none).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // This ends only when follow finds no next screen, so screens that open each other in a
        // cycle never end the run.
        while (screen != null) {
            print(screen);
            screen = follow(screen);
        }
    }

    /** The screen that this one opens (after its requests are answered), or null when it opens none. */
    private static Activity follow(Activity screen) throws Exception {
        // A one-element array lets the lambda keep the intent, since a captured local must stay
        // effectively final.
        Intent[] next = new Intent[1];
        try {
            Stand.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        } catch (AssertionError none) {
            return null;
        }
        Class<?> type = Class.forName(next[0].getComponent().getClassName());
        // setup() runs create, start and resume, so the new screen sends its own requests before
        // it is printed.
        return (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), next[0]).setup().get();
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        texts(screen.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // A hidden or off-screen view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }
}
