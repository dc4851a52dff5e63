// Stand-in for the Tapsell ad SDK (ads are not rebuilt): initialisation keeps nothing; a requested
// ad is always available, and showing it completes and rewards through the reward listener.
package ir.tapsell.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Tapsell {

    static TapsellRewardListener rewardListener;

    public static void initialize(Application application, String appKey) {
    }

    public static void requestAd(Context context, String zoneId, TapsellAdRequestOptions options,
                                 final TapsellAdRequestListener listener) {
        final TapsellAd ad = new TapsellAd();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdAvailable(ad);
            }
        });
    }

    public static void setRewardListener(TapsellRewardListener listener) {
        rewardListener = listener;
    }
}
