/*
 * Shows one pet auction listing built from two serialized intent extras, an auction bean and a pet
 * bean, then loads its bid history and the viewer's delivery addresses over HTTP. onCreate builds
 * the views first, because setAuctionData and setPetData write into those views and into
 * imageInfoList. setPetData runs second and overwrites the price and status shown by
 * setAuctionData. The bid list and the address list are held by the activity; callbacks fill them,
 * the adapter reads the first, and the bid button reads the second, so a bid can only be sent once
 * an address has arrived. The bid list starts collapsed to three rows plus a footer until the
 * showAll flag is set.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.SpaceImageDetailActivity;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.market.bean.AuctionDataBean;
import com.quavitia.market.bean.PetDataBean;
import com.quavitia.protocol.mall.ShipAddressProtocol;
import com.quavitia.util.CSUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.VMediaController;
import com.quavitia.view.VVideoView;
import com.quavitia.view.WebViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 草市-宠物详情界面
 */
public class MarketPetDataActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Tag for the request URL logged in getBidList.
     */
    private static final String TAG = MarketPetDataActivity.class.getSimpleName();
    /**
     * The activity itself, used as the context for preferences, dialogs, toasts, HTTP calls and
     * Glide.
     */
    private Context ctx = this;
    private ImageView petCoverImg;
    private ImageView icFreeShip;
    private TextView startPrice;
    private TextView tvStatus;
    private RelativeLayout layoutStatus;
    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvDesposit;
    private TextView tvStartDate;
    private TextView tvLocation;
    private TextView tvAuctionTime;
    private TextView tvLogisticsType;
    private TextView tvTradeDate;
    private TextView tvPetSex;
    private TextView tvPetAge;
    private TextView tvHealth;
    private TextView tvVaccine;
    private TextView tvCfa;
    private VVideoView videoView;
    private FrameLayout videoViewContainer;
    private VMediaController mediaController;

    /**
     * Filled by setPetData with one entry per picture URL and shown by the nine-grid adapter.
     */
    private List<ImageInfo> imageInfoList;
    /**
     * Replaced by the list CSUtils.stringToList returns, not filled in place.
     */
    private List<String> picUrlList;
    private NineGridView nineGrid;
    private NineGridViewClickAdapter nineGridViewClickAdapter;

    private GridLayoutManager picLayoutManager;

    /**
     * The same list object is handed to BidListAdapter, so getBidList clears and refills it in
     * place; assigning a new list here would leave the adapter reading the old one.
     */
    private List<BidDataBean> bidDataBeanList;
    /**
     * Filled by getAddress; onClick checks its size to decide whether a bid may be sent.
     */
    private List<ShipAddressProtocol> addressList;
    private LinearLayout bidLayout;
    private RecyclerView bidList;
    private LinearLayoutManager bidLayoutManager;
    private BidListAdapter bidAdapter;
    private EditText etBidPrice;
    private TextView btnBid;
    private TextView btnWeb;

    private AuctionDataBean auctionDataBean;
    private PetDataBean petDataBean;

    /**
     * Indexed by 1 - gender, so gender 1 gives index 0 ("公") and gender 0 gives index 1 ("母"); any
     * other value is out of range.
     */
    private String[] genderArray = new String[]{"公", "母"};
    /**
     * Indexed directly by the vaccine and cfa flags, which must be 0 or 1.
     */
    private String[] stateArray = new String[]{"否", "是"};
    /**
     * Indexed by healthstatus - 1, so only health values 1 to 3 are in range.
     */
    private String[] healthArray = new String[]{"优良", "一般", "中下"};
    /**
     * Delivery type 1 reads index 0 and type 4 reads index 3, the empty entry; type 0 also reads
     * index 0, so valid types are 0 to 4.
     */
    private String[] logisticsArray = new String[]{"航空运输", "当面交易", "自提/空运", ""};
    /**
     * Indexed by status + 1; seven entries cover statuses -1 to 5, and the callers skip status -2.
     */
    private int[] statusArray = new int[]{R.color.transparent_grey, R.color.transparent_yellow, R.color.transparent_purple, R.color.transparent_grey, R.color.transparent_grey, R.color.transparent_grey, R.color.transparent_grey};
    /**
     * Indexed by the freeship flag, which must be 0 or 1.
     */
    private int[] freeShipArray = new int[]{R.drawable.ic_no_free_ship, R.drawable.ic_free_ship};
    /**
     * Formats the bid's createtime to the minute in China locale.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * Viewer's user id from preferences, compared against the auction owner; an empty string when
     * none is stored.
     */
    private String localid;
    /**
     * False until the bid footer is tapped; the adapter's item count and view types both depend on
     * it, and the only assignment in this code sets it to true.
     */
    private boolean showAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pet_data);
        // The "" default keeps localid non-null, so the equals call in setAuctionData cannot throw
        // on it.
        localid = PreferenceUtils.getPrefString(ctx, "userId", "");

        // A missing extra leaves its bean null, and setAuctionData, setPetData and getBidList
        // dereference both beans directly, so both extras must be supplied.
        if (getIntent().getSerializableExtra("auctiondata") != null) {
            auctionDataBean = (AuctionDataBean) getIntent().getSerializableExtra("auctiondata");
        }
        if (getIntent().getSerializableExtra("petdata") != null) {
            petDataBean = (PetDataBean) getIntent().getSerializableExtra("petdata");
        }
        // Must run before the setters below, which write into the views and lists created here.
        initViews();
        setAuctionData(auctionDataBean);
        // Also reads auctionDataBean for the description and start date, and overwrites the price,
        // status background and status text set by the line above.
        setPetData(petDataBean);
        // Both requests report through callbacks, so addresses may still be empty when the user
        // first taps the bid button.
        getBidList();
        getAddress();
    }

    /**
     * 初始化
     */
    private void initViews() {
        setTopTitle("宠物详情");
        setTopBackListener();

        petCoverImg = (ImageView) findViewById(R.id.pet_cover_img);
        icFreeShip = (ImageView) findViewById(R.id.ic_free_ship);
        startPrice = (TextView) findViewById(R.id.start_price_textview);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        layoutStatus = (RelativeLayout) findViewById(R.id.layout_status);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDesposit = (TextView) findViewById(R.id.tv_deposit);
        tvStartDate = (TextView) findViewById(R.id.tv_start_date);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvAuctionTime = (TextView) findViewById(R.id.tv_auction_time);
        tvLogisticsType = (TextView) findViewById(R.id.tv_logistics_type);
        tvTradeDate = (TextView) findViewById(R.id.tv_trade_date);
        tvPetSex = (TextView) findViewById(R.id.tv_pet_sex);
        tvPetAge = (TextView) findViewById(R.id.tv_pet_age);
        tvHealth = (TextView) findViewById(R.id.tv_health);
        tvVaccine = (TextView) findViewById(R.id.tv_vaccine);
        tvCfa = (TextView) findViewById(R.id.tv_cfa);

        videoViewContainer = (FrameLayout) findViewById(R.id.video_view_container);
        videoView = (VVideoView) findViewById(R.id.video_view);
        // The controller is created only if none exists yet and is bound to the video container.
        if (mediaController == null) {
            mediaController = new VMediaController(ctx, true, videoViewContainer);
        }
        videoView.setMediaController(mediaController);

        btnWeb = (TextView) findViewById(R.id.btn_web);
        btnWeb.setOnClickListener(this);

        // Created before the adapters below wrap them; setPetData adds to imageInfoList later.
        imageInfoList = new ArrayList<>();
        picUrlList = new ArrayList<>();

        nineGrid = (NineGridView) findViewById(R.id.nineGrid);
        // Starts over an empty list; setPetData installs a fresh adapter once pictures are known.
        nineGridViewClickAdapter = new NineGridViewClickAdapter(this, imageInfoList);
        nineGrid.setAdapter(nineGridViewClickAdapter);

        bidDataBeanList = new ArrayList<>();
        bidList = (RecyclerView) findViewById(R.id.bid_list);
        bidLayoutManager = new LinearLayoutManager(ctx);
        bidList.setLayoutManager(bidLayoutManager);
        // The adapter shares bidDataBeanList by reference rather than holding a copy.
        bidAdapter = new BidListAdapter(bidDataBeanList);
        bidList.setAdapter(bidAdapter);

        addressList = new ArrayList<>();

        // Its visibility comes from the layout; setAuctionData can only switch it to visible.
        bidLayout = (LinearLayout) findViewById(R.id.layout_bid);
        etBidPrice = (EditText) findViewById(R.id.et_bid_price);
        btnBid = (TextView) findViewById(R.id.btn_bid);
        btnBid.setOnClickListener(this);
    }

    /**
     * 简单的配置一下上方宠物信息
     * <p/>
     * AuctionDataBean auctionDataBean
     */
    private void setAuctionData(AuctionDataBean auctionDataBean) {
        //设置底部出价底部
        if (!localid.equals(auctionDataBean.userid)&&auctionDataBean.status==1) {
            // The bid bar appears only for a viewer who is not the seller and only while status is
            // 1; otherwise it keeps its layout visibility.
            bidLayout.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(auctionDataBean.coverimage)) {
            // Cover image loads only when a URL is present, so the view keeps its layout image
            // otherwise.
            ImageLoader.getInstance().displayImage(auctionDataBean.coverimage, petCoverImg, TempData.getOptions());
        }
        tvTitle.setText(auctionDataBean.title);
        icFreeShip.setImageResource(freeShipArray[auctionDataBean.freeship]);
        tvDesposit.setText("押金：" + auctionDataBean.deposite);
        tvStartDate.setText("拍卖日期：" + auctionDataBean.startdate);
        tvAuctionTime.setText("拍卖时长：" + auctionDataBean.auctiontime + "小时");
        // For example, delivertype 3 reads logisticsArray[2], "自提/空运", while 0 and 1 both read
        // index 0.
        if (auctionDataBean.delivertype > 0) {
            tvLogisticsType.setText("物  流：" + logisticsArray[auctionDataBean.delivertype - 1]);
        } else {
            tvLogisticsType.setText("物  流：" + logisticsArray[auctionDataBean.delivertype]);
        }
        tvTradeDate.setText("交货日期：" + auctionDataBean.tradedate);
        // A null location gets only the label; string concatenation would otherwise show the text
        // "null".
        if (auctionDataBean.location != null) {
            tvLocation.setText("所在地：" + auctionDataBean.location);
        } else {
            tvLocation.setText("所在地：");
        }

        // Shown only until setPetData overwrites it with the pet bean's start price.
        startPrice.setText("￥" + auctionDataBean.startprice + "元起");

        // Status -1 maps to index 0 (grey), 0 to yellow, 1 to purple and 2 to 5 to grey; status -2
        // keeps the layout's own background.
        if (auctionDataBean.status > -2) {
            layoutStatus.setBackgroundResource(statusArray[(auctionDataBean.status + 1)]);
        }


        if (auctionDataBean.status == 0) {
            if (auctionDataBean.status == -2)
                tvStatus.setText("即将开始" + auctionDataBean.startdate + "开始");
        } else if (auctionDataBean.status == 1) {
            // Status 1 reads as in progress and anything above 1 as ended; setPetData replaces
            // this text right afterwards.
            tvStatus.setText("正在进行中");
        } else if (auctionDataBean.status > 1) {
            tvStatus.setText("已经结束（请前往我的草市中查看结果）");
        }
    }


    /**
     * 简单的配置一下宠物各项信息
     * <p/>
     * PetDataBean petData
     */
    private void setPetData(PetDataBean petData) {
        //判断是否有图片
        if (!TextUtils.isEmpty(petData.pic)) {
            // Each parsed URL becomes one ImageInfo used for both the thumbnail and the full-size
            // image.
            picUrlList = CSUtils.stringToList(petData.pic);

            for (String s : picUrlList) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setBigImageUrl(s);
                imageInfo.setThumbnailUrl(s);
                imageInfoList.add(imageInfo);
            }
            // A new adapter is built over the filled list and set again so the grid lays out the
            // pictures.
            nineGridViewClickAdapter = new NineGridViewClickAdapter(this, imageInfoList);
            nineGrid.setAdapter(nineGridViewClickAdapter);
        }

        // A gender other than 0 or 1 gives an index outside the two-entry array and throws.
        tvPetSex.setText(genderArray[1 - petData.gender]);
        tvPetAge.setText(petData.petage);
        // A health status of 0 gives index -1 and throws.
        tvHealth.setText(healthArray[petData.healthstatus - 1]);
        tvVaccine.setText(stateArray[petData.vaccine]);
        tvCfa.setText(stateArray[petData.cfa]);

        //设置出价栏最低加价
        etBidPrice.setHint("最低加价" + petData.stepprice + "元/次");

        // Replaces the auction bean's start price written by setAuctionData.
        startPrice.setText("￥" + petData.startprice + "元起");

        // The guard stops -2 from producing index -1; petData.status must stay at most 5 for the
        // index status + 1.
        if (petData.status > -2) {
            layoutStatus.setBackgroundResource(statusArray[(petData.status + 1)]);
        }

        // The description comes from the auction bean's memo, not from the pet bean.
        tvDescription.setText(auctionDataBean.memo);

        // Status 0 shows the auction's start date, 1 in progress, above 1 ended, -1 unsold, -2
        // draft; values below -2 leave the earlier text in place.
        if (petData.status == 0) {
            tvStatus.setText("即将开始" + auctionDataBean.startdate + "开始");
        } else if (petData.status == 1) {
            tvStatus.setText("正在进行中");
        } else if (petData.status > 1) {
            tvStatus.setText("已经结束");
        } else if (petData.status == -1) {
            tvStatus.setText("流拍");
        } else if (petData.status == -2) {
            tvStatus.setText("草稿");
        }

        // The video is set up only for a non-null URL; onPrepared is empty, so preparing does not
        // start playback from this class.
        if (petData.vediourl != null) {
            videoView.setVideoURI(Uri.parse(petData.vediourl));
            videoView.setOnPreparedListener(this);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_web:
                String url = "";
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.btn_bid:
                // Bidding goes ahead only after getAddress has added at least one address; until
                // then, or after a failed load, the dialog tells the user to add one in the
                // personal center settings.
                if (addressList.size() > 0) {
                    bidPrice();
                } else {
                    new AlertDialog.Builder(ctx)
                            .setMessage("请到个人中心，设置里添加地址")
                            .setPositiveButton("确认", null)
                            .show();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs a text for the primary error code, with the raw code for unknown values.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:// 服务器挂了
                Log.e("text", "媒体服务器死机");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:// 未知错误
                Log.e("text", "发生未知错误");
                break;
            default:
                Log.e("text", "onError" + "+" + what);
        }

        // The extra code gives the detail, such as I/O failure, malformed or unsupported media, or
        // a timeout.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:// 与文件或网络相关的IO操作错误
                Log.e("text", "文件或网络相关的IO操作错误");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:// 比特流编码标准或文件不符合相关规范
                Log.e("text", "比特流编码标准或文件不符合相关规范");
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:// 操作超时
                Log.e("text", "操作超时");
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:// 用来显示比特流编码标准或文件符合相关规范,但媒体框架不支持该功能
                Log.e("text", "比特流编码标准或文件符合相关规范,但媒体框架不支持该功能");
                break;

            default:
                Log.e("text", "onError" + "+" + extra);
                break;
        }
        // Returning false marks the error as unhandled, so MediaPlayer then calls its completion
        // listener.
        return false;
    }


    /**
     * 获取出价列表
     */
    private void getBidList() {
        // The pet id is inserted as the last path segment, so petDataBean must be set before this
        // runs.
        String url = String.format("http://www.auction.example:30153/auction_v1/bids/%s", petDataBean.petid);

        Log.d(TAG, "getBidList: " + url);
        Log.d(TAG, "getBidList: " + url);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            // Login and failure callbacks do nothing, so the list on screen stays as it was.
            @Override
            public void loginInvalid(String message) {
            }

            @Override
            public void failure(String message) {
            }

            @Override
            public void success(String content) {
                BidListModel model = null;
                // A Gson exception is caught and only printed. The list
                // is only replaced when parsing produced a model with data, so a failed or empty
                // response keeps the previous bids.
                try {
                    model = TempData.getGson().fromJson(content, BidListModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != model && null != model.data) {
                        bidDataBeanList.clear();
                        bidDataBeanList.addAll(model.data);
                        // Needed because the adapter reads the list that was just refilled in
                        // place.
                        bidAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * 点击出价
     */
    private void bidPrice() {
        // The user id is read again at tap time rather than reusing localid.
        String userid = PreferenceUtils.getPrefString(ctx, "userId", "");
        // Empty input sends nothing and shows no message; any other text is sent exactly as typed.
        if (!TextUtils.isEmpty(etBidPrice.getText().toString())) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", userid);
            params.put("acutionid", auctionDataBean.auctionid);
            params.put("petid", String.valueOf(petDataBean.petid));
            params.put("bid", etBidPrice.getText().toString());
            // Time of the tap, formatted to the minute by the shared formatter.
            params.put("createtime", simpleDateFormat.format(new Date(System.currentTimeMillis())));
            params.put("status", "1"); //提交
            AsyncHttpUtils.loadData(ctx, "http://www.auction.example:30153/auction_v1/auctionpetinfo/bid", params, new ValidateCallback() {
                @Override
                public void loginInvalid(String message) {
                }

                @Override
                public void failure(String message) {
                    // Only this exact server message opens the dialog whose confirm button goes to
                    // GranaryActivity; any other message is toasted.
                    if (message.equals("您的口粮不足以支付本次出价，请先到粮仓充值！")) {
                        new android.app.AlertDialog.Builder(ctx)
                                .setMessage(message)
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(ctx, GranaryActivity.class));
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        ToastUtils.showLongToast(ctx, message);
                    }
                    // The input is cleared after every failure, whichever message was shown.
                    etBidPrice.setText("");
                }

                @Override
                public void success(String content) {
                    // On a parsed result the server message is toasted, the input cleared and the
                    // list reloaded; if parsing fails only the stack trace is printed.
                    BidResult bidResult = null;
                    try {
                        bidResult = TempData.getGson().fromJson(content, BidResult.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != bidResult) {
                            ToastUtils.showLongToast(ctx, bidResult.msg);
                            etBidPrice.setText("");
                            getBidList();
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取地址
     */
    private void getAddress() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
        // The user id goes in a "userId" parameter, unlike the "userid" key bidPrice sends.
        AsyncHttpUtils.loadMallData(this, "http://www.auction.example:30153/deliver-address/list", param,
                new ValidateCallback() {

                    @Override
                    public void success(String content) {
                        ShipAddressModel shipAddressModel = null;
                        try {
                            shipAddressModel = TempData.getGson().fromJson(content, ShipAddressModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // A model that parsed but holds no addresses adds nothing and shows no
                            // message.
                            if (null != shipAddressModel) {
                                if (null != shipAddressModel.list && shipAddressModel.list.size() > 0) {
                                    // Addresses are appended without clearing first; getAddress is
                                    // called only once, from onCreate.
                                    addressList.addAll(shipAddressModel.list);
                                }
                            } else {
                                // A failed parse reuses this callback's own failure method to
                                // toast the parse error.
                                failure("解析数据失败!");
                            }
                        }

                    }

                    @Override
                    public void loginInvalid(String message) {

                    }

                    @Override
                    public void failure(String message) {
                        // Server or parse failures show as a short toast.
                        ToastUtils.showShortToast(ctx, message);
                    }
                }
        );
    }

    /**
     * Gson target for the address response; the field name must match the JSON key.
     */
    class ShipAddressModel {
        public List<ShipAddressProtocol> list; // 地址列表
    }

    /**
     * Gson target for the bid response; only msg is read here.
     */
    class BidResult {
        int code;
        boolean success;
        String msg;
        BidDataBean data;
    }

    /**
     * Gson target for the bid list; data replaces the shown bids only when non-null.
     */
    class BidListModel {
        boolean success;
        String msg;
        List<BidDataBean> data;
    }

    /**
     * One bid row; bid is a double, so a bid of 120 shows as "￥120.0".
     */
    class BidDataBean {
        String acutionid;
        String petid;
        String userid;
        double bid;
        String createtime;
        int status;
        String username;
        String usericon;
    }

    /**
     * Shows bids in the order the server returns them, highlighting the first as the top bid, with
     * a footer while collapsed.
     */
    class BidListAdapter extends RecyclerView.Adapter {
        final int TYPE_NORMAL = 0;
        final int TYPE_FOOT = 1;

        private List<BidDataBean> bidDataBeanList;

        public BidListAdapter(List<BidDataBean> bidDataBeanList) {
            this.bidDataBeanList = bidDataBeanList;
        }

        @Override
        public int getItemViewType(int position) {
            // count is the last position; collapsed with five bids, getItemCount gives 4, so
            // positions 0 to 2 are bids and 3 is the footer, while expanded every position is a
            // bid.
            int count = getItemCount() - 1;
            // 未展开时最后一项为"查看全部"底部
            return !showAll && position >= count ? position == count ? TYPE_FOOT : super.getItemViewType(position) : TYPE_NORMAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view = null;
            switch (viewType) {
                case TYPE_NORMAL:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bid, null, false);
                    holder = new BidViewHolder(view);
                    break;
                case TYPE_FOOT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bid_foot, null, false);
                    holder = new BidFootViewHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // With no bids nothing is bound, so a footer shown over an empty list gets no click
            // listener.
            if (null != bidDataBeanList && bidDataBeanList.size() > 0) {
                if (getItemViewType(position) == TYPE_NORMAL) {
                    final BidViewHolder bidViewHolder = (BidViewHolder) holder;
                    // Normal positions are always below the list size, so position indexes the bid
                    // directly.
                    final BidDataBean bidDataBean = bidDataBeanList.get(position);

                    bidViewHolder.tvUserName.setText(bidDataBean.username);
                    bidViewHolder.tvBidPrice.setText("￥" + String.valueOf(bidDataBean.bid));
                    ImageLoader.getInstance().displayImage(bidDataBean.usericon, bidViewHolder.userHead, TempData.getUserHeadDisplayImageOptions());

                    // Rows are recycled, so rows other than the first restore the visibility and
                    // color saved at creation instead of keeping the top-bid styling.
                    if (position == 0) {
                        bidViewHolder.topPricePrefix.setVisibility(View.VISIBLE);
                        bidViewHolder.tvBidPrice.setTextColor(getResources().getColor(R.color.purple_bb81cd));
                    } else {
                        bidViewHolder.topPricePrefix.setVisibility(bidViewHolder.defaultPrefixVisibility);
                        bidViewHolder.tvBidPrice.setTextColor(bidViewHolder.defaultPriceColors);
                    }
                } else if (getItemViewType(position) == TYPE_FOOT) {
                    BidFootViewHolder bidFootViewHolder = (BidFootViewHolder) holder;
                    // Tapping the footer expands the list; the listener is reattached on every
                    // bind.
                    bidFootViewHolder.layoutBidItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAll = true;
                            notifyDataSetChanged();
                        }
                    });
                }

            }
        }

        @Override
        public int getItemCount() {
            // Collapsed, two bids give 3 items, three bids give 4 and ten bids also give 4 (three
            // bids plus the footer); expanded, the count equals the number of bids with no footer.
            int count = 4;
            if (!showAll) {
                // 未展开时最多显示3条出价加一个底部
                if (bidDataBeanList.size() < 4) {
                    count = bidDataBeanList.size() + 1;
                }
            } else {
                count = bidDataBeanList.size();
            }
            return count;
        }
    }

    /**
     * Holds one bid row's views plus the prefix visibility and price colors the layout started
     * with.
     */
    class BidViewHolder extends RecyclerView.ViewHolder {
        ImageView userHead;
        TextView tvUserName;
        TextView topPricePrefix;
        TextView tvBidPrice;
        int defaultPrefixVisibility;
        ColorStateList defaultPriceColors;

        public BidViewHolder(View itemView) {
            super(itemView);
            userHead = (ImageView) itemView.findViewById(R.id.bid_user_head);
            tvUserName = (TextView) itemView.findViewById(R.id.bid_user_name);
            topPricePrefix = (TextView) itemView.findViewById(R.id.top_price_prefix);
            tvBidPrice = (TextView) itemView.findViewById(R.id.bid_price);
            // Captured once at creation so onBindViewHolder can undo the top-bid styling on reuse.
            defaultPrefixVisibility = topPricePrefix.getVisibility();
            defaultPriceColors = tvBidPrice.getTextColors();
        }
    }

    /**
     * Holds the footer row whose tap expands the list.
     */
    class BidFootViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layoutBidItem;

        public BidFootViewHolder(View itemView) {
            super(itemView);
            layoutBidItem = (RelativeLayout) itemView.findViewById(R.id.bid_item_layout);
        }
    }

    /**
     * RecyclerView adapter over picture URLs; tapping a tile opens the full-size viewer.
     */
    class PicAdapter extends RecyclerView.Adapter {

        private List<String> picUrlList;

        public PicAdapter(List<String> picUrlList) {
            this.picUrlList = picUrlList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_album, null, false);
            PicViewHolder picViewHolder = new PicViewHolder(view);
            return picViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PicViewHolder picViewHolder = (PicViewHolder) holder;
            picViewHolder.imageView.setVisibility(View.VISIBLE);

            final String picUrl = picUrlList.get(position);
            // Glide center-crops the bitmap, shows a plain color while loading and caches on disk.
            Glide.with(ctx)
                    .load(picUrl).asBitmap().centerCrop()
                    .placeholder(R.color.color_f6)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(picViewHolder.imageView);
            picViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MarketPetDataActivity.this, SpaceImageDetailActivity.class);
                    intent.putExtra("picurl", picUrl);
                    // Passes the tile's screen position and size, which the viewer receives as its
                    // starting bounds.
                    int[] location = new int[2];
                    picViewHolder.imageView.getLocationOnScreen(location);
                    intent.putExtra("locationX", location[0]);
                    intent.putExtra("locationY", location[1]);
                    intent.putExtra("width", picViewHolder.imageView.getWidth());
                    intent.putExtra("height", picViewHolder.imageView.getHeight());
                    startActivity(intent);
                    // Zero resources turn off the default activity transition.
                    MarketPetDataActivity.this.overridePendingTransition(0, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return picUrlList.size();
        }
    }

    class PicViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public PicViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_pet_album);
        }
    }

    /**
     * ListView-style adapter over picture URLs; each tile opens the same full-size viewer.
     */
    class PAdapter extends BaseAdapter {

        private List<String> picUrlList;

        public PAdapter(List<String> picUrlList) {
            this.picUrlList = picUrlList;
        }

        @Override
        public int getCount() {
            return picUrlList.size();
        }

        @Override
        public Object getItem(int position) {
            return picUrlList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final String picUrl = picUrlList.get(position);
            Holder holder;
            // A new row gets a holder stored in its tag; a reused row takes its holder back from
            // the tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_album, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_pet_album);
                holder.imageView.setVisibility(View.VISIBLE);
                final Holder finalHolder = holder;
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MarketPetDataActivity.this, SpaceImageDetailActivity.class);
                        intent.putExtra("picurl", picUrl);
                        /**
                         * 获取起始位置
                         */
                        int[] location = new int[2];
                        finalHolder.imageView.getLocationOnScreen(location);
                        intent.putExtra("locationX", location[0]);
                        intent.putExtra("locationY", location[1]);
                        intent.putExtra("width", finalHolder.imageView.getWidth());
                        intent.putExtra("height", finalHolder.imageView.getHeight());
                        startActivity(intent);
                        MarketPetDataActivity.this.overridePendingTransition(0, 0);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Images load only for non-empty URLs, so a reused row keeps its earlier image
            // otherwise.
            if (!TextUtils.isEmpty(picUrl)) {
                ImageLoader.getInstance().displayImage(picUrl, holder.imageView, TempData.goodsOptions);
            }

            return convertView;
        }


    }

    /**
     * Static because it only caches a row's image view and needs no reference to the activity.
     */
    static class Holder {
        ImageView imageView;
    }
}
