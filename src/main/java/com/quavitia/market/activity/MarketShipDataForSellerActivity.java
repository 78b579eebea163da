/*
 * Shows a finished auction order and lets the user settle shipping: a face-to-face hand-over
 * request, an air-shipping form, or a ship-fee payment screen. onCreate reads the auction and pet
 * beans from the intent, builds the views from them and requests the order details. onResume then
 * refetches the pet record and re-runs initViews, so the pet's shipstatus decides which shipping
 * panel is visible. petDataBean is shared state: initViews, onClick and the progress adapter all
 * read it, and getPetData replaces it. Server replies are parsed with Gson into the small inner
 * model classes at the end.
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

public class MarketShipDataForSellerActivity extends BaseActivity implements View.OnClickListener {
    private Context ctx = this;
    /**
     * Current user's id from preferences, or "" when none is stored; it is only logged here.
     */
    private String localid;

    private ImageView icFreeShip;
    private ImageView petCover;
    private TextView startPrice;
    private TextView orderNo;
    private TextView dealDate;
    private TextView tradeDate;
    private RecyclerView auctionOrderProgress;
    private RecyclerView.LayoutManager layoutManager;
    private OrderProgressAdapter progressAdapter;

    private TextView winnerName;
    private TextView winnerPhone;
    private TextView winnerAddress;

    private TableLayout tlShipChoice;
    private TextView tvShipData;

    private RelativeLayout rlPayShipFee;
    private TextView shipFeeNum;
    private TextView btnPayShipFee;

    private ImageView btnFaceToFace;
    private ImageView btnAirLogistics;

    private AuctionDataBean auctionDataBean;
    private PetDataBean petDataBean;
    /**
     * Filled from the order-details reply; no shown code reads it.
     */
    private AuctionOrderData orderData;

    /**
     * Indexed directly by auctionDataBean.freeship, so only the values 0 and 1 map to an image.
     */
    private int[] freeShipArray =
            {R.drawable.ic_no_free_ship,     //0
                    R.drawable.ic_free_ship};    //1

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to "" when no user id has been saved.
        localid = PreferenceUtils.getPrefString(ctx, "userId", "");
        Log.d("debug", "localid --> " + localid);

        // Both extras must be present: initViews and getAuctionOrderData dereference the beans
        // without null checks.
        if (getIntent().getSerializableExtra("auctiondata") != null) {
            auctionDataBean = (AuctionDataBean) getIntent().getSerializableExtra("auctiondata");
            Log.d("debug", "intent auctionDataBean.userid --> " + auctionDataBean.userid);
        }

        if (getIntent().getSerializableExtra("petdata") != null) {
            petDataBean = (PetDataBean) getIntent().getSerializableExtra("petdata");
            Log.d("debug", "petDataBean.id --> " + petDataBean.petid);
        }

        // The layout must be set before initViews runs findViewById. getAuctionOrderData comes
        // after initViews because its reply writes into those views.
        setContentView(R.layout.activity_market_ship_data_for_seller);
        initViews();
        getAuctionOrderData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again on every return to this screen, for example after the
        // shipping form or the payment screen. This keeps the panels in step with the server's
        // shipstatus.
        getPetData();
    }

    /**
     * Binds every view, then shows the one panel that matches petDataBean.shipstatus. getPetData
     * calls it again after each refresh, so it must be safe to run repeatedly: views are looked up
     * again and a new progress adapter is attached.
     */
    private void initViews() {
        setTopTitle("订单信息");
        setTopBackListener();

        petCover = (ImageView) findViewById(R.id.pet_cover_img);
        icFreeShip = (ImageView) findViewById(R.id.ic_free_ship);
        // A freeship of 2, for example, would fall outside the two-entry array.
        icFreeShip.setImageResource(freeShipArray[auctionDataBean.freeship]);
        // The cover image loads only when a non-empty URL is present; otherwise the layout's
        // default image stays.
        if (auctionDataBean.coverimage != null && !TextUtils.isEmpty(auctionDataBean.coverimage)) {
            ImageLoader.getInstance().displayImage(auctionDataBean.coverimage, petCover, TempData.getOptions());
        }
        startPrice = (TextView) findViewById(R.id.start_price_textview);

        orderNo = (TextView) findViewById(R.id.order_no_textview);
        dealDate = (TextView) findViewById(R.id.tv_deal_date);
        tradeDate = (TextView) findViewById(R.id.tv_trade_date);

        auctionOrderProgress = (RecyclerView) findViewById(R.id.auction_order_progress);
        layoutManager = new LinearLayoutManager(ctx);
        auctionOrderProgress.setLayoutManager(layoutManager);
        // A new adapter on each run means getItemCount reads the latest petDataBean status.
        progressAdapter = new OrderProgressAdapter();
        auctionOrderProgress.setAdapter(progressAdapter);;

        winnerName = (TextView) findViewById(R.id.tv_winner_name);
        winnerPhone = (TextView) findViewById(R.id.tv_winner_phone);
        winnerAddress = (TextView) findViewById(R.id.tv_winner_address);

        tlShipChoice = (TableLayout) findViewById(R.id.tl_ship_choice);
        tvShipData = (TextView) findViewById(R.id.tv_ship_data);

        shipFeeNum = (TextView) findViewById(R.id.ship_fee_num);
        btnPayShipFee = (TextView) findViewById(R.id.btn_pay_ship_fee);
        rlPayShipFee = (RelativeLayout) findViewById(R.id.rl_pay_ship_fee);
        shipFeeNum = (TextView) findViewById(R.id.ship_fee_num);
        btnPayShipFee.setOnClickListener(this);

        btnFaceToFace = (ImageView) findViewById(R.id.btn_face_to_face);
        btnFaceToFace.setOnClickListener(this);

        btnAirLogistics = (ImageView) findViewById(R.id.btn_air_logistics);
        btnAirLogistics.setOnClickListener(this);

        // 设置界面
        tvShipData.setVisibility(View.GONE);
        // All three panels are hidden first, so a rebuild after a status change never leaves an
        // earlier panel showing. The switch below then reveals at most one of them.
        tlShipChoice.setVisibility(View.GONE);
        rlPayShipFee.setVisibility(View.GONE);
        // shipstatus drives the panel: 0 and 2 show the choice buttons, 5 shows the fee to pay,
        // and the other listed codes show a status text. Any unlisted value leaves all three
        // hidden.
        switch (petDataBean.shipstatus) {
            // -1 is the face-to-face state; handTo shows the same text after a successful request.
            case -1:
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.ship_face_to_face));
                break;
            case 0: // 敲定运货方式
                tlShipChoice.setVisibility(View.VISIBLE);
                break;
            case 1: // 等待卖家填写空运单
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_seller_fill_form));
                break;
            case 2:
                tlShipChoice.setVisibility(View.VISIBLE);
                break;
            case 3: // 订单正在处理中
            case 4:
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.ship_order_in_processing));
                break;
            case 5: // 等待买家支付卖家空运费
                rlPayShipFee.setVisibility(View.VISIBLE);
                // The ship-fee string resource is a format pattern, and petDataBean.shipfee fills
                // it.
                shipFeeNum.setText(String.format(getResources().getString(R.string.ship_fee_num), petDataBean.shipfee));
                break;
            case 6: // 卖家等待买家支付卖家空运费
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_buyer_pay_ship_fee));
                break;
            // 7, 8 and 9 all show the same waiting-for-receipt text.
            case 7:
            case 8:
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_receipt));
                break;
            case 9:
                tvShipData.setVisibility(View.VISIBLE);
                tvShipData.setText(getResources().getString(R.string.waiting_for_receipt));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_face_to_face: // 面交
                // Asks the server to mark the order as a hand-over; the panels change only when
                // the reply reports success.
                handTo();
                break;
            case R.id.btn_air_logistics: // 空运
                // The form receives the auction id, the free-ship flag and the pet id it needs for
                // its submission.
                Intent shipForm = new Intent(this, MarketShipFormForSellerActivity.class);
                shipForm.putExtra("auctionId", auctionDataBean.auctionid);
                shipForm.putExtra("freeShip", auctionDataBean.freeship);
                shipForm.putExtra("petId", petDataBean.petid);
                // Request code 500 is matched in onActivityResult to hide the choice buttons when
                // the form returns RESULT_OK.
                startActivityForResult(shipForm, 500);
                break;
            case R.id.btn_pay_ship_fee:
                // Started without a result; the refetch in onResume updates the panel on return.
                Intent payShipFeeForBuyer = new Intent(ctx, PayShipFeeActivity.class);
                payShipFeeForBuyer.putExtra("auctionId", auctionDataBean.auctionid);
                payShipFeeForBuyer.putExtra("petId", petDataBean.petid);
                payShipFeeForBuyer.putExtra("shipFee", petDataBean.shipfee);
                startActivity(payShipFeeForBuyer);
                break;
            default:
                break;
        }
    }

    private void getPetData() {
        // The pet id is not part of the URL; the reply is a list, and the matching entry is picked
        // out below.
        String requestUrl = String.format("http://api.market.example:30153/auction_v1/auctionpetinfo/%s",
                auctionDataBean.auctionid);

        AsyncHttpUtils.loadData(ctx, requestUrl, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String loginError) {

            }

            @Override
            public void failure(String error) {

            }

            // The login-invalid and failure callbacks are empty, so on error the screen keeps its
            // previous state.
            @Override
            public void success(String result) {
                PetDataModel petDataModel = null;

                try {
                    petDataModel = TempData.getGson().fromJson(result, PetDataModel.class);
                } catch (Exception e) {
                    Log.d("debug", "pet data parse failed");
                } finally {
                    // A parse failure leaves petDataModel null, and the finally block then does
                    // nothing. Only the entry whose petid equals the current pet's replaces
                    // petDataBean and triggers a rebuild.
                    if (petDataModel != null && petDataModel.data != null) {
                        for (int i = 0; i < petDataModel.data.size(); i++) {
                            if (petDataModel.data.get(i).petid == petDataBean.petid) {
                                petDataBean = petDataModel.data.get(i);
                                initViews();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android calls this before onResume when returning, so the panel is hidden right away.
        // The getPetData call in onResume then re-applies whatever the server reports.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 500:
                        tlShipChoice.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void handTo() {
        // Only the auction id and pet id are sent; the server decides the outcome.
        HashMap<String, String> params = new HashMap<>();
        params.put("auctionid", auctionDataBean.auctionid);
        params.put("petid", String.valueOf(petDataBean.petid));

        AsyncHttpUtils.loadData(ctx, "http://api.market.example:30153/Shipping_V1/handto", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String loginError) {

            }

            @Override
            public void failure(String error) {

            }

            @Override
            public void success(String result) {
                HandToResult handToResult = null;

                try {
                    handToResult = TempData.getGson().fromJson(result, HandToResult.class);
                } catch (Exception e) {
                    Log.d("debug", "hand to parse failed");
                } finally {
                    // Runs only when the parse succeeded and the server set success. It applies
                    // the same display as shipstatus -1 without waiting for a refetch.
                    if (handToResult != null && handToResult.success) {
                        tlShipChoice.setVisibility(View.GONE);
                        tvShipData.setVisibility(View.VISIBLE);
                        tvShipData.setText(getResources().getString(R.string.ship_face_to_face));
                    }
                }
            }
        });
    }

    private void getAuctionOrderData() {
        HashMap<String, String> params = new HashMap<>();
        // The auction id here comes from the pet bean, while the other requests take it from the
        // auction bean.
        params.put("auctionid", petDataBean.auctionid);
        params.put("petid", String.valueOf(petDataBean.petid));

        AsyncHttpUtils.loadData(ctx, "http://api.market.example:30153/auction_v1/finish", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String loginError) {

            }

            @Override
            public void failure(String error) {

            }

            @Override
            public void success(String result) {
                AuctionOrderModel auctionOrderModel = null;
                try {
                    auctionOrderModel = TempData.getGson().fromJson(result, AuctionOrderModel.class);
                } catch (Exception e) {
                    Log.d("debug", "order data parse failed");
                } finally {
                    // Parse failures and a missing data object leave the order fields as the
                    // layout sets them.
                    if (auctionOrderModel != null && auctionOrderModel.data != null) {
                        Log.d("debug", "setOrderData(model)");
                        setOrderData(auctionOrderModel.data);
                        orderData = auctionOrderModel.data;
                    }
                }
            }
        });
    }

    private void setOrderData(AuctionOrderData orderData) {
        // TextView.setText takes these strings as they are; the price shown is the winning price.
        startPrice.setText(orderData.winnerPrice);
        orderNo.setText(orderData.auctionid);
        dealDate.setText(orderData.deliverdate);
        tradeDate.setText(orderData.tradedate);
        winnerName.setText(orderData.recivername);
        winnerPhone.setText(orderData.reciverphone);
        winnerAddress.setText(orderData.reciveraddress);
    }

    /**
     * The field names must match the reply's JSON keys, because Gson maps by field name.
     */
    class AuctionOrderModel {
        boolean success;
        String msg;
        AuctionOrderData data;
    }

    class AuctionOrderData {
        String auctionid;
        int petid;
        String winnerPrice;
        String tradedate;
        String deliver;
        String deliverbill;
        String deliverdate;
        String recivername;
        String reciverphone;
        String reciveraddress;
        String senderaddress;
        String sendername;
        String senderphone;
        String peticon;
        int status;
    }

    /**
     * Reply to the pet-info request. data may hold several pets, and getPetData selects one by
     * petid.
     */
    class PetDataModel {
        boolean success;
        String msg;
        List<PetDataBean> data;
    }

    class HandToResult {
        boolean success;
        String msg;
    }

    /**
     * All three holders only wrap an inflated row. The rows are static layouts, and
     * onBindViewHolder binds nothing.
     */
    class OrderProgressViewHolderTop extends RecyclerView.ViewHolder {

        public OrderProgressViewHolderTop(View itemView) {
            super(itemView);
        }
    }

    class OrderProgressViewHolderMid extends RecyclerView.ViewHolder {

        public OrderProgressViewHolderMid(View itemView) {
            super(itemView);
        }
    }

    class OrderProgressViewHolderBottom extends RecyclerView.ViewHolder {

        public OrderProgressViewHolderBottom(View itemView) {
            super(itemView);
        }
    }

    /**
     * Draws the order-progress timeline as up to three fixed rows: top, middle and bottom.
     */
    class OrderProgressAdapter extends RecyclerView.Adapter {
        final int TYPE_TOP = 0;
        final int TYPE_MID = 1;
        final int TYPE_BOTTOM = 2;

        @Override
        public int getItemViewType(int position) {
            // The view type is the row position itself. Positions past 2 never occur because
            // getItemCount returns at most 3.
            switch (position) {
                case 0:
                    return TYPE_TOP;
                case 1:
                    return TYPE_MID;
                case 2:
                    return TYPE_BOTTOM;
                default:
                    return super.getItemViewType(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any viewType other than the three constants leaves this null.
            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {
                case TYPE_TOP:
                    // The rows are inflated with no parent, so their root layout params are not
                    // taken from the RecyclerView.
                    View viewTop = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_order_progress_top, null, false);
                    viewHolder =  new OrderProgressViewHolderTop(viewTop);
                    break;
                case TYPE_MID:
                    View viewMid = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_order_progress_mid, null, false);
                    viewHolder =  new OrderProgressViewHolderMid(viewMid);
                    break;
                case TYPE_BOTTOM:
                    View viewBottom = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_order_progress_bottom, null, false);
                    viewHolder =  new OrderProgressViewHolderBottom(viewBottom);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // The row count follows petDataBean.status: 4 gives 2 rows, 5 gives 3, and 3 or any
            // other value gives 1.
            int i = 1;
            if (petDataBean.status != 3) {
                if (petDataBean.status == 4) {
                    i = 2;
                } else if (petDataBean.status == 5) {
                    i = 3;
                }
            }
            return i;
        }
    }
}
