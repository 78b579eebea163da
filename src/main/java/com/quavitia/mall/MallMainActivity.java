/*
 * Runs the mall home screen: a looping banner pager that turns every three seconds, a grid of
 * goods categories, a right-side drawer menu and a cart count badge. onCreate calls initViews,
 * which wires every view and fills the grid from a cached JSON string; it then shows the loading
 * state and requests categories and the cart count. A category response replaces the grid's list
 * in place and overwrites the cache. Banner turning is one Runnable that reposts itself on
 * mainHandler while isStop is false; onResume and touch release start it, onPause and touch down
 * or move stop it.
 */
package com.quavitia.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.GranaryDescActivity;
import com.quavitia.InviteFriendsActivity;
import com.quavitia.LoginActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.GoodsCategoryProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.ScreenUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CustomViewPager;
import com.quavitia.view.LoadDataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 商城界面
 */
public class MallMainActivity extends BaseActivity implements OnClickListener {

    private ImageView btnSearch;

    private CustomViewPager viewPager;
    /**
     * Holds drawable resource ids, not URLs; MyPagerAdapter maps its very large page positions
     * onto this list with a modulo.
     */
    private List<Integer> bannerList;
    private MyPagerAdapter myPagerAdapter;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread, where the pager may be touched.
     */
    private Handler mainHandler = new Handler();

    private GridView mGridView;
    private CategoryAdapter mAdapter;
    /**
     * CategoryAdapter keeps this same list object, so getCategory must clear and refill it rather
     * than assign a new list, or the grid would stop updating.
     */
    private ArrayList<GoodsCategoryProtocol> list;

    private LoadDataView loadDataView;

    /**
     * Set by stopAnim and cleared by startAnim; the runnable checks it so a run already queued
     * does nothing after a stop.
     */
    private boolean isStop;

    private DrawerLayout mdrawer;
    private RelativeLayout shopCarLayout;

    private TextView tv_size;

