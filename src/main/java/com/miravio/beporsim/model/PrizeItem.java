package com.miravio.beporsim.model;

import com.miravio.beporsim.R;

/**
 * One prize of the prize wheel; its icon is a Font Awesome glyph that the wheel's slice shows.
 */
public class PrizeItem {

    private int id;
    private String name, desc, icon;
    private double chance;

    public PrizeItem(int id, String name, String desc, String icon, double chance) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.icon = icon;
        this.chance = chance;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The string resource holding the glyph of the icon name the server gives
     */
    public int getIconRes() {
        switch (icon) {
            case "trophy":
                return R.string.spin2_icon_trophy;
            case "money":
                return R.string.spin2_icon_money;
            case "mobile":
                return R.string.spin2_icon_mobile;
            case "ticket":
                return R.string.spin2_icon_ticket;
            case "null":
                return R.string.spin2_icon_null;
            default:
                return R.string.spin2_icon_gift;
        }
    }

    @Override
    public String toString() {
        return "PrizeItem{id=" + id + ", name=" + name + ", icon=" + icon + ", chance=" + chance + "}";
    }
}
