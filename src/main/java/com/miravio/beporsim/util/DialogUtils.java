package com.miravio.beporsim.util;

import com.afollestad.materialdialogs.GravityEnum;

/**
 * Shared look of the app's list dialogs.
 */
public class DialogUtils {

    /**
     * Gravity of the items in a list dialog: END, so that the right-to-left labels line up on the
     * right as in the other list dialogs.
     */
    public static GravityEnum getDialogStyle() {
        // One value serves every caller, so changing it moves the items of every list dialog that
        // uses it.
        return GravityEnum.END;
    }
}
