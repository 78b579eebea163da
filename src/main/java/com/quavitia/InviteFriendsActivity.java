/*
 * Invitation screen with three parts. A top-right link opens InviteListActivity. The invite button
 * opens a share panel through ShareHelper with a fixed title, description, app icon and a share
 * link carrying the stored user id. A banner image is resized to match the screen width. All
 * wiring happens once in initView, after onCreate sets the layout.
 */
package com.quavitia;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ShareHelper;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class InviteFriendsActivity extends BaseActivity {
    private ImageView inviteImg;
    private TextView inviteBtn;
    LinearLayout ll;
    ScrollView sc;
    private TextView topRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        initView();
    }

    private void initView() {
        setTopBackListener();
        setTopTitle("邀请好友");
        ll = (LinearLayout) findViewById(R.id.linearLayout);
        sc = (ScrollView) findViewById(R.id.scrollView);
        topRight = (TextView) findViewById(R.id.top_right_textview);
        topRight.setText("我的邀请列表");
        topRight.setVisibility(View.VISIBLE);
        topRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InviteFriendsActivity.this,InviteListActivity.class));
            }
        });

        inviteBtn = (TextView) findViewById(R.id.invite_btn);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String app_title = "肆分宠";
                String content = "【肆分宠】是一款以宠物社交为主的社交App，为用户提供最优质的产品以及服务。";
                // The stored user id fills the %s query value; with no stored id the value is
                // empty.
                String shareUrl = String.format("http://www.server.example:30151/invitation/share?userid=%s",
                        PreferenceUtils.getPrefString(InviteFriendsActivity.this, "userId",""));
                UMImage image = new UMImage(v.getContext(), R.mipmap.icon_quarter);
                // All four listener callbacks are empty, so this screen reacts to no share
                // outcome.
                ShareHelper.defaultShare(InviteFriendsActivity.this, app_title, content, shareUrl, image, new UMShareListener() {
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
        });
        inviteImg = (ImageView) findViewById(R.id.invite_img);
        // Scale the image height to the screen width, keeping its aspect ratio
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
        // allocating pixels, so the drawable's size is read without loading the image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.drawable.image_invite_friend,options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Multiplying before dividing keeps integer precision. A 750x1334 image on a
        // 1080-pixel-wide screen gives 1080*1334/750 = 1920 pixels, after truncation.
        int height = width * imageHeight / imageWidth;
        // Only the height is set, so the view's width stays as the layout defines it.
        ViewGroup.LayoutParams params = inviteImg.getLayoutParams();
        params.height = height;
        inviteImg.setLayoutParams(params);
    }
}
