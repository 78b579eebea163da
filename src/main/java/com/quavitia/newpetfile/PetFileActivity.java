/*
 * Shows the user's pet records as two lists, house pets and stray pets, switched by two radio
 * buttons, with an add button for the visible kind. Each `onResume` reloads both lists from the
 * same endpoint, using `type` 1 for house pets and 2 for strays. Each success callback refills the
 * shared list field (`list` or `slist`) and sets a new adapter over it. Tapping a row opens a
 * detail screen with the pet's id. `init` must run before the first reload, since the callbacks
 * use the lists, the list views and `houseadapter` that it creates.
 */
package com.quavitia.newpetfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.newpetfile.entity.PetHouseEntity;
import com.quavitia.newpetfile.entity.StaryPetEntity;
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
 * 宠物档案
 */

public class PetFileActivity extends BaseActivity {
    /**
     * Empty-state layout: `getPetList` shows it when the house-pet list comes back empty and hides
     * it when there is at least one pet.
     */
    private RelativeLayout rl_pet_file;
    private ListView lv_pet_file;
    private ListView lv_pet_file_stary;
    private ImageView iv_pet_file;
    private TextView tv_add_new_pet;
    private TextView tv_add_stray_pet;
    private RadioButton bt_house_pet;
    private RadioButton bt_stray_pet;
    private HousePetAdapter houseadapter;
    private StrayPetAdapter strayadapter;
    /**
     * Backing lists shared by reference with the adapters and the row click handlers, so clearing
     * and refilling them changes both what is drawn and what a tap resolves to.
     */
    private List<PetHouseEntity> list;
    private List<StaryPetEntity> slist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_file);
        init();
    }

    @Override
    protected void onResume() {
        // Both lists are fetched again on every resume, so a pet added on `AddPetHouseActivity` or
        // `AddStaryPetActivity` appears on return; the two requests are independent and their
        // callbacks may arrive in either order.
        getPetList();
        getstraypelist();
        super.onResume();
    }

    private void init() {
        setTopTitle("宠物档案");
        setTopBackListener();

        bt_house_pet = (RadioButton) findViewById(R.id.bt_house_pet);
        bt_house_pet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked means house mode: only the house list and its add button are visible,
                // and the house list is fetched again.
                if (bt_house_pet.isChecked()) {
                    tv_add_stray_pet.setVisibility(View.GONE);
                    tv_add_new_pet.setVisibility(View.VISIBLE);
                    lv_pet_file.setVisibility(View.VISIBLE);
                    lv_pet_file_stary.setVisibility(View.GONE);
                    getPetList();
                } else {
                    tv_add_stray_pet.setVisibility(View.GONE);
                    tv_add_new_pet.setVisibility(View.VISIBLE);
                    lv_pet_file.setVisibility(View.GONE);
                    lv_pet_file_stary.setVisibility(View.VISIBLE);

                }
            }
        });
        bt_stray_pet = (RadioButton) findViewById(R.id.bt_stray_pet);
        bt_stray_pet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked means stray mode: the stray list and its add button replace the house
                // ones, and the stray list is fetched again.
                if (bt_stray_pet.isChecked()) {
                    tv_add_new_pet.setVisibility(View.GONE);
                    tv_add_stray_pet.setVisibility(View.VISIBLE);
                    lv_pet_file.setVisibility(View.GONE);
                    lv_pet_file_stary.setVisibility(View.VISIBLE);
                    getstraypelist();
                } else {
                    tv_add_stray_pet.setVisibility(View.GONE);
                    tv_add_new_pet.setVisibility(View.VISIBLE);
                    lv_pet_file.setVisibility(View.VISIBLE);
                    lv_pet_file_stary.setVisibility(View.GONE);
                }
            }
        });
        rl_pet_file = (RelativeLayout) findViewById(R.id.rl_pet_file);
        lv_pet_file = (ListView) findViewById(R.id.lv_pet_file);
        // An empty footer row is appended, so the list has one more position than `list` has
        // entries.
        lv_pet_file.addFooterView(LayoutInflater.from(PetFileActivity.this).inflate(R.layout.item_null, null));
        lv_pet_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The footer occupies position `list.size()`: with 3 pets, positions 0 to 2 open a
                // pet and a tap at 3 does nothing.
                if (position != list.size()) {
                    Intent intent = new Intent(PetFileActivity.this, FileMassageActivity.class);
                    intent.putExtra("petid", list.get(position).petid);
                    // `other` is always 0 from this screen; the detail screen reads it together
                    // with `petid`.
                    intent.putExtra("other", 0);
                    startActivity(intent);
                }

            }
        });
        lv_pet_file_stary = (ListView) findViewById(R.id.lv_pet_file_stary);
        lv_pet_file_stary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same footer guard as the house list, checked against `slist`.
                if (position != slist.size()) {
                    Intent intent = new Intent(PetFileActivity.this, FileMassageOterActivity.class);
                    intent.putExtra("petid", slist.get(position).petid);
                    intent.putExtra("other", 0);
                    startActivity(intent);
                }
            }
        });
        // The footer is added before any adapter is set, because the stray adapter is created only
        // when a response arrives; older Android versions require footers to be added before
        // `setAdapter`.
        lv_pet_file_stary.addFooterView(LayoutInflater.from(PetFileActivity.this).inflate(R.layout.item_null, null));
        iv_pet_file = (ImageView) findViewById(R.id.iv_pet_file);
        iv_pet_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv_add_new_pet = (TextView) findViewById(R.id.tv_add_new_pet);
        tv_add_new_pet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PetFileActivity.this, AddPetHouseActivity.class));
            }
        });
        tv_add_stray_pet = (TextView) findViewById(R.id.tv_add_stray_pet);
        tv_add_stray_pet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PetFileActivity.this, AddStaryPetActivity.class));
            }
        });
        // The lists and the house adapter are created here, before `onResume` starts a request, so
        // `getPetList` can call `houseadapter.notifyDataSetChanged()` without a null check; the
        // stray adapter has no such guarantee and is checked.
        list = new ArrayList<>();
        slist = new ArrayList<>();
        houseadapter = new HousePetAdapter(list, PetFileActivity.this);
        lv_pet_file.setAdapter(houseadapter);
    }

    //获取流浪宠物列表
    private void getstraypelist() {
        // The user id comes from preferences and falls back to an empty string when none is
        // stored.
        String userId = PreferenceUtils.getPrefString(PetFileActivity.this, "userId", "");
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", userId);
        // `type` 2 asks `mypetlist` for stray pets; `getPetList` sends 1 to the same endpoint for
        // house pets.
        map.put("type", "2");
        AsyncHttpUtils.loadData(PetFileActivity.this, "http://api.app.example:30154/pet/mypetlist", map, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                StrayDetailsModel root = null;
                // No catch: if parsing throws, `root` stays null and the `return` in `finally`
                // discards the exception, so the list is left unchanged.
                try {
                    root = TempData.getGson().fromJson(content, StrayDetailsModel.class);
                } finally {
                    if (root == null) {
                        return;
                    }
                    // When the server answers with its no-pets message, the list is emptied and
                    // the stray view hidden; `strayadapter` may still be null if no earlier
                    // response filled it.
                    if (root.msg.equals("查询到用户没有宠物")) {
                        slist.clear();
                        if (strayadapter != null) strayadapter.notifyDataSetChanged();
                        lv_pet_file_stary.setVisibility(View.GONE);
                    } else {
                        slist.clear();
                        slist.addAll(root.data);
                        // Each response builds a fresh adapter over the same `slist` object.
                        strayadapter = new StrayPetAdapter(slist, PetFileActivity.this);
                        lv_pet_file_stary.setAdapter(strayadapter);
                        // The view is hidden for an empty result and shown only if stray mode is
                        // currently selected, so a reply arriving while house mode is active does
                        // not reveal the stray list.
                        if (slist.size() == 0) {
                            lv_pet_file_stary.setVisibility(View.GONE);
                        } else if (bt_stray_pet.isChecked()) {
                            // A stray added while the list was hidden shows on return.
                            lv_pet_file_stary.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        });
    }

    //获取宠物列表
    private void getPetList() {
        String userId = PreferenceUtils.getPrefString(PetFileActivity.this, "userId", "");
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", userId);
        map.put("type", "1");
        AsyncHttpUtils.loadData(PetFileActivity.this, "http://api.app.example:30154/pet/mypetlist", map, new ValidateCallback() {

            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                Log.i("url", "http://api.app.example:30154/pet/mypetlist");
                PetDetailsModel root = null;
                try {
                    root = TempData.getGson().fromJson(content, PetDetailsModel.class);
                } finally {
                    if (root == null) {
                        return;
                    }

                    // When there are no pets, the list is emptied and the empty-state layout is
                    // shown instead.
                    if (root.msg.equals("查询到用户没有宠物")) {
                        list.clear();
                        houseadapter.notifyDataSetChanged();
                        rl_pet_file.setVisibility(View.VISIBLE);
                    } else {
                        list.clear();
                        list.addAll(root.data);
                        // A new adapter is set on every response even though `houseadapter`
                        // already wraps `list`; both point at the same list object.
                        houseadapter = new HousePetAdapter(list, PetFileActivity.this);
                        lv_pet_file.setAdapter(houseadapter);
                        // The empty-state layout tracks the result: it is hidden when at least one
                        // pet is returned and shown when none are.
                        if (list.size() != 0) {
                            rl_pet_file.setVisibility(View.GONE);
                        } else {
                            rl_pet_file.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });
    }

    //家养宠物适配器

    class HousePetAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<PetHouseEntity> list;
        private Context context;

        /**
         * Keeps the caller's list by reference, so it always reflects the activity's current
         * `list` contents.
         */
        public HousePetAdapter(List<PetHouseEntity> list, Context context) {
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(context);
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
            // Row ids are just positions; nothing relies on a stable id across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HouseHolder holder;
            // A new row is inflated and its views cached in a holder only when no recycled view is
            // offered; recycled rows reuse the cached views.
            if (convertView == null) {
                holder = new HouseHolder();
                convertView = inflater.inflate(R.layout.item_house_pet, null);
                holder.iv_erson = (com.quavitia.view.CircleImageView) convertView.findViewById(R.id.iv_erson);
                holder.tv_home_pet_name = (TextView) convertView.findViewById(R.id.tv_home_pet_name);

                holder.tv_home_pet_type = (TextView) convertView.findViewById(R.id.tv_home_pet_type);
                convertView.setTag(holder);
            } else {
                holder = (HouseHolder) convertView.getTag();
            }
            PetHouseEntity jr = (PetHouseEntity) getItem(position);

            // The pet icon URL is loaded asynchronously into the round avatar with the shared
            // user-head display options.
            ImageLoader.getInstance().displayImage(jr.peticon, holder.iv_erson, TempData.getUserHeadDisplayImageOptions());

            String decodeStr = null;
            try {
                // Nicknames arrive URL-encoded, so `Lucky+Dog` is shown as `Lucky Dog`; appending
                // an empty string means a null nickname reaches `decode` as the text `null` rather
                // than as null.
                decodeStr = URLDecoder.decode(jr.nickname + "", "UTF-8");
                holder.tv_home_pet_name.setText(decodeStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The division field is shown as the pet-type text.
            holder.tv_home_pet_type.setText(jr.division + "");// 宠物类型

            return convertView;


        }


    }

    /**
     * Cached child views of one house-pet row, stored as the row's tag.
     */
    class HouseHolder {
        //头像
        com.quavitia.view.CircleImageView iv_erson;
        TextView tv_home_pet_name;
        TextView tv_home_pet_type;
    }

    /**
     * Gson target for the house-pet response: `msg` is compared against the no-pets message and
     * `data` fills `list`.
     */
    class PetDetailsModel {
        public String msg;
        public List<PetHouseEntity> data;

    }

    //流浪宠物
    class StrayPetAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<StaryPetEntity> list;
        private Context context;

        /**
         * Keeps `slist` by reference, like the house adapter does.
         */
        public StrayPetAdapter(List<StaryPetEntity> list, Context context) {
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(context);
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            StrayHolder holder;
            // Same recycling scheme as the house adapter, using the stray row layout and
            // `StrayHolder`.
            if (convertView == null) {
                holder = new StrayHolder();
                convertView = inflater.inflate(R.layout.item_stray_pet, null);
                holder.iv_erson = (com.quavitia.view.CircleImageView) convertView.findViewById(R.id.iv_erson);
                holder.tv_stray_pet_name = (TextView) convertView.findViewById(R.id.tv_stray_pet_name);
                holder.tv_stray_pet_type = (TextView) convertView.findViewById(R.id.tv_stray_pet_type);
                convertView.setTag(holder);
            } else {
                holder = (StrayHolder) convertView.getTag();
            }
            StaryPetEntity jr = (StaryPetEntity) getItem(position);

            ImageLoader.getInstance().displayImage(jr.peticon, holder.iv_erson, TempData.getUserHeadDisplayImageOptions());
            // The name view shows `savetype` and the type view shows `position`; neither is
            // decoded.
            holder.tv_stray_pet_name.setText(jr.savetype);
            holder.tv_stray_pet_type.setText(jr.position);

            return convertView;


        }


    }

    class StrayHolder {
        //头像
        com.quavitia.view.CircleImageView iv_erson;
        TextView tv_stray_pet_name;
        TextView tv_stray_pet_type;
    }

    /**
     * Gson target for the stray response; `success` is parsed but only `msg` and `data` are read.
     */
    class StrayDetailsModel {
        public String msg;
        public boolean success;
        public List<StaryPetEntity> data;
    }
}
