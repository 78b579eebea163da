/*
 * Loads a list of shop grades from a server, shows them as a single-choice RecyclerView, and after
 * a confirmation dialog posts the chosen grade id and the stored user id to a deposit endpoint.
 * onCreate builds the views and then starts the list request. The success callback fills the same
 * list object the adapter wraps, and payShopMoney later reads from that list too. The chosen row
 * index lives in mSelectedItem: row clicks write it, and binding, the confirm button and
 * payShopMoney read it. The confirm button is disabled while the dialog or payment request is
 * pending and is re-enabled on cancel or on request failure.
 */
package com.quavitia.market.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class ShopGradeListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The activity itself, used as the context for dialogs, toasts, preferences and HTTP calls.
     */
    private Context ctx = ShopGradeListActivity.this;

    private RecyclerView shopGradeList;
    private RecyclerView.LayoutManager layoutManager;
    private ShopGradeAdapter shopGradeAdapter;
    private List<ShopGradeData> shopGradeDataList;

    private TextView btnConfirm;

    /**
     * Adapter position of the chosen grade, or -1 before any row is tapped. Binding compares each
     * position with it to pick the checkbox icon, and payShopMoney uses it as an index into
     * shopGradeDataList.
     */
    private int mSelectedItem = -1;

    /**
     * Read by adapter position during binding, so row 0 gets the first icon and so on. It has five
     * entries, covering positions 0 to 4.
     */
    private int[] shopGradeArray = new int[]{
            R.drawable.ic_ordinary_shop,
            R.drawable.ic_bronze_shop,
            R.drawable.ic_sliver_shop,
            R.drawable.ic_golden_shop,
            R.drawable.ic_diamond_shop
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_grade_list);

        // initViews must run first so the list and adapter exist by the time the request callback
        // adds data to them.
        initViews();

        getShopGradeList();
    }

    private void initViews() {
        setTopTitle("开店");
        setTopBackListener();

        shopGradeList = (RecyclerView) findViewById(R.id.shop_grade_list);
        layoutManager = new LinearLayoutManager(ctx);
        shopGradeList.setLayoutManager(layoutManager);
        // The adapter is given this same list object, so appending to it in the request callback
        // and then notifying the adapter is what makes rows appear.
        shopGradeDataList = new ArrayList<>();
        shopGradeAdapter = new ShopGradeAdapter(shopGradeDataList);
        shopGradeList.setAdapter(shopGradeAdapter);

        shopGradeList.setHasFixedSize(true);

        btnConfirm = (TextView) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                Log.d("debug", "mSelectedItem --> " + mSelectedItem);
                // With nothing selected, only a message dialog is shown and the button stays
                // enabled.
                if(mSelectedItem != -1) {
                    // Disabling first keeps a second tap from opening another dialog. The negative
                    // button and cancel re-enable it, while the positive path leaves it disabled
                    // until payShopMoney's failure callback.
                    btnConfirm.setEnabled(false);
                    new AlertDialog.Builder(ctx)
                            .setTitle("确认支付开店押金")
                            .setMessage("你的开店押金将从你的口粮中扣除，请确保有充足口粮")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    payShopMoney();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    btnConfirm.setEnabled(true);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    btnConfirm.setEnabled(true);
                                }
                            }).show();
                } else {
                    new android.support.v7.app.AlertDialog.Builder(ctx).setMessage("请选择开店类型").setPositiveButton("确认", null).show();
                }
                break;
        }
    }

    /**
     * 获取店铺等级列表, 不需要参数
     */
    private void getShopGradeList() {
        // No parameters are sent; the JSON body is parsed into ShopGradeModel.
        AsyncHttpUtils.loadData(ctx, "http://api.shop.example:30153/auction_v1/gradeinfo", null, new ValidateCallback() {
            @Override
            public void success(String respinse) {
                ShopGradeModel sgm = null;
                // If Gson throws, the catch only prints it and the finally block runs with sgm
                // null and shows the toast.
                try {
                    sgm = TempData.getGson().fromJson(respinse, ShopGradeModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Rows are added only when the parsed data holds at least one entry. A missing
                    // or empty list shows the same parse-error toast as unparseable JSON.
                    if(sgm != null && sgm.data != null && sgm.data.size() > 0) {
                        shopGradeDataList.addAll(sgm.data);
                        shopGradeAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showShortToast(ctx, "解析数据出错...");
                    }
                }
            }

            @Override
            public void failure(String errorString) {
                // Failure and login-invalid callbacks do nothing, so the list stays empty with no
                // message.
                return;
            }

            @Override
            public void loginInvalid(String reLogin) {
                return;
            }
        });
    }

    /**
     * Gson target for the grade-list response; the field names must match the JSON keys.
     */
    class ShopGradeModel {
        List<ShopGradeData> data;
        String msg;
        boolean success;
    }

    class ShopGradeData {
        int count;
        float fee;
        int gradeid;
        String gradename;
        /**
         * Per-row check flag, kept in step with mSelectedItem by notifyCheckBoxChanged. Binding
         * does not read it; the icon comes from mSelectedItem.
         */
        boolean ischk;
    }

    class ShopGradeItemViewHolder extends RecyclerView.ViewHolder {
        private int position;
        ImageView icShopGrade;
        ImageView checkbox;
        TextView shopGradeTitle;
        TextView shopGradeBody2;
        TextView shopGradeBody1;
        LinearLayout layout;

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

    class ShopGradeAdapter extends RecyclerView.Adapter {
        private List<ShopGradeData> shopGradeDataList;
        /**
         * A holder is appended on its first bind.
         */
        private List<ShopGradeItemViewHolder> viewHolderList = new ArrayList<>();

        public ShopGradeAdapter(List<ShopGradeData> shopGradeDataList) {
            this.shopGradeDataList = shopGradeDataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout attributes on the item's root view are not
            // applied by the inflater.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_grade, null, false);
            return new ShopGradeItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ShopGradeItemViewHolder viewHolder = (ShopGradeItemViewHolder) holder;
            ShopGradeData data = shopGradeDataList.get(position);

            viewHolder.setPosition(position);
            if (!viewHolderList.contains(viewHolder)) viewHolderList.add(viewHolder);

            // Even positions (0, 2, 4) get the grey background; odd positions are given none here.
            if(position % 2 == 0) {
                viewHolder.layout.setBackgroundResource(R.color.black_f2f2f2);
            }

            viewHolder.icShopGrade.setImageResource(shopGradeArray[position]);
            viewHolder.checkbox.setImageResource(position == mSelectedItem ? R.drawable.ic_cb_checked : R.drawable.ic_cb_unchecked);
            viewHolder.shopGradeTitle.setText(data.gradename);
            viewHolder.shopGradeBody2.setText(String.format(getResources().getString(R.string.shop_grade_body2), data.fee));
            viewHolder.shopGradeBody1.setText(String.format(getResources().getString(R.string.shop_grade_body1), data.count));

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reads the holder's position at click time, not the
                    // position it had when bound.
                    mSelectedItem = viewHolder.getAdapterPosition();
                    notifyCheckBoxChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return shopGradeDataList.size();
        }

        // 只勾选当前选中项, 取消其它项的勾选
        private void notifyCheckBoxChanged() {
            Log.d("debug", "notifyCheckBoxChanged()");
            // Example: if row 1 was chosen and row 3 is tapped, mSelectedItem is 3. Row 1 has
            // ischk true and i != 3, so it is refreshed and cleared. Row 3 has ischk false and i
            // == 3, so it is refreshed and set. All other rows are left alone. The refreshed rows
            // rebind and redraw their icons from mSelectedItem.
            for(int i = 0; i < shopGradeDataList.size(); i++) {
                if(shopGradeDataList.get(i).ischk == true && i != mSelectedItem) {
                    notifyItemChanged(i);
                    shopGradeDataList.get(i).ischk = false;
                } else if (shopGradeDataList.get(i).ischk == false && i == mSelectedItem){
                    notifyItemChanged(i);
                    shopGradeDataList.get(i).ischk = true;
                }
            }
        }
    }

    private void payShopMoney() {
        HashMap<String, String> params = new HashMap<>();
        // Reached only from the dialog's positive button, which appears only when mSelectedItem !=
        // -1, so the index points into the loaded list. The user id falls back to an empty string
        // when no preference is stored.
        params.put("gradeid", String.valueOf(shopGradeDataList.get(mSelectedItem).gradeid));
        Log.d("debug", "gradeid --> " + params.get("gradeid"));
        params.put("userid", PreferenceUtils.getPrefString(ctx, "userId", ""));
        Log.d("debug", "userid --> " + params.get("userid"));
        AsyncHttpUtils.loadData(ctx, "http://api.shop.example:30153/auction_v1/checkdeposit", params, new ValidateCallback() {

            @Override
            public void success(String respinse) {
                PayShopMoneyResult psr = null;
                try {
                    // A parse failure leaves psr null, so no dialog appears and the confirm button
                    // stays disabled.
                    psr = TempData.getGson().fromJson(respinse, PayShopMoneyResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // psr.success is not checked here. Any response that parses shows its message and
                    // ends the activity with RESULT_OK once that dialog is dismissed.
                    if(psr != null) {
                        new android.support.v7.app.AlertDialog.Builder(ctx).setMessage(psr.msg).setPositiveButton("确认", null)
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
            public void failure(String errorString) {
                // Re-enables the button so the user can retry, then shows the error text passed to
                // the callback.
                btnConfirm.setEnabled(true);
                new android.support.v7.app.AlertDialog.Builder(ctx).setMessage(errorString).setPositiveButton("确认", null).show();

            }

            // Nothing is done here, so the confirm button remains disabled after this callback.
            @Override
            public void loginInvalid(String reLogin) {

            }
        });
    }

    /**
     * Gson target for the deposit response; only msg is read.
     */
    class PayShopMoneyResult {
        String msg;
        boolean success;
    }
}
