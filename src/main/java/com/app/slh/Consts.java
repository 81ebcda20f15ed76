package com.app.slh;

public class Consts {

    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    public static final int LIST_SIZE_EXTRA_SMALL = 0;
    public static final int LIST_SIZE_SMALL = 1;
    public static final int LIST_SIZE_MEDIUM = 2;
    public static final int LIST_SIZE_LARGE = 3;
    public static final int LIST_SIZE_EXTRA_LARGE = 4;

    /**
     * The state of a purchase, stored by its ordinal in the purchased table.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, OVERRIDE_PURCHASE;
    }
}
