/*
 * Holds one post's detail: author and pet ids, post type, location, text, picture URLs or a video
 * URL, like counts, a list of user heads and a followed value, plus the server's success flag and
 * message.
 */
package com.quavitia.newpetcircle.bean;

import java.util.List;

public class PostDetailModel {
    public Data data;
    public String msg;
    public boolean success;

    public class Data {
        public String postId;
        public String userId;
        public String petId;
        public int postType;
        public String division;
        public String text;
        public int likes;
        public String petName;
        public String petHead;
        public java.util.List<String> userHead;
        public List<String> picUrl;
        public String vedioUrl;
        public int likeCount;
        public int followed;
    }
}
