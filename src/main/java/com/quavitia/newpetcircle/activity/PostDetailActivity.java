/*
 * Shows one post's detail screen: every time the screen resumes it reloads the post and the first
 * page of its comments from the server. It then fills the header, the avatar strip, the like and
 * follow icons, and either a nine-image grid or a video player. More comments are paged in as the
 * list scrolls; the scroll listener and getComment's callbacks share pageIndex and isRefresh to do
 * this. The feed button depends on petType: 1 fetches the love-coin balance and opens a paged gift
 * popup built from the gift list loaded once in onCreate, while other values fetch donation totals
 * and open a donation popup. Presenters send like, comment, donate and gift requests and report
 * back through the view-interface callbacks.
 */
package com.quavitia.newpetcircle.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.granary.RechargeLoveActivity;
import com.quavitia.newpetcircle.adapter.CommentAdapter;
import com.quavitia.newpetcircle.adapter.GiftGridAdapter;
import com.quavitia.newpetcircle.adapter.GiftViewPagerAdapter;
import com.quavitia.newpetcircle.bean.CommentListModel;
import com.quavitia.newpetcircle.bean.GiftListModel;
import com.quavitia.newpetcircle.bean.PostDetailModel;
import com.quavitia.newpetcircle.presenter.DonatePresenter;
import com.quavitia.newpetcircle.presenter.PostOpPresenter;
import com.quavitia.newpetcircle.presenter.SendGiftPresenter;
import com.quavitia.newpetcircle.presenter.view.DonateView;
import com.quavitia.newpetcircle.presenter.view.PostOpView;
import com.quavitia.newpetcircle.presenter.view.SendGiftView;
import com.quavitia.newpetfile.PersonCenterNewActivity;
import com.quavitia.newpetfile.PersonDataNewActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ScreenUtils;
import com.quavitia.util.ShareHelper;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.CirclePageIndicator;
import com.quavitia.view.VMediaController;
import com.quavitia.view.VVideoView;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * desc: 详情页面
 */
public class PostDetailActivity extends BaseActivity implements PostOpView, View.OnClickListener, DonateView, SendGiftView {

    //handler机制，未使用
    private Handler mHandler;

    //视图控件
    private ImageView ivHead, iv_delete, iv_follow, iv_like, iv_share, ivSend;
    private TextView tvPostType, tvPostLoc, tv_like_number, tv_msg, tvLoveCoin, btnFeed;
    private LinearLayout llAvatar;
    private RelativeLayout rlPostDetail;
    private EditText etComment, etDonate;
    /**
     * Gift, donate and heart popups are built lazily the first time they are shown and reused
     * afterwards; the two top-list popups are built up front in initViews.
     */
    private PopupWindow giftPop, donatePop, heartPop, topGiftListPop, topDonateListPop;
    private ViewPager viewPager;

    //RecycleView相关
    private RecyclerView rvComment;
    private LinearLayoutManager linearLayoutManager;
    private CommentAdapter commentAdapter;

    //视图相关的集合
    private List<RecyclerView> recyclerViewList;
    /**
     * These five lists run in parallel with one entry per gift page, and initGift rebuilds all of
     * them from giftList.
     */
    private List<View> viewList;
    private List<GridLayoutManager> gridLayoutManagerList;
    private List<GiftGridAdapter> giftGridAdapterList;
    private List<GiftGridAdapter.OnGiftItemClickListener> onGiftItemClickListenerList;

    //选择中的礼物位置
    private int curGiftPosition = -1;

    //Presenter
    private PostOpPresenter postOpPresenter;
    private DonatePresenter donatePresenter;
    private SendGiftPresenter sendGiftPresenter;

    //数据
    private String myid, postId;
    /**
     * The same list instance is handed to commentAdapter, so it is cleared and appended in place
     * rather than replaced; it is emptied on every resume and after each posted comment.
     */
    private List<CommentListModel.Data> commentList;
    /**
     * Filled once from the gift response and only appended to; initGift pages are sublist views
     * over this list, so indexes from curGiftPosition refer into it.
     */
    private List<GiftListModel.Data> giftList;
    /**
     * Stays null until the first details response parses, which is why several click cases check
     * it and its data before using it.
     */
    private PostDetailModel postDetailModel = null;
    /**
     * Zero-based count of extra pages already requested; the request itself sends pageIndex + 1 as
     * a one-based offset, so page one goes out as offset 1.
     */
    private int pageIndex = 0;
    private static final int PAGE_SIZE = 10;             //每次获取评论数量
    /**
     * Set true as each comment request starts and set false in its failure and success callbacks,
     * so the scroll listener cannot start a second request while one is outstanding.
     */
    private boolean isRefresh;                            //防止滑动时重复加载评论
    /**
     * gold and total come from the donation-count response, loveCoin from the balance response,
     * and petType from the intent, defaulting to -1 when absent.
     */
    private int gold, total, loveCoin, petType;

