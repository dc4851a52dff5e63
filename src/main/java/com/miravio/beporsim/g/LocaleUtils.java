/*
 * Decides text direction from the locale's display name and maps the default locale's direction to
 * a dialog gravity.
 */
package com.miravio.beporsim.g;

import java.util.Locale;

public class LocaleUtils {
    /**
     * START for a right-to-left default locale, END otherwise.
     */
    public static com.afollestad.materialdialogs.GravityEnum getDefaultAlignment() {
        if (isDefaultLocaleRtl()) return com.afollestad.materialdialogs.GravityEnum.START;
        else return com.afollestad.materialdialogs.GravityEnum.END;
    }

    public static boolean isRtl(Locale locale) {
        // Only the first character of the display name is checked; an empty name makes charAt(0)
        // throw.
        final byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static boolean isDefaultLocaleRtl() {
        return isRtl(Locale.getDefault());
    }

}
