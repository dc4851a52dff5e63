// Stand-in for the Tapsell ad SDK (ads are not rebuilt): initialisation keeps nothing.
package ir.tapsell.sdk;

import android.app.Application;

public class Tapsell {

    public static void initialize(Application application, String appKey) {
    }
}