    //图片适配器
    private NineGridView nineGrid;

    //视频相关
    private FrameLayout videoViewContainer;
    private VVideoView videoView;
    private VMediaController mediaController;

    /**
     * Avatar views are rebuilt on each details response; padding and layoutParams are computed
     * once in initViews and shared by all of them.
     */
    private List<ImageView> avatarList;
    private int padding;
    private ViewGroup.LayoutParams layoutParams;

    private GiftViewPagerAdapter giftViewPagerAdapter;
    //文字显示及相应颜色
    private String[] feedType = {"送礼物", "助养它"};
    /**
     * Indexed together with feedType by petType - 1, so petType 1 picks the first label and
     * drawable and petType 2 the second.
     */
    private int[] btnType = {R.drawable.shape_btn_yellow, R.drawable.shape_btn_red};

    //礼物-本地显示Gif
    private GifImageView gifImageView;
    /**
     * Centers the GIF view within its RelativeLayout parent.
     */
    private RelativeLayout.LayoutParams lpGif;

    /**
     * Both intent extras are read before initViews because initViews labels the feed button from
     * petType; initParams must run before getAllGiftData because the gift callback appends to
     * giftList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        postId = getIntent().getStringExtra("postId");
        petType = getIntent().getIntExtra("petType", -1);
        initParams();      //初始化传值与Presenter
        initViews();      //初始化界面
        getAllGiftData(); //获取礼物展示数据
    }

    /**
     * Reloads the post and restarts comment paging on every resume, so returning from a profile or
     * recharge screen shows fresh data; resetting pageIndex and clearing the list first keeps old
     * pages from being appended twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPostDetail(postId);
        pageIndex = 0;
        commentList.clear();
        commentAdapter.notifyDataSetChange(commentList);
        getComment(postId, pageIndex + 1); //获取评论
    }

    /**
     * The avatar strip is emptied here and rebuilt by the details request that the next onResume
     * sends.
     */
    @Override
    protected void onStop() {
        super.onStop();
        llAvatar.removeAllViews();
    }

    /**
     * Creates giftList and the donate and gift presenters, registering this activity as their view
     * so results come back to onDonate* and onSendGift*.
     */
    private void initParams() {
        mHandler = new Handler();
        giftList = new ArrayList<>();
        donatePresenter = new DonatePresenter<>(this);
        donatePresenter.setDonateView(this);

        sendGiftPresenter = new SendGiftPresenter<>(this);
        sendGiftPresenter.setSendGiftView(this);
    }

