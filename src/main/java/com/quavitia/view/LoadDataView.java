/*
 * Wraps a content view in a FrameLayout and adds a status overlay after it, so the overlay draws
 * on top. changeStatusView shows the overlay with a spinner and text, or with text alone, or hides
 * it for SUCCESS. The retry listener runs only while the spinner is hidden.
 */
package com.quavitia.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavitia.entity.ViewStatus;

/**
 * 说明：包住一块内容，按加载状态在内容上面显示“加载中”“加载失败，点击重试”“暂无数据”等提示。
 * 内容一直保留在里面，界面仍可以在内容里找到自己的控件。
 */
public class LoadDataView extends FrameLayout {
    private final View contentView;
    private final LinearLayout statusLayout;
    private final ProgressBar progressBar;
    private final TextView statusText;
    private OnClickListener errorListener;

    public LoadDataView(Context context, View content) {
        super(context);
        this.contentView = content;
        // Taking the content's layout params lets the wrapper fill the content's old slot in its
        // parent; the content itself is then stretched to fill the wrapper.
        if (content.getLayoutParams() != null) {
            setLayoutParams(content.getLayoutParams());
        }
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        statusLayout = new LinearLayout(context);
        statusLayout.setOrientation(LinearLayout.VERTICAL);
        statusLayout.setGravity(Gravity.CENTER);
        statusLayout.setBackgroundColor(Color.WHITE);
        // Clickable, so touches on the overlay never reach the content underneath.
        statusLayout.setClickable(true);
        progressBar = new ProgressBar(context);
        statusLayout.addView(progressBar);
        statusText = new TextView(context);
        statusText.setTextColor(0xff666666);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        // The padding is 24 raw pixels, not dp.
        statusText.setPadding(0, 24, 0, 0);
        statusLayout.addView(statusText);
        statusLayout.setVisibility(GONE);
        addView(statusLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while the spinner shows (START) are ignored; FAILURE, EMPTY and
                // NOTNETWORK all accept them.
                if (errorListener != null && progressBar.getVisibility() != VISIBLE) {
                    errorListener.onClick(v);
                }
            }
        });
    }

    public void setErrorListner(OnClickListener listener) {
        this.errorListener = listener;
    }

    public void changeStatusView(ViewStatus status) {
        switch (status) {
            case SUCCESS:
                statusLayout.setVisibility(GONE);
                // Only SUCCESS changes the content's visibility; the other states cover the
                // content without hiding it, so its views keep their state.
                contentView.setVisibility(VISIBLE);
                return;
            case START:
                show(true, "数据加载中...");
                break;
            case FAILURE:
                show(false, "获取数据失败，点击重试");
                break;
            case EMPTY:
                show(false, "暂无数据");
                break;
            case NOTNETWORK:
                show(false, "无网络访问，点击重试");
                break;
        }
    }

    private void show(boolean loading, String text) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        statusText.setText(text);
        statusLayout.setVisibility(VISIBLE);
    }
}
