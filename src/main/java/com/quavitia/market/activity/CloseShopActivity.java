/*
 * Screen that loads the signed-in user's current shop grade and shows its name, fee and count.
 * onCreate binds four TextViews in initViews before getCurGrade sends the request, because the
 * success callback writes into those views. The user id comes from saved preferences. The JSON
 * reply is parsed with the shared Gson instance into the nested CurGradeResult and ShopGradeData
 * classes.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

public class CloseShopActivity extends BaseActivity {

    private Context ctx;
    private TextView curShopGrade;
    private TextView curShopBody2;
    private TextView curShopBody1;
    private TextView bigCurShopMoeny;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself serves as the Context passed to the HTTP helper.
        ctx = CloseShopActivity.this;
        setContentView(R.layout.activity_close_shop);

        // Must run before getCurGrade, since the callback writes to the views bound here.
        initViews();
        getCurGrade();

    }

    private void initViews() {
        setTopTitle("关闭店铺");
        setTopBackListener();
        curShopGrade = (TextView) findViewById(R.id.cur_shop_grade);
        curShopBody2 = (TextView) findViewById(R.id.cur_shop_body2);
        curShopBody1 = (TextView) findViewById(R.id.cur_shop_body1);
        bigCurShopMoeny = (TextView) findViewById(R.id.big_cur_shop_moeny);
    }

    private void getCurGrade() {
        // The stored userId is appended as the last path segment; with no stored id the default
        // empty string leaves the path ending in a slash.
        String url = String.format("http://www.market.example:30153/auction_v1/usergrade/%s"
                , PreferenceUtils.getPrefString(this, "userId", ""));
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                CurGradeResult result = null;
                // A parse exception is caught and only printed, then the finally block
                // runs. The views change only for a non-null result with data.
                try {
                    result = TempData.getGson().fromJson(
                            content, CurGradeResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (result != null && result.data != null) {
                        curShopGrade.setText(result.data.gradename);
                        curShopBody2.setText(String.format(getResources()
                                .getString(R.string.cur_shop_grade_body2), result.data.fee));
                        curShopBody1.setText(String.format(getResources().
                                getString(R.string.shop_grade_body1), result.data.count));
                        // String concatenation uses Float.toString, so a fee of 50 is shown as
                        // 50.0 after the yuan sign.
                        bigCurShopMoeny.setText("￥" + result.data.fee);
                    }
                }
            }
        });
    }

    /**
     * Gson target for the reply envelope; only data is read here, while msg and success are parsed
     * but unused.
     */
    class CurGradeResult {
        ShopGradeData data;
        String msg;
        boolean success;
    }


    /**
     * Gson maps JSON keys to these field names directly, so renaming a field stops that value from
     * being filled.
     */
    class ShopGradeData {
        int count;
        float fee;
        int gradeid;
        String gradename;
        int grade;
        boolean ischk;
    }


}
