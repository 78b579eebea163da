/*
 * Lets the user spend gold on fixed bundles of lovecoin and shows their avatar and current
 * lovecoin balance. onResume calls data() to fetch both values. Each price button goes through
 * onClick to buylove(), a confirm dialog, and then BuyLove(), which posts the purchase. A
 * successful purchase restarts the activity so that the balance reloads; an "insufficient gold"
 * failure offers to refresh the screen through onResume.
 */
package com.quavitia.granary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeLoveActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_6;
    private TextView tv_12;
    private TextView tv_25;
    private TextView tv_50;
    private TextView tv_98;
    private TextView tv_168;
    private TextView tv_328;
    private TextView tv_648;
    /**
     * Filled either from a bundled drawable or by ImageLoader, depending on the head value that
     * data() returns.
     */
    private CircleImageView iv_mine;
    private TextView tv_love_number;
    private TextView tv_what;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_love);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume rather than onCreate keeps the balance current after each return
        // and after a purchase restart.
        data();
    }

    private void init() {
        setTopTitle("充值爱心");
        setTopBackListener();
        tv_6= (TextView) findViewById(R.id.tv_money_6);
        tv_6.setOnClickListener(this);
        tv_12= (TextView) findViewById(R.id.tv_money_12);
        tv_12.setOnClickListener(this);
        tv_25= (TextView) findViewById(R.id.tv_money_25);
        tv_25.setOnClickListener(this);
        tv_50= (TextView) findViewById(R.id.tv_money_50);
        tv_50.setOnClickListener(this);
        tv_98= (TextView) findViewById(R.id.tv_money_98);
        tv_98.setOnClickListener(this);
        tv_168= (TextView) findViewById(R.id.tv_money_168);
        tv_168.setOnClickListener(this);
        tv_328= (TextView) findViewById(R.id.tv_money_328);
        tv_328.setOnClickListener(this);
        tv_648= (TextView) findViewById(R.id.tv_money_648);
        tv_648.setOnClickListener(this);
        iv_mine= (CircleImageView) findViewById(R.id.iv_mine);
        tv_love_number= (TextView) findViewById(R.id.tv_love_number);
        tv_what= (TextView) findViewById(R.id.tv_what);
        tv_what.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the framework AlertDialog here, because this screen imports
                // android.app.AlertDialog and not the support version.
                android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(RechargeLoveActivity.this);
                builder.setMessage("爱心，可用来兑换虚拟礼物赠送给您中意的宠物，您可以随时充值兑换爱心。");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each button passes a gold price and the lovecoin amount it buys; larger packs add a
        // bonus, so 25 buys 262 rather than 250.
        switch (v.getId()){
            case R.id.tv_money_6:
                buylove(6,60);
                break;
            case R.id.tv_money_12:
                buylove(12,120);
                break;
            case R.id.tv_money_25:
                buylove(25,262);
                break;
            case R.id.tv_money_50:
                buylove(50,530);
                break;
            case R.id.tv_money_98:
                buylove(98,1040);
                break;
            case R.id.tv_money_168:
                buylove(168,1780);
                break;
            case R.id.tv_money_328:
                buylove(328,3490);
                break;
            case R.id.tv_money_648:
                buylove(648,6930);
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param money   消耗的口粮
     * @param lovemoney   兑的换爱心
     */
    private void buylove(final int money, final int lovemoney) {
        // Nothing is sent until the user presses the positive button; cancel only closes the
        // dialog.
        android.app.AlertDialog.Builder builer = new android.app.AlertDialog.Builder(this);
        builer.setMessage("即将花费"+money+"口粮购买"+lovemoney+"枚爱心，是否继续");
        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BuyLove(money,lovemoney);
            }
        });
        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builer.show();
    }

    /**
     *
     * 数据
     */
    private void data(){
        String userId=PreferenceUtils.getPrefString(this,"userId","");
        HashMap<String,String> map=new HashMap<>();
        map.put("userid",userId);
        String url="http://www.server.example:30154/gift/love";
        AsyncHttpUtils.loadData(this, url, map, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                // Starts as null so that the finally block can tell whether parsing produced
                // anything.
                LoveData entity=null ;
                try {
                      entity=TempData.getGson().fromJson(content,LoveData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                   if(entity!=null)  {
                       // The value "test" selects the bundled default portrait; any other value is
                       // treated as an image URI.
                       if(entity.head.equals("test")){
                           iv_mine.setImageResource(R.drawable.head_portrait);
                       }else{
                           ImageLoader.getInstance().displayImage(entity.head,iv_mine, TempData.getUserHeadDisplayImageOptions());
                       }
                       // intValue() truncates a fractional balance, so 12.8 is shown as 12.
                       tv_love_number.setText(""+entity.lovecoin.intValue());
                   }
                }

            }
        });
    }

    /**
     * Gson fills these two fields by name from the reply to data().
     */
    class LoveData{
        String head;
        BigDecimal lovecoin;
    }

    /**
     *
     * @param money  花费的口粮
     * @param lovemoney 充值的爱心数量
     */
    public void BuyLove(int money,int lovemoney){
        String userId=PreferenceUtils.getPrefString(this,"userId","");
        HashMap<String,String> map=new HashMap<>();
        map.put("userid",userId);
        // Both amounts are sent together, so the pair chosen in onClick decides the trade.
        map.put("gold",""+money);
        map.put("lovemoney",""+lovemoney);
        String url="http://www.server.example:30154/gift/lovecoin";
        AsyncHttpUtils.loadData(this, url, map, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // Only this exact server message opens a dialog; any other failure message is
                // shown nowhere.
                if(message.equals("您的口粮不足以支付本次交易!")){
                    android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(RechargeLoveActivity.this);
                    builder.setMessage("您的口粮不足以支付本次交易,请去充值！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calling onResume reruns data(), which reloads the balance and
                            // avatar.
                            onResume();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void success(String content) {
                try {
                    JSONObject object=new JSONObject(content);
                    String msg=object.getString("msg");
                    // Any other success message is ignored without showing anything.
                    if(msg.equals("支付成功!")){
                        AlertDialog.Builder builder=new AlertDialog.Builder(RechargeLoveActivity.this);
                        builder.setMessage(msg);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishing and starting a fresh instance runs onCreate and
                                // onResume again, so the new balance loads.
                                finish();
                                Intent i=new Intent(RechargeLoveActivity.this,RechargeLoveActivity.class);
                                startActivity(i);
                            }
                        });
                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
