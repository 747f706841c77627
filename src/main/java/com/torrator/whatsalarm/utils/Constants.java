/*
 * Declares shared string constants, grouped by prefix into one category (CAT), several actions
 * (ACT) and several labels (LAB).
 */
package com.torrator.whatsalarm.utils;

public class Constants {

    public static final String GA_CAT_MESSAGE = "message";

    public static final String GA_ACT_CREATE = "create";
    public static final String GA_ACT_SEND = "send";

    public static final String GA_ACT_DATE = "date";
    /**
     * Holds the same value as GA_CAT_MESSAGE under a separate name.
     */
    public static final String GA_LAB_MESSAGE = "message";

    public static final String GA_ACT_NOTIF = "notification";
    public static final String GA_LAB_YES = "yes";
    public static final String GA_LAB_NO = "no";

    public static final String GA_ACT_CONTACT = "contact";
}
