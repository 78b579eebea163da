/*
 * Signs a user in with phone number and password. After the confirm button finds both fields
 * non-blank, doLogin sends them to the login endpoint together with the platform name and the
 * device push token. When the response parses and carries data, the user id, phone number, typed
 * password and nickname are saved to preferences. MainActivity opens if a "tag" extra was
 * supplied, two EventBus events ask other screens to refresh, and the screen closes. Server
 * failures show their message in a dialog, and unparseable responses show a toast.
 */
package com.quavitia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitia.protocol.UserInfoProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.tencent.android.tpush.XGPushConfig;

import java.util.HashMap;

import org.simple.eventbus.EventBus;

public class LoginActivity extends BaseActivity {
    private EditText phoneEdit;
    private EditText pwdEdit;
    private TextView newUser;
    private TextView forgetPwd;
    private TextView confirmBtn;
    private TextView rightTextView;
    /**
     * Stays -1 when the intent has no "tag" extra. Any other value makes a successful login also
     * open MainActivity.
     */
    private int tag = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_login);
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        tag = getIntent().getIntExtra("tag", -1);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        pwdEdit = (EditText) findViewById(R.id.pwd_edit);

        confirmBtn = (TextView) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks use trimmed text, so a field of only spaces counts as empty and
                // stops here with a toast.
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    ToastUtils.showShortToast(LoginActivity.this,"请输入手机号码!");
                    return;
                }
                if (TextUtils.isEmpty(pwdEdit.getText().toString().trim())) {
                    ToastUtils.showShortToast(LoginActivity.this,"请输入密码!");
                    return;
                }
                //请求后台
                doLogin();
            }
        });

        newUser = (TextView) findViewById(R.id.new_user);
        newUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                // The new-user link and the forgotten-password link differ only in this extra: "1"
                // here, "2" below.
                intent.putExtra("state","1");
                startActivity(intent);
            }
        });
        forgetPwd = (TextView) findViewById(R.id.forget_pwd);
        forgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                intent.putExtra("state","2");
                startActivity(intent);
            }
        });
    }

    private void doLogin() {
        // Push token for this device, sent with the credentials in the login request.
        String token = XGPushConfig.getToken(getApplicationContext());
        HashMap<String,String> log = new HashMap<>();
        log.put("phoneNumber",phoneEdit.getText().toString().trim());
        log.put("passWord",pwdEdit.getText().toString().trim());
        log.put("platform","Android");
        log.put("token",token);
        // format has no arguments here, so the URL is used as written.
        String url  = String.format("http://www.server.example:30154/user/login");
        AsyncHttpUtils.loadData(this,url, log, new ValidateCallback() {
            @Override
            public void loginInvalid(String st) {

            }

            @Override
            public void failure(String msg) {
                // The server's failure text is shown unchanged. The dialog's button only dismisses
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(msg);
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }

            @Override
            public void success(String content) {
                UserInfoProtocol userInfoProtocol = null;
                // Any parse exception leaves userInfoProtocol null. The finally block then chooses
                // between saving the session and the error toast.
                try {
                    userInfoProtocol = TempData.getGson().fromJson(content,UserInfoProtocol.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if(userInfoProtocol != null && userInfoProtocol.data != null)
                    {
                        Log.i("msg", userInfoProtocol.msg);
                        PreferenceUtils.setPrefString(LoginActivity.this,"userId",userInfoProtocol.data.userId);
                        Log.i("user", userInfoProtocol.data.userId);
                        // The preference key is spelled "phoneNumbre", and readers of this value
                        // must use the same spelling.
                        PreferenceUtils.setPrefString(LoginActivity.this,"phoneNumbre",userInfoProtocol.data.phoneNumber);
                        // Saves the untrimmed field text, whereas the request sent the trimmed
                        // value.
                        PreferenceUtils.setPrefString(LoginActivity.this,"passWord",pwdEdit.getText().toString());
                        PreferenceUtils.setPrefString(LoginActivity.this,"nikeName",userInfoProtocol.data.nikeName);
                        if(tag != -1)
                        {
                            startActivity(new Intent(LoginActivity.this,MainActivity.class));
                        }
                        // Both events carry an empty-string payload and are delivered by tag, so
                        // these tag strings must match the subscribers' tags exactly.
                        EventBus.getDefault().post("", "com.quavitia.refrush_goods_details");
                        EventBus.getDefault().post("", "com.quavitia.refrush_shopcar_count");
                        // Runs after the optional startActivity, so the login screen closes
                        // whether or not MainActivity was opened.
                        finish();
                    }else{
                        ToastUtils.showShortToast(LoginActivity.this,"请求数据出错......");
                    }
                }
            }
        });
    }
}
