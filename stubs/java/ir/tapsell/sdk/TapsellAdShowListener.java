// Stand-in for the Tapsell ad SDK: the type of TapsellAd.show's listener (the app passes null).
package ir.tapsell.sdk;

public interface TapsellAdShowListener {
}
