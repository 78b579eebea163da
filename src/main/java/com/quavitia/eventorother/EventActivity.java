/*
 * Shows an invitation web page for the stored user id and lets script on that page start a share.
 * init must run before the settings calls because it assigns webView; it also reads the user id
 * that both the page URL and the shared link carry. AndroidToast is exposed to page scripts under
 * the name "Hide".
 */
package com.quavitia.eventorother;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ShareHelper;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class EventActivity extends BaseActivity {

    private WebView webView;
    String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        init();
        WebSettings localWebSettings = this.webView.getSettings();
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setDefaultTextEncodingName("UTF-8");
        webView.addJavascriptInterface(new AndroidToast(), "Hide");
    }

    private void init() {
        // Read once at creation; share() reuses this field, so a later change to the stored id is
        // not seen until the activity is recreated.
        userid = PreferenceUtils.getPrefString(this,"userId","");
        webView= (WebView) findViewById(R.id.wv_event);
        webView.loadUrl("http://www.appserver.example:30151/invitation/activity?userID="+userid);
        Log.i("url","http://www.appserver.example:30151/invitation/activity?userID="+userid);
    }

    public class AndroidToast{

        @JavascriptInterface
        public void share() {
            String title="肆分宠";
            String content="【肆分宠】10万壕礼送新朋。";
            String url="http://www.appserver.example:30151/invitation/activity_info?userID="+userid;
            UMImage image = new UMImage(EventActivity.this, R.mipmap.icon_quarter);
            // Every listener callback is empty, so the outcome of the share is not reported
            // anywhere.
            ShareHelper.defaultShare(EventActivity.this, title, content, url, image, new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {

                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {

                }
            });
        }

    }
}
