/*
 * Response extending BaseProtocol that carries a list of posts. Each post has text, author,
 * location, counts and media links, plus local flags for expansion, likes and collection.
 */
package com.quavitia.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostProtocol extends BaseProtocol implements Serializable {

    public List<Post> dataArray;

    public static class Post implements Serializable {

        /**
         * Starts true, so each new post is treated as expanded until this is set false.
         */
        public boolean isExpand = true;
        public String shuoshuo;
        public String location;
        public String state;
        public String type;
        public String city;
        public String likescount;
        public String username;
        public String commentcount;
        public ArrayList<String> commectArray;
        public String userId;
        public String tid;
        public String postTime;
        public String picurl;
        public String pethead;
        public String userpic;
        public String fileid;
        public String address;
        public String albumSet;
        public String pettype;
        public String petname;
        public String videourl;
        public String videopic;
        /**
         * Both flags default to false until they are set, whatever the counts say.
         */
        public boolean isCollected;
        public boolean isLiked;
        public String favorcount;
        /**
         * Starts as an empty list, so paths can be added without a null check.
         */
        public List<String> filePath = new ArrayList<>();

        /**
         * Builds a debug string from most fields and isExpand. pethead, pettype, petname,
         * favorcount, isCollected, isLiked and filePath are left out, so two posts that differ
         * only in those fields print the same. A null field prints as 'null'.
         */
        @Override
        public String toString() {
            return "Post{" +
                    "shuoshuo='" + shuoshuo + '\'' +
                    ", location='" + location + '\'' +
                    ", state='" + state + '\'' +
                    ", type='" + type + '\'' +
                    ", city='" + city + '\'' +
                    ", likescount='" + likescount + '\'' +
                    ", username='" + username + '\'' +
                    ", commentcount='" + commentcount + '\'' +
                    ", commectArray=" + commectArray +
                    ", userId='" + userId + '\'' +
                    ", tid='" + tid + '\'' +
                    ", postTime='" + postTime + '\'' +
                    ", picurl='" + picurl + '\'' +
                    ", userpic='" + userpic + '\'' +
                    ", fileid='" + fileid + '\'' +
                    ", address='" + address + '\'' +
                    ", albumSet='" + albumSet + '\'' +
                    ", videourl='" + videourl + '\'' +
                    ", videopic='" + videopic + '\'' +
                    ", isExpand=" + isExpand +
                    '}';
        }
    }


}
