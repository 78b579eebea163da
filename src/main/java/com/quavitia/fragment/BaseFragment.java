/*
 * Base for every fragment: registers it on the default EventBus for its whole lifetime and
 * forwards the loading-dialog calls to the hosting activity. The dialog is not owned here; the
 * hosting BaseActivity's single progress dialog is shown and dismissed.
 */
package com.quavitia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quavitia.BaseActivity;

import org.simple.eventbus.EventBus;

/**
 * 说明：所有 Fragment 的基类。注册 EventBus，加载对话框交给所在的界面。
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate so their @Subscriber methods are registered, and
        // super.onDestroy so they are unregistered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void dialogShow() {
        // False when the host is not a BaseActivity or when the fragment is detached and
        // getActivity is null, so the call then does nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dialogShow();
        }
    }

    public void dialogDismiss() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dialogDismiss();
        }
    }
}
