package com.miravio.beporsim.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One way to spend points: its name (the title), description, website link, the amount range
 * (min..max points), the rate, the action ("withdraw..." needs a bank) and the banks it offers.
 */
public class ConversionItem {

    /**
     * excerpt and status are stored but no getter exposes them.
     */
    private int id, min, max, rate, status;
    private String name, description, excerpt, link, action, icon;
    private List<String> banks;

    public ConversionItem(int id, String name, String description, String excerpt, String link, int min, int max,
                          int rate, String action, String icon, int status) {
        // This form gets a fresh empty ArrayList, so getBanks returns an empty list, never null,
        // for items built without banks.
        this(id, name, description, excerpt, link, min, max, rate, action, icon, status, new ArrayList<String>());
    }

    public ConversionItem(int id, String name, String description, String excerpt, String link, int min, int max,
                          int rate, String action, String icon, int status, ArrayList<String> banks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.excerpt = excerpt;
        this.link = link;
        this.min = min;
        this.max = max;
        this.rate = rate;
        this.action = action;
        this.icon = icon;
        this.status = status;
        // The list is stored as passed, not copied. Later changes by the caller show through
        // getBanks, and a null list stays null.
        this.banks = banks;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns name; there is no separate title field.
     */
    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getRate() {
        return rate;
    }

    public String getAction() {
        return action;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getBanks() {
        return banks;
    }
}
