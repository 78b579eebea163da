/*
 * Mutable holder for one shopping cart entry: goods id and snapshot id, name and image, prices as
 * strings, quantity in amount, and status where 0 means invalid and 1 valid. Unlike the other mall
 * holders, it does not implement Serializable.
 */
package com.quavitia.protocol.mall;

/**
 * 描述：购车
 * <p/>
 */
public class ShopCarProtocol{

    public long createdDate;

    public long updatedDate;

    public String id;

    public String userId;

    /**
     * 商品Id
     */
    public String goodsId;

    /**
     * 商品快照Id
     */
    public String goodsSnapId;

    /**
     * 商品图片
     */
    public String goodsImg;

    /**
     * 商品名称
     */
    public String goodsName;

    /**
     * 商品平台价格
     */
    public String goodsPlatformPrice;

    /**
     * 商品市场价格
     */
    public String goodsMarketPrice;

    /**
     * 描述
     */
    public String descrioption;

    /**
     * 状态  0:失效 1:有效
     */
    public String status;

    /**
     * 购买数量
     */
    public int amount;

    /**
     * Defaults to false until a caller sets it.
     */
    public boolean isCheck;
}
