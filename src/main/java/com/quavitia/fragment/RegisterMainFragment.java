/*
 * Runs the phone sign-up screen, which has phone, password and SMS-code fields and an agreement
 * checkbox that starts ticked. Three NewWatcher instances keep a shared count of non-empty fields
 * and enable the confirm button only when all three have text. Tapping send-code checks the
 * number, starts a 60-second countdown on the main Handler and requests the code. Tapping confirm
 * rechecks the checkbox and the fields, shows a progress dialog and posts the registration,
 * finishing the activity on success. The agreement text comes from a raw resource and opens in a
 * dialog from a link in the caption.
 */
package com.quavitia.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitia.R;
import com.quavitia.entity.EdtCheckEntity;
import com.quavitia.protocol.BaseProtocol;
import com.quavitia.protocol.SMSCodeProtocol;
import com.quavitia.util.DataSource;
import com.quavitia.util.HtmlHelper;
import com.quavitia.util.MyTextWatcher;
import com.quavitia.util.RegexUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.tencent.android.tpush.XGPushConfig;

import java.util.HashMap;

public class RegisterMainFragment extends BaseFragment {
    private EditText phoneEdit;
    private EditText pwdEdit;
    private EditText codeEdit;
    private ImageView confirmBtn;
    private TextView timeTv;
    private TextView tvSpannable;
    private ImageView sendCodeImg;
    private ImageView checkBox;
    private AlertDialog dialog;
    /**
     * Follows the tick shown on the checkbox image; the confirm handler returns early while this
     * is false.
     */
    private boolean isChecked = true;

    private String verifyCode;
    private String seqenceId;

    private String udid;
    private Handler handler = new Handler();
    /**
     * Seconds left in the resend countdown; runnable decrements it and resets it to 60 when it
     * finishes.
     */
    private int time = 60;
    /**
     * Each run shows the current value, decrements it and reposts itself one second later.
     * Starting from 60, it shows 60s down to 1s, and the run that sees 0 restores the send-code
     * image, so the button comes back after about 60 seconds.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (time == 0) {
                handler.removeCallbacks(this);
                time = 60;
                timeTv.setVisibility(View.GONE);
                sendCodeImg.setVisibility(View.VISIBLE);
            } else {
                timeTv.setText(time + "s");
                time--;
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        phoneEdit = (EditText) view.findViewById(R.id.phone_edit);
        // Each field gets its own watcher, so each keeps its own counted flag, while all three
        // share EdtCheckEntity.checkNum.
        phoneEdit.addTextChangedListener(new NewWatcher());
        pwdEdit = (EditText) view.findViewById(R.id.pwd_edit);
        pwdEdit.addTextChangedListener(new NewWatcher());
        codeEdit = (EditText) view.findViewById(R.id.code_edit);
        confirmBtn = (ImageView) view.findViewById(R.id.confirm_btn);
        codeEdit.addTextChangedListener(new NewWatcher());
        timeTv = (TextView) view.findViewById(R.id.time_textview);
        tvSpannable = (TextView) view.findViewById(R.id.tv_spannable);
        // Spans only receive taps when LinkMovementMethod is set; without it, the ClickableSpan
        // would never fire.
        tvSpannable.setText(getClickableSpan());
        tvSpannable.setMovementMethod(LinkMovementMethod.getInstance());
        sendCodeImg = (ImageView) view.findViewById(R.id.send_code_img);
        checkBox = (ImageView) view.findViewById(R.id.iv_checkbox);
        //协议
        isChecked = true;
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChecked = !isChecked;
                if (isChecked) {
                    checkBox.setImageResource(R.drawable.ic_cb_checked);
                } else {
                    checkBox.setImageResource(R.drawable.ic_cb_unchecked);
                }
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //注册接口
                if (!isChecked || !validate()) {
                    return;
                }
                dialogShow();
                register();
            }
        });
        //注册协议
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_market_agreement, null);
        contentView.findViewById(R.id.title).setVisibility(View.VISIBLE);
        TextView tvAgreement = (TextView) contentView.findViewById(R.id.tv_agreement);
        // Reads the whole raw agreement resource as one string and renders it as HTML in the
        // dialog body.
        String eula = DataSource.getString(DataSource.getRawInputStream(getContext(), R.raw.qt_app));
        tvAgreement.setText(HtmlHelper.fromHtml(eula));
        contentView.findViewById(R.id.btn_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Built once and kept in dialog so that the caption link and the close button show and
        // dismiss the same instance.
        dialog = builder.setView(contentView).create();
        return view;
    }

    private SpannableString getClickableSpan(){
        // Indices 7 to 17 cover the bracketed title, which is the last ten characters of this
        // 17-character string, so the underline, the click handler and the colour all apply to the
        // title only.
        SpannableString spanStr = new SpannableString("我已阅读并同意《简书信息服务协议》");
        //设置下划线文字
        spanStr.setSpan(new UnderlineSpan(), 7, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置文字的单击事件
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                dialog.show();
                // The window size is set after show(), once the dialog window exists; 300 by 500
                // are pixel values.
                dialog.getWindow().setLayout(300, 500);
            }
        }, 7, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置文字的前景色
        spanStr.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0xbb, 0x81, 0xcd)), 7, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        udid = XGPushConfig.getToken(getActivity());
        sendCodeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                        ToastUtils.showShortToast(getActivity(), "请输入手机号!");
                    } else {
                        // The countdown and the request start only when the trimmed number passes
                        // RegexUtils.isRealMobile; an empty number and a malformed number get
                        // different toasts.
                        if (RegexUtils.isRealMobile(phoneEdit.getText().toString().trim(
                        ))) {
                            // Hiding the send-code image for the length of the countdown prevents
                            // a second request until runnable restores it.
                            sendCodeImg.setVisibility(View.GONE);
                            timeTv.setVisibility(View.VISIBLE);
                            handler.post(runnable);
                            sendCode();
                        } else {
                            ToastUtils.showLongToast(getContext(), "您输入的手机号格式不对");
                        }
                    }
                }
            }
        });
    }

    /**
     * Confirm rechecks the fields because the button's enabled state comes from the shared
     * counter, not from the current text. Unlike the send-code check, the text is not trimmed
     * here, so a field of spaces passes.
     */
    private boolean validate() {
        return getActivity() != null && !TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(pwdEdit.getText().toString()) &&
                !TextUtils.isEmpty(codeEdit.getText().toString());
    }

