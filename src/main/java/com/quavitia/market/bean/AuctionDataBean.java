/*
 * Carries one auction's fields as plain public members with no logic. Prices are floats and dates
 * are kept as strings. Serializable lets instances be put into an Intent or Bundle.
 */
package com.quavitia.market.bean;

import java.io.Serializable;

public class AuctionDataBean implements Serializable {
    public String auctionid;
    public String title;
    public String species;
    public int count;
    public String memo;
    public float deadlineprice;
    public float startprice;
    public float deposite;
    public int freeship;
    public int delivertype;
    public String startdate;
    public String tradedate;
    public int auctiontime;
    public String coverimage;
    public int state;
    public int status;
    public String userid;
    public int petid;
    public float price;
    public String winnerid;
    public String division;
    public String location;

    // 这里没有getter，setter

}
