package com.quavitia.newpetfile.entity;

import java.io.Serializable;

public class HousePetMassageEntity implements Serializable {

    /**
     * data : {"savetype":1,"peticon":"asdfasdf","nikname":"这只宠物昵称","memo":"这只宠物相关备注信息","status":1,"divisionId":21,"petId":2,"province":"北京","city":"北京市","county":"朝阳区","signature":"这只宠物靓照相关宣传签名","position":"113.434232,34.235635","gender":1,"type":1,"characters":"这只宠物特征或性格描述","haircolor":"这只宠物的毛发颜色","size":1,"repellent":"驱虫信息","sterilization":1,"vaccines":"疫苗接种信息","division":"北京市朝阳区"}
     */

    public DataBean data;

    public static class DataBean implements Serializable{
        /**
         * savetype : 1
         * peticon : asdfasdf
         * nikname : 这只宠物昵称
         * memo : 这只宠物相关备注信息
         * status : 1
         * divisionId : 21
         * petId : 2
         * province : 北京
         * city : 北京市
         * county : 朝阳区
         * signature : 这只宠物靓照相关宣传签名
         * position : 113.434232,34.235635
         * gender : 1
         * type : 1
         * characters : 这只宠物特征或性格描述
         * haircolor : 这只宠物的毛发颜色
         * size : 1
         * repellent : 驱虫信息
         * sterilization : 1
         * vaccines : 疫苗接种信息
         * division : 北京市朝阳区
         */

        public int savetype;
        public String peticon;
        public String nikname;
        public String memo;
        public int status;
        public int divisionId;
        public String petId;
        public String province;
        public String city;
        public String county;
        public String signature;
        public String position;
        public int gender;
        public int type;
        public String characters;
        public String haircolor;
        public int size;
        public String repellent;
        public int sterilization;
        public String vaccines;
        public String division;
    }
}