    private void sendCode() {
        if (getActivity() != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("phoneNumber", phoneEdit.getText().toString());
            map.put("type", "1");
            String url = String.format("http://app-server.example:30154/user/verificationCode");
            AsyncHttpUtils.loadData(getActivity(), url, map, new ValidateCallback() {
                @Override
                public void success(String content) {
                    if (getActivity() != null) {
                        BaseProtocol smsCodeProtocol = null;
                        try {
                            smsCodeProtocol = TempData.getGson().fromJson(content, SMSCodeProtocol.class);
                        } catch (Exception e) {
                            smsCodeProtocol = null;
                        } finally {
                            // A response that parses but has no msg is routed through failure, so
                            // the user sees a parse-error toast instead of nothing.
                            if (smsCodeProtocol != null && smsCodeProtocol.msg != null) {
                                ToastUtils.showShortToast(getActivity(), smsCodeProtocol.msg);
                            } else {
                                failure("数据解析出错...");
                            }
                        }
                    }
                }

                @Override
                public void failure(String message) {
                    if (getActivity() != null) {
                        ToastUtils.showShortToast(getActivity(), message);
                    }
                }

                @Override
                public void loginInvalid(String message) {

                }
            });
        }
    }

    /**
     * Sends the raw field texts along with a push token read at call time. The dialogShow call
     * made before this is matched by dialogDismiss in both success and failure.
     */
    private void register() {
        HashMap<String, String> params = new HashMap<String, String>();
        String token = XGPushConfig.getToken(getContext());
        params.put("passWord", pwdEdit.getText().toString());
        params.put("phoneNumber", phoneEdit.getText().toString());
        params.put("platform", "Android");
        params.put("token", token);
        params.put("registerSource", "1");
        params.put("invitation", " ");
        params.put("code", codeEdit.getText().toString());
        String url = String.format("http://app-server.example:30154/user/register");
        AsyncHttpUtils.loadData(getActivity(), url, params, new ValidateCallback() {
            @Override
            public void success(String content) {
                if (getActivity() != null) {
                    dialogDismiss();
                    ToastUtils.showShortToast(getActivity(), "注册成功");
                    // Closing the host activity on success takes the user back off the
                    // registration screen.
                    getActivity().finish();
                }
            }

            @Override
            public void failure(String message) {
                if (getActivity() != null) {
                    dialogDismiss();
                    ToastUtils.showShortToast(getActivity(), message);
                }
            }

            @Override
            public void loginInvalid(String message) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending countdown ticks so runnable does not touch views after the fragment is
        // destroyed.
        handler.removeCallbacks(runnable);
    }

    /**
     * Adds a field to EdtCheckEntity.checkNum once when it gains text and removes it when it
     * becomes empty. The button turns on when the count reaches 3 and off when it drops below 3.
     */
    public class NewWatcher extends MyTextWatcher {
        private boolean check = false;
        /**
         * True while this field is not yet counted. It is cleared when the field is counted and
         * set again when the field is emptied, so typing more characters does not add to the count
         * again.
         */
        private boolean check_ = true;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, typing into the phone, password and code fields in turn moves the count
            // to 1, 2 and 3 and enables the button. Deleting all of the code text brings the count
            // back to 2 and disables it.
            if (s.length() > 0) {
                check = true;
            } else if (s.length() == 0) {
                check_ = true;
                check = false;
            }
            if (check) {
                if (check_) {
                    EdtCheckEntity.checkNum++;
                    check_ = false;
                    if (EdtCheckEntity.checkNum == 3) {
                        confirmBtn.setEnabled(true);
                        confirmBtn.setBackgroundResource(R.drawable.regist_on);
                    }
                }
            } else {
                EdtCheckEntity.checkNum--;
                if (EdtCheckEntity.checkNum < 3) {
                    confirmBtn.setEnabled(false);
                    confirmBtn.setBackgroundResource(R.drawable.regist_off);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
