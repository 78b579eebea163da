/*
 * Serializable order header carrying buyer contact, status, amounts and timestamps, with its lines
 * held in itemList as OrderItemProtocol objects. Most money fields (orderAmount, expressAmount,
 * deductible, returnMoneyAmount) are strings while actualPaymentAmount is a double, so totals need
 * parsing before arithmetic. status holds a code and statusStr its display text, and times come
 * both as longs and formatted strings; nothing here keeps these pairs consistent. itemList stays
 * null until a list is assigned.
 */
package com.quavitia.protocol.mall;

import java.io.Serializable;
import java.util.List;

public class OrderProtocol implements Serializable{

    /**
     * Record key, separate from the orderNo order number.
     */
    public String id;
    /**
     * 订单号
     */
    public String orderNo;

    /**
     * 订单类型
     */
    public String payType;

    /**
     * 订单来源
     */
    public String sourceCode;

    /**
     * 购买用户昵称
     */
    public String shrName;

    /**
     * 用户电话
     */
    public String phone;

    /**
     * 用户地址
     */
    public String address;

    /**
     * 用户备注
     */
    public String userRemark;

    /**
     * 订单状态
     */
    public String status;

    /**
     * 订单状态描述
     */
    public String statusStr;

    /**
     * 订单抵扣
     */
    public String deductible;

    /**
     * 订单运费
     */
    public String expressAmount;

    /**
     * 退货标识
     */
    public String returnFlag;

    /**
     * 订单金额
     */
    public String orderAmount;

    /**
     * 退款金额
     */
    public String returnMoneyAmount;

    /**
     * 实际支付金额
     */
    public double actualPaymentAmount;

    /**
     * 订单等级
     */
    public String level;

    /**
     * 是否删除标识
     */
    public String delFlag;

    /**
     * 创建时间
     */
    public String createdDateStr;

    /**
     * 订单支付时间
     */
    public String payTimeStr;

    /**
     * 更新时间
     */
    public String updatedDateStr;

    /**
     * 订单创建时间
     */
    public long createdDate;

    /**
     * 最后更新时间
     */
    public long updatedDate;

    /**
     * 订单商品详情
     */
    public List<OrderItemProtocol> itemList;

}
