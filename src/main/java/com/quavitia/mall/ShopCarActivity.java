/*
 * Shows the signed-in user's shopping cart as a list whose rows can be ticked, swiped open to
 * reveal a delete button, and totalled. onCreate builds the views, then getShopCarList fetches the
 * cart and fills the list field, which the adapter reads as the same object. Ticking a row or the
 * select-all control flips isCheck flags on those items, and the total and select-all icon are
 * recomputed from the flags. submit packs the ticked items as JSON for ConfirmOrderActivity, and
 * deleteShopCar removes one item on the server and posts an event. The set of open swipe rows is
 * shared by the scroll listener and the swipe listener, so opening one row or starting a touch
 * scroll closes the others.
 */
package com.quavitia.mall;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.ShopCarProtocol;
import com.quavitia.util.NumberUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.SwipeListLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 购物车
 *
 */
public class ShopCarActivity extends BaseActivity {

    /**
     * Switches the content area between loading, failure, empty and content states; its retry
     * click puts it back to START and fetches again.
     */
    private LoadDataView loadDataView;

    private ListView mListView;
    private ShopCarAdapter shopCarAdapter;
    /**
     * The one cart list in this screen; the adapter is given this same instance, so edits here
     * show once notifyDataSetChanged is called.
     */
    private List<ShopCarProtocol> list;

    /**
     * Gets the tick image of each newly inflated row; recycled rows are not added again.
     */
    private List<ImageView> chooseList;
    private ImageView chooseAllImg;
    private LinearLayout chooseAllLayout;
    private TextView allMoneyTv;
    private LinearLayout confirmLayout;

    /**
     * Mirrors the select-all icon: set by the select-all click and recomputed from the items by
     * refrushUI.
     */
    private boolean checkAll;//全选


    private LinearLayout bottomLayout;


