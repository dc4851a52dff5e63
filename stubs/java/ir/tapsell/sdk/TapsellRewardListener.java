// Stand-in for the Tapsell ad SDK: told when an ad has been shown, and whether it completed.
package ir.tapsell.sdk;

public interface TapsellRewardListener {

    void onAdShowFinished(TapsellAd ad, boolean completed);
}
