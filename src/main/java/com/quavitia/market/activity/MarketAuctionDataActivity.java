/*
 * Auction detail screen built from an AuctionDataBean passed in the "data" extra. onCreate copies
 * a few fields from the extra, binds the views, then requests the auction detail and the pet list,
 * both keyed by auctionid. The detail reply replaces auctionDataBean and fills the header through
 * setAuctionData. The pet reply refills petDataBeanList, which AuctionChildrenAdapter shares by
 * reference. The auction owner sees a top-right action while status is 0; after confirmation it
 * calls dropAuction, which closes the screen when the server's msg matches the expected text. Each
 * pet row opens a seller, buyer or generic pet screen depending on auction status, user ids and
 * pet status.
 */
package com.quavitia.market.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.bean.AuctionDataBean;
import com.quavitia.market.bean.PetDataBean;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketAuctionDataActivity extends BaseActivity implements View.OnClickListener{

    private Context ctx;

    private TextView tvDeposit;
    private TextView tvStartDate;
    private TextView tvLocation;
    private TextView tvAuctionTime;
    private TextView tvLogisticsType;
    private TextView tvTradeDate;
    private ImageView petCoverImg;
    private ImageView icFreeShip;
    private TextView tvTitle;
    private TextView tvStatus;
    private RelativeLayout layoutStatus;
    private TextView startPrice;

    /**
     * dataBean is the raw extra; auctionDataBean is the working copy that the detail reply later
     * replaces outright.
     */
    private AuctionDataBean dataBean;
    private AuctionDataBean auctionDataBean;
    /**
     * Signed-in user id from preferences, or "" if none is stored; it is compared with the
     * auction's userid and each pet's winnerid.
     */
    private String localid;



    private RecyclerView auctionPetList;
    private AuctionChildrenAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private List<PetDataBean> petDataBeanList;


    /**
     * Indexed by 1 - gender, so gender 1 gives index 0 and gender 0 gives index 1; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    private String[] genderArray = {"公", "母"};
    /**
     * Shared by vaccine and cfa with the same 1 - value indexing, so 1 picks the first entry and 0
     * picks the second.
     */
    private String[] stateArray = {"是", "否"};
    /**
     * setAuctionData reads this at delivertype - 1 when delivertype is positive, so 1 to 3 map to
     * indexes 0 to 2 and 4 maps to the empty entry; delivertype 0 also reads index 0.
     */
    private String[] logisticsArray = {"航空运输", "当面交易", "自提/空运", ""};
    /**
     * Indexed by status + 1, so status -1 through 5 map to indexes 0 through 6; for example,
     * status 0 uses index 1 and status 1 uses index 2.
     */
    private int[] statusArray = {R.color.transparent_grey,
            R.color.transparent_yellow, R.color.transparent_purple,
            R.color.transparent_grey, R.color.transparent_grey,
            R.color.transparent_grey, R.color.transparent_grey};

    /**
     * Indexed directly by freeship, so only 0 and 1 are valid.
     */
    private int[] freeShipArray = {R.drawable.ic_no_free_ship, R.drawable.ic_free_ship};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = MarketAuctionDataActivity.this;
        setContentView(R.layout.activity_market_auction_data);
        // Read before initViews, because the owner check there compares against it.
        localid = PreferenceUtils.getPrefString(ctx, "userId", "");
        // A fresh bean always exists, so the requests below can read auctionid even without a
        // "data" extra. Only five fields are copied from the extra.
        auctionDataBean = new AuctionDataBean();
        if (getIntent().getSerializableExtra("data") != null) {
            dataBean = (AuctionDataBean) getIntent().getSerializableExtra("data");
            auctionDataBean.coverimage = dataBean.coverimage;
            auctionDataBean.auctionid = dataBean.auctionid;
            auctionDataBean.petid = dataBean.petid;
            auctionDataBean.userid = dataBean.userid;
            auctionDataBean.status = dataBean.status;
        }
        // Views and the shared list must exist before either request's callback can touch them.
        initViews();
        // Both URLs are built here from the auctionid copied out of the extra, before any detail
        // reply replaces the bean.
        getAuctionData();
        getPetData();

    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("拍卖信息");
        petCoverImg = (ImageView) findViewById(R.id.pet_cover_img);
        icFreeShip = (ImageView) findViewById(R.id.ic_free_ship);
        tvDeposit = (TextView) findViewById(R.id.tv_deposit);
        tvStartDate = (TextView) findViewById(R.id.tv_start_date);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvAuctionTime = (TextView) findViewById(R.id.tv_auction_time);
        tvLogisticsType = (TextView) findViewById(R.id.tv_logistics_type);
        tvTradeDate = (TextView) findViewById(R.id.tv_trade_date);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        layoutStatus = (RelativeLayout) findViewById(R.id.layout_status);
        startPrice = (TextView) findViewById(R.id.start_price_textview);

        // This list instance is handed to the adapter; getPetData mutates it in place rather than
        // reassigning, so the adapter keeps seeing it.
        petDataBeanList = new ArrayList<>();
        auctionPetList = (RecyclerView) findViewById(R.id.auction_pet_list);
        adapter = new AuctionChildrenAdapter(petDataBeanList);
        auctionPetList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(ctx);
        auctionPetList.setLayoutManager(layoutManager);
        auctionPetList.setHasFixedSize(true);

        // Uses the userid and status copied from the extra, because the detail reply has not been
        // applied yet. Without the extra, userid stays null and localid.equals(null) is false, so
        // no action is shown.
        if (localid.equals(auctionDataBean.userid) && auctionDataBean.status == 0) {
            TextView topRight = (TextView) findViewById(R.id.top_right_textview);
            topRight.setText("下架");
            topRight.setVisibility(View.VISIBLE);
            topRight.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_right_textview:
                // dropAuction runs only from the positive button; the negative button just
                // dismisses the dialog.
                new AlertDialog.Builder(ctx).setTitle("确认是否下架")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dropAuction();
                            }
                        }).setNegativeButton("取消", null).show();
                break;
            default:
                break;
        }
    }

    private void dropAuction() {
        String url = String.format("http://www.market.example:30153/auction_v1/dropauction/%s"
                , auctionDataBean.auctionid);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // Shows the server's failure message in a dialog.
                new android.support.v7.app.AlertDialog.Builder(ctx).setMessage(message).setPositiveButton("确认", null).show();
            }

            @Override
            public void success(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // Success is decided by exact equality with this msg text. A missing msg key
                    // makes getString throw; the JSONException is printed and no dialog appears.
                    if (jsonObject.getString("msg").equals("删除成功")) {
                        new android.support.v7.app.AlertDialog.Builder(ctx).setMessage("删除成功").setPositiveButton("确认", null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                }).show();
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(ctx).setMessage(jsonObject.getString("msg"))
                                .setPositiveButton("确认", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void getAuctionData() {
        String url = String.format("http://www.market.example:30153/auction_v1/auctiondetail/%s"
                ,auctionDataBean.auctionid);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                // On a parse exception the finally block still runs with a null model; the
                // exception is only printed.
                AuctionDataModel auctionDataModel = null;
                try {
                    auctionDataModel = TempData.getGson().fromJson(
                            content, AuctionDataModel.class
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (auctionDataModel != null && auctionDataModel.data != null) {
                        // Replacing the field means later pet-row clicks pass this detail version,
                        // including its status and userid.
                        auctionDataBean = auctionDataModel.data;
                        setAuctionData(auctionDataBean);
                    }
                }
            }
        });
    }

    /**
     * The parameter shadows the field of the same name; callers pass the freshly parsed bean.
     */
    private void setAuctionData(AuctionDataBean auctionDataBean) {
        if (!TextUtils.isEmpty(auctionDataBean.coverimage)) {
            ImageLoader.getInstance().displayImage(auctionDataBean.coverimage, petCoverImg, TempData.getOptions());
        }
        tvDeposit.setText("押金：" + auctionDataBean.deposite);
        tvStartDate.setText("拍卖日期：" + auctionDataBean.startdate);
        tvAuctionTime.setText("拍卖时长：" + auctionDataBean.auctiontime + "小时");
        // For example, delivertype 2 reads logisticsArray[1]; a negative value would index below
        // zero and throw.
        if (auctionDataBean.delivertype > 0) {
            tvLogisticsType.setText("物  流：" + logisticsArray[auctionDataBean.delivertype - 1]);
        } else {
            tvLogisticsType.setText("物  流：" + logisticsArray[auctionDataBean.delivertype]);
        }
        tvTradeDate.setText("交货日期：" + auctionDataBean.tradedate);
        // A null location shows only the label, instead of appending the text "null".
        if (auctionDataBean.location != null) {
            tvLocation.setText("所在地：" + auctionDataBean.location);
        } else {
            tvLocation.setText("所在地：");
        }
        // getPetData also writes startPrice, so the label shows whichever of the two callbacks
        // runs last.
        startPrice.setText("￥" + auctionDataBean.startprice);
        icFreeShip.setImageResource(freeShipArray[auctionDataBean.freeship]);
        tvTitle.setText(auctionDataBean.title);
        // status -1 maps to index 0, and values of -2 or below skip the background. Status above 5
        // would exceed the seven entries.
        if (auctionDataBean.status > -2) {
            layoutStatus.setBackgroundResource(statusArray[auctionDataBean.status + 1]);
        }
        // A negative status leaves tvStatus unchanged, because none of these branches match.
        if (auctionDataBean.status == 0) {
            tvStatus.setText("即将开始" + auctionDataBean.startdate + "开始");
        } else if (auctionDataBean.status == 1) {
            tvStatus.setText("正在进行中");
        } else if (auctionDataBean.status > 1) {
            tvStatus.setText("已经结束（请前往我的草市中查看结果）");
        }
    }

    private void getPetData() {
        String url = String.format("http://www.market.example:30153/auction_v1/auctionpetinfo/%s"
                , auctionDataBean.auctionid);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                PetDataModel petDataModel = null;
                try {
                    petDataModel = TempData.getGson().fromJson(
                            content, PetDataModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (petDataModel != null && petDataModel.data != null) {
                        // clear then addAll keeps the same list instance that the adapter holds,
                        // so notifyDataSetChanged is enough to redraw.
                        petDataBeanList.clear();
                        petDataBeanList.addAll(petDataModel.data);
                        adapter.notifyDataSetChanged();
                        Log.e("Auction", "adapter.getItemCount --> " + adapter.getItemCount());
                        // The start price is taken from the first pet only when the list is
                        // non-empty.
                        if (!petDataModel.data.isEmpty()) {
                            startPrice.setText("￥" + petDataModel.data.get(0).startprice);
                            setPetData(petDataBeanList.get(0));
                        }
                    }
                }
            }
        });

    }

    private void setPetData(PetDataBean petData) {

    }

    /**
     * Holds the activity's list by reference and reads the outer auctionDataBean and localid at
     * click time, not at bind time.
     */
    class AuctionChildrenAdapter extends RecyclerView.Adapter{

        private List<PetDataBean> petDataBeanList;

        public AuctionChildrenAdapter(List<PetDataBean> petDataBeanList) {
            this.petDataBeanList = petDataBeanList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the RecyclerView as parent with attachToRoot false gives the row proper
            // layout params without adding it to the view tree.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_data_child,
                    auctionPetList, false);
            AuctionViewHolder auctionViewHolder = new AuctionViewHolder(view);
            return auctionViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AuctionViewHolder auctionViewHolder = (AuctionViewHolder) holder;
            // Declared final so the click listener below can capture the row's pet.
            final PetDataBean petDataBean = petDataBeanList.get(position);
            if (!TextUtils.isEmpty(petDataBean.peticon)) {
                ImageLoader.getInstance().displayImage(petDataBean.peticon,
                        auctionViewHolder.auctionChildHead, TempData.getOptions());
            }
            auctionViewHolder.petAge.setText("年龄：" + petDataBean.petage);
            auctionViewHolder.petSex.setText("性别：" + genderArray[1 - petDataBean.gender]);
            auctionViewHolder.vaccine.setText("疫苗：" + stateArray[1 - petDataBean.vaccine]);
            auctionViewHolder.cfa.setText("纯血认证：" + stateArray[1 - petDataBean.cfa]);

            // For an auction with status above 1, the seller screen opens when the viewer owns the
            // auction and the pet's status is 2. The buyer screen opens when the viewer is the
            // pet's winner and its status is 2. Any other case opens the generic pet screen. The
            // seller check comes first, so an owner who is also the winner gets the seller screen.
            // Each path passes the same two extras.
            auctionViewHolder.btnPetDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // auctionDataBean is read when the row is clicked, so it reflects the detail
                    // reply if that reply has already been applied.
                    if (auctionDataBean.status > 1) {
                        if (localid.equals(auctionDataBean.userid) && petDataBean.status == 2) {
                            intent.setClass(ctx, MarketShipDataForSellerActivity.class);
                            intent.putExtra("auctiondata", auctionDataBean);
                            intent.putExtra("petdata", petDataBean);
                            startActivity(intent);
                        } else if (localid.equals(petDataBean.winnerid) && petDataBean.status == 2){
                            intent.setClass(ctx, MarketShipDataForBuyerActivity.class);
                            intent.putExtra("auctiondata", auctionDataBean);
                            intent.putExtra("petdata", petDataBean);
                            startActivity(intent);
                        } else {
                            intent.setClass(ctx, MarketPetDataActivity.class);
                            intent.putExtra("auctiondata", auctionDataBean);
                            intent.putExtra("petdata", petDataBean);
                            startActivity(intent);
                        }
                    } else {
                        intent.setClass(ctx, MarketPetDataActivity.class);
                        intent.putExtra("auctiondata", auctionDataBean);
                        intent.putExtra("petdata", petDataBean);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return petDataBeanList.size();
        }
    }

    /**
     * Caches the row's child views once per holder, so binding avoids repeated findViewById
     * lookups.
     */
    class AuctionViewHolder extends RecyclerView.ViewHolder {

        ImageView auctionChildHead;
        TextView btnPetDate;
        TextView petAge;
        TextView petSex;
        TextView vaccine;
        TextView cfa;

        public AuctionViewHolder(View itemView) {
            super(itemView);
            auctionChildHead = (ImageView) itemView.findViewById(R.id.auction_child_head);
            btnPetDate = (TextView) itemView.findViewById(R.id.btn_pet_data);
            petAge = (TextView) itemView.findViewById(R.id.tv_pet_age);
            petSex = (TextView) itemView.findViewById(R.id.tv_pet_sex);
            vaccine = (TextView) itemView.findViewById(R.id.tv_vaccine);
            cfa = (TextView) itemView.findViewById(R.id.tv_cfa);
        }
    }


    /**
     * Gson envelope for the pet-list reply; only data is read.
     */
    class PetDataModel {
        List<PetDataBean> data;
        String msg;
        boolean success;
    }

    /**
     * Gson envelope for the auction-detail reply; only data is read, and it replaces the working
     * bean.
     */
    class AuctionDataModel {
        AuctionDataBean data;
        String msg;
        boolean success;
    }

}
