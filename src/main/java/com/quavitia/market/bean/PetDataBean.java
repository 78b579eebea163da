/*
 * Plain serializable record of one pet in an auction: prices are doubles, flags such as cfa,
 * gender and vaccine are ints, and image and video references are strings.
 */
package com.quavitia.market.bean;

import java.io.Serializable;

public class PetDataBean implements Serializable {

    public String auctionid;
    public int cfa;
    public String cfapic;
    public int gender;
    public int healthstatus;
    public String petage;
    public String peticon;
    public int petid;
    public String pic;
    public int shipfee;
    public int shipstatus;
    public double startprice;
    public int status;
    public double stepprice;
    public int vaccine;
    public String vaccinepic;
    public String vediourl;
    public String winnerid;

    // 这里没有getter，setter

}
