// Stand-in for the Tapsell ad SDK: how an ad is requested (1 = cached).
package ir.tapsell.sdk;

public class TapsellAdRequestOptions {

    public TapsellAdRequestOptions(int cacheType) {
    }
}
