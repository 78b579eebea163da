/*
 * Fetches the list of market categories and shows them as icons in a three-column grid. Tapping an
 * icon opens MarketAuctionListActivity for that category. The icon is swapped for a pressed
 * variant while the finger is down. Each icon is looked up by position in two parallel drawable
 * arrays keyed by the category id. The adapter shares its list with the activity, which refills it
 * once the request succeeds.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.ArrayList;
import java.util.List;

public class MarketCategoryListActivity extends BaseActivity {

    private Context ctx = this;

    private RecyclerView categoryList;
    private RecyclerView.LayoutManager gridLayoutManager;
    private CategoryAdapter categoryAdapter;

    /**
     * Same instance the adapter holds; getCategoryList clears and refills it in place.
     */
    private List<CategoryData> categoryDataList;

    // Indexed by categoryid - 1
    private int[] cateArray = {R.drawable.icon_cat, R.drawable.icon_dog, R.drawable.icon_rabbit,
            R.drawable.icon_tortoise, R.drawable.icon_fish, R.drawable.icon_rat, R.drawable.icon_insect,
            R.drawable.icon_bird};

    /**
     * Pressed-state icons in the same order as cateArray, so one index picks the matching pair.
     */
    private int[] catePressArray = {R.drawable.icon_cat_press, R.drawable.icon_dog_press, R.drawable.icon_rabbit_press,
            R.drawable.icon_tortoise_press, R.drawable.icon_fish_press, R.drawable.icon_rat_press,
            R.drawable.icon_insect_press, R.drawable.icon_bird_press};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_category_list);
        initViews();
    }

    private void initViews() {
        setTopTitle("逛草市");
        setTopBackListener();

        categoryList = (RecyclerView) findViewById(R.id.category_list);
        gridLayoutManager = new GridLayoutManager(this,3);
        categoryList.setLayoutManager(gridLayoutManager);
        categoryDataList = new ArrayList<>();
        categoryAdapter = new CategoryAdapter(categoryDataList);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setHasFixedSize(true);
        getCategoryList();
    }

    /**
     * Called once from initViews; failure and invalid-login callbacks do nothing, leaving the grid
     * empty.
     */
    private void getCategoryList() {
        AsyncHttpUtils.loadData(this,"http://www.market-api.example:30153/auction_v1/category", null, new ValidateCallback() {
            @Override
            public void loginInvalid(String content) {

            }

            @Override
            public void failure(String content) {

            }

            @Override
            public void success(String content) {
                CategoryModel categoryModel = TempData.getGson().fromJson(content, CategoryModel.class);
                // A null model, null data or empty array returns early, keeping whatever
                // categories are already shown.
                if (categoryModel == null || categoryModel.data == null || categoryModel.data.size() <= 0) {
                    return;
                }
                categoryDataList.clear();
                categoryDataList.addAll(categoryModel.data);
                categoryAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Gson target for the response; only data is read, and its items are parsed into CategoryData
     * by matching field names.
     */
    class CategoryModel {
        List<CategoryData> data;
        String msg;
        boolean success;
    }

    /**
     * Only categoryid and name are used when binding; status is parsed but not read here.
     */
    class CategoryData {
        int categoryid;
        String name;
        int status;
    }

    class CategoryAdapter extends RecyclerView.Adapter {

        private List<CategoryData> categoryDataList;

        public CategoryAdapter(List<CategoryData> categoryDataList) {
            this.categoryDataList = categoryDataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_category,null,false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            if (categoryDataList == null || categoryDataList.size() <= 0) {
                return;
            }
            final CategoryData categoryData = categoryDataList.get(position);
            categoryViewHolder.categoryTitle.setText(categoryData.name);
            // categoryid must be 1 to 8, the length of both icon arrays, or this lookup throws.
            // For example, id 3 gives index 2 and the third icon.
            categoryViewHolder.categoryPic.setImageResource(cateArray[categoryData.categoryid - 1]);
            categoryViewHolder.categoryPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MarketCategoryListActivity.this, MarketAuctionListActivity.class);
                    // MarketAuctionListActivity reads this key with a default of -1.
                    intent.putExtra("categoryid", categoryData.categoryid);
                    startActivity(intent);
                }
            });
            // Shows the pressed icon on ACTION_DOWN and restores the normal icon on ACTION_UP or ACTION_CANCEL.
            // Other actions leave the icon as it is.
            categoryViewHolder.categoryPic.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            categoryViewHolder.categoryPic.setImageResource(catePressArray[categoryData.categoryid - 1]);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            categoryViewHolder.categoryPic.setImageResource(cateArray[categoryData.categoryid - 1]);
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the view's own touch handling carry on, so the click
                    // listener above still fires after ACTION_UP has already restored the normal
                    // icon.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return categoryDataList.size();
        }
    }

    /**
     * Holds the title and icon views found once per inflated cell, so binding does not search the
     * layout again.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView categoryTitle;
        ImageView categoryPic;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryTitle = (TextView) itemView.findViewById(R.id.category_title);
            categoryPic = (ImageView) itemView.findViewById(R.id.category_pic);
        }
    }
}
