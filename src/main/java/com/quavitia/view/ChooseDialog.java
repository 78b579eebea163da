/*
 * Shows a titled single-choice list in an AlertDialog, where an icon marks one row as selected.
 * ChooseBuilder inflates the dialog layout and keeps the entries in a list that an adapter reads.
 * It also tracks the marked row in choosePosition, and the setters fill that state before create()
 * builds the dialog. A row tap moves the mark, passes the tap to the caller's listener and then
 * closes the dialog. That close only happens once create() has stored the dialog, so create() must
 * run before the list can be tapped.
 */
package com.quavitia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitia.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseDialog extends AlertDialog {

    protected ChooseDialog(Context context) {
        super(context);
    }

    /**
     * 选择对话框
     *
     */
    public static class ChooseBuilder {

        private AlertDialog.Builder builder;
        private AlertDialog alertDialog;
        private TextView titleTextView;
        private ListView chooseListView;
        private List<String> data;
        private BaseAdapter adapter;
        /**
         * Index of the row drawn with the selected icon. The value -1 matches no position, so no
         * row is marked until the setter or a tap changes it.
         */
        private int choosePosition = -1;

        public ChooseBuilder(final Context context) {
            builder = new AlertDialog.Builder(context);
            View view = View.inflate(context, R.layout.dialog_choose, null);
            builder.setView(view);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            chooseListView = (ListView) view.findViewById(R.id.lv_choose);
            data = new ArrayList<>();
            // The adapter reads data and choosePosition each time it draws, so later changes to
            // either appear when the list redraws its rows.
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return data.size();
                }

                @Override
                public Object getItem(int position) {
                    return data.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder viewholder;
                    // Rows are recycled: a row is inflated only when the list offers no old view,
                    // and its two child views are cached in a holder on the tag so reused rows
                    // skip the lookups.
                    if (convertView == null) {
                        convertView = View.inflate(context, R.layout.item_choose, null);
                        viewholder = new ViewHolder();
                        viewholder.chooseTextView = (TextView) convertView.findViewById(R.id.tv_choose);
                        viewholder.chooseImageView = (ImageView) convertView.findViewById(R.id.iv_choose);
                        convertView.setTag(viewholder);
                    } else {
                        viewholder = (ViewHolder) convertView.getTag();
                    }
                    viewholder.chooseTextView.setText(data.get(position));
                    // Example: with choosePosition 2, the third row gets single_topic and every
                    // other row gets single_topic_default.
                    viewholder.chooseImageView.setImageResource(choosePosition == position ? R.drawable.single_topic : R.drawable.single_topic_default);
                    return convertView;
                }

                class ViewHolder {
                    public TextView chooseTextView;
                    public ImageView chooseImageView;
                }
            };
            chooseListView.setAdapter(adapter);
        }

        /**
         * Copies the array into the backing list and replaces any earlier entries; the adapter is
         * not notified here.
         */
        public ChooseBuilder setData(String[] data) {
            this.data.clear();
            for (String str : data) {
                this.data.add(str);
            }
            return this;
        }

        public ChooseBuilder setData(List<String> data) {
            this.data.clear();
            this.data.addAll(data);
            return this;
        }

        public ChooseBuilder setTitle(String title) {
            // The title is applied only when the inflated layout contains titleTextView.
            if (titleTextView != null) {
                titleTextView.setText(title);
            }
            return this;
        }


        /**
         * Only stores the index, and it takes effect when the rows are next drawn, for example on
         * first display.
         */
        public ChooseBuilder setChoosePosition(int choosePosition) {
            this.choosePosition = choosePosition;
            return this;
        }

        public ChooseBuilder setOnItemClickListener(final AdapterView.OnItemClickListener l) {
            if (chooseListView != null) {
                chooseListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // The mark moves and the list redraws before the caller's listener
                                // runs, and the dialog is dismissed only after that listener
                                // returns.
                                choosePosition = position;
                                adapter.notifyDataSetChanged();
                                l.onItemClick(parent, view, position, id);
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        });
            }
            return this;
        }

        /**
         * Stores the created dialog so the item-click handler can dismiss it. A second call
         * replaces the stored dialog with a new one from the same builder.
         */
        public AlertDialog create() {
            alertDialog = builder.create();
            return alertDialog;
        }
    }
}
