/*
 * Starts a payment through the SDK's PayTask on a background thread and handles the result on the
 * main thread. pay hands the raw result string to mHandler in a message tagged SDK_PAY_FLAG.
 * handleMessage parses it with PayResult and toasts by status; on success it also posts an
 * EventBus event and closes the activity.
 */
package com.quavitia.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quavitia.BaseActivity;
import com.quavitia.util.PayResult;
import com.quavitia.util.ToastUtils;
import com.quavitia.view.LoadDataView;

import org.simple.eventbus.EventBus;

public class RechargeActivity extends BaseActivity {

    private Button commitButton;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;
    private LinearLayout layout4;
    private LinearLayout layout5;
    private LinearLayout layout6;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView textView5;
    private TextView textView6;
    private TextView moneyTextView;

    private EditText moneyEditText;
    private String money;
    private LoadDataView loadDataView;

    private int checkItem=-1;
    private String checkMoney="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Message code shared by pay and mHandler; only messages with this what value are parsed as
     * payment results.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Created in a field initializer without a Looper argument, so it binds to the thread building
     * the activity, normally the main thread, which lets handleMessage show toasts and call
     * finish.
     */
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is cast to String because pay always puts the string returned by
                    // PayTask.pay there.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showShortToast(RechargeActivity.this,"支付成功");
                        /// 充值完成  进行刷新数据

                        EventBus.getDefault().post("","cn.utouu.refrush.hq.caifu");
                        finish();
                    } else {
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // On the pending status the activity stays open and no refresh event
                            // is sent.
                            ToastUtils.showShortToast(RechargeActivity.this,"支付结果确认中");

                        } else {
                            // 其他值判断为支付失败
                            ToastUtils.showShortToast(RechargeActivity.this,"支付失败");

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝支付业务
     *
     * @param payInfo
     */
    private void pay(final String payInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask.pay blocks until the payment flow ends, which is why it runs inside this
                // Runnable rather than on the main thread.
                PayTask alipay = new PayTask(RechargeActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Handing the result to mHandler moves the UI work back to the handler's thread,
                // since this runs on the payment thread.
                mHandler.sendMessage(msg);
            }
        };

        // 在后台线程中发起支付
        Thread payThread = new Thread(payRunnable);
        // The thread is started and not joined, so pay returns at once and the result arrives
        // later through mHandler.
        payThread.start();
    }
}
