/*
 * Serializable data holder for one goods item's full record, read and written through public
 * fields with no validation or behavior. Prices come in mixed types: goodsPlatformPrice is a
 * String while settlementPrice and goodsMarketPrice are doubles, so arithmetic across them needs
 * parsing. Creation and update times appear twice, as long values and as preformatted strings, and
 * nothing in this class keeps each pair consistent. Status codes and flags such as status,
 * singleDeliver, isExemptExpress and checkFlag are all strings.
 */
package com.quavitia.protocol.mall;

import java.io.Serializable;

/**
 * 描述：商品详情
 * <p/>
 */
public class GoodsDetailsProtocol implements Serializable {

    public String id;

    /**
     * 货品编号
     */
    public String goodsNo;

    /**
     * 货品名称
     */
    public String goodsName;

    /**
     * 货品类目ID
     */
    public String categoryId;

    /**
     * Display name sent alongside categoryId; this class does nothing to keep the two in step.
     */
    public String categoryName;

    /**
     * 货品状态，1：待上架、2：已上架、3：已下架
     */
    public String status;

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
    public String goodsPlatformPrice;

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
     * 商品视频Url
     */
    public String videoUrl;

    /**
     * 商品失败原因
     */
    public String returnAmount;

    /**
     * 商品审核处理人
     */
    public String checkUserId;

    /**
     * 商品真实重量
     */
    public String remark;

    /**
     * 指定物流公司
     */
    public String defaultExpressCompanyId;

    /**
     * 标准结算价格
     */
    public double settlementPrice;

    /**
     * 货品封面图
     */
    public String goodsCoverImg;

    /**
     * 货品市场价
     */
    public double goodsMarketPrice;

    /**
     * 货品版本 1级货品 2级货品 3际货品（市场流通货品）
     */
    public int level;

    /**
     * 创建者ID
     */
    public String createUser;

    /**
     * 更新者ID
     */
    public String updateUser;

    /**
     * 创建时间
     */
    public String createdDateStr;

    /**
     * 更新时间
     */
    public String updatedDateStr;

    /**
     * 创建时间
     */
    public long createdDate;

    /**
     * 更新时间
     */
    public long updatedDate;

    /**
     * 商品发货地址
     */
    public String warehouseId;

    /**
     * 商品发货地址
     */
    public String deliverAddress;

    /**
     * 商品发货地址
     */
    public String deliverAddressName;

    /**
     * 是否是单独快递
     */
    public String singleDeliver;

    /**
     *  是否是免邮快递
     */
    public String isExemptExpress;

    /**
     *  审核状态
     */
    public String checkFlag;

    /**
     * Free-form string; this class applies no format or comparison rule to it.
     */
    public String version;


}
