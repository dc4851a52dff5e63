// Stand-in for the Tapsell ad SDK: a rewarded video ad whose showing completes at once.
package ir.tapsell.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapsellAd {

    public boolean isRewardedAd() {
        return true;
    }

    public void show(Context context, TapsellShowOptions options, TapsellAdShowListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Tapsell.rewardListener != null) Tapsell.rewardListener.onAdShowFinished(TapsellAd.this, true);
            }
        });
    }
}
