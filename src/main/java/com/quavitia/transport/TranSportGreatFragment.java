/*
 * Lists the user's waybills fetched from the server and routes each row to a screen or action by
 * its status code. On every onResume it requests the list with status "9", parses the JSON with
 * Gson, and refills one list instance shared with the adapter. It then shows or hides an
 * empty-state text. Rows with status 7 or 8 open TranSportSignActivity, and their left button
 * confirms the bill through a second request that reloads the list. Status 9 rows open
 * TranSportDetailsActivity, and their left button starts payment.
 */
package com.quavitia.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TranSportGreatFragment extends Fragment {

    private ListView listview;
    private TextView tv_center;
    /**
     * Backing data for the adapter. It must stay the same object the adapter holds, so updates use
     * clear and addAll rather than reassignment.
     */
    private List<TranSportEntity> list = new ArrayList<>();
    private InnerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transport_list, container, false);
        initview(view);
        return view;
    }

    private void initview(View view) {
        listview = (ListView) view.findViewById(R.id.ts_lv);
        tv_center = (TextView) view.findViewById(R.id.tv_center);
        // This reassignment happens before the adapter is built, so the field and InnerAdapter
        // still share one instance. A later reassignment would detach the adapter from the data.
        list = new ArrayList<>();
        adapter = new InnerAdapter(list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Status picks the destination: 7 or 8 opens the signing screen, 9 the details
                // screen, and any other status ignores the tap. The entity travels whole as the
                // Serializable extra "entity".
                TranSportEntity entity = list.get(position);
                Intent intent;
                if (entity.status == 8 || entity.status == 7) {
                    intent = new Intent(getActivity(), TranSportSignActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                } else if (entity.status == 9) {
                    intent = new Intent(getActivity(), TranSportDetailsActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume refreshes the rows each time the fragment comes back to the
        // foreground, for example after returning from a screen it launched.
        getMyPublishList();
    }


    private void getMyPublishList() {
        HashMap<String, String> hsmp = new HashMap<String, String>();
        // Request filter is the user id from preferences plus a fixed status of "9".
        hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        hsmp.put("status", "9");
        AsyncHttpUtils.loadData(getContext(),
                "http://www.shipping-api.example:30153/Shipping_V1/mybill",
                hsmp,
                new ValidateCallback() {
                    // Login and request failures are ignored, so whatever rows were shown before
                    // stay on screen.
                    @Override
                    public void loginInvalid(String message) {
                    }

                    @Override
                    public void failure(String message) {
                    }

                    @Override
                    public void success(String content) {
                        // Gson maps the top-level data, message and success keys onto
                        // MyPublishListModel. A null model or null data leaves the current rows
                        // unchanged.
                        MyPublishListModel model = TempData.getGson().fromJson(content, MyPublishListModel.class);
                        if (model != null) {
                            if (model.data != null) {
                                // Refilling in place keeps the adapter's reference valid before
                                // notifyDataSetChanged redraws the rows.
                                list.clear();
                                list.addAll(model.data);
                                adapter.notifyDataSetChanged();
                                // The empty-state text appears only after a successful response
                                // whose data array is empty. It is hidden whenever at least one
                                // row arrives.
                                if (list.size() != 0) {
                                    tv_center.setVisibility(View.GONE);
                                } else {
                                    tv_center.setText("空空如也~\n若您需要托运宠物请你返回上一级点击发起申请");
                                    tv_center.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });


    }

    /**
     * Shape of the list response that Gson fills; only data is read.
     */
    class MyPublishListModel {
        List<TranSportEntity> data;
        String message;
        boolean success;
    }

    /**
     * Row views looked up once per inflated row and attached to it with setTag.
     */
    class ViewHolder {
        ImageView iv;
        TextView tv_title;
        TextView tv_content;
        TextView tv_left;
        TextView tv_right;
    }

    /**
     * Adapter over the fragment's shared list. It keeps the reference it was given, so it sees
     * every clear and addAll made on that list.
     */
    class InnerAdapter extends BaseAdapter {

        private List<TranSportEntity> list;
        private LayoutInflater mInflater;

        public InnerAdapter(List<TranSportEntity> list) {
            this.list = list;
            mInflater = LayoutInflater.from(getContext());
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
            // Ids are simply positions, so they change whenever a reload reorders the rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = null; // 各状态的行布局不同，旧行不复用，每次按状态新建
            final TranSportEntity entity = list.get(position);
            int type = entity.status;
            Log.e("status", type + "");
            ViewHolder holder;
            if (convertView == null) {
                // Status 7 or 8 gets the in-transit row layout; every other status, 9 included,
                // gets the sign layout. Both branches look up the same ids, so one ViewHolder type
                // covers either layout.
                if (entity.status == 8 || entity.status == 7) {
                    convertView = mInflater.inflate(R.layout.transport_item_intransit, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else {
                    convertView = mInflater.inflate(R.layout.transport_item_sign, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // bind the row data for both new and recycled views
            if (entity.status == 8 || entity.status == 7) {
                // A fresh listener is set on every bind so the captured entity and position always
                // match the row being drawn. For status 7 or 8 it confirms the bill.
                holder.tv_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish(entity.billid, position);
                    }
                });
            } else if (entity.status == 9) {
                // Status 9 rows start payment instead; this method gives rows with any other
                // status no left-button listener.
                holder.tv_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pay(entity.billid, position);
                    }
                });
            }
            // An empty or null picture URL skips the loader, so the newly inflated row keeps the
            // image its layout provides.
            if (!TextUtils.isEmpty(entity.pic)) {
                ImageLoader.getInstance().displayImage(entity.pic, holder.iv, TempData.getUserHeadDisplayImageOptions());
            }

            holder.tv_title.setText("订单编号：" + entity.billid);
            // The fee line is written only for status 5. For other statuses the content view keeps
            // whatever text its layout has.
            if (entity.status == 5) {
                holder.tv_content.setText("需支付运费：￥" + entity.fee);
            }
            Log.e("tv_title", holder.tv_title == null ? "null" : "not null");


            return convertView;
        }


    }

    /**
     * Opens the payment screen with the stored user id and the bill id. Unlike
     * TranSportConfirmActivity, it adds no "money" extra.
     */
    private void pay(String billid, int position) {
        Intent i = new Intent(getActivity(), TranSportPayActivity.class);
        i.putExtra("userid", PreferenceUtils.getPrefString(getActivity(), "userId", ""));
        i.putExtra("billid", billid);
        startActivity(i);
    }

    /**
     * Single-button message dialog, also used by finish to report success.
     */
    private void alertdialogfail(String massage, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(massage);
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    /**
     * Two-button dialog whose confirm button reloads the list.
     */
    private void alertdialoggreat(String massage, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(massage);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMyPublishList();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();

    }

    /**
     * The fragment's own method, not Activity.finish. It posts the stored user id and billid to
     * the finish endpoint and reports the outcome in a dialog.
     */
    private void finish(final String billid, int position) {
        HashMap<String, String> hsmp = new HashMap<String, String>();
        hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        hsmp.put("billid", billid);

        AsyncHttpUtils.loadData(getContext(),
                "http://www.shipping-api.example:30153/Shipping_V1/finishbill",
                hsmp,
                new ValidateCallback() {
                    @Override
                    public void loginInvalid(String message) {
                    }

                    @Override
                    public void failure(String message) {
                        // The server's failure message is shown as is, and the list is not
                        // reloaded.
                        alertdialogfail(message, getContext());
                    }

                    @Override
                    public void success(String content) {


                        // Requests the list again so the confirmed bill's new status reaches the
                        // rows, then shows the confirmation message.
                        getMyPublishList();
                        alertdialogfail("运单确认成功", getContext());
                    }
                });
    }
}