    /**
     * 获取礼物资源，展示在下方弹出的Viewpager中
     */
    private void initGift() {
        // All lists are recreated from scratch so that a repeat call replaces the pages rather
        // than stacking new pages onto old ones.
        viewList = new ArrayList<>();
        recyclerViewList = new ArrayList<>();
        gridLayoutManagerList = new ArrayList<>();
        giftGridAdapterList = new ArrayList<>();
        onGiftItemClickListenerList = new ArrayList<>();

        // Ceiling division with eight gifts per page: for example 17 gifts gives (17 + 7) / 8 = 3
        // pages holding 8, 8 and 1, and an empty list gives 0 pages.
        final int viewListSize = (giftList.size() + 7) / 8; //每页8个礼物

        for (int i = 0; i < viewListSize; i++) {
            // A final copy of the page index is needed so the click listener below can turn a
            // page-local position into a giftList index.
            final int finalI = i;
            View view = LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.layout_gift_grid, null, false);
            RecyclerView gridRecyclerView = (RecyclerView) view.findViewById(R.id.rv_gift_grid);
            recyclerViewList.add(gridRecyclerView); //一页礼物
            // Four columns with eight items per page gives two rows of four.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(PostDetailActivity.this, 4);
            gridLayoutManagerList.add(gridLayoutManager);
            gridRecyclerView.setLayoutManager(gridLayoutManager);
            final GiftGridAdapter giftGridAdapter;

            // A full page is used when the list holds at least (i + 1) * 8 items; with 17 gifts on
            // page 1, 17 > 15 so it takes subList(8, 16).
            if (giftList.size() > (finalI + 1) * 8 - 1) {
                giftGridAdapter = new GiftGridAdapter(this, giftList.subList(finalI * 8, (finalI + 1) * 8));
            } else if (finalI * 8 < giftList.size() && giftList.size() < (finalI + 1) * 8 + 1) {
                giftGridAdapter = new GiftGridAdapter(this, giftList.subList(finalI * 8, giftList.size()));
            } else {
                giftGridAdapter = new GiftGridAdapter(this);
            }
            giftGridAdapterList.add(giftGridAdapter);

            final GiftGridAdapter.OnGiftItemClickListener onGiftItemClickListener = new GiftGridAdapter.OnGiftItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Maps a position within the page to a giftList index; for example position 3
                    // on page 1 gives 1 * 8 + 3 = 11.
                    curGiftPosition = finalI * 8 + position;
                }
            };
            giftGridAdapter.setOnItemClickListener(onGiftItemClickListener);
            onGiftItemClickListenerList.add(onGiftItemClickListener);
            gridRecyclerView.setAdapter(giftGridAdapter);
            gridRecyclerView.setHasFixedSize(true); //高度固定
            viewList.add(view);
        }
    }

    /**
     * Binds the header, action icons, comment box and list, creates the comment presenter and
     * prebuilds the two top-list popups. Click handling for all of these goes through onClick.
     */
    private void initViews() {
        setTopBackListener();
        setTopTitle("详情");

        ivHead = (ImageView) findViewById(R.id.iv_head); //头像
        ivHead.setOnClickListener(this);
        tvPostType = (TextView) findViewById(R.id.tv_post_type); //名字
        tv_like_number = (TextView) findViewById(R.id.tv_like_number); //点赞
        tvPostLoc = (TextView) findViewById(R.id.tv_post_loc); //地址

        etComment = (EditText) findViewById(R.id.et_comment); //评论
        tv_msg = (TextView) findViewById(R.id.tv_msg); //消息
        ivSend = (ImageView) findViewById(R.id.iv_placeholder); //发送评论
        ivSend.setOnClickListener(this);

        btnFeed = (TextView) findViewById(R.id.btn_feed); //助养它 送礼物
        // The guard keeps the missing-extra default of -1 from indexing the arrays; without it the
        // button keeps its layout text and background.
        if (petType > 0) {
            btnFeed.setText(feedType[petType - 1]);
            btnFeed.setBackgroundResource(btnType[petType - 1]);
        }
        btnFeed.setOnClickListener(this);
        rlPostDetail = (RelativeLayout) findViewById(R.id.layout_post_detail);

        llAvatar = (LinearLayout) findViewById(R.id.ll_avatar);   //用户头像
        avatarList = new ArrayList<>();
        int avatarSize = ScreenUtils.dip2px(this, 36);
        padding = ScreenUtils.dip2px(this, 6);
        // One LayoutParams instance of 36 dp square is shared by every avatar view added to
        // llAvatar.
        layoutParams = new LinearLayoutCompat.LayoutParams(avatarSize, avatarSize);
        iv_delete = (ImageView) findViewById(R.id.iv_delete); //删除
        iv_delete.setOnClickListener(this);

        iv_follow = (ImageView) findViewById(R.id.iv_follow); //关注
        iv_follow.setOnClickListener(this);

        iv_like = (ImageView) findViewById(R.id.iv_like); //喜欢
        iv_like.setOnClickListener(this);

        iv_share = (ImageView) findViewById(R.id.iv_share); //分享
        iv_share.setOnClickListener(this);

        rvComment = (RecyclerView) findViewById(R.id.rv_comment); //评论列表
        // The listener reads the linearLayoutManager field, which is assigned on the next line
        // before any scroll can occur.
        rvComment.addOnScrollListener(rvOnScrollListener);
        linearLayoutManager = new LinearLayoutManager(this);
        rvComment.setLayoutManager(linearLayoutManager);
        commentList = new ArrayList<>();
        commentAdapter = new CommentAdapter(this, commentList);
        rvComment.setAdapter(commentAdapter);
        // Read once here with an empty-string default; the click cases compare it with the post
        // owner's id.
        myid = PreferenceUtils.getPrefString(this, "userId", "");

        postOpPresenter = new PostOpPresenter(this);
        postOpPresenter.setPostOpView(this);

        //动画礼物相关
        gifImageView = new GifImageView(this);
        // The GIF view is prepared centered so it can be added to rlPostDetail; removeGifRunnable
        // takes it off again.
        gifImageView.setImageResource(R.drawable.test);
        lpGif = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpGif.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifImageView.setLayoutParams(lpGif);

        // Both top-list popups are created here because topListPopDown and topListPopUp use them
        // without a null check.
        View topGiftListView = LayoutInflater.from(this).inflate(R.layout.layout_top_gift_list, null, false);
        topGiftListPop = new PopupWindow(topGiftListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View topDonateListView = LayoutInflater.from(this).inflate(R.layout.layout_top_donate_list, null, false);
        topDonateListPop = new PopupWindow(topDonateListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Handles both the screen's own views and buttons inside the popups, since showHeartPop,
     * showGiftPop and showDonatePop register this activity as their click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_head:
                if (postDetailModel == null || postDetailModel.data == null) {
                    break;
                }
                Intent intent = new Intent();
                // The poster opening their own post goes to their own profile center, which needs
                // no id; anyone else goes to the data page with the owner's userId as an extra.
                if (postDetailModel.data.userId.equals(myid)) {
                    intent.setClass(this, PersonCenterNewActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(this, PersonDataNewActivity.class);
                    intent.putExtra("userId", postDetailModel.data.userId);
                    startActivity(intent);
                }
                break;
            case R.id.btn_feed:
                // petType 1 takes the gift flow, which needs only the viewer's balance; every
                // other value takes the donation flow, which needs the loaded post for its petId.
                if (1 == petType) {
                    getLoveCoin();
                } else if (postDetailModel != null && postDetailModel.data != null) {
                    getPetDonateCount(postDetailModel.data.petId);
                }
                break;
            case R.id.iv_like: //点赞
                dolike();
                break;
            case R.id.iv_share: //分享
                share();
                break;
            case R.id.iv_follow: //关注
                if (postDetailModel == null || postDetailModel.data == null) {
                    break;
                }
                dofollow();
                break;
            case R.id.iv_delete: //删除
                // Deletion only runs from the positive button; the negative listener does nothing
                // beyond letting the dialog close.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("您确定删除帖子?");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                });
                builder.show();
                break;
            case R.id.iv_placeholder:
                // Trimming first means whitespace-only input is treated as empty and never sent.
                String comment = etComment.getText().toString().trim();
                if (!TextUtils.isEmpty(comment)) {
                    postOpPresenter.doComment(myid, postId, comment);
                }
                break;
            case R.id.btn_send_gift:
                if (postDetailModel == null || postDetailModel.data == null) {
                    break;
                }
                // curGiftPosition is -1 when nothing is selected, and it is reset to -1 whenever
                // the gift popup closes, so a stale selection is not reused.
                if (curGiftPosition < 0 || curGiftPosition >= giftList.size()) {
                    ToastUtils.showLongToast(this, "请选择礼物");
                    break;
                }
                // The gift goes to the post owner's userId, and matching ids stop a user from
                // sending to themselves.
                if (!myid.equals(postDetailModel.data.userId)) {
                    String userid = postDetailModel.data.userId;
                    String giftid = String.valueOf(giftList.get(curGiftPosition).id);
                    sendGiftPresenter.sendGift(userid, myid, giftid);
                } else {
                    ToastUtils.showLongToast(this, "自己不能给自己送");
                }
                break;
            case R.id.tv_heart_link: //前往兑换爱心
                startActivity(new Intent(this, RechargeLoveActivity.class));
                break;
            case R.id.btn_support:
                // The donation targets the post's petId, and the amount is passed through as the
                // raw trimmed text of the donate field.
                if (!myid.equals(postDetailModel.data.userId)) {
                    String userid = postDetailModel.data.petId;
                    String gold = etDonate.getText().toString().trim();
                    donatePresenter.donate(myid, userid, gold);
                } else {
                    ToastUtils.showLongToast(this, "自己不能给自己送");
                }
                break;
        }
    }

    /**
     * 显示无爱心提示框
     */
    private void showHeartPop() {
        // Reuses the popup after its first creation; the first call inflates it, wires the
        // recharge link to onClick, and shows it anchored at the bottom of the screen.
        if (heartPop != null) {
            heartPop.showAtLocation(rlPostDetail, Gravity.BOTTOM, 0, 0);
        } else {
            View contentView = getLayoutInflater().inflate(R.layout.popup_heart, null);
            contentView.findViewById(R.id.tv_heart_link).setOnClickListener(this);
            heartPop = new PopupWindow(contentView
                    , ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT, true);
            heartPop.setTouchable(true);
            heartPop.setOutsideTouchable(false);
            heartPop.setBackgroundDrawable(new ColorDrawable(0x0000));
            heartPop.setAnimationStyle(R.style.Bottom_Popup);
            heartPop.showAtLocation(rlPostDetail, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 删除帖子
     */
    private void delete() {
        // On success the screen shows a toast and finishes; login-invalid and failure callbacks do
        // nothing, so the user stays on the post.
        HashMap<String, String> param = new HashMap<>();
        param.put("postid", postId);
        param.put("userid", myid);
        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/post/deletepost", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {
            }

            @Override
            public void success(String content) {
                ToastUtils.showLongToast(PostDetailActivity.this, "删除成功");
                finish();
            }
        });
    }

    /**
     * 关注或取消关注
     */
    private void dofollow() {
        // The server toggles the follow state, and the icon is set from the msg string in the
        // reply instead of from local state.
        String userId = PreferenceUtils.getPrefString(this, "userId", "");
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", postDetailModel.data.userId);
        param.put("fansid", userId);
        Log.e("关注啊", postDetailModel.data.userId + "****" + userId);
        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/user/follow", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                String msg = null;
                try {
                    JSONObject json = new JSONObject(content);
                    msg = json.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The follow-success and re-follow-success messages both show the pressed icon;
                // unfollow, any other text, or a null msg after a JSON error shows the plain icon.
                if ("关注成功".equals(msg)) {
                    iv_follow.setImageResource(R.drawable.ic_follow_press);
                } else if ("取消关注成功".equals(msg)) {
                    iv_follow.setImageResource(R.drawable.ic_follow);
                } else if ("重新关注成功".equals(msg)) {
                    iv_follow.setImageResource(R.drawable.ic_follow_press);
                } else {
                    iv_follow.setImageResource(R.drawable.ic_follow);
                }
            }
        });
    }

    /**
     * 分享
     */
    private void share() {
        // The share link is built from postId, and the title, text and app icon are fixed; every
        // share listener callback is empty.
        String title = "肆分宠";
        String text = "【肆分宠】是一款以宠物社交为主的社交App，为用户提供最优质的产品以及服务。";
        String url = String.format("http://api.server.example:30151/share/%s", postId);
        UMImage image = new UMImage(this, R.mipmap.icon_quarter);
        ShareHelper.defaultShare(PostDetailActivity.this, title, text, url, image, new UMShareListener() {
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

    /**
     * 点击喜欢
     */
    private void dolike() {
        // The result comes back asynchronously through likeResult.
        postOpPresenter.doLike(PreferenceUtils.getPrefString(this, "userId", ""), postId);
    }

    //点赞后修改UI
    @Override
    public void likeResult(String result) {
        // The count shown is adjusted by one locally instead of refetching: likes 5 becomes 4
        // after the cancel message and 6 after the success message, while any other reply only
        // resets the icon.
        String msg = null;
        try {
            JSONObject json = new JSONObject(result);
            msg = json.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("已取消点赞".equals(msg)) {
            iv_like.setImageResource(R.drawable.ic_like);
            tv_like_number.setText(--postDetailModel.data.likes + "");
        } else if ("点赞成功".equals(msg)) {
            iv_like.setImageResource(R.drawable.ic_like_press);
            tv_like_number.setText(++postDetailModel.data.likes + "");
        } else {
            iv_like.setImageResource(R.drawable.ic_like);
        }
    }

    //评论后刷新界面
    @Override
    public void commentResult() {
        // After a comment is posted the input is cleared and paging restarts at offset 1, so the
        // new comment appears in a freshly loaded list.
        etComment.setText("");
        pageIndex = 0;
        commentList.clear();  //重新获取
        commentAdapter.notifyDataSetChange(commentList);
        getComment(postId, pageIndex + 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only the comment presenter's resources.
        postOpPresenter.releaseResource();
    }

    /**
     * 获取帖子详情
     *
     * @param postid
     */
    private void getPostDetail(final String postid) {
        // The request sends the viewer's userId with the postId, and the reply drives the whole
        // header and content area.
        HashMap<String, String> param = new HashMap<>();
        param.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
        param.put("postId", postid);
        Log.i("idididi", PreferenceUtils.getPrefString(this, "userId", "") + "----------" + postid);
        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/post/details", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {
            }

            @Override
            public void success(String content) {
                try {
                    // If parsing throws, postDetailModel keeps its earlier value, and the finally
                    // block re-renders that older model.
                    postDetailModel = TempData.getGson().fromJson(content, PostDetailModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (postDetailModel != null && postDetailModel.data != null) {
                        try {
                            // Pet name and post text are URL-decoded as UTF-8 before display; if
                            // decoding throws, that view keeps its previous text.
                            String petName = URLDecoder.decode(postDetailModel.data.petName, "UTF-8");
                            tvPostType.setText(petName);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        tvPostLoc.setText(postDetailModel.data.division);
                        try {
                            String decode = URLDecoder.decode(postDetailModel.data.text, "UTF-8");
                            tv_msg.setText(decode);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        Glide.with(PostDetailActivity.this).load(postDetailModel.data.petHead).into(ivHead);
                        // Clearing first matters because this callback runs after every resume;
                        // without it avatars would accumulate.
                        llAvatar.removeAllViews();
                        avatarList.clear();
                        //头像展示
                        if (postDetailModel.data.userHead != null && postDetailModel.data.userHead.size() > 0) {
                            // At most ten avatars are shown; a list of 14 heads displays only the
                            // first 10.
                            if (postDetailModel.data.userHead.size() < 10) {
                                for (String url : postDetailModel.data.userHead) {
                                    ImageView imageView = new CircleImageView(PostDetailActivity.this);
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setPadding(padding, 0, 0, 0);
                                    avatarList.add(imageView);
                                    llAvatar.addView(imageView);
                                    ImageLoader.getInstance().displayImage(url, imageView, TempData.getUserHeadDisplayImageOptions());
                                }
                            } else {
                                for (int i = 0; i < 10; i++) {
                                    ImageView imageView = new CircleImageView(PostDetailActivity.this);
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setPadding(padding, 0, 0, 0);
                                    avatarList.add(imageView);
                                    llAvatar.addView(imageView);
                                    String url = postDetailModel.data.userHead.get(i);
                                    ImageLoader.getInstance().displayImage(url, imageView, TempData.getUserHeadDisplayImageOptions());
                                }
                            }
                        }

                        // The post owner sees the delete icon and no follow icon; everyone else
                        // sees the reverse.
                        if (postDetailModel.data.userId.equals(PreferenceUtils.getPrefString(PostDetailActivity.this, "userId", ""))) {
                            iv_follow.setVisibility(View.GONE);
                            iv_delete.setVisibility(View.VISIBLE);
                        } else {
                            iv_follow.setVisibility(View.VISIBLE);
                            iv_delete.setVisibility(View.GONE);
                        }
                        tv_like_number.setText(postDetailModel.data.likes + "");
                        //是否喜欢
                        if (postDetailModel.data.likeCount == 0) {
                            iv_like.setImageResource(R.drawable.ic_like);
                        } else {
                            iv_like.setImageResource(R.drawable.ic_like_press);
                        }
                        //是否关注
                        if (postDetailModel.data.followed == 0) {
                            iv_follow.setImageResource(R.drawable.ic_follow);
                        } else {
                            iv_follow.setImageResource(R.drawable.ic_follow_press);
                        }

                        //帖子内容区，图片 or 视频
                        if (postDetailModel.data.postType == 1) {
                            nineGrid = (NineGridView) findViewById(R.id.nineGrid);
                            nineGrid.setVisibility(View.VISIBLE);
                            List<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();
                            for (String url : postDetailModel.data.picUrl) {
                                ImageInfo imageInfo = new ImageInfo();
                                imageInfo.setBigImageUrl(url);
                                imageInfo.setThumbnailUrl(url);
                                imageInfoList.add(imageInfo);
                            }
                            nineGrid.setAdapter(new NineGridViewClickAdapter(PostDetailActivity.this, imageInfoList));
                        } else if (postDetailModel.data.postType == 2) {
                            videoViewContainer = (FrameLayout) findViewById(R.id.video_view_container);
                            videoViewContainer.setVisibility(View.VISIBLE);
                            videoView = (VVideoView) findViewById(R.id.video_view);
                            // The controller is created once and kept across reloads, and it is
                            // attached to the container found here.
                            if (mediaController == null) {
                                mediaController = new VMediaController(PostDetailActivity.this, true, videoViewContainer);
                            }
                            videoView.setMediaController(mediaController);
                            videoView.setVideoURI(Uri.parse(postDetailModel.data.vedioUrl));
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取评论
     *
     * @param postId 帖子ID
     * @param offset 页数
     */
    private void getComment(String postId, final int offset) {
        // offset is the one-based page number and limit is PAGE_SIZE; isRefresh is raised before
        // sending so that scrolling cannot queue a duplicate page.
        isRefresh = true;
        HashMap<String, String> param = new HashMap<>();
        param.put("postId", postId);
        param.put("offset", Integer.toString(offset));
        param.put("limit", Integer.toString(PAGE_SIZE));
        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/post/getcomment", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {
                isRefresh = false;
                // The scroll listener increments pageIndex before requesting pageIndex + 1, so a
                // failed page rolls it back to allow a retry; with offset 3, pageIndex 2 goes back
                // to 1, and the first page never rolls back.
                if (offset > 1 && pageIndex == offset - 1) {
                    pageIndex--;
                }
            }

            @Override
            public void success(String content) {
                CommentListModel commentListModel = null;
                try {
                    commentListModel = TempData.getGson().fromJson(content, CommentListModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isRefresh = false;
                    if (commentListModel != null && commentListModel.data != null) {
                        // New comments are appended and the adapter is told about the whole list.
                        commentList.addAll(commentListModel.data);
                        commentAdapter.notifyDataSetChange(commentList);
                        dialogDismiss();
                    } else if (offset > 1 && pageIndex == offset - 1) {
                        pageIndex--;
                    }
                }
            }
        });
    }

    /**
     * 获取所有礼物资源
     */
    private void getAllGiftData() {
        // Runs once from onCreate; gift pages are built only when the reply has at least one gift,
        // and a failure is silent.
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", PreferenceUtils.getPrefString(this, "userId", ""));

        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/gift/allgift", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {
            }

            @Override
            public void success(String content) {
                GiftListModel giftListModel = null;
                try {
                    giftListModel = TempData.getGson().fromJson(content, GiftListModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (giftListModel != null && giftListModel.data != null && giftListModel.data.size() > 0) {
                        giftList.addAll(giftListModel.data);
                        initGift();
                    }
                }
            }
        });
    }


    //评论加载回调
    private RecyclerView.OnScrollListener rvOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Another page loads only when the last visible item is exactly the final slot of the
            // pages requested so far. With pageIndex 0, reaching position 9 sets pageIndex to 1
            // and requests offset 2; a short last page never reaches that slot, so requests stop.
            int lastVisitPosition = linearLayoutManager.findLastVisibleItemPosition();
            if (lastVisitPosition == (pageIndex + 1) * PAGE_SIZE - 1 && !isRefresh) {
                pageIndex++;
                getComment(postId, pageIndex + 1);
            }
        }
    };

    /**
     * The popup is built once, but the adapter gets viewList again on every show because initGift
     * may have replaced the list after the popup was created. Each show also refreshes the balance
     * text, drops the top list and re-attaches the dismiss listener.
     */
    private void showGiftPop() {
        if (giftPop == null) {
            View contentView = getLayoutInflater().inflate(R.layout.popup_gift, null);
            contentView.findViewById(R.id.btn_send_gift).setOnClickListener(this);
            tvLoveCoin = (TextView) contentView.findViewById(R.id.tv_love_coin);
            giftPop = new PopupWindow(contentView
                    , ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT, true);
            giftPop.setTouchable(true);
            giftPop.setOutsideTouchable(false);
            giftPop.setBackgroundDrawable(new ColorDrawable(0x0000));
            giftPop.setAnimationStyle(R.style.Bottom_Popup);
            viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
            giftViewPagerAdapter = new GiftViewPagerAdapter();
            giftViewPagerAdapter.setViewList(viewList);
            viewPager.setAdapter(giftViewPagerAdapter);
            CirclePageIndicator cpi = (CirclePageIndicator) contentView.findViewById(R.id.circle_page_indicator);
            cpi.setViewPager(viewPager);
        }
        giftViewPagerAdapter.setViewList(viewList);
        giftViewPagerAdapter.notifyDataSetChanged();
        tvLoveCoin.setText("爱心：" + loveCoin + "枚");
        topListPopDown();
        giftPop.setOnDismissListener(giftPopDismissListener);
        giftPop.showAtLocation(rlPostDetail, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Built once; the support text is rebuilt on each show from the latest total and gold, and the
     * dismiss listener hides the top list again.
     */
    private void showDonatePop() {
        if (donatePop == null) {
            View contentView = getLayoutInflater().inflate(R.layout.popup_support, null);
            contentView.findViewById(R.id.btn_support).setOnClickListener(this);
            TextView tvHasSupport = (TextView) contentView.findViewById(R.id.tv_has_gold);
            etDonate = (EditText) contentView.findViewById(R.id.et_donate);
            donatePop = new PopupWindow(contentView
                    , ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT, true);
            donatePop.setTouchable(true);
            donatePop.setOutsideTouchable(false);
            donatePop.setBackgroundDrawable(new ColorDrawable(0x0000));
            donatePop.setAnimationStyle(R.style.Bottom_Popup);
        }
        ((TextView) donatePop.getContentView().findViewById(R.id.tv_has_gold)).setText(getSpannableString(total, gold));
        topListPopDown();
        donatePop.setOnDismissListener(supportPopDismissListener);
        donatePop.showAtLocation(rlPostDetail, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Closing the gift popup hides the top list, clears the selected index and every gift's
     * isSelected flag, and refreshes each page adapter so no highlight is left behind.
     */
    private PopupWindow.OnDismissListener giftPopDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            topListPopUp();
            curGiftPosition = -1;
            if (giftList != null && giftList.size() > 0) {
                for (GiftListModel.Data data : giftList) {
                    data.isSelected = false;
                }
            }

            if (giftGridAdapterList != null && giftGridAdapterList.size() > 0) {
                for (GiftGridAdapter giftGridAdapter: giftGridAdapterList) {
                    giftGridAdapter.notifyDataSetChanged();
                }
            }

        }
    };

    private PopupWindow.OnDismissListener supportPopDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            topListPopUp();
        }
    };

    /**
     * Shows the donation list for petType 2 and the gift list otherwise, placed 76 dp below the
     * top of the screen.
     */
    private void topListPopDown() {
        if (petType == 2) {
            topDonateListPop.showAtLocation(rlPostDetail, Gravity.TOP, 0, ScreenUtils.dip2px(this, 76));
        } else {
            topGiftListPop.showAtLocation(rlPostDetail, Gravity.TOP, 0, ScreenUtils.dip2px(this, 76));
        }
    }

    /**
     * Uses the same petType test as topListPopDown, so it dismisses whichever list that method
     * showed.
     */
    private void topListPopUp() {
        if (petType == 2) {
            topDonateListPop.dismiss();
        } else {
            topGiftListPop.dismiss();
        }
    }

    /**
     * Offered from the insufficient-balance dialogs to open the recharge screen.
     */
    private DialogInterface.OnClickListener lovaCoinNotEnoughDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(PostDetailActivity.this, GranaryActivity.class));
        }
    };

    /**
     * Formats the string resource with the donation count and gold, then makes one range 20 dp,
     * bold and red. The range runs from just after the first "得" through the first "g", so the
     * formatted text must contain both characters.
     */
    private SpannableString getSpannableString(int petDonateCount, int gold){
        String msg = String.format(getString(R.string.support), petDonateCount, gold);
        SpannableString str = new SpannableString(msg);
        str.setSpan(new AbsoluteSizeSpan(20, true), msg.indexOf("得") + 1, msg.indexOf("g") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        str.setSpan(new StyleSpan(Typeface.BOLD), msg.indexOf("得") + 1, msg.indexOf("g") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_ff507c)), msg.indexOf("得") + 1, msg.indexOf("g") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return str;
    }


    /**
     * A request failure still opens the popup with both values set to zero, but a malformed JSON
     * reply opens nothing; gold is read as a double and truncated, so 12.9 shows as 12.
     */
    private void getPetDonateCount(String petid) {
        HashMap<String, String> param = new HashMap<>();
        param.put("petid", petid);

        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/gift/donatedcount", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {
                gold = total = 0;
                showDonatePop();
            }

            @Override
            public void success(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    gold = (int) json.getDouble("gold");
                    total = json.getInt("total");
                    showDonatePop();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The gift popup opens only after the balance arrives, so the balance text is never stale; a
     * failure or a JSON error leaves the popup closed.
     */
    private void getLoveCoin() {
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", myid);

        AsyncHttpUtils.loadData(this, "http://api.server.example:30154/gift/love", param, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String message) {
            }

            @Override
            public void success(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    loveCoin = json.getInt("lovecoin");
                    showGiftPop();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the amount field and closes the popup before showing the server's message.
     */
    @Override
    public void onDonateSuccess(String msg) {
        etDonate.setText("");
        donatePop.dismiss();
        ToastUtils.showLongToast(this, msg);
    }

    /**
     * The exact insufficient-balance message opens a dialog offering the recharge screen; any
     * other failure only shows a generic toast.
     */
    @Override
    public void onDonateFailure(String message) {
        etDonate.setText("");
        donatePop.dismiss();
        if ("您的爱心不足以支付本次交易!".equals(message)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("您的爱心不足以支付本次交易!")
                    .setMessage("前往粮仓充值")
                    .setPositiveButton("是", lovaCoinNotEnoughDialogListener)
                    .setNegativeButton("否", null)
                    .show();
        } else {
            ToastUtils.showLongToast(this, "助养失败");
        }
    }

    /**
     * Closes the gift popup, which also runs giftPopDismissListener and clears the selection.
     */
    @Override
    public void onSendGiftSuccess(String content) {
        giftPop.dismiss();
        ToastUtils.showLongToast(this, "送礼成功");
    }

    /**
     * Removes the GIF from the layout only while it is showing.
     */
    private Runnable removeGifRunnable = new Runnable() {
        @Override
        public void run() {
            if (gifImageView.isShown()) {
                rlPostDetail.removeView(gifImageView);
            }
        }
    };

    /**
     * Handled like a donation failure: the insufficient-balance message offers the recharge
     * screen, and anything else shows a failure toast.
     */
    @Override
    public void onSendGiftFailure(String message) {
        giftPop.dismiss();
        if ("您的爱心不足以支付本次交易!".equals(message)) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("您的爱心不足以支付本次交易!")
                    .setMessage("前往粮仓充值")
                    .setPositiveButton("是", lovaCoinNotEnoughDialogListener)
                    .setNegativeButton("否", null)
                    .show();
        } else {
            ToastUtils.showLongToast(this, "送礼失败");
        }
    }
}
