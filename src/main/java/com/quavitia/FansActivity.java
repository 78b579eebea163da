/*
 * Shows either the users who follow the current user or the users the current user follows, chosen
 * by the integer "tag" intent extra: 0 selects fans, and any other value (including the default
 * -1) selects follows. Each onResume sends the stored user id to the matching list endpoint,
 * parses the JSON into Model, and binds a new FansAdapter over the shared newlist to lv_fans.
 * Tapping a row's button calls change, which sends a follow request. On success, fans mode reloads
 * the whole list, while follows mode drops the tapped row locally.
 */
package com.quavitia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.newpetfile.FansAndFollowEntity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FansActivity extends BaseActivity {
    /**
     * Mode flag read from the intent in onCreate before initViews runs. The title, the endpoint
     * chosen in getList and the post-request handling in change all branch on tag == 0.
     */
    private int tag = -1;
    private ListView lv_fans;
    private ListView lv_follow;
    private FansAdapter fansadapter;
    /**
     * One backing list reused across loads: getList clears and refills it, and change removes from
     * it by position, so the adapter and this activity always see the same rows.
     */
    private List<FansAndFollowEntity> newlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        tag = getIntent().getIntExtra("tag", -1);
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        if(tag == 0)
        {
            setTopTitle("我的粉丝");
        }else{
            setTopTitle("我的关注");
        }
        lv_fans = (ListView) findViewById(R.id.lv_fans);
        lv_follow = (ListView) findViewById(R.id.lv_follow);
        newlist = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        // This call also makes the first load, since onCreate only builds views, and it refreshes
        // the list whenever the screen comes back to the foreground.
        getList();
        super.onResume();
    }

    private void getList() {
        // With no stored id, an empty string is sent as userid.
        String userId = PreferenceUtils.getPrefString(this,"userId","");
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("userid",userId);
        String url;
        if(tag == 0)
        {
            url = "http://www.server.example:30154/user/fanslist";
        }else{
            url = "http://www.server.example:30154/user/followlist";
        }
        AsyncHttpUtils.loadData(this, url, hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String st) {

            }

            @Override
            public void failure(String msg) {

            }

            @Override
            public void success(String content) {
                Model model = null;
                // Gson parse errors are RuntimeExceptions such as JsonSyntaxException, so a bad
                // body leaves model null and the finally block skips the update, keeping the rows
                // already shown.
                try {
                    model = TempData.getGson().fromJson(content,Model.class);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }finally {
                    if(model != null && model.data != null) {
                        newlist.clear();
                        newlist.addAll(model.data);
                        // A new adapter is set on each load instead of notifying the old one.
                        // Every adapter wraps the same newlist instance.
                        fansadapter = new FansAdapter(newlist,FansActivity.this);
                        lv_fans.setAdapter(fansadapter);
                    }
                }
            }
        });
    }

    class FansAdapter extends BaseAdapter {

        private List<FansAndFollowEntity> list;
        private LayoutInflater mInflater;
        private Context context;

        public FansAdapter(List<FansAndFollowEntity> list, Context context) {
            this.list = list;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view tag. position and entity are
         * final so this bind's click listener captures them. The listener is replaced on every
         * bind, so a recycled row acts on its current item.
         */
        public View getView(final int position,View convertView, ViewGroup parent){
            ViewHolder holder;
            final FansAndFollowEntity entity = list.get(position);
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.item_fans, null);
                holder = new ViewHolder();
                holder.tv_city = (TextView) convertView.findViewById(R.id.pet_type_textview);
                holder.tv_name = (TextView) convertView.findViewById(R.id.pet_name_textview);
                holder.edit_textview = (TextView) convertView.findViewById(R.id.edit_textview);
                holder.pet_img = (CircleImageView) convertView.findViewById(R.id.pet_img);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            ImageLoader.getInstance().displayImage(entity.usericon, holder.pet_img, TempData.getUserHeadDisplayImageOptions());
            try {
                // Names may arrive URL-encoded: "Tom%20Lee" decodes to "Tom Lee". A malformed
                // escape such as a lone "%" makes URLDecoder throw IllegalArgumentException, and
                // the raw name is shown instead. A null name shows as empty.
                String dd = entity.username == null ? "" : URLDecoder.decode(entity.username,"UTF-8");
                holder.tv_name.setText(dd);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                holder.tv_name.setText(entity.username);
            }
            holder.tv_city.setText(entity.city);
            // followed == 0 shows the follow label; any other value shows the unfollow label.
            if(entity.followed == 0)
            {
                holder.edit_textview.setText("加入关注");
            }else{
                holder.edit_textview.setText("取消关注");
            }
            holder.edit_textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change(entity.userid,position );
                }
            });
            return convertView;
        }
    }

    class ViewHolder {
        TextView tv_name;
        TextView tv_city;
        TextView edit_textview;
        CircleImageView pet_img;
    }

    /**
     * Sends the tapped user's id as userid and the stored current user id as fansid. The request
     * carries only these two ids.
     */
    private void change(String followid,final int position)
    {
        String userId = PreferenceUtils.getPrefString(this, "userId", "");
        HashMap<String,String> map = new HashMap<>();
        map.put("userid",followid);
        map.put("fansid",userId);
        AsyncHttpUtils.loadData(this, "http://www.server.example:30154/user/follow", map, new ValidateCallback() {
            @Override
            public void loginInvalid(String st) {

            }

            @Override
            public void failure(String msg) {

            }

            @Override
            public void success(String content) {
                // Fans mode fetches the list again so the labels come from the server. Follows
                // mode removes the row at its bound position: tapping position 2 of 5 rows leaves
                // 4, and the old position 3 moves to 2.
                if (tag == 0) {
                    getList();
                    fansadapter.notifyDataSetChanged();
                }else {
                    newlist.remove(position);
                    fansadapter.notifyDataSetChanged();}
            }
        });
    }

    /**
     * Gson target for both list responses. If the data field is missing, data stays null and
     * getList makes no update.
     */
    class Model {
        public String msg;
        public List<FansAndFollowEntity> data;
    }
}
