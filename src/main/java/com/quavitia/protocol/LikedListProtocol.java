/*
 * Response extending BaseProtocol that carries a list of liked posts. Each post has poster, pet,
 * location, media and counter fields.
 */
package com.quavitia.protocol;

import java.io.Serializable;
import java.util.List;

public class LikedListProtocol extends BaseProtocol implements Serializable {

    public List<DataArrayBean> dataArray;

    /**
     * Both petGender and petgender, both petType and pettype, and both petHead and pethead are
     * separate fields with no link between them. Read whichever one the response fills.
     */
    public static class DataArrayBean {

        public String username;
        public String likescount;
        public String petType;
        public String albumSet;
        public String petHead;
        public int state;
        public String shuoshuo;
        public String postTime;
        public int petage;
        public String petGender;
        public String petgender;
        public String city;
        public int commentcount;
        public String location;
        public String favorcount;
        public String type;
        public String pettype;
        public int xh;
        public String fileid;
        public String tid;
        public String petBirthday;
        public String userpic;
        public String userId;
        public String picurl;
        public String address;
        public String petname;
        public String pethead;
        public List<String> commectArray;
    }
}
