/*
 * Shows the signed-in user's pet transport orders in a list and lets the user act on each order
 * according to its status. Every onResume posts the stored user id to the order-list endpoint. On
 * success the rows are copied into the shared list and a new InnerAdapter is set on the ListView.
 * InnerAdapter picks each row's layout and button actions from the entity's status, while tapping
 * a row opens an activity chosen by status. Cancel, confirm-arrival and delete each post the user
 * id and bill id to their own endpoint and, on success, reload the list the same way.
 */
package com.quavitia.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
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
import com.quavitia.fragment.BaseFragment;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TranSportAllFragment extends BaseFragment {
    private List<TranSportEntity> list = new ArrayList<>();
    private MyPublishListModel model;
    private ListView listview;
    private InnerAdapter adapter;
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Empty-state label: hidden when a load returns rows, and shown with a hint to start a new
     * request when a load returns none.
     */
    private TextView tv_center;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transport_list, container, false);
        initview(view);
        return view;
    }

    private void initview(View view) {
        tv_center = (TextView) view.findViewById(R.id.tv_center);
        listview = (ListView) view.findViewById(R.id.ts_lv);
        // Replaces the field's initial list. From here on, this same object is passed to every
        // InnerAdapter and read by the click listener, so refreshes must change it in place (clear
        // then addAll) rather than reassign it.
        list = new ArrayList<TranSportEntity>();
        adapter = new InnerAdapter(list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TranSportEntity entity = list.get(position);
                // Status picks the screen: 4 opens cancel, 7 or 8 sign, 9 details, 5 confirm, 0
                // untreated. Any other status, including -4 which still gets a visible row, opens
                // nothing. The whole entity goes in the "entity" extra, so TranSportEntity must be
                // Serializable or Parcelable for putExtra to accept it.
                if (entity.status == 4) {
                    Intent intent = new Intent(getActivity(), TranSportCancelActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                } else if (entity.status == 8 || entity.status == 7) {
                    Intent intent = new Intent(getActivity(), TranSportSignActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                } else if (entity.status == 9) {
                    Intent intent = new Intent(getActivity(), TranSportDetailsActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                } else if (entity.status == 5) {
                    Intent intent = new Intent(getActivity(), TranSportConfirmActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                } else if (entity.status == 0) {
                    Intent intent = new Intent(getActivity(), TranSportUntreatedActivity.class);
                    intent.putExtra("entity", entity);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Reloading here means the list refreshes every time the fragment becomes visible again,
        // including after returning from the activities opened above, so changes made there show
        // without a manual refresh.
        getMyPublishList();
        super.onResume();
    }

    /**
     * 获取 发布列表
     */
    private void getMyPublishList() {
        HashMap<String, String> hsmp = new HashMap<>();
        // Sends the userId stored in preferences (the given default applies if none is saved)
        // together with a fixed status value of "1".
        hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        hsmp.put("status", "1");
        AsyncHttpUtils.loadData(getContext(), "http://www.transport-api.example:30153/Shipping_V1/mybill", hsmp,
                new ValidateCallback() {
                    // Expired login and request failure are both ignored here; the list and the
                    // empty-state label keep whatever they showed before.
                    @Override
                    public void loginInvalid(String message) {

                    }

                    @Override
                    public void failure(String message) {

                    }

                    @Override
                    public void success(String content) {
                        MyPublishListModel model = TempData.getGson().fromJson(content, MyPublishListModel.class);
                        // A null model or a missing data array leaves everything untouched, so a
                        // malformed response neither clears the rows nor shows the empty message.
                        if (model != null && model.data != null) {
                            list.clear();
                            list.addAll(model.data);
                            // A fresh adapter over the same list is set instead of notifying the
                            // old one, which forces every visible row to be rebuilt from the new
                            // contents.
                            adapter = null;
                            adapter = new InnerAdapter(list);
                            listview.setAdapter(adapter);
                            if(list.size() !=0) {
                                tv_center.setVisibility(View.GONE);
                            }else {
                                tv_center.setText("空空如也~\n若您需要托运宠物请你返回上一级点击发起申请");
                                tv_center.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so getCount and getView always
     * reflect the fragment's current contents.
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
            // Position doubles as the id, so ids shift whenever a reload returns orders in a
            // different order or with some removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = null; // 各状态的行布局不同，旧行不复用，每次按状态新建
            // Layout and buttons depend on status: 4 uses the handle layout, 0 state0, -4 delete,
            // 7 and 8 in-transit, 9 sign, 5 pay.
            final TranSportEntity entity = list.get(position);
            int type = entity.status;
            Log.e("status", "" + type);
            ViewHolder holder;
            if (convertView == null) {
                if (entity.status == 4) {
                    convertView = mInflater.inflate(R.layout.transport_item_handle, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else if (entity.status == 0) {
                    convertView = mInflater.inflate(R.layout.transport_item_state0, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else if (entity.status == -4) {
                    convertView = mInflater.inflate(R.layout.transport_item_delete, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else if (entity.status == 7) {
                    convertView = mInflater.inflate(R.layout.transport_item_intransit, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    // Status 7 shares the in-transit layout with 8 but hides the left button, so
                    // confirming arrival can only be tapped on status 8 rows even though the
                    // listener below is attached for both.
                    holder.tv_left.setVisibility(View.GONE);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else if (entity.status == 8) {
                    convertView = mInflater.inflate(R.layout.transport_item_intransit, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else if (entity.status == 9) {
                    convertView = mInflater.inflate(R.layout.transport_item_sign, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else if (entity.status == 5) {
                    convertView = mInflater.inflate(R.layout.transport_item_pay, null);
                    holder = new ViewHolder();
                    holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.order);
                    holder.tv_content = (TextView) convertView.findViewById(R.id.state);
                    holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
                    holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
                    convertView.setTag(holder);
                } else {
                    // Any other status gets a bare empty View with no holder or tag, so it takes a
                    // slot in the list but shows nothing and skips all the setup below.
                    return new View(parent.getContext());
                }
                // Only status 5 wires both buttons; status 0 rows get no button listeners at all.
                // Every action except pay asks for confirmation in a dialog before sending a
                // request.
                if (entity.status == 4) {
                    holder.tv_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("提示");
                            builder.setMessage("是否取消订单");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // billid and position are captured when this row is built;
                                    // because rows are rebuilt on every getView, the captured
                                    // values always belong to the row on screen.
                                    cancle(entity.billid, position);
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.show();
                        }
                    });
                } else if (entity.status == 8 || entity.status == 7) {
                    holder.tv_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("提示");
                            builder.setMessage("请确认您托运的宠物已安全送达");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish(entity.billid, position);
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.show();
                        }
                    });
                } else if (entity.status == 9) {
                    holder.tv_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("提示");
                            builder.setMessage("是否删除订单");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete(entity.billid, position);
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.show();
                        }
                    });
                } else if (entity.status == -4) {
                    holder.tv_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("提示");
                            builder.setMessage("是否删除订单");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete(entity.billid, position);
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.show();
                        }
                    });
                } else if (entity.status == 5) {
                    holder.tv_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Pay skips the confirmation dialog and goes straight to the payment
                            // screen with the order's fee string.
                            pay(entity.billid, entity.fee);
                        }
                    });
                    // For unpaid orders the cancel action sits on the right button, whereas for
                    // status 4 it is on the left.
                    holder.tv_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("提示");
                            builder.setMessage("是否取消订单");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancle(entity.billid, position);
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.show();
                        }
                    });
                }
                // Without a picture URL the image view keeps whatever its layout defines.
                if (!TextUtils.isEmpty(entity.pic)) {
                    ImageLoader.getInstance().displayImage(entity.pic, holder.iv, TempData.getUserHeadDisplayImageOptions());
                }
                holder.tv_title.setText("订单编号：" + entity.billid);
                // Only unpaid orders have their content line overwritten with the fee; for example
                // a fee of "120" is shown after the freight-payable prefix as ￥120. Other statuses
                // keep the layout's own text.
                if (entity.status == 5) {
                    holder.tv_content.setText("需支付运费：￥" + entity.fee);
                }
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            TextView tv_title;
            TextView tv_content;
            TextView tv_left;
            TextView tv_right;
        }
    }

    /**
     * Gson target for the list response. Only data is read; message and success are parsed but not
     * checked by this code.
     */
    class MyPublishListModel {
        String message;
        boolean success;
        List<TranSportEntity> data;
    }

    /**
     * 删除订单
     */
    private void delete(String billid, final int position) {
        // The position argument is not used to drop the row locally; the list changes only through
        // the reload started on success.
        HashMap<String, String> hsmp = new HashMap<>();
        hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        hsmp.put("billid", billid);
        AsyncHttpUtils.loadData(getContext(), "http://www.transport-api.example:30153/Shipping_V1/delbill", hsmp,
                new ValidateCallback() {
                    @Override
                    public void loginInvalid(String message) {

                    }

                    @Override
                    public void failure(String message) {
                        // Server failure messages are shown in a plain one-button dialog, while an
                        // invalid login is silently ignored.
                        alertdialogfail(message, getContext());

                    }

                    @Override
                    public void success(String content) {
                        // The updated rows come from the reload's own success callback, which sets
                        // a new adapter; the notify here only redraws what the current adapter
                        // already holds.
                        getMyPublishList();
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * 取消订单
     */
    private void cancle(String billid, final int position) {
        // Called from both status 4 and status 5 rows. It sends the same request shape as delete,
        // but to the cancel endpoint.
        HashMap<String, String> hsmp = new HashMap<>();
        hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        hsmp.put("billid", billid);
        AsyncHttpUtils.loadData(getContext(), "http://www.transport-api.example:30153/Shipping_V1/cancelbill", hsmp,
                new ValidateCallback() {
                    @Override
                    public void loginInvalid(String message) {

                    }

                    @Override
                    public void failure(String message) {
                        // Same failure handling as delete: the message is shown in a dialog and
                        // the list is left as it was.
                        alertdialogfail(message, getContext());
                    }

                    @Override
                    public void success(String content) {
                        getMyPublishList();
                        adapter.notifyDataSetChanged();

                    }
                });
    }

    /**
     * Framework (not support-library) dialog with one button; dismissing it does nothing else, so
     * the list is not reloaded after a failure.
     */
    private void alertdialogfail(String massage, Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        //设置对话框标题
        builder.setTitle("提示");
        //设置对话框消息
        builder.setMessage(massage);
        //设置PositiveButton按钮
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    /**
     * Two-button variant: confirming reloads the order list, and the negative button just closes
     * the dialog.
     */
    private void alertdialoggreat(String massage, Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        //设置对话框标题
        builder.setTitle("提示");
        //设置对话框消息
        builder.setMessage(massage);
        //设置PositiveButton按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMyPublishList();
            }
        });
        //设置NegativeButton按钮
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 确认到达
     */
    private void finish(String billid, final int position) {
        HashMap<String, String> hsmp = new HashMap<>();
        hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        hsmp.put("billid", billid);
        // Reached only from the left button of in-transit rows. On success the reload redraws the
        // row with whatever status the server now returns, which in turn chooses its new layout
        // and actions.
        AsyncHttpUtils.loadData(getContext(), "http://www.transport-api.example:30153/Shipping_V1/finishbill", hsmp,
                new ValidateCallback() {
                    @Override
                    public void loginInvalid(String message) {
                    }

                    @Override
                    public void failure(String message) {
                        // Failure shows the server message; an expired login is ignored like
                        // everywhere else in this fragment.
                        alertdialogfail(message, getContext());
                    }

                    @Override
                    public void success(String content) {
                        getMyPublishList();
                        adapter.notifyDataSetChanged();

                    }
                });
    }

    /**
     * 去支付
     */
    private void pay(String billid, String money) {
        // Payment itself happens in TranSportPayActivity, which receives the user id, bill id and
        // fee. When the user returns, onResume reloads the list, so any status change made there
        // shows up.
        Intent i = new Intent(getActivity(), TranSportPayActivity.class);
        i.putExtra("userid", PreferenceUtils.getPrefString(getActivity(), "userId", ""));
        i.putExtra("billid", billid);
        i.putExtra("money", money);
        startActivity(i);
    }
}
