/*
 * Opens a URL in a Chrome Custom Tab when Chrome offers the custom tabs service, and otherwise
 * sends a plain VIEW intent to whichever app handles the link.
 */
package com.miravio.beporsim.g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.miravio.beporsim.R;

import java.util.List;

public class CustomTabHelper {

    public static void openUrl(Activity activity, String url) {
        android.support.customtabs.CustomTabsIntent.Builder intentBuilder = new android.support.customtabs.CustomTabsIntent.Builder();
        android.support.customtabs.CustomTabsIntent customTabsIntent = intentBuilder.build();
        intentBuilder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.ColorPrimary));

        Log.d("CustomTabHelper", "isChromeCustomTabsSupported =" + isChromeCustomTabsSupported(activity));

        // Pins the intent to Chrome, since support was checked for that package alone.
        if (isChromeCustomTabsSupported(activity)) {
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } else activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Asks the package manager for Chrome services that handle the custom tabs connection action;
     * a null or empty result means unsupported.
     */
    private static boolean isChromeCustomTabsSupported(Context context) {
        Intent serviceIntent = new Intent(android.support.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        serviceIntent.setPackage("com.android.chrome");
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        return resolveInfos != null && !resolveInfos.isEmpty();
    }

}
