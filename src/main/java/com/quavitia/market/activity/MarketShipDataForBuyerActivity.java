/*
 * Shows a won auction's order and shipping state to the buyer and lets the buyer pick a delivery
 * method, pay a shipping fee or confirm receipt. onCreate takes the auction and pet beans from the
 * launching intent, builds the screen with initViews and requests order and seller details. Each
 * onResume fetches the auction's pet list again and, when the same pet is found, swaps in the
 * fresh bean and runs initViews again. initViews reads the pet's shipstatus to pick which of four
 * panels are visible. The click handlers post to shipping endpoints or open follow-up activities
 * and update those panels on success.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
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
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the click listener of its own buttons, so onClick dispatches by view id.
 */
public class MarketShipDataForBuyerActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Context used for preferences, HTTP calls and image loading.
     */
    private Context ctx = this;
    private ImageView petCover;
    private ImageView icFreeShip;
    private TextView title;
    private TextView startPrice;
    private TextView orderNo;
    private TextView dealDate;
    private TextView tradeDate;
    private TextView sellerName;
    private TextView sellerPhone;
    private TextView sellerAddress;
    private RelativeLayout rlPayShipFee;
    private TextView btnPayShipFee;
    private TextView shipFeeNum;
    private ImageView btnFaceToFace;
    private ImageView btnAirLogistics;
    private TextView btnConfirmReceipt;
    private TableLayout tlShipChoice;
    private TextView tvShipData;
    private RecyclerView auctionOrderProgress;
    private OrderProgressAdapter progressAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private String localid;
    /**
     * Starts as the "petdata" extra and is replaced by getPetData with the server's copy. Its
     * shipstatus, status, petid and shipfee drive the panels, the progress list and the request
     * parameters.
     */
    private PetDataBean petDataBean;
    /**
     * Comes only from the "auctiondata" extra and is never refreshed. It supplies auctionid,
     * freeship, the cover image and the price.
     */
    private AuctionDataBean auctionDataBean;

    /**
     * Indexed directly by auctionDataBean.freeship, so that value must be 0 or 1; anything else
     * throws ArrayIndexOutOfBoundsException in initViews.
     */
    private int[] freeShipArray = {R.drawable.ic_no_free_ship, R.drawable.ic_free_ship};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localid = PreferenceUtils.getPrefString(ctx, "userId", "");
        // Both extras are optional here, but initViews dereferences both beans right after, so a
        // launch without either one ends in a NullPointerException.
        if (getIntent().getSerializableExtra("auctiondata") != null){
            auctionDataBean = (AuctionDataBean) getIntent().getSerializableExtra("auctiondata");
            Log.d("debug", "intent auctionDataBean.userid --> " + auctionDataBean.userid);
        }
        if (getIntent().getSerializableExtra("petdata") != null){
            petDataBean = (PetDataBean) getIntent().getSerializableExtra("petdata");
            Log.d("debug", "intent petDataBean.petid --> " + petDataBean.petid);
        }

        // The layout must be set before initViews, because findViewById finds nothing without it.
        // getAuctionOrderData comes last because its callback writes into views that initViews
        // looked up.
        setContentView(R.layout.activity_market_ship_data_for_buyer);
        initViews();
        getAuctionOrderData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and again whenever the buyer returns, for example from
        // PayShipFeeActivity, which is started without a result. This reload is what redraws the
        // panels after payment.
        getPetData();
    }

    /**
     * Called once from onCreate and again for each refreshed pet. Each call looks up the views
     * again, installs a new progress adapter and resets the panels from the current petDataBean.
     */
    private void initViews() {

        setTopTitle("订单信息");
        setTopBackListener();

        petCover = (ImageView) findViewById(R.id.pet_cover_img);
        icFreeShip = (ImageView) findViewById(R.id.ic_free_ship);
        //0 - 不包邮, 1 - 包邮
        icFreeShip.setImageResource(freeShipArray[auctionDataBean.freeship]);
        if (auctionDataBean.coverimage != null && !TextUtils.isEmpty(auctionDataBean.coverimage)){
            ImageLoader.getInstance().displayImage(auctionDataBean.coverimage, petCover, TempData.getOptions());
        }
        title = (TextView) findViewById(R.id.tv_title);
        startPrice = (TextView) findViewById(R.id.start_price_textview);
        // The view named startPrice shows the auction's deadlineprice as plain text.
        startPrice.setText(String.valueOf(auctionDataBean.deadlineprice));

        orderNo = (TextView) findViewById(R.id.order_no_textview);
        dealDate = (TextView) findViewById(R.id.tv_deal_date);
        tradeDate = (TextView) findViewById(R.id.tv_trade_date);

        auctionOrderProgress = (RecyclerView) findViewById(R.id.auction_order_progress);
        layoutManager = new LinearLayoutManager(ctx);
        auctionOrderProgress.setLayoutManager(layoutManager);
        // A new adapter on each call makes the list recount its rows from the current
        // petDataBean.status.
        progressAdapter = new OrderProgressAdapter();
        auctionOrderProgress.setAdapter(progressAdapter);

        sellerName = (TextView) findViewById(R.id.tv_seller_name);
        sellerPhone = (TextView) findViewById(R.id.tv_seller_phone);
        sellerAddress = (TextView) findViewById(R.id.tv_seller_address);

        tlShipChoice = (TableLayout) findViewById(R.id.tl_ship_choice);
        tvShipData = (TextView) findViewById(R.id.tv_ship_data);

        rlPayShipFee = (RelativeLayout) findViewById(R.id.rl_pay_ship_fee);
        btnPayShipFee = (TextView) findViewById(R.id.btn_pay_ship_fee);
        btnPayShipFee.setOnClickListener(this);
        shipFeeNum = (TextView) findViewById(R.id.ship_fee_num);

        btnFaceToFace = (ImageView) findViewById(R.id.btn_face_to_face);
        btnFaceToFace.setOnClickListener(this);
        btnAirLogistics = (ImageView) findViewById(R.id.btn_air_logistics);
        btnAirLogistics.setOnClickListener(this);
        btnConfirmReceipt = (TextView) findViewById(R.id.btn_confirm_receipt);
        btnConfirmReceipt.setOnClickListener(this);

        // All four panels are hidden first, so a repeated call clears whatever the previous status
        // showed. The switch then reveals only what the current shipstatus needs, and an unlisted
        // status leaves all four hidden.
        tlShipChoice.setVisibility(View.GONE);
        tvShipData.setVisibility(View.GONE);
        rlPayShipFee.setVisibility(View.GONE);
        btnConfirmReceipt.setVisibility(View.GONE);
        switch (petDataBean.shipstatus){
            case -1://当面交易
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.ship_face_to_face));
                break;
            // Statuses 0 and 1 both show the choice table holding the face-to-face and
            // air-logistics buttons.
            case 0://买家选择寄送方式
                tlShipChoice.setVisibility(View.VISIBLE);
                break;
            case 1://买家选择寄送方式
                tlShipChoice.setVisibility(View.VISIBLE);
                break;
            case 2://待卖方填写寄件信息
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_seller_fill_form));
                break;
            case 3://卖家在寄件中
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.ship_order_in_processing));
                break;
            case 4://卖家在寄件中
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.ship_order_in_processing));
                break;
            case 5://待卖家支付运费
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_seller_pay_ship_fee));
                break;
            // Only this status shows the pay panel. Its text is the ship_fee_num format string
            // filled with petDataBean.shipfee.
            case 6://买家支付运费
                rlPayShipFee.setVisibility(View.VISIBLE);
                shipFeeNum.setText(String.format(getResources().getString(R.string.ship_fee_num), petDataBean.shipfee));
                break;
            // Statuses 7 and 8 are the only ones that show the confirm-receipt button.
            case 7://待收货
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_receipt));
                btnConfirmReceipt.setVisibility(View.VISIBLE);
                break;
            case 8://待收货
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_receipt));
                btnConfirmReceipt.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Requests every pet of this auction by auctionid and keeps only the entry whose petid equals
     * the current bean's. A failure, an invalid login, JSON that cannot be parsed or no match
     * leaves the screen unchanged.
     */
    private void getPetData(){
        String url = String.format("http://api.auction-service.example:30153/auction_v1/auctionpetinfo/%s", auctionDataBean.auctionid);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void success(String content) {
                PetDataModel model = null;
                try {
                    model = TempData.getGson().fromJson(content, PetDataModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (model != null && model.data != null) {
                        for (int i = 0; i < model.data.size(); i++) {
                            // The loop keeps going after a match. If the list held the same petid
                            // twice, the last entry wins and initViews runs once per match.
                            if (model.data.get(i).petid == petDataBean.petid) {
                                petDataBean = model.data.get(i);
                                initViews();
                            }
                        }
                    }
                }
            }

            @Override
            public void loginInvalid(String content) {}

            @Override
            public void failure(String content) {}
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_face_to_face:
                handTo();
                break;
            case R.id.btn_air_logistics:
                // Request code 500 ties this launch to the branch in onActivityResult that
                // switches to the waiting-for-seller text.
                Intent intent = new Intent(this, MarketShipFormForBuyerActivity.class);
                intent.putExtra("auctionId", auctionDataBean.auctionid);
                intent.putExtra("freeShip", auctionDataBean.freeship);
                intent.putExtra("petId", petDataBean.petid);
                startActivityForResult(intent, 500);
                break;
            case R.id.btn_pay_ship_fee:
                // Started without a result; the screen is refreshed by getPetData in onResume when
                // the buyer returns.
                Intent intent2 = new Intent(ctx, PayShipFeeActivity.class);
                intent2.putExtra("auctionId", auctionDataBean.auctionid);
                intent2.putExtra("petId", petDataBean.petid);
                intent2.putExtra("shipFee", petDataBean.shipfee);
                startActivity(intent2);
                break;
            case R.id.btn_confirm_receipt:
                dealClose();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with code 500 changes the panels, so a cancelled form leaves the
        // choice table up. onResume runs after this and redraws from the server's status if the
        // pet is found.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 500://选择快递，从MarketShipFormForBuyerActivity返回，收件人信息已经填写
                    tlShipChoice.setVisibility(View.GONE);
                    tvShipData.setVisibility(View.VISIBLE);
                    tvShipData.setText(getResources().getString(R.string.waiting_for_seller_fill_form));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 买家选择当面交易
     */
    private void handTo() {
        // Posts auctionid and petid to the hand-over endpoint. A parsed response with success true
        // hides the choice table and shows the same face-to-face text that shipstatus -1 gives in
        // initViews.
        String url = "http://api.auction-service.example:30153/Shipping_V1/handto";
        HashMap<String, String> params = new HashMap<>();
        params.put("auctionid", auctionDataBean.auctionid);
        params.put("petid", String.valueOf(petDataBean.petid));
        AsyncHttpUtils.loadData(ctx, url, params, new ValidateCallback() {
            @Override
            public void success(String content) {
                HandToResult result = null;
                try {
                    result = TempData.getGson().fromJson(content, HandToResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The check sits in finally, so it runs whether or not parsing threw. After an
                    // exception, result is still null and nothing changes.
                    if (result != null && result.success) {
                        tlShipChoice.setVisibility(View.GONE);
                        tvShipData.setVisibility(View.VISIBLE);
                        tvShipData.setText(getResources().getString(R.string.ship_face_to_face));
                    }
                }
            }

            @Override
            public void loginInvalid(String content) {}

            @Override
            public void failure(String content) {}
        });
    }

    /**
     * Gson target for the handto response; only success is read.
     */
    class HandToResult {
        boolean success;
        String msg;
    }

    /**
     * Posts auctionid and petid to close the deal. On success the confirm button is disabled,
     * greyed and relabelled. petDataBean is left as is, and the button keeps this state through
     * later initViews calls, which only touch its visibility and listener.
     */
    private void dealClose(){
        String url = "http://api.auction-service.example:30153/Shipping_V1/dealclose";
        HashMap<String, String> params = new HashMap<>();
        params.put("auctionid", auctionDataBean.auctionid);
        params.put("petid", String.valueOf(petDataBean.petid));
        AsyncHttpUtils.loadData(ctx, url, params, new ValidateCallback() {
            @Override
            public void success(String content) {
                DealCloseResult result = null;
                try {
                    result = TempData.getGson().fromJson(content, DealCloseResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (result != null && result.success) {
                        btnConfirmReceipt.setEnabled(false);
                        btnConfirmReceipt.setBackgroundColor(getResources().getColor(R.color.grey));
                        btnConfirmReceipt.setText("已经签收");
                    }
                }
            }

            @Override
            public void loginInvalid(String content) {}

            @Override
            public void failure(String content) {}
        });
    }

    class DealCloseResult {
        boolean success;
        String msg;
    }

    /**
     * 获取订单信息 卖家信息
     */
    private void getAuctionOrderData(){
        // Unlike the other requests, this one takes auctionid from petDataBean rather than
        // auctionDataBean. It runs only from onCreate, so order and seller details are not
        // reloaded on resume. A response without data leaves the fields as the layout set them.
        String url = "http://api.auction-service.example:30153/auction_v1/finish";
        HashMap<String, String> params = new HashMap<>();
        params.put("auctionid", petDataBean.auctionid);
        params.put("petid", String.valueOf(petDataBean.petid));
        AsyncHttpUtils.loadData(ctx, url, params, new ValidateCallback() {
            @Override
            public void success(String content) {
                AuctionOrderModel model = null;
                try {
                    model = TempData.getGson().fromJson(content, AuctionOrderModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (model != null && model.data != null) {
                        Log.d("debug", "setOrderData(model)");
                        setOrderData(model.data);
                    }
                }
            }

            @Override
            public void loginInvalid(String content) {}

            @Override
            public void failure(String content) {}
        });
    }

    /**
     * 订单信息（显示）
     */
    private void setOrderData(AuctionOrderData data){
        // The auction id is shown as the order number, and the order's sender fields fill the
        // seller rows.
        orderNo.setText(data.auctionid);
        dealDate.setText(data.deliverdate);
        tradeDate.setText(data.tradedate);
        sellerName.setText(data.sendername);
        sellerPhone.setText(data.senderphone);
        sellerAddress.setText(data.senderaddress);
    }

    /**
     * 订单进度条，条目数由PetDataBean status决定
     */
    class OrderProgressAdapter extends RecyclerView.Adapter {
        final int TYPE_TOP = 0;
        final int TYPE_MID = 1;
        final int TYPE_BOTTOM = 2;
        @Override
        public int getItemViewType(int position) {
            switch (position){
                case 0:
                    return TYPE_TOP;
                case 1:
                    return TYPE_MID;
                case 2:
                    return TYPE_BOTTOM;
            }
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            RecyclerView.ViewHolder holder = null;
            switch (viewType){
                case TYPE_TOP:
                    // Inflated with a null parent, so the layout params on the item's root are not
                    // applied against the RecyclerView.
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_order_progress_top, null, false);
                    holder = new OrderProgressViewHolderTop(view);
                    break;
                case TYPE_MID:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_order_progress_mid, null, false);
                    holder = new OrderProgressViewHolderMid(view);
                    break;
                case TYPE_BOTTOM:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_order_progress_bottom, null, false);
                    holder = new OrderProgressViewHolderBottom(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // The count follows petDataBean.status, read at each call. Status 4 gives 2 rows (top,
            // middle), 5 gives 3 rows (top, middle, bottom), and 3 or any other value gives only
            // the top row.
            int count = 1;
            if (petDataBean.status == 3){
                count = 1;
            }else if (petDataBean.status == 4){
                count = 2;
            }else if (petDataBean.status == 5){
                count = 3;
            }
            return count;
        }
    }

    /**
     * Plain holders that only wrap the inflated row view.
     */
    class OrderProgressViewHolderTop extends RecyclerView.ViewHolder{
        public OrderProgressViewHolderTop(View itemView) {
            super(itemView);
        }
    }

    class OrderProgressViewHolderMid extends RecyclerView.ViewHolder{
        public OrderProgressViewHolderMid(View itemView) {
            super(itemView);
        }
    }

    class OrderProgressViewHolderBottom extends RecyclerView.ViewHolder{
        public OrderProgressViewHolderBottom(View itemView) {
            super(itemView);
        }
    }

    /**
     * Gson target for the finish response; data is a single order object.
     */
    class AuctionOrderModel{
        boolean success;
        String msg;
        AuctionOrderData data;
    }

    /**
     * setOrderData shows only auctionid, deliverdate, tradedate and the three sender fields.
     */
    class AuctionOrderData{
        String auctionid;            //拍卖id
        String sendername;          //寄件人姓名
        String senderphone;         //寄件人电话
        String senderaddress;       //寄件人地址
        String recivername;         //收件人姓名
        String reciverphone;        //收件人电话
        String reciveraddress;      //收件人地址
        String deliver;             //快递公司
        String deliverdate;         //快递日期
        String deliverbill;         //快递单号
        int    status;              //订单状态
        String tradedate;           //交易完成时间
        String winnerPrice;         //成交价
        String peticon;             //头像
        int    petid;
    }

    /**
     * Gson target for the auctionpetinfo response; data is the list of pets that getPetData
     * searches by petid.
     */
    class PetDataModel{
        boolean success;
        String msg;
        List<PetDataBean> data;
    }
}
