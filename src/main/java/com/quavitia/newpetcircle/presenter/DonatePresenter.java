/*
 * Sends a donation of gold from a user to a pet and reports the outcome to an attached DonateView.
 * The view is attached separately through setDonateView, and both callbacks skip reporting while
 * no view is attached.
 */
package com.quavitia.newpetcircle.presenter;

import android.content.Context;

import com.quavitia.newpetcircle.presenter.view.DonateView;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DonatePresenter<T extends DonateView> {
    private Context context;
    private DonateView donateView;

    public DonatePresenter(Context context) {
        this.context = context;
    }

    public void setDonateView(DonateView donateView) {
        this.donateView = donateView;
    }

    /**
     * All three values are sent as strings under the keys userid, petid and gold; the request runs
     * asynchronously, and its result arrives later in the callback.
     */
    public void donate(String userid, String petid , String gold) {
        HashMap<String, String> params = new HashMap();
        params.put("userid", userid);
        params.put("petid", petid);
        params.put("gold", gold);
        Log.e("AllPostListFragment","userid-->"+userid +"\tpetid" +petid);
        AsyncHttpUtils.loadData(context, "http://www.sample-host.example:30154/gift/donated", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String msg) {
                if (donateView != null) {
                    donateView.onDonateFailure(msg);
                }
            }

            @Override
            public void success(String content) {
                if (donateView != null) {
                    String msg = content;
                    try {
                        // Prefers the reply's msg field and otherwise passes the raw reply
                        // through: {"msg":"ok"} yields "ok", valid JSON without msg yields the
                        // whole body, and non-JSON text stays as it is after the parse error is
                        // printed.
                        msg = new JSONObject(content).optString("msg", content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    donateView.onDonateSuccess(msg);
                }
            }
        });
    }
}
