package com.miravio.beporsim.model;

/**
 * One row of the exchanges list: the conversion's name (the title), the points spent (text), the
 * amount it paid (the price), its status (1 done), its date (the description) and its state (the
 * detail).
 */
public class ExchangeItem {

    /**
     * point and amount are kept as text and never parsed here.
     */
    private String name, point, amount, date, state;
    private int status;

    /**
     * status sits between amount and date here, not in field order. Mixing up the string arguments
     * still compiles, since five of the six are strings.
     */
    public ExchangeItem(String name, String point, String amount, int status, String date, String state) {
        this.name = name;
        this.point = point;
        this.amount = amount;
        this.status = status;
        this.date = date;
        this.state = state;
    }

    public String getTitle() {
        return name;
    }

    public String getPoint() {
        return point;
    }

    public String getPrice() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return date;
    }

    public String getDetail() {
        return state;
    }
}
