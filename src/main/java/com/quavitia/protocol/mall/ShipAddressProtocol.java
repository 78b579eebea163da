package com.quavitia.protocol.mall;

import java.io.Serializable;

/**
 * 描述：收货地址
 * <p/>
 */
public class ShipAddressProtocol implements Serializable {
    /**
     * 主键
     */
    public String id;
    /**
     * 购买用户昵称
     */
    public String deliver_name;
    /**
     * 是否默认 0：否 1：是
     */
    public String is_default;
    /**
     * 用户手机
     */
    public String telephone;
    /**
     * 用户座机
     */
    public String fixed_telephone;
    /**
     * 收货地址省份编码
     */
    public String province_code;
    /**
     * 收货地址市区
     */
    public String city_code;
    /**
     * 收货地址县区级
     */
    public String county_code;
    /**
     * 详细地址
     */
    public String address;
    /**
     * 邮编
     */
    public String post_code;
    /**
     * 收货地址省份名称
     */
    public String province_name;
    /**
     * 收货地址市区
     */
    public String city_name;
    /**
     * 收货地址县区级
     */
    public String county_name;

}
