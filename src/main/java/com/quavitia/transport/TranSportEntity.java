/*
 * Plain data holder for one waybill. Gson fills its public fields by matching JSON keys to field
 * names when the waybill list is parsed. Being Serializable lets whole instances travel between
 * screens as the intent extra "entity".
 */
package com.quavitia.transport;

import java.io.Serializable;

public class TranSportEntity implements Serializable {


    public String pic;
    public String memo;
    public String billid;
    public int quantity;
    public String departure;
    public String note;
    public String createdate;
    public String fee;
    /**
     * The waybill list uses status to choose the row layout, the tap target and the left-button
     * action: 7 and 8 go one way, 9 another.
     */
    public int status;
    public int values;
    public String length;
    public String height;
    public String weight;
    public String travledate;
    public int petid;
    public String destination;
    public double insureance_fee;
    public String health;
    public String travel_memo;
    public String from_userid;
    public String from;
    public String to_userid;
    public String to;
    public String from_address;
    public String to_address;
    public String from_mobile;
    public String to_mobile;

    public String auctionid;
    public String to_id;
    public String departure_airport;
    public String division;
}
