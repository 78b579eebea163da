/*
 * Shows one product's detail page. It reads a goods number from the intent, requests the product
 * record, and fills the text views. It then chains a review-list request and an image request,
 * both keyed by the server id that the first response returns. The fields `goodsNo`, `goodsId`,
 * `goodsStatus` and `data` are written by that detail callback. The quantity stepper, add-to-cart,
 * buy-now and share actions all read them, and cart and buy-now only go ahead when the status is
 * "1". The cart badge is refreshed on every resume, and a tagged event handler re-runs the detail
 * request.
 */
package com.quavitia.mall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.LoginActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.GoodsAssessProtocol;
import com.quavitia.protocol.mall.GoodsDetailsProtocol;
import com.quavitia.util.HtmlHelper;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.ShareHelper;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CustomViewPager;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.ScollListView;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 商品详情页面
 */
public class GoodsDetailsActivity extends BaseActivity implements View.OnClickListener {
    protected TextView goodsNameTv;
    protected TextView goodsTypeTv;
    protected TextView goodsRealPriceTv;
    protected TextView goodsMarketPriceTv;
    protected TextView levelTv;
    protected TextView backMoneyTv;
    protected TextView descTv;
    protected TextView parameterTv;
    private TextView countTv;
    private TextView reduceTv;
    private TextView addTv;
    private LinearLayout addShopCarLayout;
    private LinearLayout buyNowLayout;
    private ImageView goodsShareImg;
    private CustomViewPager viewPager;
    /**
     * Backing list shared with the pager adapter. It is cleared and refilled in place so the
     * adapter, which holds the same reference, sees new images after notifyDataSetChanged.
     */
    private List<Img> goodsImgs;
    /**
     * Product from the latest successful detail response, and the source of the add-to-cart
     * request fields. It stays null until that response arrives.
     */
    private GoodsDetailsProtocol data;//商品信息
    private MyViewPagerAdapetr viewPagerAdapter;
    /**
     * Scratch copy of the quantity, parsed from countTv on each stepper click. The text view holds
     * the real value between clicks.
     */
    private int count;
    /**
     * Server-side product id taken from the detail response. The image request, the review request
     * and the buy-now payload all use it, so those can only run after the detail request succeeds.
     */
    private String goodsId;
    /**
     * Goods number taken from the intent extra. It goes into the detail request path and the share
     * link.
     */
    private String goodsNo;
    private LoadDataView loadDataView;
    private List<GoodsAssessProtocol> assessList;
    private AssessAdapter assessAdapter;
    private ScollListView assessListView;
    /**
     * Only used to pull goodsNo out of the launch intent. All displayed values come from the
     * network response instead.
     */
    private GoodsDetailsProtocol goodsDetailsProtocol; // 商品信息
    /**
     * Sale status from the detail response. Only the exact string "1" lets add-to-cart and buy-now
     * proceed; null, empty or any other value shows an off-shelf toast.
     */
    private String goodsStatus;

