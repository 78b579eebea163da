/*
 * Serializable auction record extending BaseProtocol. It holds title, timing, address, state and
 * logistics fields, plus a list of PetDataProtocol entries, one per pet.
 */
package com.quavitia.protocol;

import java.io.Serializable;
import java.util.List;

public class AuctionProtocol extends BaseProtocol implements Serializable {

    public String title;
    public String userid;
    public String coverimg;
    public int freeShip;
    public String longaddress;
    public String startDate;
    public String auctionTime;
    public String description;
    public int count;
    public int division;
    public String tradeData;
    public int state;
    public String shortaddress;
    public int species;
    public String deadlinePrice;
    public int status;
    public int logisticsType;
    public String auctionId;
    public  List<PetDataProtocol> data;

    /**
     * Per-pet auction entry. Each attachment (icon, picture, video, CFA picture, vaccine picture)
     * has a matching local* String field beside it.
     */
    public static class PetDataProtocol implements Serializable {

        public String web;
        public String localPic;
        public int cfa;
        public String pic;
        public String videoUrl;
        public int healthState;
        public String petIcon;
        /**
         * startPrice and stepPrice are Strings, so any arithmetic on them needs parsing first.
         */
        public String startPrice;
        public int petSex;
        public int status;
        public String auctionId;
        public String localCfa;
        public String cfaPic;
        public String localVideo;
        public String localVaccine;
        public int vaccine;
        public long id;
        public String stepPrice;
        public String petAge;
        public String vaccinePic;
        public String localIcon;

    }
}
