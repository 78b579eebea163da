/*
 * Holds the two root URLs that request paths are appended to; both hold the same value.
 */
package com.quavitia.util.http;

/**
 * 说明：老版本接口（*.action）与业务接口的根地址
 */
public class BaseHttpRequest {
    public static final String BASE_URL = "http://www.app-backend.example:30153";
    public static final String BASE_NET_BUISNESS_URL = "http://www.app-backend.example:30153";
}
