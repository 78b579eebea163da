package com.quavitia.newpetcircle.bean;

import java.util.List;

public class PostWrapBean {
    //s userid: 用户id
    public String userid;
    //s petid: 宠物id
    public String petid;
    public String location;
    //s text: 发帖内容
    public String text;
    //s videourl：视频地址
    public String videourl;
    //s vediourl：视频地址
    public String vediourl;
    //s tag：话题
    public List<String> tag;
    //s mention：@好友
    public List<String> mention;
    //s picurl：帖子图片地址
    public List<String> picurl;
    public int type;
    public String field;

}
