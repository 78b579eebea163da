/*
 * Serializable wallet snapshot: a UserWallet of balances, and a list of Log entries that record
 * the sum before and after each change.
 */
package com.quavitia.protocol;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class GranaryProtocol implements Serializable{

    public List<Log> loglist ;

    public UserWallet userWallet;

    public static class UserWallet {

        /**
         * The three auction amounts are floats, while donated, fund, gift and lovecoin are
         * BigDecimal, so only the latter stay exact.
         */
        public float auction_bid;
        public float auction_deposite;
        public float auction_pet_deposite;
        public BigDecimal donated;
        public BigDecimal fund;
        public BigDecimal gift;
        public BigDecimal lovecoin;
        public int lovecoinCont;
        public String user_gold;
        public String userid;
        public long createdate;
        public long updatedate;
    }

    /**
     * In each Log, the amounts and updatedate are Strings, while createdate is a long.
     */
    public static class Log {

        public String after_sum;
        public String before_sum;
        public long createdate;
        public String id;
        public String sum;
        public String type;
        public String updatedate;
        public String userid;
    }

}
