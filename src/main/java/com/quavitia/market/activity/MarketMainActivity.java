/*
 * Shows the market home screen, sizes its banner area to the background image's aspect ratio, and
 * opens the own-listings or category screens directly. The publish button starts a chain of
 * requests to the market server, each keyed by the userId stored in preferences: checkAgreement,
 * then agreement if the user must accept the EULA shown in the prebuilt dialog, then checkAuth,
 * which picks the publishing screen from the returned date field. The dialog built in initView is
 * kept in alertDialog so that checkAgreement can show it and agreement can dismiss it, so initView
 * must run before any button is tapped.
 */
package com.quavitia.market.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.DataSource;
import com.quavitia.util.HtmlHelper;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ScreenUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

public class MarketMainActivity extends BaseActivity {

    /**
     * Holds the activity itself so the anonymous listeners and callbacks can use it as a Context
     * without qualifying this.
     */
    private Context ctx = this;
    private RelativeLayout marketMainLayout;
    private RelativeLayout baseTopBar;
    private ImageView mine;
    private ImageView publish;
    private ImageView visit;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_main);
        initView();
    }

    private void initView() {
        setTopBackListener();
        setTopTitle("草市");
        // 弹出式对话框
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.item_market_agreement, null);
        TextView tvAgreement = (TextView) contentView.findViewById(R.id.tv_agreement);
        // The EULA text is read from a raw resource and rendered as HTML, and the accept button
        // inside the dialog triggers agreement().
        String eula = DataSource.getString(DataSource.getRawInputStream(ctx, R.raw.eula));
        tvAgreement.setText(HtmlHelper.fromHtml(eula));
        contentView.findViewById(R.id.btn_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreement();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The dialog is only built here, not shown; the failure path of checkAgreement is what
        // shows it.
        alertDialog = builder.setView(contentView).create();

        marketMainLayout = (RelativeLayout) findViewById(R.id.market_main_layout);
        baseTopBar = (RelativeLayout) findViewById(R.id.temprelativelayout);
        // An alpha of 200 out of 255 leaves the top bar's background partly see-through over the
        // banner.
        baseTopBar.getBackground().setAlpha(200);

        mine = (ImageView) findViewById(R.id.mine);
        publish = (ImageView) findViewById(R.id.publish);
        visit = (ImageView) findViewById(R.id.visit);

        mine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, MarketMineActivity.class));
            }
        });
        visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, MarketCategoryListActivity.class));
            }
        });
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAgreement();
            }
        });

        //根据bg的原始宽高比例计算高度
        ViewGroup.LayoutParams lp = marketMainLayout.getLayoutParams();
        // 获取当前图片的宽高比
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
        // allocates no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.market_main_bg, options);
        int bgHeight = options.outHeight;
        int bgWidth = options.outWidth;

        int widthPixels = ScreenUtils.getWidth(this);
        // Scales the image height to the screen width with integer arithmetic, e.g. a 750x1334
        // image on a 1080-pixel-wide screen gives 1334*1080/750 = 1920 (1920.96 truncated);
        // multiplying first keeps precision, but the product must fit in an int.
        int height = bgHeight * widthPixels / bgWidth;
        lp.width = widthPixels;
        lp.height = height;
        marketMainLayout.setLayoutParams(lp);
    }

    private void checkAgreement() {
        // With no stored userId the empty default leaves the path ending in an empty segment.
        String url = String.format("http://www.market.example:30153/auction_v1/agreementcheck/%s", PreferenceUtils.getPrefString(this, "userId", ""));
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
            }

            @Override
            public void failure(String msg) {
                // A failed check is treated as not yet agreed, so the EULA dialog appears and is
                // then sized to 300 by 500 pixels, with the size set after show.
                alertDialog.show();
                alertDialog.getWindow().setLayout(300, 500);
            }

            @Override
            public void success(String content) {
                AgreementModel model = null;
                try {
                    model = TempData.getGson().fromJson(content, AgreementModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because this test sits in finally, a parse exception leaves model null and
                    // the chain stops, while any response that parses goes on to checkAuth
                    // whatever its fields hold.
                    if (model != null) {
                        checkAuth();
                    }
                }
            }
        });
    }

    private void agreement() {
        String url = String.format("http://www.market.example:30153/auction_v1/agreement/%s", PreferenceUtils.getPrefString(this, "userId", ""));
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
            }

            @Override
            public void failure(String msg) {
                // The server's failure message appears in a separate confirmation dialog while the
                // EULA dialog stays open, so the user can press accept again.
                new android.support.v7.app.AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("确认", null).show();
            }

            @Override
            public void success(String content) {
                AgreementModel model = null;
                try {
                    model = TempData.getGson().fromJson(content, AgreementModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Only data equal to 1 counts as acceptance; a missing field leaves data at 0
                    // and the dialog stays up.
                    if (model != null && model.data == 1) {
                        alertDialog.dismiss();
                        checkAuth();
                    }
                }
            }
        });
    }

    private void checkAuth() {
        String url = String.format("http://www.market.example:30153/auction_v1/checkauth/%s", PreferenceUtils.getPrefString(this, "userId", ""));
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
            }

            @Override
            public void failure(String msg) {
            }

            @Override
            public void success(String content) {
                QualificationModel model = null;
                try {
                    model = TempData.getGson().fromJson(content, QualificationModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (model != null && model.date != null) {
                        // Any other non-null date is forwarded as the "date" extra to
                        // PublishQualificationActivity, and a null date or an unparseable body
                        // opens nothing.
                        if ("111".equals(model.date)) {
                            startActivity(new Intent(ctx, PublishAuctionDataActivity.class));
                        } else {
                            Intent intent = new Intent(ctx, PublishQualificationActivity.class);
                            intent.putExtra("date", model.date);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Gson targets for the JSON response bodies, so the field names must match the server's keys.
     */
    class QualificationModel {
        boolean success;
        String msg;
        String date;    //111代表允许发布
    }

    class AgreementModel {
        boolean success;
        String msg;
        int data = 0;
    }
}
