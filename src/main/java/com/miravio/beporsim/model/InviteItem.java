package com.miravio.beporsim.model;

/**
 * One invited person in the invite list. The row shows one text: the person's name (type 1) or
 * email (type 2); a tap switches the row between the two, so both are kept in the one field.
 */
public class InviteItem {

    private String name, date, state;
    private int type;

    public InviteItem(String name, String date, String state, int type) {
        this.name = name;
        this.date = date;
        this.state = state;
        this.type = type;
    }

    /** The text the row shows: the name or the email, as type says. */
    public String getEmail() {
        return name;
    }

    /**
     * This replaces the shown text. Call setType with it, so the type still says whether the text
     * is a name or an email.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    /** The registration state text of the invited person. */
    public String getStatus() {
        return state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
