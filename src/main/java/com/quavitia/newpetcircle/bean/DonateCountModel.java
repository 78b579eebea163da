/*
 * Result of a donation, with a success flag, gold and total amounts, and a message.
 */
package com.quavitia.newpetcircle.bean;

public class DonateCountModel {
    public boolean success;
    public int gold;
    public int total;
    public String msg;
}
