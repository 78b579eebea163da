/*
 * Shows a panel of four post buttons that slides up from below the screen to its centre, and
 * routes each tap. The photo and video buttons open PickPetAlbumActivity with actionflag 1 or 2;
 * when that screen reports RESULT_OK this screen passes RESULT_OK on and closes, so the posting
 * flow unwinds back to its caller. The adopt and find buttons show a shared notice dialog, and the
 * close button finishes the screen.
 */
package com.quavitia.newpetcircle.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.QuarterApplication;
import com.quavitia.R;
import com.quavitia.newpetcircle.anim.Point;
import com.quavitia.newpetcircle.anim.PointEvaluator;
import com.quavitia.util.ScreenUtils;

public class PostActionActivity extends BaseActivity implements View.OnClickListener {

    private static final int PICK_PET_REQUEST_CODE = 100;
    private ImageView btnPostAdopt;
    private ImageView btnPostFind;
    private ImageView btnPostPhoto;
    private ImageView btnPostVideo;
    private TextView btnClose;
    private int width;
    private int height;
    private RelativeLayout btns;
    private Point point1;
    private Point point2;
    private Point currentPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_action);

        btns = (RelativeLayout) findViewById(R.id.btns);

        // Half of 180 dp in pixels; at a density of 2 this is 360 / 2 = 180 px. width and height
        // are always equal.
        width = ScreenUtils.dip2px(this, 180) / 2;
        height = ScreenUtils.dip2px(this, 180) / 2;

        // The start point sits height pixels below the bottom edge, so the panel, whose half-size
        // is width, starts with its top edge at the screen bottom and fully hidden; the end point
        // is the screen centre. Example: on a 1080x1920 screen with width 180 the centre moves
        // from (540, 2100) to (540, 960).
        point1 = new Point(getScreenWidth() / 2, getScreenHeight() + height);
        point2 = new Point(getScreenWidth() / 2, getScreenHeight() / 2);

        btnComeUp();

        btnPostAdopt = (ImageView) findViewById(R.id.btn_post_adopt);
        btnPostAdopt.setOnClickListener(this);
        btnPostFind = (ImageView) findViewById(R.id.btn_post_find);
        btnPostFind.setOnClickListener(this);
        btnPostPhoto = (ImageView) findViewById(R.id.btn_post_photo);
        btnPostPhoto.setOnClickListener(this);
        btnPostVideo = (ImageView) findViewById(R.id.btn_post_video);
        btnPostVideo.setOnClickListener(this);
        btnClose = (TextView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {

        QuarterApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // One intent is built for every tap, but only the photo and video cases use it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_post_adopt:
                showComingSoon();
                break;
            case R.id.btn_post_find:
                showComingSoon();
                break;
            case R.id.btn_post_photo:
                intent.setClass(this, PickPetAlbumActivity.class);
                intent.putExtra("actionflag", 1);
                startActivityForResult(intent, PICK_PET_REQUEST_CODE);
                break;
            case R.id.btn_post_video:
                intent.setClass(this, PickPetAlbumActivity.class);
                intent.putExtra("actionflag", 2);
                startActivityForResult(intent, PICK_PET_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the pet picker closes this screen; a cancelled pick returns to the
        // buttons.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_PET_REQUEST_CODE:
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built on first use and kept, so later taps show the same dialog again instead of building a
     * new one.
     */
    private AlertDialog alertDialog;

    private void showComingSoon() {
        if (alertDialog != null) {
            alertDialog.show();
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage("5月20号，爱心上线")
                    .setPositiveButton("确认", null)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Moves the panel's centre from point1 to point2 over 300 ms, with PointEvaluator producing
     * each in-between point. Each update calls layout directly on btns, placing a square of side 2
     * * width centred on the current point; with width 180 and a centre x of 540, left is 360 and
     * right is 720.
     */
    private void btnComeUp() {
        ValueAnimator valueAnim = ValueAnimator.ofObject(new PointEvaluator(), point1, point2);
        valueAnim.setDuration(300);
        valueAnim.start();
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentPoint = (Point) animation.getAnimatedValue();
                btns.layout(
                        (int) currentPoint.getX() - width,
                        (int) currentPoint.getY() - width,
                        (int) (currentPoint.getX() + width),
                        (int) (currentPoint.getY() + width));
            }
        });
    }

    /**
     * 获取屏幕宽度（px）
     */
    public int getScreenWidth() {
        // Returns the smaller dimension, so the value is the portrait width whatever the current
        // orientation.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int x = outMetrics.widthPixels;
        int y = outMetrics.heightPixels;
        return x > y ? y : x;
    }

    /**
     * 获取屏幕高度（px）
     */
    public int getScreenHeight() {
        // Returns the larger dimension, so the value is the portrait height in either orientation.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int x = outMetrics.widthPixels;
        int y = outMetrics.heightPixels;
        return x > y ? x : y;
    }

}
