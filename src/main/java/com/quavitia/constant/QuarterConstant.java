/*
 * Central string keys for stored login details; the fragments pass USER_ID and USER_CITY to
 * PreferenceUtils.getPrefString to read them.
 */
package com.quavitia.constant;

/**
 * 说明：全局常量
 * 可以存放网络链接，SharedPreference对应Key等一些常量
 */

public class QuarterConstant {
    //记住用户登录时的相关信息，Key
    public static final String NICK_NAME = "nikeName";
    public static final String LOGIN_NAME = "phoneNumbre";
    public static final String LOGIN_PWD = "passWord";
    public static final String USER_ID="userId";
    public static final String USER_CITY="user_city";
}
