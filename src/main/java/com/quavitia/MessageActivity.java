/*
 * Shows the stored user's messages in a list and fetches them again from the server each time the
 * screen resumes. onCreate binds the ListView and creates an empty backing list. onResume calls
 * getList, which posts the user ID; on success it parses the JSON into Model, copies its entries
 * into that list and sets a fresh MyAdapter. The login-invalid and failure callbacks do nothing,
 * so the rows from the last good load stay on screen. MyAdapter recycles rows through a Holder
 * stored as the view tag and shows a fixed icon beside the URL-decoded message text.
 */
package com.quavitia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitia.newpetfile.MassageEntity;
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

/**
 * 消息
 */
public class MessageActivity extends BaseActivity {

    /**
     * The same list instance is kept for the activity's life; each successful load clears and
     * refills it before it is handed to a new adapter.
     */
    private List<MassageEntity> newlist;
    private ListView mListView;
    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initViews();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one right after onCreate, so returning to this
        // screen always triggers a reload.
        getList();
        super.onResume();
    }

    private void initViews() {
        setTopTitle("消息");
        setTopBackListener();

        mListView = (ListView) findViewById(R.id.msg_listview);
        // Created in onCreate, which runs before the first onResume, so the success callback can
        // rely on it being non-null.
        newlist = new ArrayList<MassageEntity>();
    }

    private void getList() {
        // The stored ID is sent as-is; if none is saved, the given default is sent instead.
        String uid = PreferenceUtils.getPrefString(MessageActivity.this, "userId", "");

        HashMap<String, String> params = new HashMap<>();
        params.put("userid", uid);
        AsyncHttpUtils.loadData(MessageActivity.this, "http://api.sample.example:30154/user/msglist", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String invalidMsg) {
            }

            @Override
            public void failure(String errorMsg) {
            }

            @Override
            public void success(String data) {
                Model mode = null;
                try {
                    // If parsing throws, mode stays null, the finally block changes nothing, and
                    // the exception is only logged.
                    mode = TempData.getGson().fromJson(data, Model.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A response whose data is null leaves the list and adapter untouched, while
                    // an empty array clears the list and shows no rows.
                    if (mode != null && mode.data != null) {
                        newlist.clear();
                        newlist.addAll(mode.data);
                        // A new adapter is set on every load instead of notifying the old one, so
                        // the list is rebuilt from the refilled shared list.
                        mAdapter = new MyAdapter(newlist, MessageActivity.this);
                        mListView.setAdapter(mAdapter);
                    }
                }
            }
        });
    }

    /**
     * Gson fills these fields from response keys with the same names; only data is read here.
     */
    class Model {
        public String msg;
        public List<MassageEntity> data;
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class Holder{
        TextView tv_msg, tv_name,edit_textview;
        ImageView iv_imageview;
        CircleImageView pet_img;
    }

    class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<MassageEntity> list;
        private Context context;

        public MyAdapter(List<MassageEntity> list, Context context){
            this.list = list;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The count follows the shared list, so it changes as soon as getList refills it.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; entries have no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MassageEntity bean = list.get(position);
            final Holder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_msg_new , null);
                holder = new Holder();

                holder.pet_img = (CircleImageView)convertView.findViewById(R.id.pet_img);
                holder.tv_msg = (TextView)convertView.findViewById(R.id.tv_msg);
                holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
                holder.iv_imageview = (ImageView)convertView.findViewById(R.id.iv_imageview);
                holder.edit_textview = (TextView)convertView.findViewById(R.id.edit_textview);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            // Every row gets the same fixed icon, whatever the message holds.
            holder.pet_img.setImageResource(R.mipmap.icon_quarter);
            try {
                // The message arrives URL-encoded. For example "a+b%21" decodes to "a b!". UTF-8
                // is a charset every Java runtime must support, so the UnsupportedEncodingException
                // catch is not expected to run.
                String str = bean.message == null ? "" : URLDecoder.decode( bean.message , "UTF-8");
                holder.tv_msg.setText(str);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                holder.tv_msg.setText(bean.message);
            }
            return convertView;
        }
    }
}
