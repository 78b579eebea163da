/*
 * Shows the user's member level. initViews binds the level number, the progress bar with its two
 * level labels, and the list; getList then requests the grade record once, from onCreate. The
 * reply is parsed into the inner Entity class and sets the level text, bar position and labels.
 * When the reply carries log entries, a new MyAdapter renders them through the ViewHolder pattern.
 */
package com.quavitia.newpetfile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.newpetfile.entity.LevelEntity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MemberLevelActivity extends BaseActivity {

    private TextView levelTv;
    private ListView mListView;
    /**
     * Backing list handed to MyAdapter; it is cleared and refilled in place from the response.
     */
    private List<LevelEntity> list;
    private MyAdapter mAdapter;
    private SeekBar sk;
    private TextView tv_left;
    private TextView tv_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_level);

        initViews();

        getList();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("我的等级");
        levelTv = (TextView) findViewById(R.id.level_textview);
        mListView = (ListView) findViewById(R.id.level_listview);
        list = new ArrayList<>();
        sk = (SeekBar) findViewById(R.id.sk);
        // Disabled so the bar only displays progress and cannot be dragged.
        sk.setEnabled(false);
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv_right = (TextView) findViewById(R.id.tv_right);
    }

    /**
     * Sends the stored userId (an empty string if none was saved) as "userid" to the grade
     * endpoint and fills the level screen from the reply. The login-invalid and failure callbacks
     * leave the views untouched.
     */
    private void getList() {
        String userId = PreferenceUtils.getPrefString(this,
                "userId", "");
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", userId);

        AsyncHttpUtils.loadData(this, "http://api.service.example:30154/user/grade",
                map, new ValidateCallback() {
            @Override
            public void loginInvalid(String failureMessage) {

            }

            @Override
            public void failure(String failureMessage) {

            }

            @Override
            public void success(String content) {

                Entity entity = null;
                try {
                    // Gson maps the reply onto the inner Entity class; a parse error leaves entity
                    // null, so nothing is shown.
                    entity = TempData.getGson().fromJson(content, Entity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (entity != null) {

                        // Pads single-digit grades to two characters: grade 7 shows "07", grade 12
                        // shows "12".
                        if (entity.grade < 10) {
                            levelTv.setText("0" + entity.grade);
                        }else {
                            levelTv.setText("" + entity.grade);
                        }

                        // Labels the ends of the bar with the current and the next level: grade 7
                        // gives "Lv:7" and "Lv:8".
                        int le = entity.grade;
                        tv_left.setText("Lv:"+(le));
                        tv_right.setText("Lv:"+(le+1));

                        // With a max of 100, the bar shows graderate as a value out of 100;
                        // intValue drops the fraction, so 45.8 shows as 45.
                        sk.setMax(100);
                        sk.setProgress(entity.graderate.intValue());
                        // An absent or empty data list leaves the list and adapter as they were.
                        if(entity.data!=null && entity.data.size()>0){
                            list.clear();
                            list.addAll(entity.data);

                            mAdapter = new MyAdapter(list, MemberLevelActivity.this);
                            mListView.setAdapter(mAdapter);
                        }

                    }
                }
            }
        });
    }


    /**
     * Adapter for the experience log; each row shows an entry's time, its name and the experience
     * gained.
     */
    class MyAdapter extends BaseAdapter{
        private List<LevelEntity> list;
        private Context context;
        private LayoutInflater inflater;

        public MyAdapter(List<LevelEntity> list, Context context) {
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates the row and caches its three TextViews only for new rows; recycled rows
            // reuse the ViewHolder stored in the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.item_level, null);
                ViewHolder holer = new ViewHolder();
                holer.date_textview = (TextView) view.findViewById(R.id.date_textview);
                holer.xx_textview = (TextView) view.findViewById(R.id.xx_textview);
                holer.desc_textview = (TextView) view.findViewById(R.id.desc_textview);
                view.setTag(holer);
            }

            LevelEntity data = (LevelEntity) getItem(i);
            ViewHolder holer = (ViewHolder) view.getTag();

            holer.date_textview.setText(""+data.exp_time);
            holer.desc_textview.setText("获得"+data.exp+"经验");
            holer.xx_textview.setText(""+data.exp_name);
            return view;
        }
    }

    class ViewHolder{
        TextView date_textview;
        TextView xx_textview;
        TextView desc_textview;
    }

    /**
     * Shape of the grade reply as Gson reads it: grade is the current level, graderate the bar
     * position and data the log entries.
     */
    class Entity{
        public String msg;
        public int grade;
        public BigDecimal graderate;
        public List<LevelEntity> data;
    }
}