    /**
     * Each run moves the banner one page and queues itself again 3000 ms later. Removing pending
     * copies first keeps at most one queued, so the rotation cannot speed up.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isStop) {
                nextCurrentItem();
                mainHandler.removeCallbacks(this);
                mainHandler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * 自动轮播一次
     */
    public void nextCurrentItem() {
        // Pages count up from 0 and never wrap. With two banners, page 0 shows the first, page 1
        // the second and page 2 the first again, through the modulo in instantiateItem.
        int item = viewPager.getCurrentItem();
        viewPager.setCurrentItem(++item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_main);

        // Retry resets the loading view and fetches categories again; the cart count is not
        // reloaded here.
        loadDataView = QtloverUtils.initLoadDataView(MallMainActivity.this, findViewById(R.id.content_layout), new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDataView.changeStatusView(ViewStatus.START);
                getCategory();
            }
        });

        initViews();

        // Loading shows even when initViews has already filled the grid from cache; the response
        // then moves it to success, empty or failure.
        loadDataView.changeStatusView(ViewStatus.START);
        getCategory();
        getShopcarNum();

    }

    /**
     * The drawer listener uses btnSearch and shopCarLayout, which are assigned further down; this
     * works only because the listener runs after the drawer opens, well after this method returns.
     */
    private void initViews() {
        setTopBackListener();
        setTopTitle("万能胶囊");

        mdrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mdrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // With no stored userId the drawer does not stay open: the login screen starts and
                // the drawer closes at once.
                if (TextUtils.isEmpty(PreferenceUtils.getPrefString(MallMainActivity.this, "userId", ""))) {
                    Intent intent = new Intent(MallMainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    mdrawer.closeDrawers();
                } else {
                    AnimationSet animationSet = new AnimationSet(true);
                    // Shrinks the search button from full to half size about its centre over 500
                    // ms, then hides the search button and the cart icon while the menu is open.
                    ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(500);
                    animationSet.addAnimation(scaleAnim);
                    btnSearch.setAnimation(animationSet);

                    btnSearch.setVisibility(View.GONE);
                    shopCarLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                AnimationSet animationSet = new AnimationSet(true);
                // The reverse of the open animation, half to full size, and both views shown
                // again. This also runs after the login redirect closes the drawer, when nothing
                // was hidden.
                ScaleAnimation scaleAnim = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim.setDuration(500);
                animationSet.addAnimation(scaleAnim);
                btnSearch.setAnimation(animationSet);

                btnSearch.setVisibility(View.VISIBLE);
                shopCarLayout.setVisibility(View.VISIBLE);
            }
        });
        cehua();
        shopCarLayout = (RelativeLayout) findViewById(R.id.shop_car_layout);
        tv_size = (TextView) findViewById(R.id.tv_number);
        shopCarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cart icon opens the end-side drawer, not a cart screen; the cart screen is
                // one of the drawer's menu entries.
                mdrawer.openDrawer(Gravity.END);
            }
        });


        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        // Banner height is half the screen width, a 2:1 frame; on a 1080 px wide screen it is 540
        // px.
        int width = ScreenUtils.getWidth(this);
        LayoutParams params = viewPager.getLayoutParams();
        params.height = width / 2;
        viewPager.setLayoutParams(params);
        bannerList = new ArrayList<Integer>();
        bannerList.add(R.drawable.icon_banner1);
        bannerList.add(R.drawable.icon_banner2);

        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);
        // Down and move stop the rotation so it does not jump pages under the user's finger. Extra
        // pointers going down or up change nothing. Any other action, such as up or cancel,
        // restarts it with a full 3 s delay.
        viewPager.setMyDispatchTouchEventL(new CustomViewPager.MyDispatchTouchEventL() {

            @Override
            public void myDispatchTouchEvent(MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        stopAnim();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    default:
                        startAnim();
                        break;
                }
            }
        });


        mGridView = (GridView) findViewById(R.id.category_girdview);
        list = new ArrayList<>();
        // Seeds the grid from the JSON that getCategory stored under "list", so categories show
        // before the network answers. It uses the same CategoryModel shape.
        if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(this, "list", ""))) {
            String content = PreferenceUtils.getPrefString(this, "list", "");
            CategoryModel model = TempData.getGson().fromJson(content, CategoryModel.class);
            if (model != null && model.list != null) {
                list.addAll(model.list);
            }
        }
        mAdapter = new CategoryAdapter(list);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through CategoryAdapter.getItem, so this is the category
                // at the tapped cell.
                GoodsCategoryProtocol protocol = (GoodsCategoryProtocol) parent.getItemAtPosition(position);
                if (protocol != null) {
                    Intent intent = new Intent(MallMainActivity.this, GoodsListByCategoryActivity.class);
                    intent.putExtra("data", protocol);
                    startActivity(intent);
                }
            }
        });

        btnSearch = (ImageView) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	startActivity(new Intent(MallMainActivity.this, MallSearchActivity.class));
            }
        });
    }

	/**
	 * A scrim colour of 0 is fully transparent, so the content behind the open drawer is not
	 * dimmed. Each menu entry starts its screen and closes the drawer.
	 */
	private void cehua() {
        mdrawer.setScrimColor(0);
        TextView tv_order = (TextView) findViewById(R.id.tv_order);
        tv_order.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MallMainActivity.this, OrderListActivity.class));
                mdrawer.closeDrawers();
            }
        });
        TextView tv_address = (TextView) findViewById(R.id.menutext3);
        tv_address.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MallMainActivity.this, ShippingAddressActivity.class));
                mdrawer.closeDrawers();
            }
        });
        TextView tv_friend = (TextView) findViewById(R.id.menutext4);
        tv_friend.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MallMainActivity.this, InviteFriendsActivity.class));
                mdrawer.closeDrawers();
            }
        });
        TextView tv_shop_car = (TextView) findViewById(R.id.menutext5);
        tv_shop_car.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(MallMainActivity.this, ShopCarActivity.class));
                mdrawer.closeDrawers();
            }
        });
        TextView tv_get = (TextView) findViewById(R.id.menutext6);
        tv_get.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
        		startActivity(new Intent(MallMainActivity.this, GranaryDescActivity.class));
                mdrawer.closeDrawers();
            }
        });

    }

    /**
     * Empty; every click in this screen is handled by its own anonymous listener.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Caches the row's image view in the row's tag, so a recycled row skips findViewById.
     */
    static class Holder {
        ImageView imageView;
    }

    class CategoryAdapter extends BaseAdapter {

        private List<GoodsCategoryProtocol> list;

        public CategoryAdapter(List<GoodsCategoryProtocol> list) {
            super();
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_goods_category, null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.goods_catrgory_imageview);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            GoodsCategoryProtocol category = (GoodsCategoryProtocol) getItem(position);
            if (category != null) {
                // The image loads asynchronously by URL into the reused view; a category with no
                // object at the position leaves the old image showing.
                ImageLoader.getInstance().displayImage(category.iconUrl, holder.imageView, TempData.goodsOptions);
            }
            return convertView;
        }
    }

    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A near-endless count makes the pager look circular. It returns 0 for an empty list,
            // because instantiateItem takes the position modulo the list size and would divide by
            // zero.
            return bannerList.size() == 0 ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(MallMainActivity.this, R.layout.item_mall_banner, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
            ImageLoader.getInstance().displayImage("drawable://" + bannerList.get(position % bannerList.size()), imageView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as its key object.
            container.removeView((View) object);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation runs only while the screen is in front; onPause stops it.
        startAnim();
    }

	@Override
    protected void onPause() {
        super.onPause();
        stopAnim();
    }

    private void getShopcarNum() {
        // No request without a stored userId; the badge then keeps the visibility set by the
        // layout.
        if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(MallMainActivity.this, "userId", ""))) {
            HashMap<String, String> map = new HashMap<>();
            map.put("userId", PreferenceUtils.getPrefString(MallMainActivity.this, "userId", ""));
            AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/shoppingcart_v2/countCartNumber", map, new ValidateCallback() {
                @Override
                public void success(String content) {
                    try {
                        JSONObject object = new JSONObject(content);
                        // A count of 150 shows "99+", 7 shows "7", and 0 or less hides the badge.
                        // A missing or non-integer count throws JSONException, which is only
                        // logged, leaving the badge as it was.
                        int size = object.getInt("count");
                        if (size > 0) {
                            tv_size.setVisibility(View.VISIBLE);
                            if (size > 99) {
                                tv_size.setText("99+");
                            } else {
                                tv_size.setText(size + "");
                            }
                        } else {
                            tv_size.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request or invalid login leaves the badge as it was.
                @Override
                public void failure(String message) {
                }

                @Override
                public void loginInvalid(String message) {
                }
            });
        }
    }

    class ShopCarNum {
        public String count;
    }

    /**
     * The single shape for both the network response and the cached string, so the two parse paths
     * agree.
     */
    class CategoryModel {
        public List<GoodsCategoryProtocol> list;
    }

    private void getCategory() {
        // Sends no parameters; the category is fixed in the URL.
        HashMap<String, String> key_v = new HashMap<String, String>();
        AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/goods_v2/category/0", key_v, new ValidateCallback() {
            @Override
            public void success(String content) {
                CategoryModel info = null;
                try {
                    // Gson parse errors are runtime exceptions, so a bad body leaves info null and
                    // ends in the failure branch below.
                    info = TempData.getGson().fromJson(content, CategoryModel.class);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    // Any parsed body is cached, even one with an empty list, so an empty answer
                    // also empties the grid on the next launch. A parse failure keeps the old
                    // cache and the current grid.
                    if (info != null) {
                        PreferenceUtils.setPrefString(MallMainActivity.this, "list", content);
                        if (info.list != null && info.list.size() > 0) {
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            // Refills the shared list in place, then notifies, because the adapter
                            // reads this same object.
                            list.clear();
                            list.addAll(info.list);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        // 解析错误
                        ToastUtils.showShortToast(MallMainActivity.this, "解析数据出错...");
                        loadDataView.changeStatusView(ViewStatus.FAILURE);
                    }
                }
            }

            @Override
            public void failure(String message) {
                // Only the status changes; the grid keeps its cached or earlier items.
                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }

            @Override
            public void loginInvalid(String message) {
            }
        });
    }

    private void startAnim() {
        // Removing before posting keeps one queued run, so calling this many times in a row does
        // not stack timers.
        mainHandler.removeCallbacks(runnable);
        mainHandler.postDelayed(runnable, 3000);
        isStop = false;
    }

    private void stopAnim() {
        // Removes the queued run, and isStop also stops a run already under way from queuing
        // itself again.
        mainHandler.removeCallbacks(runnable);
        isStop = true;
    }

    /**
     * Runs on the main thread, so it may touch tv_size. The payload is ignored; any post to this
     * tag reloads the count.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refrush_shopcar_count")
    public void refreshShopCarCount(String any) {
        getShopcarNum();
    }

}