    /*************删除用到的 start***********/
    //Set 里保存 展开了的item
    private Set<SwipeListLayout> sets = new HashSet();
    /*************删除用到的 end***********/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_car);
        // The click listener is the retry action shown by the load view, reusing the same fetch as
        // the first load.
        loadDataView = QtloverUtils.initLoadDataView(ShopCarActivity.this, findViewById(R.id.content_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getShopCarList();
            }
        });

        initViews();

        // initViews must run before the fetch, because the success callback writes into list and
        // shopCarAdapter, which initViews creates.
        loadDataView.changeStatusView(ViewStatus.START);
        getShopCarList();
    }

    private void initViews() {
        setTopTitle("购物车");
        setTopBackListener();

        mListView = (ListView) findViewById(R.id.shopcar_listview);
        list = new ArrayList<ShopCarProtocol>();
        chooseList = new ArrayList<ImageView>();

        // Passing list itself, not a copy, is what lets getShopCarList and the click handlers
        // update rows by changing list.
        shopCarAdapter = new ShopCarAdapter(list);
        mListView.setAdapter(shopCarAdapter);

        /****删除 滑动时会收回，防止一崩俱崩的现象*/
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the user starts dragging the list, every open swipe row is closed with
                // animation and dropped from sets; fling and idle change nothing.
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        if (sets.size() > 0) {
                            for (SwipeListLayout s : sets) {
                                s.setStatus(SwipeListLayout.Status.Close, true);
                                sets.remove(s);
                            }
                        }
                        break;
                    case SCROLL_STATE_FLING:
                        break;
                    case SCROLL_STATE_IDLE:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        chooseAllLayout = (LinearLayout) findViewById(R.id.choose_all_layout);
        chooseAllImg = (ImageView) findViewById(R.id.choose_all_imageview);
        allMoneyTv = (TextView) findViewById(R.id.total_money_textview);
        confirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);

        chooseAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the select-all state and its icon first; the loop below then copies the
                // new state onto every item.
                if (checkAll) {
                    checkAll = false;
                    chooseAllImg.setBackgroundResource(R.drawable.oval_gray_round);
                } else {
                    checkAll = true;
                    chooseAllImg.setBackgroundResource(R.drawable.oval_zi);
                }
                // On an empty list only the icon changes; no item or adapter refresh is needed.
                if (list != null && list.size() > 0) {
                    for (ShopCarProtocol shopCarProtocol : list) {
                        if (!checkAll) {
                            shopCarProtocol.isCheck = false;
                        } else {
                            shopCarProtocol.isCheck = true;
                        }
                    }
                    shopCarAdapter.notifyDataSetChanged();
                }

                // The total sums price × amount over ticked items, e.g. "12.50" × 2 plus "3" × 1
                // gives 28.0. goodsPlatformPrice is a string, so Double.parseDouble throws on a
                // null or non-numeric price.
                if (!checkAll) {
                    allMoneyTv.setText("");
                } else {
                    double money = 0;
                    for (ShopCarProtocol shopCarProtocol : list) {
                        if (shopCarProtocol.isCheck) {
                            money += (Double.parseDouble(shopCarProtocol.goodsPlatformPrice) * shopCarProtocol.amount);
                        }
                    }
                    allMoneyTv.setText("总计 ：￥" + NumberUtils.roundToString(money) + "(不包含运费)");
                }
            }
        });

        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void getShopCarList() {
        // With no stored userId the empty default is used, so the request goes to the cart path
        // with nothing after the last slash.
        String userId = PreferenceUtils.getPrefString(ShopCarActivity.this, "userId", "");
        String url = "http://mall.example:30153/shoppingcart_v2/usercart/" + userId;
        Map<String, String> map = new HashMap<String, String>();

        // loginInvalid does nothing here, so an invalid login leaves the load view in its current
        // state.
        AsyncHttpUtils.loadMallData(ShopCarActivity.this, url, map, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
            }

            @Override
            public void failure(String msg) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }

            @Override
            public void success(String content) {
                List<ShopCarProtocol> shopCarList = null;
                try {
                    // A parse error is caught and printed, leaving shopCarList null; the finally
                    // block then picks the view state: null means failure, an empty list means
                    // EMPTY, otherwise the items replace the old contents.
                    shopCarList = TempData.getGson().fromJson(content, new TypeToken<List<ShopCarProtocol>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (shopCarList != null) {
                        if (shopCarList.size() > 0) {
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            list.clear();
                            list.addAll(shopCarList);
                            shopCarAdapter.notifyDataSetChanged();
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        // Calls this callback's own failure method, which only switches to the
                        // FAILURE view; the message text is not shown.
                        failure("解析数据出错！");
                    }
                }


            }
        });
    }

    /**
     * One pass over list computes both the ticked total and whether every item is ticked. On an
     * empty list hasCheckAll stays true, so select-all turns on and the total reads 0.
     */
    private void refrushUI() {
        boolean hasCheckAll = true;
        double money = 0;
        for (int i = 0; i < list.size(); i++) {
            ShopCarProtocol shopCarProtocol = list.get(i);
            if (!shopCarProtocol.isCheck) {
                hasCheckAll = false;
            } else {
                money += (Double.parseDouble(shopCarProtocol.goodsPlatformPrice) * shopCarProtocol.amount);
            }
        }
        shopCarAdapter.notifyDataSetChanged();

        // Unlike the select-all handler, this total text has no freight note, and it is shown even
        // when nothing is ticked.
        allMoneyTv.setText("总计 ：￥" + NumberUtils.roundToString(money));

        if (hasCheckAll) {
            checkAll = true;
            chooseAllImg.setBackgroundResource(R.drawable.oval_zi);
        } else {
            checkAll = false;
            chooseAllImg.setBackgroundResource(R.drawable.oval_gray_round);
        }
    }

    /**
     * Builds an array such as [{"goods_id":"g1","amount":"2"}] from ticked items only; amount is
     * sent as a string and an empty or null goodsId becomes "".
     */
    private void submit() {
        boolean isCheck = false;
        JsonArray jsonArray = new JsonArray();
        for (ShopCarProtocol shopCarProtocol : list) {
            if (shopCarProtocol.isCheck) {
                isCheck = true;
                JsonObject dataJson = new JsonObject();
                dataJson.addProperty("goods_id", TextUtils.isEmpty(shopCarProtocol.goodsId) ? "" : shopCarProtocol.goodsId);
                dataJson.addProperty("amount", "" + shopCarProtocol.amount);
                jsonArray.add(dataJson);
            }
        }

        // With nothing ticked a toast asks the user to choose goods and no screen is opened.
        if (!isCheck) {
            ToastUtils.showShortToast(ShopCarActivity.this, "请选择要结算的商品!");
            return;
        } else {
            Intent detailIntent = new Intent(ShopCarActivity.this, ConfirmOrderActivity.class);
            detailIntent.putExtra("data", jsonArray.toString());
            startActivity(detailIntent);
            // The cart screen closes after handing off, so returning from the order screen does
            // not come back here.
            finish();
        }
    }

    /**
     * position is the row index captured when the row was last bound, used to drop the item
     * locally once the server confirms.
     */
    private void deleteShopCar(String goodsId, final int position) {
        dialogShow();
        String userId = PreferenceUtils.getPrefString(ShopCarActivity.this, "userId", "");
        String url = "http://mall.example:30153/shoppingcart_v2/deleteItem";
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", userId);
        map.put("goodsid", goodsId);

        AsyncHttpUtils.loadMallData(ShopCarActivity.this, url, map, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
            }

            @Override
            public void failure(String msg) {
                // On failure only the progress dialog is closed; the list is left unchanged and no
                // message is shown.
                dialogDismiss();
            }

            @Override
            public void success(String content) {
                // A fresh fetch is started and the item is also removed locally right away; when
                // the fetch returns it replaces the whole list. The posted event carries an empty
                // string under a tag meant for cart-count listeners.
                getShopCarList();
                list.remove(position);
                shopCarAdapter.notifyDataSetChanged();
                dialogDismiss();
                EventBus.getDefault().post("", "com.quavitia.refrush_shopcar_count");
            }
        });
    }


    /**
     * ListView的适配器
     *
     */
    class ShopCarAdapter extends BaseAdapter {

        /**
         * The same list object the activity holds, so getCount always reflects the activity's
         * current items.
         */
        private List<ShopCarProtocol> list;

        public ShopCarAdapter(List<ShopCarProtocol> list) {
            this.list = list;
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
            // Row ids are just positions, so they change when an item above is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // A new row view is inflated and its child views cached in a Holder tag; recycled rows
            // reuse that tag and skip the lookups.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_car, null);
                holder.goodsImg = (ImageView) convertView.findViewById(R.id.goods_imageview);

                holder.chooseImg = (ImageView) convertView.findViewById(R.id.choose_img);
                chooseList.add(holder.chooseImg);
                holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
                holder.sll_main = (SwipeListLayout) convertView.findViewById(R.id.sll_main);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
                holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
                holder.realPriceTv = (TextView) convertView.findViewById(R.id.goods_real_price_textview);
                holder.nameTv = (TextView) convertView.findViewById(R.id.goods_name_textview);
                holder.typeTv = (TextView) convertView.findViewById(R.id.goods_type_textview);


                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Listeners are attached again on every bind so that a recycled row acts on the item
            // and position it now shows, not the ones it showed before.
            final ShopCarProtocol shopCarProtocol = (ShopCarProtocol) getItem(position);
            if (shopCarProtocol != null) {
                if (shopCarProtocol.isCheck) {
                    holder.chooseImg.setBackgroundResource(R.drawable.oval_zi);
                } else {
                    holder.chooseImg.setBackgroundResource(R.drawable.oval_gray_round);
                }
                /***********删除 start************/
                // 设置左右滑状态监听
                holder.sll_main.setOnSwipeStatusListener(new MyOnSlipStatusListener(holder.sll_main));
                // 设置item的监听器
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    // item点击事件
                    @Override
                    public void onClick(View v) {
                        // Flips only this item, then refrushUI recomputes the total and the
                        // select-all icon from all items.
                        shopCarProtocol.isCheck = !shopCarProtocol.isCheck;
                        refrushUI();
                    }
                });
                // 删除按钮
                holder.tv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the goodsId and position captured at bind time.
                        deleteShopCar(shopCarProtocol.goodsId, position);
                    }
                });
                /***********删除 end************/

                holder.tv_number.setText("数量：" + shopCarProtocol.amount);
                // Text comes from the item's descrioption field as it stands.
                holder.typeTv.setText(shopCarProtocol.descrioption);
                holder.nameTv.setText("" + shopCarProtocol.goodsName);
                // roundToString is given the price string here, while the totals pass it a double.
                holder.realPriceTv.setText("￥ " + NumberUtils.roundToString(shopCarProtocol.goodsPlatformPrice));

                ImageLoader.getInstance().displayImage(shopCarProtocol.goodsImg, holder.goodsImg, TempData.getGoodsOptions());
                // Clicking the whole row also toggles the tick; refrushUI already refreshes the
                // adapter, and the list is then refreshed once more.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shopCarProtocol.isCheck) {
                            shopCarProtocol.isCheck = false;
                        } else {
                            shopCarProtocol.isCheck = true;
                        }

                        refrushUI();
                        shopCarAdapter.notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView can rebind a recycled row without repeating
     * findViewById.
     */
    static class Holder {
        ImageView chooseImg;
        ImageView goodsImg;
        TextView typeTv;
        TextView realPriceTv;
        TextView nameTv;

        SwipeListLayout sll_main;
        LinearLayout itemLayout;
        TextView tv_number;
        TextView tv_delete;
    }

    /**
     * Delivered on the main thread for this tag; the string payload is ignored and the cart is
     * fetched again.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refrush_shopcar_list")
    public void refreshShopCar(String string){
        getShopCarList();
    }

    /**
     * 为ListView设置侧滑的监听器
     *
     */
    class MyOnSlipStatusListener implements SwipeListLayout.OnSwipeStatusListener {

        /**
         * The row layout this listener was created for, so the shared set can track that exact
         * row.
         */
        private SwipeListLayout slipListLayout;

        public MyOnSlipStatusListener(SwipeListLayout slipListLayout) {
            this.slipListLayout = slipListLayout;
        }

        @Override
        public void onStatusChanged(SwipeListLayout.Status status) {

            // Opening a row first closes every row recorded as open, with animation, and clears it
            // from the set, then records this row, leaving it the only one tracked as open.
            if (status == SwipeListLayout.Status.Open) {
                //若有其他的items侧滑状态是Open，则关闭其他，保留本次
                if (sets.size() > 0) {
                    for (SwipeListLayout s : sets) {
                        s.setStatus(SwipeListLayout.Status.Close, true);
                        sets.remove(s);
                    }
                }
                sets.add(slipListLayout);
            } else {
                // Any status other than Open removes this row from the set if it is there.
                if (sets.contains(slipListLayout))
                    sets.remove(slipListLayout);
            }

        }

        /**
         * Animation-start hooks are required by the interface and do nothing here.
         */
        @Override
        public void onStartCloseAnimation() {
        }

        @Override
        public void onStartOpenAnimation() {
        }
    }

}
