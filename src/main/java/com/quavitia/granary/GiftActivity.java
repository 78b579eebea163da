/*
 * Shows the signed-in user's gift history and lets them turn received gift value, held as
 * "lovecoin", into "gold". Both requests send the "userId" value stored in preferences. onResume
 * calls data(), which loads a GiftData into the shared entity field and fills entitylist, the list
 * GiftAdapter draws from. The exchange button reads entity: below 100 it shows an explanation
 * dialog; otherwise dialog() shows the payout and its confirm button calls exchange(). A reply to
 * exchange() other than the failure message reruns onResume, so the count and list reload.
 */
package com.quavitia.granary;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends BaseActivity {
    private ListView lv_gift;
    private RelativeLayout rl_none;
    private TextView tv_number;
    private TextView tv_help;
    private ImageView iv_exchange;
    /**
     * Caches one row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder{
        private ImageView iv_gift_jy;
        private TextView tv_msg;
        private TextView tv_time;
    }
    /**
     * The adapter keeps this same list object, so data() refills it in place rather than replacing
     * it.
     */
    private List<GiftEntity> entitylist;
    private GiftAdapter adapter;
    /**
     * Both dialog fields are reassigned on every show, so their dismiss listeners always close the
     * most recent dialog.
     */
    private AlertDialog dialog;
    private AlertDialog dialogno;
    /**
     * Null until the first reply from data(); failure() then sets a zero-valued instance, so from
     * then on the exchange button always opens a dialog.
     */
    private GiftData entity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list after returning from other screens and after a
        // successful exchange, which calls onResume directly.
        data();
    }

    private void init() {
        setTopTitle("我的礼物");
        setTopBackListener();
        lv_gift= (ListView) findViewById(R.id.lv_gift);
        rl_none= (RelativeLayout) findViewById(R.id.rl_none);
        tv_number= (TextView) findViewById(R.id.tv_number);
        iv_exchange= (ImageView) findViewById(R.id.iv_exchange);
        iv_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gift data not loaded yet
                if(entity==null){
                    return;
                }
                int love=entity.lovecoin;
                // The value 100 must match the 100 written in the text that dialogno() shows; for
                // example, 99 opens the explanation and 100 opens the confirm dialog.
                if(love<100){
                    dialogno(love);
                }else{
                    dialog();
                }
            }
        });


        entitylist=new ArrayList<>();
        // The adapter is attached to the ListView only when data() receives a reply that contains
        // a list.
        adapter=new GiftAdapter(entitylist,GiftActivity.this);

        tv_help= (TextView) findViewById(R.id.tv_help);
        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder=new AlertDialog.Builder(GiftActivity.this);
                builder.setMessage("您收到的虚拟礼物可以兑换成口粮， 爱心兑换成口粮的规则比例为10:1（兑换口粮的时候，平台将收取30%的服务费哦）");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
    }


    /**
     *
     * 不能兑换解释
     */
    private void dialogno(int love) {
        // Both span offsets depend on this exact text, so editing either part means recounting
        // both offsets.
        SpannableString red= new SpannableString("您正在兑换价值"+love+"枚爱心的礼物。\n因为目前礼物价值低于100枚爱心，所以暂时无法兑换为口粮 。");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FC3569"));
        // Colouring starts at index 7, the first character after the seven-character prefix, which
        // is the love count; the end is counted back from the fixed closing sentence.
        red.setSpan(colorSpan, 7, red.length() - 35, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        View contentView = LayoutInflater.from(GiftActivity.this).inflate(R.layout.alertdialog_nolove, null);
        TextView tv_red= (TextView) contentView.findViewById(R.id.tv_red);
        tv_red.setText(red);
        TextView tv= (TextView) contentView.findViewById(R.id.iv_confirm);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogno.dismiss();
            }
        });
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(contentView);
        dialogno = builder.create();
        dialogno.show();
    }

    /**
     *
     * 兑换爱心礼物 确定
     */
    private void dialog() {
        // Reads entity again here, so the amount shown is the one last loaded by data().
        SpannableString red= new SpannableString("您正在兑换价值"+entity.lovecoin+"枚爱心的礼物。");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FC3569"));
        // The span runs from the count up to, but not including, the final full stop.
        red.setSpan(colorSpan, 7, red.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        View contentView = LayoutInflater.from(GiftActivity.this).inflate(R.layout.alertdialog_gift, null);
        TextView tv_red= (TextView) contentView.findViewById(R.id.tv_red);
        tv_red.setText(red);
        // Matches the 10:1 rate less a 30% fee (0.1 × 0.7); the cast truncates, so 250 lovecoin
        // gives 17.5 and then 17.
        final int money=(int)(entity.lovecoin*0.07);
        SpannableString violet=new SpannableString("平台收取30%的服务费后，您的实际收益为"+money+"g口粮。");
        ForegroundColorSpan colorSpan1=new ForegroundColorSpan(Color.parseColor("#AB68C2"));
        // The prefix before the amount is exactly 20 characters, so the span starts at the amount
        // and stops before the full stop.
        violet.setSpan(colorSpan1,20,violet.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextView tv_violet= (TextView) contentView.findViewById(R.id.tv_zise);
        tv_violet.setText(violet);
        ImageView iv_cancel= (ImageView) contentView.findViewById(R.id.iv_cancel);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ImageView iv_confirm= (ImageView) contentView.findViewById(R.id.iv_confirm);
        iv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the whole current lovecoin balance, not a chosen part of it.
                exchange(entity.lovecoin,money);
            }
        });
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(contentView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     *
     * 兑换礼物
     * @param lovecoin  兑换的爱心数量
     * @param money 兑换的余额
     */
    private void exchange(int lovecoin,double money) {
        HashMap<String,String> map=new HashMap<>();
        map.put("userid",PreferenceUtils.getPrefString(this,"userId",""));
        map.put("lovecoin",""+lovecoin);
        // Because money is a double parameter, this sends text such as "17.0" rather than "17".
        map.put("gold",""+money);
        String url="http://www.server.example:30154/gift/loveexchange";
        AsyncHttpUtils.loadData(this, url, map, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                ToastUtils.showLongToast(GiftActivity.this,message);
            }

            @Override
            public void success(String content) {
                try {
                    JSONObject object=new JSONObject(content);
                    String msg=object.getString("msg");
                    // Only this exact message counts as failure; any other message is shown as
                    // success and triggers a reload.
                    if(msg.equals("兑换失败!")){
                        dialog.dismiss();
                        ToastUtils.showLongToast(GiftActivity.this,msg);
                    }else{
                        dialog.dismiss();
                        // Calling onResume reruns data(), so the balance and list reflect the
                        // exchange.
                        onResume();
                        ToastUtils.showLongToast(GiftActivity.this,msg);
                    }
                } catch (JSONException e) {
                    // A reply without "msg" lands here, and then the dialog stays open.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     *
     * 数据
     */
    private void data(){
        String userId=PreferenceUtils.getPrefString(this,"userId","");
        HashMap<String,String> map=new HashMap<>();
        map.put("userid",userId);
        String url="http://www.server.example:30154/gift/mygift";
        AsyncHttpUtils.loadData(this, url, map, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // Any failed load shows the empty state and a zero total, so the exchange button
                // leads to the explanation dialog.
                rl_none.setVisibility(View.VISIBLE);
                lv_gift.setVisibility(View.GONE);
                entity=new GiftData();
                entity.lovecoin=0;
                entity.total=0;
                tv_number.setText(entity.total+"个礼物");
            }

            @Override
            public void success(String content) {
                try {
                    // Gson returns null for an empty body; the finally block then leaves the
                    // screen untouched.
                    entity=TempData.getGson().fromJson(content, GiftData.class);
                } catch (JsonParseException e) {
                    // Reuses failure(), which replaces entity with zeros; the finally block then
                    // writes that zero total again.
                    failure(e.getMessage());
                } finally {
                    if(entity!=null){
                        tv_number.setText(entity.total+"个礼物");
                        // If the reply has no list, the visibility and list contents from the
                        // previous load stay as they were.
                        if(entity.data!=null){
                            rl_none.setVisibility(View.GONE);
                            lv_gift.setVisibility(View.VISIBLE);
                            entitylist.clear();
                            entitylist.addAll(entity.data);
                            // Setting the adapter again on each load rebinds the view to the
                            // refilled list.
                            lv_gift.setAdapter(adapter);
                        }

                    }

                }

            }
        });
    }

    /**
     * 接收数据
     */
    class GiftData {

        /**
         * Gson fills these fields by name from the reply; numbers missing from the reply stay 0.
         */
        public  List<GiftEntity> data;
        public  int lovecoin;
        public  int total;
    }
    /**
     * 适配器
     */
    class GiftAdapter extends BaseAdapter{
        private Context context;
        private List<GiftEntity> lists;
        private LayoutInflater inflater;
        public GiftAdapter(List<GiftEntity> lists,Context context) {
            this.lists=lists;
            this.context=context;
            inflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            return lists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when nothing is recycled; recycled rows reuse the holder
            // stored in their tag.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.item_gift,null);
                ViewHolder holder=new ViewHolder();
                holder.iv_gift_jy= (ImageView) convertView.findViewById(R.id.iv_gift_jy);
                holder.tv_msg= (TextView) convertView.findViewById(R.id.tv_msg);
                holder.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            }
            ViewHolder holder= (ViewHolder) convertView.getTag();
            // Read for every row so that each gift can be compared with the current user.
            String userId=PreferenceUtils.getPrefString(context,"userId","");
            GiftEntity list=(GiftEntity) getItem(position);
            String id=list.donaterid;
            // A donor id other than the current user means the gift was received; a matching id
            // means it was sent, which selects the icon, wording and colour.
            if(!id.equals(userId)){
                holder.iv_gift_jy.setImageResource(R.drawable.giftg);
                try {
                    // Nicknames arrive URL-encoded in UTF-8; if decoding throws, the row keeps
                    // whatever text it showed before.
                    String decodeStr=URLDecoder.decode(list.nickname,"UTF-8");
                    // intValue() drops any fraction of the price, so 9.9 is shown as 9.
                    holder.tv_msg.setText("收到了"+decodeStr+"价值为"+list.price.intValue()+"爱心的"+list.giftname);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                holder.tv_msg.setTextColor(getResources().getColor(R.color.giftvg));
            }else{
                holder.iv_gift_jy.setImageResource(R.drawable.gifty);
                try {
                    String decodeStr=URLDecoder.decode(list.nickname,"UTF-8");
                    holder.tv_msg.setText("送出了价值"+list.price.intValue()+"爱心的"+list.giftname+"给"+decodeStr);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                holder.tv_msg.setTextColor(getResources().getColor(R.color.giftvy));
            }
            holder.tv_time.setText(list.createdate);
            return convertView;
        }
    }
}
