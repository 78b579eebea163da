/*
 * Builds an "about us" screen whose rows each get a click handler in initViews. The agreement row
 * shows a dialog with HTML read from a raw resource. The phone and email rows hand off to the
 * dialer and a mail app, and the website row opens an in-app web view. The update row delegates to
 * the Beta upgrade library. checkVersion takes a separate route: it reads the installed version
 * name, sends it as JSON to a compare endpoint, and toasts when the response carries a result. The
 * dialog field is shared between the agreement handler and the button inside that dialog's content
 * view.
 */
package com.quavitia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavitia.util.DataSource;
import com.quavitia.util.HtmlHelper;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.WebViewActivity;
import com.tencent.bugly.beta.Beta;

import java.util.HashMap;

/**
 * 关于我们，点击事件：
 * 市场协议
 * 拨打电话
 * 邮箱
 * 官方网站
 * 检测更新
 */
public class AboutActivity extends BaseActivity {

    /**
     * Holds the latest agreement dialog so the button inside its content view can dismiss it. It
     * is assigned before show(), so that button cannot be pressed while this is null.
     */
    private AlertDialog dialog;
    /**
     * Created lazily on the first checkVersion call and reused afterwards. Its version field is
     * overwritten on every call.
     */
    private DataModel dataModel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("关于我们");
        
        //市场协议
        findViewById(R.id.agreement_layout).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //市场协议
                View contentView = getLayoutInflater().inflate(R.layout.item_market_agreement, null);
                contentView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                TextView tvAgreement = (TextView) contentView.findViewById(R.id.tv_agreement);
                // Reads the whole raw resource into one string, which is then treated as HTML
                // markup rather than plain text.
                String eula = DataSource.getString(DataSource.getRawInputStream(AboutActivity.this, R.raw.qt_app));
                tvAgreement.setText(HtmlHelper.fromHtml(eula));
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                
                contentView.findViewById(R.id.btn_agreement).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Uses the activity field rather than a local, because the dialog does not
                        // exist yet when this listener is created.
                        dialog.dismiss();
                    }
                });
                dialog = builder.setView(contentView).create();
                dialog.show();
                // Called after show() so the size is applied to the window that now exists.
                // Window.setLayout takes pixels, not density-independent units.
                dialog.getWindow().setLayout(300, 500);
            }
        });
        
        //拨打电话
        findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                builder.setTitle("拨打萌宠社客服电话");
                builder.setMessage("021-55501234");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call, so no call permission is needed.
                        Intent intent = new Intent();  
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + "021-55501234"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // If no app handles the intent, the exception is only logged and the
                            // user sees nothing.
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });
        
        //邮箱
        findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("mailto:service@pets.example");
                  // SENDTO with a mailto URI limits the matching apps to those that handle email
                  // addresses.
                  Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                  try {
                      startActivity(it);
                  } catch (ActivityNotFoundException e) {
                      e.printStackTrace();
                  }
            }
        });
        
        //官方网站
        findViewById(R.id.websit_layout).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                // The site address is passed under the "url" extra without a scheme.
                intent.putExtra("url", "www.pets.example");
                startActivity(intent);
            }
        });
        
        //检测更新
        findViewById(R.id.check_layout).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The update check is handed entirely to the Beta library; this screen adds no
                // feedback of its own.
                Beta.checkUpgrade();
                
            }
        });
        
        TextView versionTextView = (TextView) findViewById(R.id.version_textview);
        // The label shows a fixed string, not the value getVersionName would read from the
        // package.
        versionTextView.setText("萌宠社: v2.1.3");
    }
    
    /**
     * Looks up this app's own PackageInfo with no extra flags and returns its versionName. A
     * lookup failure propagates to the caller as an Exception.
     */
    private String getVersionName() throws Exception{
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }

    /**
     * Sends the installed version to the server and toasts on success. If getVersionName throws,
     * the catch below is reached before any request is built, so nothing is sent.
     */
    public void checkVersion(){
        if (dataModel == null) {
            dataModel = new DataModel();
        }
        
        try {
            dataModel.version = getVersionName();
        
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // Gson serializes the model as an object holding one "version" field, sent under the
            // "data" key.
            hashMap.put("data", TempData.getGson().toJson(dataModel));
            AsyncHttpUtils.loadData(this, "http://api.pets.example:30154/compareVersion.action", hashMap, new ValidateCallback() {
                
                @Override
                public void loginInvalid(String content) {
                    
                }
                
                @Override
                public void failure(String msg) {
                    
                }
                
                @Override
                public void success(String content) {
                    CompareResult compareResult = TempData.getGson().fromJson(content, CompareResult.class);
                    if (compareResult != null) {
                        // Any non-null result triggers the up-to-date toast; its value is not
                        // inspected. Failure and invalid-login callbacks stay silent.
                        if (compareResult.result != null) {
                            ToastUtils.showLongToast(AboutActivity.this, "恭喜您，现在使用的是最新版本");
                        }
                    }
                }
            });
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Gson maps the response keys result, code and msg onto these fields by name; only result is
     * read.
     */
    class CompareResult{
        String result;
        String code;
        String msg;
    }
    
    class DataModel{
        String version;
    }
}
