package com.solmeza.nozerobalance.model;

/**
 * A row of the permission panel on the launch screen: the permission's label and its icon.
 */
public class Permission {

    private String name;
    private int imgResId;

    public Permission(String name, int imgResId) {
        this.name = name;
        this.imgResId = imgResId;
    }

    public String getName() {
        return name;
    }

    public int getImgResId() {
        return imgResId;
    }
}
