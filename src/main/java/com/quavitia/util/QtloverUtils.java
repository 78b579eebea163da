/*
 * Two static helpers with no shared state: one swaps a LoadDataView into the layout in place of a
 * view, and one signs out by editing the same default preferences that PreferenceUtils uses.
 */
package com.quavitia.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.quavitia.constant.QuarterConstant;
import com.quavitia.view.LoadDataView;

/**
 * 说明：界面与账号的公共方法
 */
public class QtloverUtils {

    /** 把内容换成包着它的 LoadDataView，放回原来的位置 */
    public static LoadDataView initLoadDataView(Context context, View content, View.OnClickListener onRetry) {
        // The content must already be attached to a ViewGroup. Its index is read before removal so
        // the wrapper lands in the same slot and the order of its siblings is kept.
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        parent.removeView(content);
        LoadDataView loadDataView = new LoadDataView(context, content);
        parent.addView(loadDataView, index);
        loadDataView.setErrorListner(onRetry);
        return loadDataView;
    }

    /** 退出登录：清除保存的账号信息 */
    public static void loginOut(Context context) {
        // Only these five keys are removed; every other preference survives sign-out.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(QuarterConstant.USER_ID)
                .remove(QuarterConstant.LOGIN_NAME)
                .remove(QuarterConstant.LOGIN_PWD)
                .remove(QuarterConstant.NICK_NAME)
                .remove(QuarterConstant.USER_CITY)
                .apply();
    }
}
