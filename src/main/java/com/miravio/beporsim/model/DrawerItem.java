package com.miravio.beporsim.model;

/**
 * One drawer entry: icon, title and a count that is shown only when countVisible is true.
 */
public class DrawerItem {
    private int iconRes;
    private String title;
    private int count;
    private boolean countVisible;

    public DrawerItem(int iconRes, String title, int count, boolean countVisible) {
        this.iconRes = iconRes;
        this.title = title;
        // count is stored even when countVisible is false, so callers must check isCountVisible
        // before showing it.
        this.count = count;
        this.countVisible = countVisible;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public boolean isCountVisible() {
        return countVisible;
    }
}
