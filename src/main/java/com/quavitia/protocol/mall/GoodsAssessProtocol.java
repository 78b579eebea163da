/*
 * Serializable carrier for one goods review: public fields hold the ids linking user, goods, order
 * and order line, plus the review text, timestamps and author display data.
 */
package com.quavitia.protocol.mall;

import java.io.Serializable;

/**
 * 描述：商品评论
 * <p/>
 */
public class GoodsAssessProtocol implements Serializable {

    public String id;

    public String userId;

    public String goodsId;

    public String orderNo;

    public String orderItemId;

    public String info;

    public long updatedDate;

    public long createdDate;

    public String createdDateStr;

    public String userNickName;
    public String userPhotoImg;

}