    private LinearLayout shop_car_count_layout;
    private ImageView iv_shop_car;
    private TextView tv_count;
    private TextView commentHead;//评论头部


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_details);
        // The load view wraps the content layout. Its retry click resets the view to the loading
        // state and repeats the whole detail request chain.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.content_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getGoodsDetails();
            }
        });
        // initViews must run before the first request, because it sets goodsNo for the request
        // path and binds the views the success callback writes to.
        initViews();
        // 请求数据
        loadDataView.changeStatusView(ViewStatus.START);
        getGoodsDetails();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, so a cart changed on another page is reflected
        // in the badge here.
        getShopcarNum();
        super.onResume();
    }

    private void initViews() {
        // The extra "data" is expected to be a serialized GoodsDetailsProtocol. If it is absent,
        // goodsNo stays null.
        goodsDetailsProtocol = (GoodsDetailsProtocol) getIntent().getSerializableExtra("data");
        setTopBackListener();
        setTopTitle("商品详情");
        if (goodsDetailsProtocol != null) {
            goodsNo = goodsDetailsProtocol.goodsNo;
        }

        iv_shop_car = (ImageView) findViewById(R.id.iv_shop_car);
        shop_car_count_layout = (LinearLayout) findViewById(R.id.shop_car_count_layout);
        tv_count = (TextView) findViewById(R.id.tv_count);
        commentHead = (TextView) findViewById(R.id.comment_head);

        iv_shop_car.setVisibility(View.VISIBLE);
        // The cart icon opens the cart page directly, without the login check that the badge
        // layout below performs.
        iv_shop_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GoodsDetailsActivity.this, ShopCarActivity.class));
            }
        });
        shop_car_count_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is judged only by a non-empty "userId" preference. Every login-gated
                // action in this class uses the same check.
                if (TextUtils.isEmpty(PreferenceUtils.getPrefString(GoodsDetailsActivity.this, "userId", ""))) {
                    Intent intent1 = new Intent(GoodsDetailsActivity.this, LoginActivity.class);
                    startActivity(intent1);
                } else {
                    Intent intent = new Intent(GoodsDetailsActivity.this, ShopCarActivity.class);
                    startActivity(intent);
                }
            }
        });
        goodsNameTv = (TextView) findViewById(R.id.goods_name_textview);
        goodsTypeTv = (TextView) findViewById(R.id.goods_type_textview);
        goodsRealPriceTv = (TextView) findViewById(R.id.goods_real_price_textview);
        goodsMarketPriceTv = (TextView) findViewById(R.id.goods_market_price_textview);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        backMoneyTv = (TextView) findViewById(R.id.back_money_textview);
        levelTv = (TextView) findViewById(R.id.level_textview);
        descTv = (TextView) findViewById(R.id.goods_desc_textview);
        parameterTv = (TextView) findViewById(R.id.goods_parameter_textview);
        reduceTv = (TextView) findViewById(R.id.reduce_textview);
        addTv = (TextView) findViewById(R.id.add_textview);
        countTv = (TextView) findViewById(R.id.count_textview);
        goodsShareImg = (ImageView) findViewById(R.id.goods_share_img);
        addShopCarLayout = (LinearLayout) findViewById(R.id.add_shopcar_layout);
        buyNowLayout = (LinearLayout) findViewById(R.id.buy_now_layout);

        assessListView = (ScollListView) findViewById(R.id.assess_listview);
        assessList = new ArrayList<>();
        assessAdapter = new AssessAdapter(assessList);
        // The adapter keeps a reference to assessList, so the review callback mutates this list
        // instead of replacing it.
        assessListView.setAdapter(assessAdapter);

        goodsImgs = new ArrayList<GoodsDetailsActivity.Img>();
        viewPagerAdapter = new MyViewPagerAdapetr(goodsImgs);
        viewPager.setAdapter(viewPagerAdapter);

        // 监听
        reduceTv.setOnClickListener(this);
        addTv.setOnClickListener(this);
        addShopCarLayout.setOnClickListener(this);
        buyNowLayout.setOnClickListener(this);
        goodsShareImg.setOnClickListener(this);
    }

    /**
     * 查询商品信息
     */
    private void getGoodsDetails() {
        HashMap<String, String> requestDataMap = new HashMap<>();

        // userId is added only when logged in. The member level and return-amount lines below are
        // likewise shown only in that case.
        if(!TextUtils.isEmpty(PreferenceUtils.getPrefString(GoodsDetailsActivity.this,"userId",""))){
            requestDataMap.put("userId",PreferenceUtils.getPrefString(GoodsDetailsActivity.this,"userId",""));
        }

        AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/goods_v2/goodsinfo/" + goodsNo, requestDataMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String resultStr) {
                // A login-invalid reply is treated like a network failure, showing the failure
                // view with its retry action.
                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }

            @Override
            public void success(String resultStr) {
                // Parsing sits in try/finally, so the view state is always decided. A
                // JsonParseException leaves the model null, which shows the failure view plus a
                // toast, while a model with no goods object shows the empty view.
                GoodsDetailsModel goodsDetailsModel = null;
                try {
                    goodsDetailsModel = TempData.getGson().fromJson(resultStr, GoodsDetailsModel.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } finally {
                    if (goodsDetailsModel != null) {
                        if (goodsDetailsModel.goods != null) {
                            // Stored before any other field so that addShopCar can rely on data
                            // being set whenever goodsStatus is set, since both are assigned in
                            // this same block.
                            data=goodsDetailsModel.goods;

                            goodsNameTv.setText("" + goodsDetailsModel.goods.goodsName);
                            descTv.setText(goodsDetailsModel.goods.remark);
                            goodsId = goodsDetailsModel.goods.id;
                            goodsStatus = goodsDetailsModel.goods.status;
                            // Brand and origin are joined with a space. A null field is rendered
                            // as the text "null" by string concatenation.
                            goodsTypeTv.setText(goodsDetailsModel.goods.brand + " " + goodsDetailsModel.goods.placeOrigin);
                            if(!TextUtils.isEmpty(PreferenceUtils.getPrefString(GoodsDetailsActivity.this,"userId",""))){
                                levelTv.setVisibility(View.VISIBLE);
                                backMoneyTv.setVisibility(View.VISIBLE);
                                // The level is substituted into a string resource as text and the
                                // result is parsed as HTML, so the resource can style the value.
                                levelTv.setText(HtmlHelper.fromHtml(String.format(getString(R.string.member_level_hint), "" + goodsDetailsModel.goods.level)));
                                backMoneyTv.setText(HtmlHelper.fromHtml(String.format(getString(R.string.member_back_money_hint), "" + goodsDetailsModel.goods.returnAmount)));
                            }else{
                                levelTv.setVisibility(View.GONE);
                                backMoneyTv.setVisibility(View.GONE);
                            }

                            goodsRealPriceTv.setText("￥" + goodsDetailsModel.goods.goodsPlatformPrice);
                            goodsMarketPriceTv.setText("￥" + goodsDetailsModel.goods.goodsMarketPrice);
                            // The strike-through flag is OR-ed into the existing paint flags,
                            // keeping flags such as anti-aliasing already set.
                            goodsMarketPriceTv.getPaint().setFlags(goodsMarketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // Builds a three-line size/weight/colour block ending with a newline.
                            parameterTv.setText("尺寸 : " + goodsDetailsModel.goods.size + "\n重量 : " + goodsDetailsModel.goods.weight + "\n颜色 : " + goodsDetailsModel.goods.color + "\n");
                            // Success is shown before the secondary requests start. Reviews and
                            // images fill in later, and their failures never change this view
                            // state.
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            // Both follow-up requests use goodsId assigned above, so they must
                            // stay after that assignment.
                            getEvelationList();
                            getGoodsImgs();
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        loadDataView.changeStatusView(ViewStatus.FAILURE);
                        ToastUtils.showShortToast(GoodsDetailsActivity.this, "数据解析失败");
                    }
                }
            }

            @Override
            public void failure(String errorStr) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                ToastUtils.showShortToast(GoodsDetailsActivity.this, errorStr);
            }
        });
    }

    /**
     * 查询商品图片
     */
    private void getGoodsImgs() {
        HashMap<String, String> requestDataMap = new HashMap<>();
        // No parameters are sent. The login-invalid and failure callbacks do nothing, leaving any
        // previously shown images in place.
        AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/goods_v2/goodsimage/" + goodsId, requestDataMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String resultStr) {

            }

            @Override
            public void success(String resultStr) {
                Imgs imgs = null;
                try {
                    imgs = TempData.getGson().fromJson(resultStr, Imgs.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } finally {
                    // The list is replaced only when the reply has at least one image. An empty or
                    // unparsable reply keeps the current pages.
                    if (imgs != null && imgs.imglist != null&&imgs.imglist.size()>0) {
                        goodsImgs.clear();
                        goodsImgs.addAll(imgs.imglist);
                        viewPagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failure(String s) {
            }
        });
    }


    /**
     * 添加购物车
     */
    private void addShopCar() {
        // Three outcomes: logged out goes to the login page; logged in with status "1" sends the
        // request; any other status shows an off-shelf toast.
        if (TextUtils.isEmpty(PreferenceUtils.getPrefString(GoodsDetailsActivity.this, "userId", ""))) {
            //用户没有登陆的情况
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if(!TextUtils.isEmpty(goodsStatus)&&goodsStatus.equals("1")) {
            //用户已经登陆的情况
            dialogShow();
            // data is non-null on this branch because goodsStatus, which was just checked, is only
            // assigned in the same detail callback that assigns data.
            String userId = PreferenceUtils.getPrefString(this, "userId", "");
            HashMap<String, String> requestDataMap = new HashMap<>();
            requestDataMap.put("userid", userId);
            requestDataMap.put("goodsid", data.id);
            requestDataMap.put("goodsimg", data.goodsCoverImg);
            // Quantity is sent as the stepper's displayed text, kept between 1 and 99 by onClick.
            requestDataMap.put("amount", countTv.getText().toString());
            // Prices are turned into strings by concatenating with an empty string.
            requestDataMap.put("goodsMarketPrice",""+ data.goodsMarketPrice);
            requestDataMap.put("Price",""+ data.goodsPlatformPrice);
            requestDataMap.put("descrioption", "");
            requestDataMap.put("goodsName", data.goodsName);

            AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/shoppingcart_v2/addtocart", requestDataMap, new ValidateCallback() {
                @Override
                public void loginInvalid(String resultStr) {
                    // Each of the three callbacks dismisses the progress dialog shown above, so
                    // none leaves it on screen.
                    dialogDismiss();
                }

                @Override
                public void success(String resultStr) {
                    ToastUtils.showShortToast(GoodsDetailsActivity.this, "添加购物车成功");
                    // Posts an empty payload on the cart-count tag so any subscriber can refresh
                    // its count. This class's own subscriber listens on a different tag.
                    EventBus.getDefault().post("", "com.quavitia.refrush_shopcar_count");
                    dialogDismiss();
                }

                @Override
                public void failure(String errorstr) {
                    ToastUtils.showShortToast(GoodsDetailsActivity.this, "添加购物车失败");
                    dialogDismiss();
                }
            });
        }else{
            ToastUtils.showShortToast(this, "此商品已下架，暂无法添加购物车！");
        }

    }

    /**
     * Gson mapping class for the detail reply. Its field name must match the JSON key "goods".
     */
    class GoodsDetailsModel{
        public GoodsDetailsProtocol goods;
    }

    /**
     * Gson mapping for the review reply. Its field matches the JSON key "list".
     */
    class AssessModel{
        public List<GoodsAssessProtocol> list;
    }

    /**
     * One image entry. Its field matches the JSON key "imageUrl".
     */
    class Img{
        public String imageUrl;
    }

    /**
     * Gson mapping for the image reply, holding the entries under the JSON key "imglist".
     */
    class Imgs{
        public List<Img> imglist;
    }

    // 商品图片
    public class MyViewPagerAdapetr extends PagerAdapter {
        private List<Img> topImgList;
        /**
         * Images are cached on disk and decoded as RGB_565, which uses 2 bytes per pixel instead
         * of 4 for ARGB_8888.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        public MyViewPagerAdapetr(List<Img> topImgList) {
            this.topImgList = topImgList;
        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than an exception.
            return topImgList != null ? topImgList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_goods_banner, null);
            ImageView mView = (ImageView) view.findViewById(R.id.bannner_imgview);
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            // Each banner is as wide as the display, with its height set to two thirds of that
            // width. For example, 1080 gives 1080 * 2 / 3 = 720, using integer division.
            layoutParams.width = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
            layoutParams.height = layoutParams.width * 2 / 3; // 宽高比 3:2
            mView.setLayoutParams(layoutParams);
            // 显示
            String url = topImgList.get(position).imageUrl;
            // Loads asynchronously into the view, using the adapter's shared options.
            ImageLoader.getInstance().displayImage(url, mView, options);
            // The page must be added to the container before being returned, and destroyItem
            // removes it again.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as stale, so notifyDataSetChanged rebuilds all pages and newly
            // loaded images replace the old ones.
            return POSITION_NONE;
        }

    }

    public void shareGoods() {
        String title="肆分宠";
        String content="【肆分宠】是一款以宠物社交为主的社交App，为用户提供最优质的产品以及服务\n";
        // The share link is built from goodsNo, not from goodsId.
        String url= String.format("http://shop.example:30151/goods/%s",goodsNo);
        // The share thumbnail is a bundled app icon, not a product image.
        UMImage umImage = new UMImage(GoodsDetailsActivity.this, R.mipmap.icon_quarter);
        // All four share callbacks are empty, so the page gives no feedback on share start,
        // success, error or cancel.
        ShareHelper.defaultShare(this, title, content, url, umImage, new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
            }
        });
    }


    /**
     * 查询评论列表
     */
    private void getEvelationList() {
        HashMap<String, String> requestDataMap = new HashMap<>();
        // Only the first page of up to 20 reviews is requested, and there is no paging beyond it.
        requestDataMap.put("pageNo", "1");
        requestDataMap.put("pageSize", "20");
        requestDataMap.put("goodsId",goodsId);
        // The paging parameters are serialized by Gson into one JSON string and sent under the
        // single form key "data".
        String jsonStr = TempData.getGson().toJson(requestDataMap);
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("data", jsonStr);
        AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/goods-evelation/list-page", dataMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String resultStr) {

            }

            @Override
            public void success(String resultStr) {
                AssessModel assessModel = null;
                try {
                    assessModel = TempData.getGson().fromJson(resultStr, AssessModel.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } finally {
                    // A parse failure leaves the list and header untouched. An empty list hides
                    // the comment header, and a non-empty one replaces the current reviews.
                    if (assessModel != null) {
                        if(assessModel.list!=null&&assessModel.list.size()>0) {
                            assessList.clear();
                            assessList.addAll(assessModel.list);
                            assessAdapter.notifyDataSetChanged();
                        }else{
                            commentHead.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void failure(String s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reduce_textview:
                // The quantity is re-read from the text view on each click, so it always starts
                // from what is displayed.
                count = Integer.valueOf(countTv.getText().toString());
                // The lower bound is 1: for example 3 becomes 2, while 1 stays 1 and the minus
                // button gets its normal background.
                if (count > 1) {
                    countTv.setText(String.valueOf(--count));
                    reduceTv.setBackgroundResource(R.drawable.basic_border_green_buy_count_left_shape);
                } else {
                    reduceTv.setBackgroundResource(R.drawable.basic_border_green_buy_count_left_shape_normal);
                }

                break;
            case R.id.add_textview:
                count = Integer.valueOf(countTv.getText().toString());
                // The upper bound is 99: 98 becomes 99, and 99 stays 99 though the text is
                // rewritten.
                if (count < 99) {
                    ++count;
                }
                countTv.setText(String.valueOf(count));
                // Any count above 1 switches both stepper buttons to their active backgrounds.
                if (count > 1) {
                    reduceTv.setBackgroundResource(R.drawable.basic_border_green_buy_count_left_shape);
                    addTv.setBackgroundResource(R.drawable.basic_border_green_buy_count_right_shape);
                }

                break;

            case R.id.add_shopcar_layout:
                addShopCar();
                break;

            case R.id.buy_now_layout:
                buyNow();
                break;

            case R.id.goods_share_img:
                shareGoods();
                break;

            default:

                break;
        }
    }

    /**
     * 立即购买
     */
    private void buyNow() {
        if (TextUtils.isEmpty(PreferenceUtils.getPrefString(GoodsDetailsActivity.this, "userId", ""))) {
            //用户没有登陆的情况
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);

        } else if(!TextUtils.isEmpty(goodsStatus)&&goodsStatus.equals("1")){
            // The order payload is a JSON array holding one object with string values for
            // "goods_id" and "amount", for example quantity 2 gives amount "2". It is passed as a
            // string extra "data" to the order confirmation page.
            JsonArray jsonArray = new JsonArray();
            JsonObject dataJson = new JsonObject();
            // A missing goodsId or blank quantity is sent as an empty string rather than omitted.
            dataJson.addProperty("goods_id", TextUtils.isEmpty(goodsId) ? "" : goodsId);
            dataJson.addProperty("amount", (TextUtils.isEmpty(countTv.getText().toString().trim()) ? "" : countTv.getText().toString().trim()));
            jsonArray.add(dataJson);

            Intent intent = new Intent(this, ConfirmOrderActivity.class);
            intent.putExtra("data", jsonArray.toString());
            startActivity(intent);
        }else{
            ToastUtils.showShortToast(this, "此商品已下架，暂无法购买！");
        }

    }

    /**
     * 查询购物车数量
     */
    private void getShopcarNum() {
        // Skipped entirely when logged out, so the badge keeps whatever visibility the layout
        // gives it.
        if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(GoodsDetailsActivity.this, "userId", ""))) {
            HashMap<String, String> requestDataMap = new HashMap<>();
            requestDataMap.put("userId", PreferenceUtils.getPrefString(GoodsDetailsActivity.this, "userId", ""));

            AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/shoppingcart_v2/countCartNumber", requestDataMap, new ValidateCallback() {
                @Override
                public void loginInvalid(String resultStr) {

                }

                @Override
                public void success(String resultStr) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        // getInt throws JSONException when "count" is missing or not numeric. The
                        // catch below then leaves the badge unchanged.
                        int count = jsonObject.getInt("count");
                        if (count > 0) {
                            shop_car_count_layout.setVisibility(View.VISIBLE);
                            // The badge text is capped: 150 shows "99+", 42 shows "42", and zero
                            // or a negative count hides the badge.
                            if (count > 99) {
                                tv_count.setText("99+");
                            } else {
                                tv_count.setText("" + count);
                            }
                        } else {
                            shop_car_count_layout.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(String s) {

                }
            });

        }
    }

    /**
     * 刷新商品详情
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refrush_goods_details")
    public void refreshShopCarCount(String string) {
        getGoodsDetails();
    }



    /**
     * Caches the three text views of a review row so recycled rows skip findViewById.
     */
    static class AssessHolder{
        TextView infoTv;
        TextView nickNameTv;
        TextView dateTv;
    }

    class AssessAdapter extends BaseAdapter {
        private List<GoodsAssessProtocol> list;

        public AssessAdapter(List<GoodsAssessProtocol> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // list is never null here because the activity passes its own initialized list.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView reuses the holder stored in its tag; otherwise a new row is
            // inflated and tagged.
            AssessHolder holder = null;
            if (convertView == null) {
                holder = new AssessHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods_assess, null);
                holder.dateTv = (TextView) convertView.findViewById(R.id.date_textview);
                holder.infoTv = (TextView) convertView.findViewById(R.id.info_textview);
                holder.nickNameTv = (TextView) convertView.findViewById(R.id.nickname_textview);
                convertView.setTag(holder);
            } else {
                holder = (AssessHolder) convertView.getTag();
            }

            GoodsAssessProtocol data = (GoodsAssessProtocol) getItem(position);
            if (data != null) {
                try {
                    // Each field is URL-decoded as UTF-8: "a%20b" becomes "a b" and "+" becomes a
                    // space. A null field becomes the text "null" through concatenation before
                    // decoding.
                    String decode = URLDecoder.decode(data.createdDateStr+"", "UTF-8");
                    holder.dateTv.setText(decode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    String decode = URLDecoder.decode(data.info+"", "UTF-8");
                    holder.infoTv.setText(decode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    String decode = URLDecoder.decode(data.userNickName+"", "UTF-8");
                    holder.nickNameTv.setText(decode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share library so share flows that return through an activity
        // result can finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
