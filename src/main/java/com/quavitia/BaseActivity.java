/*
 * Base screen for every activity in the app. onCreate registers each instance on the default
 * EventBus and onDestroy unregisters it, so a post tagged com.quavitia.closeAll reaches every live
 * screen and closes it. Screens that include the top bar call setTopTitle and setTopBackListener
 * after setContentView. One lazily created progress dialog is shared by dialogShow and
 * dialogDismiss; dialogShow(String) builds a separate message dialog each time.
 */
package com.quavitia;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 说明：所有界面的基类。顶部栏（layout/top_bar）的标题与返回、加载对话框，
 * 并把每个界面注册到 EventBus，退出登录（com.quavitia.closeAll）时关闭。
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Created on the first dialogShow() and reused afterwards; dialogDismiss and onDestroy only
     * ever touch this one dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate, or they never receive closeAll and onDestroy's
        // unregister has nothing to undo.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Dismisses the progress dialog before the window goes away, so a dialog left showing by a
        // subclass does not outlive the activity.
        dialogDismiss();
        super.onDestroy();
    }

    public void setTopTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.top_title);
        // Null when the current layout has no top bar, so the call is harmless on such screens.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTopTitle(int resId) {
        setTopTitle(getString(resId));
    }

    public void setTopBackListener() {
        // Only a view with id top_back gets the finish listener; without one the call does
        // nothing.
        View back = findViewById(R.id.top_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void dialogShow() {
        // Skips showing while the activity is finishing, since its window is about to be removed.
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("加载中...");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Repeated calls while loading do not stack dialogs; the same instance stays on screen
        // until dialogDismiss.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dialogShow(String message) {
        if (isFinishing()) {
            return;
        }
        // Each call creates a new, untracked dialog, so dialogDismiss and onDestroy do not close
        // it; the user closes it with the button or back.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setCancelable(true)
                .show();
    }

    public void dialogDismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread for any post with this tag; the event string is ignored and every
     * registered screen finishes.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.closeAll")
    public void closeAll(String event) {
        finish();
    }
}
