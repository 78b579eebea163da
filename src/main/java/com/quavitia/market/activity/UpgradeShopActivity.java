/*
 * Shows the user's current shop grade, lists the grades above it that come from the server, and
 * lets the user pick one and pay to upgrade. onCreate builds the views and then calls getCurGrade.
 * Only that call's success stores curGrade and fills the header, and only then does it load the
 * grade list. The adapter needs curGrade to know how many leading entries to skip. Tapping a row
 * stores its position in mSelectedItem, and after the confirm dialog payShopMoney maps that
 * position back to a list entry with the same curGrade offset, then finishes the activity with
 * RESULT_OK.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpgradeShopActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The activity itself is used as the Context for dialogs, the layout manager and every HTTP
     * call.
     */
    private Context ctx = this;

    private TextView curShopGrade;
    private TextView curShopBody2;
    private TextView curShopBody1;

    private RecyclerView shopGradeList;
    private RecyclerView.LayoutManager layoutManager;
    private ShopGradeAdapter shopGradeAdapter;
    private TextView btnConfirm;

    /**
     * Holds the adapter position of the chosen row, with -1 meaning nothing is chosen yet. It is a
     * row position, not a list index: when the list is longer than curGrade, add curGrade to get
     * the entry.
     */
    private int mSelectedItem = -1;

    /**
     * Stays 1 until the server replies. The adapter hides this many leading entries: with 5 grades
     * and curGrade 2, it shows 3 rows holding entries 2 to 4.
     */
    private int curGrade = 1;

    /**
     * The adapter is given this same list instance, so the rows appear only after getShopGradeList
     * fills it with addAll and calls notifyDataSetChanged.
     */
    private List<ShopGradeData> shopGradeDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before getCurGrade, because the network callbacks write into the
        // views and the adapter it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_shop);
        initViews();
        getCurGrade();
    }

    private void initViews() {
        setTopTitle("升级店铺");
        setTopBackListener();
        curShopGrade = (TextView) findViewById(R.id.cur_shop_grade);
        curShopBody2 = (TextView) findViewById(R.id.cur_shop_body2);
        curShopBody1 = (TextView) findViewById(R.id.cur_shop_body1);
        shopGradeList = (RecyclerView) findViewById(R.id.shop_grade_list);

        layoutManager = new LinearLayoutManager(ctx);
        shopGradeList.setLayoutManager(layoutManager);
        shopGradeDataList = new ArrayList<>();
        // The adapter starts over an empty list and shows no rows until the grade list arrives.
        shopGradeAdapter = new ShopGradeAdapter(shopGradeDataList);
        shopGradeList.setAdapter(shopGradeAdapter);
        shopGradeList.setHasFixedSize(true);

        btnConfirm = (TextView) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener.
        switch (v.getId()) {
            case R.id.btn_confirm:
                Log.d("debug", "mSelectedItem --> " + mSelectedItem);
                if (mSelectedItem != -1) {
                    // The button is disabled before the dialog opens, so repeated taps cannot
                    // stack dialogs or send two payments. The negative button and cancel re-enable
                    // it, while after approval only a failed request re-enables it.
                    btnConfirm.setEnabled(false);
                    new AlertDialog.Builder(ctx)
                            .setTitle("确认支付开店押金")
                            .setMessage("你的开店押金将从你的口粮中扣除，请确保有充足口粮")
                            .setPositiveButton("确认" , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog , int which) {
                                    payShopMoney();
                                }
                            }).setNegativeButton("取消" , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog , int which) {
                                    btnConfirm.setEnabled(true);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    btnConfirm.setEnabled(true);
                                }
                            })
                            .show();
                } else {
                    // With no row chosen, only a notice is shown and the button stays enabled.
                    new AlertDialog.Builder(ctx)
                            .setMessage("请选择开店类型")
                            .setPositiveButton("确认" , null)
                            .show();
                }
                break;

        }
    }

    private void getCurGrade() {
        // The user id comes from preferences and falls back to an empty string if none is stored.
        String url = String.format("http://api.shopserver.example:30153/auction_v1/usergrade/%s" , PreferenceUtils.getPrefString(this , "userId" , ""));

        AsyncHttpUtils.loadData(ctx , url , null , new ValidateCallback() {
            // Both loginInvalid and failure do nothing, so on a failed call the header keeps its
            // layout text and the grade list is never requested.
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void success(String content) {
                CurGradeResult result = null;

                // A parse exception is caught and printed, leaving result null, so the finally
                // block skips every UI update.
                try {
                    result = TempData.getGson().fromJson(content, CurGradeResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (result != null && result.data != null) {
                        curGrade = result.data.grade;
                        curShopGrade.setText(result.data.gradename);
                        curShopBody2.setText(String.format(getResources().getString(R.string.cur_shop_grade_body2) , result.data.fee));
                        curShopBody1.setText(String.format(getResources().getString(R.string.shop_grade_body1) , result.data.count));
                        // The list load is chained here so it starts only after curGrade is set,
                        // since the adapter's slicing depends on that value.
                        getShopGradeList();
                    }
                }
            }

            @Override
            public void failure(String message) {

            }
        });
    }

    private void getShopGradeList() {
        AsyncHttpUtils.loadData(ctx, "http://api.shopserver.example:30153/auction_v1/gradeinfo", null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void success(String content) {
                ShopGradeModel model = null;
                try {
                    model = TempData.getGson().fromJson(content, ShopGradeModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // An empty, missing or unparsable grade list shows a short toast and leaves
                    // the rows as they were.
                    if (model != null && model.data != null && model.data.size() > 0) {
                        shopGradeDataList.addAll(model.data);
                        shopGradeAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showShortToast(ctx , "解析数据出错...");
                    }
                }
            }

            @Override
            public void failure(String message) {

            }
        });
    }

    private void payShopMoney() {
        // Sends the chosen gradeid and the stored userid to the upgrade endpoint. For example,
        // with 5 grades, curGrade 1 and row 0 selected, the index is 0+1, so entry 1's gradeid is
        // sent. If the list is no longer than curGrade, the row position is used directly.
        HashMap<String , String> params = new HashMap<>();
        // List positions start after the current grade when the list is longer than it
        params.put("gradeid" , String.valueOf(shopGradeDataList.get(shopGradeDataList.size() > curGrade ? mSelectedItem+curGrade : mSelectedItem).gradeid));
        Log.d("debug", "gradeid --> " + params.get("gradeid"));
        params.put("userid" , PreferenceUtils.getPrefString(ctx , "userId" , ""));
        Log.d("debug", "userid --> " + params.get("userid"));
        AsyncHttpUtils.loadData(ctx, "http://api.shopserver.example:30153/auction_v1/upgrade" , params , new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void success(String content) {
                PayShopMoneyResult result = null;
                try {
                    result = TempData.getGson().fromJson(content, PayShopMoneyResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Any parsed reply shows its msg whether success is true or false, because
                    // that field is not read. Dismissing the dialog sets RESULT_OK and closes the
                    // activity.
                    if (result != null) {
                        new AlertDialog.Builder(ctx)
                                .setMessage(result.msg)
                                .setPositiveButton("确认" , null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }

            @Override
            public void failure(String message) {
                // Re-enabling the button lets the user try the payment again after a request
                // failure.
                btnConfirm.setEnabled(true);
                new AlertDialog.Builder(ctx)
                        .setMessage(message)
                        .setPositiveButton("确认", null)
                        .show();
            }
        });
    }

    /**
     * Gson fills these holder classes by matching field names to JSON keys. Renaming a field
     * silently leaves it at its default value.
     */
    class CurGradeResult {
        boolean success;
        String msg;
        /**
         * The current grade arrives as a single object of the same shape as a list entry.
         */
        ShopGradeData data;
    }

    class ShopGradeModel {
        boolean success;
        String msg;
        List<ShopGradeData> data;
    }

    class ShopGradeData {
        int gradeid;
        int grade;
        String gradename;
        float fee;
        int count;

        /**
         * Marks the entry currently drawn as checked. notifyCheckBoxChanged compares it with
         * mSelectedItem to find the rows that need redrawing.
         */
        boolean ischk;
    }

    class PayShopMoneyResult {
        boolean success;
        String msg;
    }

    /**
     * When the list is longer than curGrade, the adapter shows only the entries after the first
     * curGrade of them; otherwise it shows all entries.
     */
    class ShopGradeAdapter extends RecyclerView.Adapter {
        private List<ShopGradeItemViewHolder> viewHolderList = new ArrayList<>();

        private List<ShopGradeData> shopGradeDataList;

        public ShopGradeAdapter(List<ShopGradeData> shopGradeDataList) {
            this.shopGradeDataList = shopGradeDataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_grade, null, false);
            return new ShopGradeItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShopGradeItemViewHolder viewHolder = (ShopGradeItemViewHolder) holder;
            // This test matches the ones in getItemCount and payShopMoney. All three must agree,
            // or the displayed row and the paid grade drift apart.
            if (shopGradeDataList.size() > curGrade) {
                ShopGradeData item = shopGradeDataList.get(curGrade + position);
                viewHolder.setPosition(position);
                if (!viewHolderList.contains(viewHolder)) viewHolderList.add(viewHolder);
                // Rows at even positions get the gray background.
                if (position % 2 == 0) {
                    viewHolder.layout.setBackgroundResource(R.color.black_f2f2f2);
                }
                // The icon is picked by absolute list index from a five-element array. For
                // example, curGrade 2 and position 1 give shopGradeArray[3].
                viewHolder.icShopGrade.setImageResource(shopGradeArray[curGrade + position]);
                // The checkbox image is derived from mSelectedItem on each bind, so redrawing a
                // row is enough to update its mark.
                viewHolder.checkbox.setImageResource(position == mSelectedItem ? R.drawable.ic_cb_checked : R.drawable.ic_cb_unchecked);
                viewHolder.shopGradeTitle.setText(item.gradename);
                viewHolder.shopGradeBody2.setText(String.format(getResources().getString(R.string.shop_grade_body2) , item.fee));
                viewHolder.shopGradeBody1.setText(String.format(getResources().getString(R.string.shop_grade_body1) , item.count));
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time instead of the bound position,
                        // so the value reflects the row's current place.
                        mSelectedItem = viewHolder.getAdapterPosition();
                        notifyCheckBoxChanged();
                    }
                });
            } else {
                ShopGradeData item = shopGradeDataList.get(position);
                viewHolder.setPosition(position);
                if (!viewHolderList.contains(viewHolder)) viewHolderList.add(viewHolder);
                if (position % 2 == 0) {
                    viewHolder.layout.setBackgroundResource(R.color.black_f2f2f2);
                }
                viewHolder.icShopGrade.setImageResource(shopGradeArray[position]);
                viewHolder.checkbox.setImageResource(position == mSelectedItem ? R.drawable.ic_cb_checked : R.drawable.ic_cb_unchecked);
                viewHolder.shopGradeTitle.setText(item.gradename);
                viewHolder.shopGradeBody2.setText(String.format(getResources().getString(R.string.shop_grade_body2) , item.fee));
                viewHolder.shopGradeBody1.setText(String.format(getResources().getString(R.string.shop_grade_body1) , item.count));
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedItem = viewHolder.getAdapterPosition();
                        notifyCheckBoxChanged();
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // For example, 5 entries with curGrade 1 give 4 rows, while 2 entries with curGrade 3
            // give 2 rows because nothing is skipped.
            return shopGradeDataList.size() > curGrade ? shopGradeDataList.size() - curGrade : shopGradeDataList.size();
        }

        /**
         * Walks indices 0 to getItemCount()-1 and refreshes only rows whose ischk flag disagrees
         * with mSelectedItem, then updates the flag. For example, with row 0 checked and row 2
         * tapped, rows 0 and 2 are rebound, and onBindViewHolder redraws their checkboxes.
         */
        private void notifyCheckBoxChanged() {
            Log.d("debug", "notifyCheckBoxChanged()");
            for (int i = 0; i < getItemCount(); i++) {
                if (shopGradeDataList.get(i).ischk && i != mSelectedItem) {
                    notifyItemChanged(i);
                    shopGradeDataList.get(i).ischk = false;
                } else if (!shopGradeDataList.get(i).ischk && i == mSelectedItem) {
                    notifyItemChanged(i);
                    shopGradeDataList.get(i).ischk = true;
                }
            }
        }
    }

    class ShopGradeItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icShopGrade;
        ImageView checkbox;

        TextView shopGradeTitle;
        TextView shopGradeBody2;
        TextView shopGradeBody1;

        LinearLayout layout;

        /**
         * Set from the bound position on every onBindViewHolder call.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public ShopGradeItemViewHolder(View itemView) {
            super(itemView);
            icShopGrade = (ImageView) itemView.findViewById(R.id.ic_shop_grade);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);

            shopGradeTitle = (TextView) itemView.findViewById(R.id.shop_grade_title);
            shopGradeBody2 = (TextView) itemView.findViewById(R.id.shop_grade_body2);
            shopGradeBody1 = (TextView) itemView.findViewById(R.id.shop_grade_body1);

            layout = (LinearLayout) itemView.findViewById(R.id.layout_item_shop_grade);
        }
    }

    /**
     * Five grade icons in ascending order, indexed by absolute position in the grade list.
     */
    private int[] shopGradeArray = new int[]{
            R.drawable.ic_ordinary_shop,
            R.drawable.ic_bronze_shop,
            R.drawable.ic_sliver_shop,
            R.drawable.ic_golden_shop,
            R.drawable.ic_diamond_shop
    };
}
