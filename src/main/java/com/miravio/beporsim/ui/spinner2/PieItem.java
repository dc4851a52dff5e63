package com.miravio.beporsim.ui.spinner2;

/**
 * One slice of the pie: its share (of the sum of all shares), the text drawn on it and its colour.
 */
public class PieItem {

    /**
     * A weight, not degrees: shares 1, 1 and 2 make slices of 90, 90 and 180 degrees.
     */
    private int share;
    private String label;
    private int color;

    public PieItem(int share, String label, int color) {
        this.share = share;
        this.label = label;
        this.color = color;
    }

    public int getShare() {
        return share;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }
}
