/*
 * Sends a gift from a user to a recipient id and reports through an attached SendGiftView. A
 * transport failure goes to onSendGiftFailure with its message. A successful reply is parsed as
 * JSON, and its number field decides which callback runs.
 */
package com.quavitia.newpetcircle.presenter;

import android.content.Context;

import com.quavitia.newpetcircle.presenter.view.SendGiftView;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftPresenter<T extends SendGiftView> {
    private Context context;
    private SendGiftView sendGiftView;

    public SendGiftPresenter(Context context) {
        this.context = context;
    }

    public void setSendGiftView(SendGiftView sendGiftView) {
        this.sendGiftView = sendGiftView;
    }

    /**
     * The request sends the keys userid, donatedid and giftid, all as strings.
     */
    public void sendGift(String userid, String donatedid, String giftid) {
        HashMap<String, String> params = new HashMap();
        params.put("userid", userid);
        params.put("donatedid", donatedid);
        params.put("giftid", giftid);
        AsyncHttpUtils.loadData(context, "http://www.sample-host.example:30154/gift/sendgift", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String msg) {
                if (sendGiftView != null) {
                    sendGiftView.onSendGiftFailure(msg);
                }
            }

            @Override
            public void success(String content) {
                if (sendGiftView != null) {

                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // For example, {"number":1,"msg":"sent"} calls onSendGiftSuccess("sent"),
                        // and number 0 reports failure with msg. Any other number, non-JSON text,
                        // or a missing number or msg field reaches neither callback, because the
                        // JSONException is only printed.
                        if(1 ==jsonObject.getInt("number")){
                            sendGiftView.onSendGiftSuccess(jsonObject.getString("msg"));
                        }else if(jsonObject.getInt("number")==0){
                            sendGiftView.onSendGiftFailure(jsonObject.getString("msg"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        });
    }
}
