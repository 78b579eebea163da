/*
 * Shows another user's profile page: header details, that user's pets as a list, and a follow
 * button. onCreate reads the profile owner's id from the intent and the logged-in id from
 * preferences, then fires three independent async requests (user details, pet list, fans list)
 * whose callbacks fill their own views. The loading-status view is driven only by the user-details
 * response. Tapping the follow button sends one request and restyles the button from the returned
 * message. Tapping a pet row opens one of two detail screens, chosen by the pet's pettype.
 */
package com.quavitia.newpetfile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.newpetfile.entity.PersonCenterNewEntity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.ScreenUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.LoadDataView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDataNewActivity extends BaseActivity implements View.OnClickListener {
private ImageView civUserHead;
private TextView tvNikeName;
private TextView tvAddress;
private TextView tvConcernCount;
private TextView tvFansCount;
private TextView tvGrade;
private TextView tvConcernState;
private LinearLayout layoutConcern;

/**
 * Same list instance is handed to the adapter in initViews, so it must be refilled in place, not
 * reassigned, or the adapter would keep showing the old list.
 */
private List<PetData> petDataList;
private RecyclerView petRecyclerView;
private LinearLayoutManager linearLayoutManager;
private NewPetListAdapter newPetListAdapter;

/**
 * Set by getConcernList to true when the logged-in user appears in the profile owner's fans list;
 * it only decides the follow label text there.
 */
private boolean isConcern;

/**
 * Profile owner, from the "userId" intent extra; myId is the logged-in user from preferences,
 * defaulting to an empty string so equals() calls on it never see null.
 */
private String userId;
private String myId;

    private LoadDataView loadDataView;
    @Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center);

        // Retry resets the status view to START and re-issues only the details and pet-list
        // requests; the fans list is not fetched again on retry.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.pet_recycler_view), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getUserDetails();
                getNewPetList();
            }
        });
        // Must run before any request is sent, because every callback writes into views and the
        // pet list that initViews creates.
        initViews();
        loadDataView.changeStatusView(ViewStatus.START);
        Intent intent=getIntent();
        userId=intent.getStringExtra("userId");
        myId= PreferenceUtils.getPrefString(this,"userId","");

        // Requests run without any ordering between them; tvConcernState is written both by the
        // fans-list callback and by a later follow toggle, and whichever finishes last wins.
        getUserDetails();
        getNewPetList();
        getConcernList();

        }

    private void initViews(){
        setTopBackListener();
        civUserHead= (ImageView) findViewById(R.id.civ_user_head);
        tvNikeName=(TextView)findViewById(R.id.tv_nikename);
        tvAddress=(TextView)findViewById(R.id.tv_address);
        tvConcernCount=(TextView)findViewById(R.id.tv_concern_count);
        tvFansCount=(TextView)findViewById(R.id.tv_fans_count);
        tvGrade=(TextView)findViewById(R.id.tv_grade);
        tvConcernState=(TextView)findViewById(R.id.tv_concern_state);
        layoutConcern=(LinearLayout)findViewById(R.id.concern_layout);
        layoutConcern.setOnClickListener(this);

        petRecyclerView= (RecyclerView) findViewById(R.id.pet_recycler_view);
        petDataList=new ArrayList<>();
        linearLayoutManager=new LinearLayoutManager(this);
        petRecyclerView.setLayoutManager(linearLayoutManager);
        newPetListAdapter=new NewPetListAdapter(this,petDataList);
        petRecyclerView.setAdapter(newPetListAdapter);
        // Gives every pet row a 6dp top gap and 10dp side gaps, converted to pixels for this
        // screen, with no bottom gap.
        petRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.top=ScreenUtils.dip2px(PersonDataNewActivity.this,6f);
                outRect.bottom=ScreenUtils.dip2px(PersonDataNewActivity.this,0f);
                outRect.left=ScreenUtils.dip2px(PersonDataNewActivity.this,10f);
                outRect.right=ScreenUtils.dip2px(PersonDataNewActivity.this,10f);
            }
        });
        petRecyclerView.setHasFixedSize(true);
    }


    @Override
    public void onClick(View v) {
        // concern_layout is the only view registered with this listener.
        switch (v.getId()){
            case R.id.concern_layout:
                dofollow();
                break;
        }
    }

    /**
     * userid 被关注人ID
     * fansid  关注人ID-我
     */
    private void dofollow(){
        // The same request both follows and unfollows; the server's reply message alone decides
        // which state the button shows afterwards.
        HashMap<String,String>params=new HashMap<>();
        params.put("userid",userId);
        params.put("fansid",myId);
        String url= "http://api.example:30154/user/follow";
        AsyncHttpUtils.loadData(this, url, params, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String data) {
                String msg=null;
                // If the reply is not JSON or has no "msg", msg stays null and falls through to
                // the last branch, so the button shows the unfollowed style.
                try {
                    msg=new JSONObject(data).getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // "Follow succeeded" and "re-follow succeeded" both give the followed style;
                // "unfollow succeeded" and any other message give the unfollowed style. A failure
                // or login-invalid reply leaves the button unchanged.
                if ("关注成功".equals(msg)) {
                    tvConcernState.setText("已关注");
                    layoutConcern.setBackgroundResource(R.drawable.btn_bg_nomal);
                    tvConcernState.setTextColor(getResources().getColor(R.color.white));
                } else if ("取消关注成功".equals(msg)) {
                    tvConcernState.setText("未关注");
                    layoutConcern.setBackgroundResource(R.drawable.btn_bg_unconcern);
                    tvConcernState.setTextColor(getResources().getColor(R.color.black_333333));
                }else if("重新关注成功".equals(msg)){
                    tvConcernState.setText("已关注");
                    layoutConcern.setBackgroundResource(R.drawable.btn_bg_nomal);
                    tvConcernState.setTextColor(getResources().getColor(R.color.white));
                } else {
                    tvConcernState.setText("未关注");
                    layoutConcern.setBackgroundResource(R.drawable.btn_bg_unconcern);
                    tvConcernState.setTextColor(getResources().getColor(R.color.black_333333));
                }
            }

            @Override
            public void failure(String msg) {

            }
        });
    }
    /**
     * 获取用户的详细信息
     * userid  所需获取详情人员ID
     * fansid  当前用户（登陆者）
     */
    private void getUserDetails(){
        HashMap<String,String>hashMap=new HashMap<>();
        hashMap.put("userid",userId);
        hashMap.put("fansid",myId);
        String url="http://api.example:30154/user/userCenter";

        AsyncHttpUtils.loadData(PersonDataNewActivity.this, url, hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String data) {
                // Stays null if Gson throws; the finally block then maps the outcome to a status:
                // null parse result gives FAILURE, a null data field gives EMPTY, otherwise
                // SUCCESS.
                UserDetails userDetails=null;
                try {
                    userDetails= TempData.getGson().fromJson(data,UserDetails.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if(userDetails!=null){
                        if(userDetails.data!=null){
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            PersonCenterNewEntity newEntity=userDetails.data;

                            // The name arrives URL-encoded and is decoded as UTF-8, so a '+'
                            // becomes a space; an empty or null name leaves the view's layout text
                            // in place.
                            if(!TextUtils.isEmpty(newEntity.user_name)) {
                                try {
                                    String name= URLDecoder.decode(newEntity.user_name,"UTF-8");
                                    tvNikeName.setText(name);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            tvConcernCount.setText(String.valueOf(newEntity.likes));
                            tvFansCount.setText(String.valueOf(newEntity.fans));
                            // For example grade 3 shows as "Lv.3".
                            tvGrade.setText("Lv."+newEntity.grade);

                            // With no icon URL the layout's default image remains.
                            if(newEntity.user_icon!=null){

                                Glide.with(PersonDataNewActivity.this).load(newEntity.user_icon).into(civUserHead);
                            }
                        }else{
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    }else{
                        loadDataView.changeStatusView(ViewStatus.FAILURE);
                    }
                }
            }

            @Override
            public void failure(String msg) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }
        });
    }


    private void getNewPetList(){
        HashMap<String,String>hashMap=new HashMap<>();
        hashMap.put("userid",userId);
        String url="http://api.example:30154/pet/allpetlist";
        AsyncHttpUtils.loadData(this, url, hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String data) {
                // Only a non-empty list replaces the shown pets; an empty list, a null data field
                // or a parse failure leaves the previous rows as they were. This request never
                // changes the loading status.
                PetDataListModel petDataListModel=null;
                try {
                    petDataListModel=TempData.getGson().fromJson(data,PetDataListModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if(petDataListModel!=null){
                        if(petDataListModel.data!=null&&petDataListModel.data.size()>0){
                            petDataList.clear();
                            petDataList.addAll(petDataListModel.data);
                            newPetListAdapter.notifyDataSetChanged();
                        }else if(petDataListModel.data!=null&&petDataListModel.data.size()==0){

                        }
                    }
                }

            }

            @Override
            public void failure(String msg) {

            }
        });
    }

    /**
     * Chooses one of two row layouts per item from its pettype, and binds each row's own click
     * target.
     */
    class NewPetListAdapter extends RecyclerView.Adapter {
        private static final int HOME=0;
        private static final int STRAY=1;
        private Context context;
        private List<PetData>petDataList;
        public NewPetListAdapter(Context context,List<PetData>dataList){
            this.context=context;
            petDataList=dataList;
        }

        @Override
        public int getItemViewType(int position) {
            // pettype 1 gives HOME; any other value, such as 0 or 2, gives STRAY.
            return 1==petDataList.get(position).pettype? HOME:STRAY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if(viewType == HOME){
                View view=LayoutInflater.from(context).inflate(R.layout.item_house_pet,null,false);
                holder=new HomeViewHolder(view);
            } else {
                View view=LayoutInflater.from(context).inflate(R.layout.item_stray_pet,null,false);
                holder=new StrayViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PetData petData=petDataList.get(position);
            // Both holder types extend BaseViewHolder, so the cast holds; the empty listener set
            // here is replaced in whichever branch below matches.
            BaseViewHolder baseViewHolder=(BaseViewHolder)holder;
            baseViewHolder.layoutItemPet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            if(holder instanceof HomeViewHolder){
                HomeViewHolder homeViewHolder=(HomeViewHolder)holder;
                try {
                    // A null nickname is turned into an empty string first, since
                    // URLDecoder.decode needs a non-null input.
                    String name=URLDecoder.decode(petData.nickname==null?"":petData.nickname,"UTF-8");
                    homeViewHolder.petName.setText(name);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                homeViewHolder.petType.setText(petData.division);
                // An empty icon string loads null on purpose, so a recycled row does not keep
                // showing a previous pet's image; a null icon is passed to Glide unchanged.
                if(!"".equals(petData.peticon)){
                    Glide.with(PersonDataNewActivity.this).load(petData.peticon).into(homeViewHolder.petIcon);
                }else{
                    Glide.with(PersonDataNewActivity.this).load((String) null).into(homeViewHolder.petIcon);
                }

                homeViewHolder.layoutItemPet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Home pets open FileMassageActivity; petid identifies the pet and other=1
                        // is passed along.
                        Intent intent = new Intent(PersonDataNewActivity.this, FileMassageActivity.class);
                        intent.putExtra("petid", petData.petid);
                        intent.putExtra("other",1);
                        startActivity(intent);
                    }
                });
            } else if(holder instanceof StrayViewHolder) {
                StrayViewHolder strayViewHolder = (StrayViewHolder) holder;
                strayViewHolder.petSaveType.setText(petData.savetype);
                strayViewHolder.petPosition.setText(petData.position);
                if (!"".equals(petData.peticon)) {
                    Glide.with(PersonDataNewActivity.this).load(petData.peticon).into(strayViewHolder.petIcon);
                } else {
                    Glide.with(PersonDataNewActivity.this).load((String) null).into(strayViewHolder.petIcon);
                }
                strayViewHolder.layoutItemPet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stray pets open FileMassageOterActivity with the same two extras.
                        Intent intent = new Intent(PersonDataNewActivity.this, FileMassageOterActivity.class);
                        intent.putExtra("petid", petData.petid);
                        intent.putExtra("other", 1);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return petDataList.size();
        }
    }

    /**
     * Holds the views that both item layouts share, so each layout must contain the iv_erson and
     * layout_item_pet ids.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        CircleImageView petIcon;
        RelativeLayout layoutItemPet;

        BaseViewHolder(View itemView) {
            super(itemView);
            petIcon= (CircleImageView)itemView.findViewById(R.id.iv_erson);
            layoutItemPet= (RelativeLayout) itemView.findViewById(R.id.layout_item_pet);
        }
    }

    private class HomeViewHolder extends BaseViewHolder {


        TextView petName;
        TextView petType;

        HomeViewHolder(View itemView) {
            super(itemView);
            petName = (TextView) itemView.findViewById(R.id.tv_home_pet_name);
            petType = (TextView) itemView.findViewById(R.id.tv_home_pet_type);
        }


    }

    private class StrayViewHolder extends BaseViewHolder {
        TextView petSaveType;
        TextView petPosition;

        StrayViewHolder(View itemView) {
            super(itemView);
            petSaveType = (TextView) itemView.findViewById(R.id.tv_stray_pet_name);//这里数据有点错位
            petPosition = (TextView) itemView.findViewById(R.id.tv_stray_pet_type);
        }



    }

    /**
     * Gson targets: field names must match the JSON keys in the responses exactly.
     */
    class PetDataListModel{
        public List<PetData>data;
    }
    /**
     * One row of the pet list; pettype selects the row layout, and petid is forwarded to the
     * detail screen.
     */
    class PetData {
        public int pettype;
        public String nickname;
        public String petid;
        public String peticon;
        public String position;
        public String division;
        public String savetype;
        public boolean isChecked;



    }

    class UserDetails{
        public PersonCenterNewEntity data;
    }


    /**
     * Fetches the profile owner's fans and sets only the follow label's text, not its background
     * or text color.
     */
    private void getConcernList(){
        HashMap<String,String>hashMap=new HashMap<>();
        hashMap.put("userId",userId);

        String url="http://api.example:30154/user/fanslist";

        AsyncHttpUtils.loadData(this, url, hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String data) {
                Model model = null;
                try {
                    model= TempData.getGson().fromJson(data,Model.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if(model!=null&&model.data!=null){
                        for(FansAndFollowEntity entity:model.data){
                                // OR-ing means one matching fan is enough; once any entry matches,
                                // isConcern remains true for the rest of the loop.
                                isConcern=isConcern||myId.equals(entity.userid);
                            }
                    if (isConcern) {
                        tvConcernState.setText("已关注");
                    }else{
                        // The unfollowed label is padded with spaces on both sides.
                        tvConcernState.setText(" 关注 ");
                    }
                    }
                }
            }
            @Override
            public void failure(String msg) {

            }
        });

    }

    class Model {
        public String msg;
        public List<FansAndFollowEntity> data;
    }
}
