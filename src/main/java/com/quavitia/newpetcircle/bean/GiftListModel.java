/*
 * Holds the gift list returned by the server with a success flag and message; each gift carries an
 * isSelected flag for marking the chosen one.
 */
package com.quavitia.newpetcircle.bean;

import java.util.List;

public class GiftListModel {
    public List<Data> data;
    public String msg;
    public boolean success;

    public static class Data {
        public String giftname;
        public int id;
        public int price;
        public int status;
        public String icon; //礼物图片
        public boolean isSelected; //选中时true，未选中时为false
    }
}
