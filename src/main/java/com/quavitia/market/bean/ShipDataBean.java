/*
 * Holds one shipping order's details as public fields. Unlike the other beans here, it is not
 * Serializable. Height, length and weight are boxed Doubles and may be null, so unboxing a null
 * one into a double throws.
 */
package com.quavitia.market.bean;

public class ShipDataBean {

    public String auctionid;
    public String billid;
    public String createdate;
    public String departure;
    public String departure_airport;
    public String destination;
    public String destination_airport;
    public String from;
    public String from_address;
    public String from_mobile;
    public String from_userid;
    public String health;
    public Double height;
    public int insureance_fee;
    public Double length;
    public String memo;
    public String note;
    public int petid;
    public String pic;
    public int quantity;
    public int status;
    public String to;
    public String to_address;
    public String to_id;
    public String to_mobile;
    public String to_userid;
    public String travel_memo;
    public String travledate;
    public Double weight;
    public int values;
}
