package com.quavitia.protocol;

import java.io.Serializable;

public class AuthenticationProtocol implements Serializable {


    /**
     * code : 200
     * data : {"status":0,"name":"姓名","pic2":"图片2地址","cellphone":"133455566666","createdate":1496562302734,"pic1":"图片1地址","id":1,"reason":"错误原因","idnumber":"123456789654"}
     * msg : 操作成功
     * success : false
     */

    public int code;
    public DataBean data;
    public String msg;
    public String success;

    public static class DataBean implements Serializable{
        /**
         * status : 0
         * name : 姓名
         * pic2 : 图片2地址
         * cellphone : 133455566666
         * createdate : 1496562302734
         * pic1 : 图片1地址
         * id : 1
         * reason : 错误原因
         * idnumber : 123456789654
         */

        public int status;
        public String name;
        public String pic2;
        public String cellphone;
        public long createdate;
        public String pic1;
        public int id;
        public String reason;
        public String idnumber;
    }
}
