/*
 * Common envelope of server responses: a message and an untyped data element.
 */
package com.quavitia.protocol;

import com.google.gson.JsonElement;

/**
 * 说明：服务器返回的公共部分
 */
public class BaseProtocol {
    public String msg;
    /**
     * Kept as JsonElement so each caller parses it into its own type.
     */
    public JsonElement data;
}
