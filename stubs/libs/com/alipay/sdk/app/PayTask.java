/*
 * Stand-in for the Alipay client SDK's PayTask, which can't be had: billing is not rebuilt. pay()
 * hands the order string to no payment service and always answers that the order was not paid,
 * in the result format the SDK uses (resultStatus={…};result={…};memo={…}, read by util/PayResult).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** 6001: the payment was not made (the SDK's "user cancelled"). */
    private static final String UNPAID = "6001";

    public PayTask(Activity activity) {
    }

    /** Called off the main thread by the app; answers unpaid for every order. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={" + UNPAID + "};result={};memo={未接入支付，订单未支付}";
    }
}
