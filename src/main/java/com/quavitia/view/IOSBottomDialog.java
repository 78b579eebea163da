/*
 * Builds a dialog anchored at the bottom, entirely in code. Builder collects options in order, and
 * create turns each into a full-width row and then appends a cancel row. Rows sit on a light gray
 * LinearLayout with small top margins, so the gray shows through as dividers. Each row's click
 * listener captures its option array and its index, and that index becomes the position passed
 * back.
 */
package com.quavitia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavitia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：仿 iOS 的底部选项框：一行一个选项，最下面是“取消”。
 * 点选项时先关闭，再回调 onOptionClick(flag, 该选项按添加顺序的位置)。
 */
public class IOSBottomDialog extends Dialog {

    public interface OnOptionClickListener1 {
        void onOptionClick(int flag, int position);
    }

    /**
     * Private, so dialogs come only from Builder.create.
     */
    private IOSBottomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Each entry is {text, color resource, flag, listener}. create reads them by these indexes
         * and casts them, so the order and types here must match.
         */
        private final List<Object[]> options = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addOption(String text, int colorResId, OnOptionClickListener1 listener) {
            // Without a flag, the callback receives 0.
            return addOption(text, colorResId, 0, listener);
        }

        public Builder addOption(String text, int colorResId, int flag, OnOptionClickListener1 listener) {
            options.add(new Object[]{text, colorResId, flag, listener});
            return this;
        }

        public IOSBottomDialog create() {
            final IOSBottomDialog dialog = new IOSBottomDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(context.getResources().getColor(R.color.black_f2f2f2));
            for (int i = 0; i < options.size(); i++) {
                final Object[] option = options.get(i);
                final int position = i;
                // Option rows are 50 dp tall with a 1 dp top margin.
                TextView row = row((String) option[0], context.getResources().getColor((Integer) option[1]), 1);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ((OnOptionClickListener1) option[3]).onOptionClick((Integer) option[2], position);
                    }
                });
                root.addView(row);
            }
            // Cancel gets an 8 dp gap above it, wider than the gaps between options, and it only
            // dismisses.
            TextView cancel = row("取消", context.getResources().getColor(R.color.black_333333), 8);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            root.addView(cancel);
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            // The transparent window background and MATCH_PARENT width let the rows span the
            // screen edge to edge at the bottom, without the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        private TextView row(String text, int color, int marginTopDp) {
            float density = context.getResources().getDisplayMetrics().density;
            TextView row = new TextView(context);
            row.setText(text);
            row.setTextColor(color);
            row.setTextSize(17);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density));
            // Margins scale by density and are truncated: 1 dp at density 1.5 gives 1 px, and 8 dp
            // gives 12 px.
            lp.topMargin = (int) (marginTopDp * density);
            row.setLayoutParams(lp);
            return row;
        }
    }
}
