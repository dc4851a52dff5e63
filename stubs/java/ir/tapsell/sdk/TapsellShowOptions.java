// Stand-in for the Tapsell ad SDK: how an ad is shown (rotation, the confirm dialog).
package ir.tapsell.sdk;

public class TapsellShowOptions {

    public void setRotationMode(int rotationMode) {
    }

    public void setShowDialog(boolean showDialog) {
    }
}
