/*
 * Holds a named string value with an integer id. The two-argument constructor leaves id at 0. Only
 * value changes after construction, through setValue.
 */
package com.miravio.beporsim.model;

public class Setting {
    private int id;

    /**
     * Used when the id is known, e.g. for a stored row.
     */
    public Setting(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    private String name;
    private String value;

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Setting{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
