package com.solmeza.nozerobalance.model;

/**
 * The user's credit balance at one moment, as stored in the credits table. value is the credit
 * count, date is in milliseconds, and id is 0 until read back from the table.
 */
public class Credit {

    private int id;
    private int value;
    private long date;
    private String description;

    public Credit(int value, long date, String description) {
        this.value = value;
        this.date = date;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getValue() {
        return value;
    }

    public long getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }
}
