/*
 * Serializable holder of four public address fields; it carries no behavior.
 */
package com.quavitia.protocol.mall;

import java.io.Serializable;

/**
 * 描述：收货地址
 * <p/>
 */
public class AddressProtocol implements Serializable {

    public String name;
    public String pcode;
    public String code;
    public int level;

}
