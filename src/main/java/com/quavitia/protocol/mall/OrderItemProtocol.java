/*
 * Serializable record for one line of an order: a goods snapshot (number, name, image, size,
 * color, prices) plus quantity, payment, deduction and refund amounts. OrderProtocol holds these
 * lines in its itemList. Amounts mix types: goodsPlatformPrice, actualPaymentAmount and
 * goodsMarketPrice are doubles while deductible and returnMoneyAmount are strings, so sums need
 * parsing.
 */
package com.quavitia.protocol.mall;

import java.io.Serializable;

/**
 * 描述：订单详情信息
 * <p/>
 */
public class OrderItemProtocol implements Serializable {

    /**
     * 主键
     */
    public String id;
    /**
     * Identifier of the order this line belongs to.
     */
    public String orderId;
    /**
     * 货品编号
     */
    public String goodsNo;
    /**
     * 商品ID
     */
    public String goodsId;
    /**
     * 商品名称
     */
    public String goodsName;

    /**
     * 商品图片
     */
    public String goodsImg;

    /**
     * 购买数量
     */
    public int goodsNumber;
    /**
     * 销售重量
     */
    public String weight;
    /**
     * 销售尺寸
     */
    public String size;
    /**
     * 平台指导价格
     */
    public double goodsPlatformPrice;
    /**
     * 供货商
     */
    public String brand;
    /**
     * 商品描述
     */
    public String peytype;
    /**
     * 商品颜色
     */
    public String color;
    /**
     * 商品原产地址
     */
    public String placeOrigin;

    /**
     * 实际支付金额
     */
    public double actualPaymentAmount;

    /**
     * 抵扣金额
     */
    public String deductible;

    /**
     * 退款金额
     */
    public String returnMoneyAmount;

    /**
     * 货品市场价
     */
    public double goodsMarketPrice;

    /**
     * 评论
     */
    public String evaluationFlag;

    /**
     * 创建时间
     */
    public long createdDate;

    /**
     * 最后更新时间
     */
    public long updatedDate;


}
