/*
 * Holds the comments of a post, one Data per comment carrying author details, text and creation
 * date.
 */
package com.quavitia.newpetcircle.bean;

import java.util.List;

public class CommentListModel {
    public List<Data> data;

    public class Data {
        public int id;
        public String postId;
        public String userId;
        public String userHead;
        public String userName;
        public String comment;
        public String createdate;
    }
}
