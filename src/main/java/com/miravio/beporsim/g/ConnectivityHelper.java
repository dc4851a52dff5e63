/*
 * Answers network questions for the app: whether any network is connected, a coarse label for the
 * active link, and the Wi-Fi BSSID and MAC address, each encrypted and encoded before return. It
 * also shows a no-internet dialog whose buttons open the system Wi-Fi picker or data roaming
 * settings. The typeface loaded in the constructor is held for that dialog.
 */
package com.miravio.beporsim.g;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miravio.beporsim.R;
import com.miravio.beporsim.security.Encryptor;
import com.miravio.beporsim.security.KeyProvider;

public class ConnectivityHelper {
    private Context context;
    private Typeface typeface;

    public ConnectivityHelper(Context context) {
        this.context = context;
        // Loaded once per helper from the app's assets and used for the dialog's title and content
        // text.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
    }

    /**
     * True as soon as any network reported by the ConnectivityManager is in the CONNECTED state; a
     * missing manager or network list yields false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns "-" when nothing active is connected. Otherwise "wifi", or a generation label for
     * mobile links from the telephony subtype, e.g. NETWORK_TYPE_HSPA gives "3g".
     */
    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "2g";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "3g";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4g";
                    default:
                        // Lowercase "n/a" marks a mobile subtype not listed above, unlike the
                        // uppercase "N/A" below for non-Wi-Fi, non-mobile links; callers can tell
                        // the two apart.
                        return "n/a";
                }
            } else {
                return "N/A";
            }
        } else {
            return "-";
        }
    }

    /**
     * Encrypts the BSSID with an Encryptor built from KeyProvider.getKey() and encodes the result
     * with Encryptor.encode. Returns null when there is no BSSID or when either step throws.
     */
    public String getWifiBssid() {
        WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        if (bssid != null) {
            Encryptor encryptor = new Encryptor(KeyProvider.getKey());
            try {
                return Encryptor.encode(encryptor.encrypt(bssid));
            } catch (Exception ignored) {
                return null;
            }
        } else return null;
    }

    /**
     * Same steps as getWifiBssid, applied to the Wi-Fi MAC address; null when none is reported or
     * encryption fails.
     */
    public String getWifiMacAddress() {
        WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        if (macAddress != null) {
            Encryptor encryptor = new Encryptor(KeyProvider.getKey());
            try {
                return Encryptor.encode(encryptor.encrypt(macAddress));
            } catch (Exception ignored) {
                return null;
            }
        } else return null;
    }

    /**
     * Positive opens the Wi-Fi picker, negative opens data roaming settings, and neutral only
     * closes the dialog. Buttons are always stacked and centered.
     */
    public void showNoInternetDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                .title(R.string.dialog_no_internet_title)
                .titleColorRes(R.color.ColorPrimary)
                .titleGravity(com.afollestad.materialdialogs.GravityEnum.CENTER)
                .customView(R.layout.layout_dialog_internet, true)
                .positiveText(R.string.dialog_no_internet_btn_wifi)
                .negativeText(R.string.dialog_no_internet_btn_cel)
                .neutralText(R.string.cancel)
                .buttonsGravity(com.afollestad.materialdialogs.GravityEnum.CENTER)
                .positiveColorRes(R.color.ColorDialogButtonOK)
                .negativeColorRes(R.color.ColorDialogButtonOK)
                .neutralColorRes(R.color.ColorDialogButtonCancel)
                .stackingBehavior(com.afollestad.materialdialogs.StackingBehavior.ALWAYS)
                .btnStackedGravity(com.afollestad.materialdialogs.GravityEnum.CENTER)
                .typeface(typeface, typeface)
                .onPositive((dialog, which) -> context.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)))
                .onNegative((dialog, which) -> {
                    // Launched from the helper's stored context.
                    Intent mobileDataIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                    context.startActivity(mobileDataIntent);
                })
                .show();
    }


}
