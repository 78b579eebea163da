/*
 * Lets a user set a new password for the phone number passed in as the "phoneNum" extra. The
 * confirm button runs validate, and only when it passes does resetPwd send the number and password
 * to the server; a response carrying a msg is shown, the credentials are saved to preferences and
 * MainActivity is brought to the top.
 */
package com.quavitia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.google.gson.JsonParseException;

import java.util.HashMap;

public class ResetPwdActivity extends BaseActivity {
    private EditText          pwdEdit, rePwdEdit;
    private ImageView         confirmBtn;
    private String            phoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        phoneNum = getIntent().getStringExtra("phoneNum");
        initView();
    }

    private void initView() {
        setTopBackListener();
        setTopTitle("找回密码");
        pwdEdit = (EditText) findViewById(R.id.pwd_edit);
        rePwdEdit = (EditText) findViewById(R.id.re_pwd_edit);
        confirmBtn = (ImageView) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( validate()){
                    resetPwd();
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast appears: empty first
     * field, empty second field, then mismatch; the comparison is on the exact, untrimmed text.
     */
    private boolean validate() {
        boolean isValidated = false;
        if(TextUtils.isEmpty(pwdEdit.getText().toString())){
            ToastUtils.showShortToast(this,"请输入密码!");
        }else if(TextUtils.isEmpty(rePwdEdit.getText().toString())){
            ToastUtils.showShortToast(this,"请再次输入密码!");
        }else if(!(rePwdEdit.getText().toString().equals(pwdEdit.getText().toString()))){
            ToastUtils.showShortToast(this,"两次输入密码不一致!");
        }else{
            isValidated=true;
        }
        return isValidated;
    }

    private void resetPwd() {
        HashMap<String,String> paramsMap = new HashMap<String , String>();
        paramsMap.put("phoneNumber",phoneNum);
        // The password is taken from the second field, which validate has already required to
        // equal the first.
        paramsMap.put("passWord", rePwdEdit.getText().toString().trim());
        String url = String.format("http://api.app.example:30154/user/modifyPassWord");
        AsyncHttpUtils.loadData(this, url, paramsMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String content) {
                ResultModel resultModel = null;
                try{
                    // A parse failure is turned into null, so the finally block skips every
                    // follow-up step.
                    resultModel = TempData.getGson().fromJson(content, ResultModel.class);
                }catch (JsonParseException e){
                    resultModel = null;
                }finally {
                    // Any response with a non-null msg counts as done here; code is not checked.
                    if(resultModel!=null&&resultModel.msg!=null){
                        ToastUtils.showLongToast(ResetPwdActivity.this, resultModel.msg);
                        PreferenceUtils.setPrefString(ResetPwdActivity.this, "phoneNumbre", phoneNum);
                        PreferenceUtils.setPrefString(ResetPwdActivity.this, "passWord", rePwdEdit.getText().toString());
                        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                        // MainActivity in the task so the user returns to it.
                        startActivity(new Intent(ResetPwdActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }


            }

            @Override
            public void failure(String msg) {

            }
        });

    }

    /**
     * Gson fills msg and code by matching JSON keys to these field names.
     */
    class ResultModel{
        String msg;
        String code;
    }
}
