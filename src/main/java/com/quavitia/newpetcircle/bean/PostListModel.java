/*
 * Holds one page of feed posts. PostListAdapter reads postType to choose a row layout and petType
 * to choose the feed button style, and it URL-decodes text and petName. offset is kept as a string
 * beside the list.
 */
package com.quavitia.newpetcircle.bean;

import java.util.List;

public class PostListModel {
    public boolean success;
    public String msg;
    public String offset;
    public List<Data> data;

    public class Data {
        public String postId;
        public String division;
        public String text;
        public java.util.List<String> tags;
        public java.util.List<String> mentions;
        public int petType;
        public int postType;
        public String petName;
        public String petHead;
        public java.util.List<String> picUrl;
        public String vedioUrl;
        public int likes;
        public int comments;
        public String userId;
        public String petId;
    }
}
