package com.miravio.beporsim.model;

/**
 * One row of the transactions list: its name (the title), date and points (negative when spent).
 */
public class Transaction {

    private String name, date;
    private int value;

    public Transaction(String name, String date, int value) {
        this.name = name;
        this.date = date;
        this.value = value;
    }

    public String getTitle() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public int getPoint() {
        return value;
    }
}
