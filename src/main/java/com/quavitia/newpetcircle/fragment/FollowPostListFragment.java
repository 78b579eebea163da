/*
 * Shows the current user's feed of posts from followed accounts in a paged list, with
 * pull-to-refresh, a floating button for writing a post, and bottom popups for sending a gift or
 * donating to a pet. onCreateView builds the views and loads the gift catalogue, and onResume
 * clears the list and loads page 1; the scroll listener then requests further pages. Tapping a
 * post's feed button takes one of two flows: petType 1 fetches the user's love coins and opens the
 * gift popup, and any other type fetches the pet's donation totals and opens the donate popup. The
 * popup buttons go to SendGiftPresenter or DonatePresenter, whose results come back through the
 * SendGiftView and DonateView callbacks. These steps share itemList, curPostListPosition,
 * curGiftPosition and the isRefresh flag.
 */
package com.quavitia.newpetcircle.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.R;
import com.quavitia.fragment.BaseFragment;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.granary.RechargeLoveActivity;
import com.quavitia.newpetcircle.activity.PostActionActivity;
import com.quavitia.newpetcircle.activity.PostDetailActivity;
import com.quavitia.newpetcircle.adapter.GiftGridAdapter;
import com.quavitia.newpetcircle.adapter.GiftViewPagerAdapter;
import com.quavitia.newpetcircle.adapter.PostListAdapter;
import com.quavitia.newpetcircle.adapter.WrapContentLinearLayoutManager;
import com.quavitia.newpetcircle.bean.GiftListModel;
import com.quavitia.newpetcircle.bean.PostListModel;
import com.quavitia.newpetcircle.presenter.DonatePresenter;
import com.quavitia.newpetcircle.presenter.SendGiftPresenter;
import com.quavitia.newpetcircle.presenter.view.DonateView;
import com.quavitia.newpetcircle.presenter.view.SendGiftView;
import com.quavitia.newpetfile.PersonCenterNewActivity;
import com.quavitia.newpetfile.PersonDataNewActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ScreenUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CirclePageIndicator;
import com.quavitia.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Serves as its own listener for list-item clicks, swipe refresh, popup buttons and presenter
 * results, so several entry points below read and write the same fields.
 */
public class FollowPostListFragment extends BaseFragment implements View.OnClickListener, PostListAdapter.OnTitleClickListener, PostListAdapter.OnFeedClickListener, PostListAdapter.OnHeadClickListener, SwipeRefreshLayout.OnRefreshListener, DonateView, SendGiftView {
    private PostListAdapter postListAdapter;
    private RecyclerView rvPostList;
    /**
     * The adapter gets this same list object in initViews, so refreshes clear and append in place
     * rather than replace it, and each change is followed by notifyDataSetChanged.
     */
    private List<PostListModel.Data> itemList;
    private static final int PAGE_SIZE = 10;
    /**
     * Zero-based count of pages already requested; requests send pageIndex + 1, and the scroll
     * listener uses it to find the last position of the current page.
     */
    private int pageIndex = 0;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while a pull-to-refresh request is pending; it blocks another refresh, paging and item
     * clicks until getFollowPost's callback clears it.
     */
    private boolean isRefresh;
    private LinearLayoutManager layoutManager;
    private RelativeLayout rlPostList;
    private ImageView addImg;
    private GifImageView gifImageView;
    private RelativeLayout.LayoutParams lpAddImg, lpGif;
    private PopupWindow topGiftListPop;
    private PopupWindow topDonateListPop;
    private PopupWindow giftPop;
    private PopupWindow donatePop;
    private PopupWindow heartPop;
    private int loveCoin;
    private List<GiftListModel.Data> giftList;
    private GiftViewPagerAdapter giftViewPagerAdapter;
    private List<View> viewList;
    private ViewPager viewPager;
    private List<RecyclerView> recyclerViewList;
    private List<GridLayoutManager> gridLayoutManagerList;
    private List<GiftGridAdapter> giftGridAdapterList;
    private List<GiftGridAdapter.OnGiftItemClickListener> onGiftItemClickListenerList;
    private TextView tvLoveCoin;
    /**
     * curGiftPosition is a global index into giftList across all grid pages, -1 meaning none
     * chosen; curPostListPosition is the itemList index of the post whose feed button was last
     * tapped, and the popup helpers and buttons act on that post.
     */
    private int curGiftPosition = -1, curPostListPosition;
    private EditText etDonate;
    /**
     * gold and total come from the donated-count reply and fill the donate popup's label.
     */
    private int gold;
    private int total;
    private TextView tvNoData;
    private String myid;
    private Handler mHandler;
    private SendGiftPresenter sendGiftPresenter;
    private DonatePresenter donatePresenter;
    private DialogInterface.OnClickListener sendGiftListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * When the gift popup closes, hides the matching top list and clears every gift's selection
     * flag, so the next opening starts with nothing chosen.
     */
    private PopupWindow.OnDismissListener giftPopDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            topListPopUp();
            curGiftPosition = -1;
            for (GiftListModel.Data data : giftList) {
                data.isSelected = false;
            }

            // The grid adapters exist only after initGift has run, which happens only when the
            // gift catalogue loaded with at least one entry.
            if (giftGridAdapterList != null) {
                for (GiftGridAdapter giftGridAdapter : giftGridAdapterList) {
                    giftGridAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * The donate popup only needs its top list hidden on close; it keeps no selection state.
     */
    private PopupWindow.OnDismissListener supportPopDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            topListPopUp();
        }
    };

    private RecyclerView.OnScrollListener rvOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // load the next page once the last item of the current page is visible
            int lastItemPosition = layoutManager.findLastVisibleItemPosition();
            // With PAGE_SIZE 10 and pageIndex 0 this fires when position 9 is the last visible
            // row; pageIndex becomes 1 and page 2 is requested, and the next trigger is position
            // 19. If a page returns fewer than 10 posts, that position is never reached and no
            // further pages are requested.
            if (lastItemPosition == ((pageIndex + 1) * PAGE_SIZE - 1) && !isRefresh) {
                ++pageIndex;
                getFollowPost(pageIndex + 1);
            }
        }
    };

    private DialogInterface.OnClickListener lovaCoinNotEnoughDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive button of the "not enough love coins" dialog: it opens the recharge screen.
            startActivity(new Intent(getContext(), GranaryActivity.class));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow_post_list, container, false);
        // initParams must run before initViews because initViews hands itemList to the adapter and
        // needs the presenters and handler to exist.
        initParams();
        initViews(rootView);
        // The gift catalogue is requested once per view creation, and posts are loaded in onResume
        // instead.
        getAllGiftData();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending removeGifRunnable so it cannot touch the layout after the view is
        // gone.
        mHandler.removeCallbacks(removeGifRunnable);
    }

    private void initParams() {
        // Created on the thread running onCreateView, the main thread, so posted runnables can
        // change views.
        mHandler = new Handler();
        giftList = new ArrayList<>();
        itemList = new ArrayList<>();
        donatePresenter = new DonatePresenter(getContext());
        donatePresenter.setDonateView(this);
        sendGiftPresenter = new SendGiftPresenter(getContext());
        sendGiftPresenter.setSendGiftView(this);
    }

    private void initViews(View rootView) {
        rlPostList = (RelativeLayout) rootView.findViewById(R.id.rl_post_list);
        // The post button is built in code and pinned bottom-centre of rlPostList, with 100 px of
        // bottom padding lifting the icon above the edge.
        addImg = new ImageView(getContext());
        addImg.setImageResource(R.drawable.icon_post);
        lpAddImg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpAddImg.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpAddImg.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addImg.setLayoutParams(lpAddImg);
        addImg.setPadding(0, 0, 0, 100);
        rlPostList.addView(addImg);
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PostActionActivity.class);
                startActivity(intent);
            }
        });
        rvPostList = (RecyclerView) rootView.findViewById(R.id.rv_post_list);
        // The scroll listener reads findLastVisibleItemPosition from this field, so it must stay
        // the manager set on rvPostList.
        layoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvPostList.setLayoutManager(layoutManager);
        postListAdapter = new PostListAdapter(getContext(), itemList);
        postListAdapter.setOnFeedClickListener(this);
        postListAdapter.setOnTitleClickListener(this);
        postListAdapter.setOnHeadClickListener(this);
        rvPostList.setAdapter(postListAdapter);
        RecycleViewDivider divider = new RecycleViewDivider(getContext(), LinearLayoutManager.HORIZONTAL, 15, getResources().getColor(R.color.black_e8e8e8));
        rvPostList.addItemDecoration(divider);
        rvPostList.addOnScrollListener(rvOnScrollListener);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_post_list);
        refreshLayout.setOnRefreshListener(this);

        // The GIF view gets its layout parameters here but is not added to the layout;
        // removeGifRunnable removes it only if it is showing.
        gifImageView = new GifImageView(getContext());
        gifImageView.setImageResource(R.drawable.test);
        lpGif = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpGif.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifImageView.setLayoutParams(lpGif);

        // Read once per view creation; the default is an empty string when no id is stored. It is
        // compared with each post's userId to choose the own-profile screen and to block gifts or
        // donations to oneself.
        myid = PreferenceUtils.getPrefString(getContext(), "userId", "");

        // Two top lists are created up front without focus; topListPopDown shows one of them,
        // chosen by the tapped post's petType.
        View giftListTopLink = LayoutInflater.from(getContext()).inflate(R.layout.layout_top_gift_list, null, false);
        topGiftListPop = new PopupWindow(giftListTopLink, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        View donateListTopLink = LayoutInflater.from(getContext()).inflate(R.layout.layout_top_donate_list, null, false);
        topDonateListPop = new PopupWindow(donateListTopLink, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        tvNoData = (TextView) rootView.findViewById(R.id.tv_no_data);
    }

    /**
     * Splits giftList into ViewPager pages of 8 gifts, each a 4-column grid, and rebuilds every
     * per-page list from scratch on each call.
     */
    private void initGift() {
        viewList = new ArrayList<>();
        recyclerViewList = new ArrayList<>();
        gridLayoutManagerList = new ArrayList<>();
        giftGridAdapterList = new ArrayList<>();
        onGiftItemClickListenerList = new ArrayList<>();

        // eight gifts per page
        int viewSize = (giftList.size() + 7) / 8;

        for (int i = 0; i < viewSize; i++) {
            final int finalI = i;
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_gift_grid, null, false);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_gift_grid);
            recyclerViewList.add(recyclerView);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
            gridLayoutManagerList.add(gridLayoutManager);
            recyclerView.setLayoutManager(gridLayoutManager);
            GiftGridAdapter giftGridAdapter;

            // A full page needs at least (i + 1) * 8 gifts. With 17 gifts, page 0 gets subList(0,
            // 8), page 1 gets subList(8, 16), and page 2 falls to the next branch and gets
            // subList(16, 17), a single gift. The sublists are views over giftList, so they show
            // the same Data objects.
            if (giftList.size() > (finalI + 1) * 8 - 1) {
                giftGridAdapter = new GiftGridAdapter(getContext(), giftList.subList(finalI * 8, (finalI + 1) * 8));
            } else if (finalI * 8 < giftList.size() && giftList.size() < (finalI + 1) * 8 + 1) {
                giftGridAdapter = new GiftGridAdapter(getContext(), giftList.subList(finalI * 8, giftList.size()));
            } else {
                giftGridAdapter = new GiftGridAdapter(getContext());
            }
            giftGridAdapterList.add(giftGridAdapter);

            GiftGridAdapter.OnGiftItemClickListener giftGridListener = new GiftGridAdapter.OnGiftItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Turns a position within a page into an index in giftList, e.g. page 1,
                    // position 3 gives 1 * 8 + 3 = 11.
                    curGiftPosition = finalI * 8 + position;
                }
            };
            giftGridAdapter.setOnItemClickListener(giftGridListener);
            onGiftItemClickListenerList.add(giftGridListener);

            recyclerView.setAdapter(giftGridAdapter);
            recyclerView.setHasFixedSize(true);
            viewList.add(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        pageIndex = 0;
        itemList.clear();
        postListAdapter.notifyDataSetChanged(itemList);
        getFollowPost(pageIndex + 1);
    }

    @Override
    public void onRefresh() {
        // Disabling the layout blocks another pull until the request's callback re-enables it, and
        // isRefresh stops paging and clicks meanwhile.
        if (!isRefresh) {
            isRefresh = true;
            refreshLayout.setEnabled(false);
            pageIndex = 0;
            itemList.clear();
            postListAdapter.notifyDataSetChanged(itemList);
            getFollowPost(pageIndex + 1);
        }
    }

    @Override
    public void onTitleClick(int position) {
        Intent intent = new Intent();
        if (!isRefresh) {
            intent.setClass(getContext(), PostDetailActivity.class);
            intent.putExtra("postId", itemList.get(position).postId);
            intent.putExtra("petType", itemList.get(position).petType);
            startActivity(intent);
        }
    }

    @Override
    public void onHeadClick(int position) {
        if (!isRefresh) {
            Intent intent = new Intent();
            // The author's own posts open the personal centre with no extras; other authors open
            // their profile screen with their userId.
            if (itemList.get(position).userId.equals(myid)) {
                intent.setClass(getContext(), PersonCenterNewActivity.class);
                startActivity(intent);
            } else {
                intent.setClass(getContext(), PersonDataNewActivity.class);
                intent.putExtra("userId", itemList.get(position).userId);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onFeedClick(final int position) {
        curPostListPosition = position;
        if (!isRefresh) {
            if (1 == itemList.get(position).petType) {
                getLoveCoin();
            } else {
                getPetDonateCount(itemList.get(position).petId);
            }
        }
    }

    /**
     * The popup is built once and reused. The page list is set again on every show because
     * initGift may have produced a new viewList after the popup was first built.
     */
    private void showGiftPop() {
        if (giftPop == null) {
            View giftPopup = getActivity().getLayoutInflater().inflate(R.layout.popup_gift, null);
            giftPopup.findViewById(R.id.btn_send_gift).setOnClickListener(this);
            tvLoveCoin = (TextView) giftPopup.findViewById(R.id.tv_love_coin);
            giftPop = new PopupWindow(giftPopup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            giftPop.setTouchable(true);
            giftPop.setOutsideTouchable(false);
            // A background drawable is set together with the focusable constructor flag so the
            // popup takes touches and can be dismissed with back.
            giftPop.setBackgroundDrawable(new ColorDrawable(0));
            giftPop.setAnimationStyle(R.style.Bottom_Popup);

            viewPager = (ViewPager) giftPopup.findViewById(R.id.view_pager);
            giftViewPagerAdapter = new GiftViewPagerAdapter();
            giftViewPagerAdapter.setViewList(viewList);
            viewPager.setAdapter(giftViewPagerAdapter);
            CirclePageIndicator pageIndicatorView = (CirclePageIndicator) giftPopup.findViewById(R.id.circle_page_indicator);
            pageIndicatorView.setViewPager(viewPager);
        }
        giftViewPagerAdapter.setViewList(viewList);
        giftViewPagerAdapter.notifyDataSetChanged();

        // The love-coin label is rewritten each time from the value just fetched by getLoveCoin.
        tvLoveCoin.setText("爱心：" + loveCoin + "枚");
        // The top list opens before the popup, and the dismiss listener set next hides it again.
        topListPopDown();
        giftPop.setOnDismissListener(giftPopDismissListener);
        giftPop.showAtLocation(rlPostList, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Built once and reused like the gift popup; the label is rebuilt on each show from the total
     * and gold values just fetched.
     */
    private void showDonatePop() {
        if (donatePop == null) {
            View donatePopup = getActivity().getLayoutInflater().inflate(R.layout.popup_support, null);
            donatePopup.findViewById(R.id.btn_support).setOnClickListener(this);
            TextView tvHasSupport = (TextView) donatePopup.findViewById(R.id.tv_has_gold);
            etDonate = (EditText) donatePopup.findViewById(R.id.et_donate);
            donatePop = new PopupWindow(donatePopup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            donatePop.setTouchable(true);
            donatePop.setOutsideTouchable(false);
            donatePop.setBackgroundDrawable(new ColorDrawable(0));
            donatePop.setAnimationStyle(R.style.Bottom_Popup);
        }

        ((TextView) donatePop.getContentView().findViewById(R.id.tv_has_gold)).setText(getSpannableString(total, gold));
        topListPopDown();
        donatePop.setOnDismissListener(supportPopDismissListener);
        donatePop.showAtLocation(rlPostList, Gravity.BOTTOM, 0, 0);
    }

    private void topListPopDown() {
        // Type 2 posts get the donate ranking and all others the gift ranking, shown 120 dp below
        // the top of the list layout.
        if (itemList.get(curPostListPosition).petType == 2) {
            topDonateListPop.showAtLocation(rlPostList, Gravity.TOP, 0, ScreenUtils.dip2px(getContext(), 120));
        } else {
            topGiftListPop.showAtLocation(rlPostList, Gravity.TOP, 0, ScreenUtils.dip2px(getContext(), 120));
        }
    }

    private void topListPopUp() {
        // Chooses by the same rule as topListPopDown, so it hides the popup that was shown as long
        // as curPostListPosition still points to the same post.
        if (itemList.get(curPostListPosition).petType == 2) {
            topDonateListPop.dismiss();
        } else {
            topGiftListPop.dismiss();
        }
    }

    /**
     * Built once and reused; its link leads to RechargeLoveActivity through onClick.
     */
    private void showHeartPop() {
        if (heartPop == null) {
            View heartPopup = getActivity().getLayoutInflater().inflate(R.layout.popup_heart, null);
            heartPopup.findViewById(R.id.tv_heart_link).setOnClickListener(this);
            heartPop = new PopupWindow(heartPopup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            heartPop.setTouchable(true);
            heartPop.setOutsideTouchable(false);
            heartPop.setBackgroundDrawable(new ColorDrawable(0));
            heartPop.setAnimationStyle(R.style.Bottom_Popup);
        }

        heartPop.showAtLocation(rlPostList, Gravity.BOTTOM, 0, 0);
    }

    private Runnable removeGifRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes the GIF only while it is visible on screen, so a GIF that was never added is
            // left alone.
            if (gifImageView.isShown()) {
                rlPostList.removeView(gifImageView);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_gift:
                // The selection must fall inside giftList; the -1 left by a dismiss or a stale
                // index leads to a toast. Gifts to one's own post are refused, and otherwise the
                // receiver, the sender and the gift's id go to the presenter.
                if (curGiftPosition < 0 || curGiftPosition >= giftList.size()) {
                    ToastUtils.showLongToast(getContext(), "请选择礼物");
                } else if (!myid.equals(itemList.get(curPostListPosition).userId)) {
                    String userId = itemList.get(curPostListPosition).userId;
                    String giftid = String.valueOf(giftList.get(curGiftPosition).id);
                    sendGiftPresenter.sendGift(userId, myid, giftid);
                } else {
                    ToastUtils.showLongToast(getContext(), "自己不能给自己送");
                }
                break;
            case R.id.tv_heart_link:
                startActivity(new Intent(getContext(), RechargeLoveActivity.class));
                break;
            case R.id.btn_support:
                if (!myid.equals(itemList.get(curPostListPosition).userId)) {
                    String petid = itemList.get(curPostListPosition).petId;
                    // This local shadows the gold field. The raw trimmed text is passed on without
                    // any check in this method.
                    String gold = etDonate.getText().toString().trim();
                    donatePresenter.donate(myid, petid, gold);
                } else {
                    ToastUtils.showLongToast(getContext(), "自己不能给自己送");
                }
                break;
        }
    }

    @Override
    public void onDonateSuccess(String msg) {
        // Clears the amount and closes the popup; dismissing triggers supportPopDismissListener,
        // which hides the top list.
        etDonate.setText("");
        donatePop.dismiss();
        ToastUtils.showLongToast(getContext(), msg);
    }

    @Override
    public void onDonateFailure(String message) {
        etDonate.setText("");
        donatePop.dismiss();
        // Only a reply exactly equal to this message leads to the recharge dialog; any other
        // failure text gives a generic toast.
        if ("您的爱心不足以支付本次交易!".equals(message)) {
            new AlertDialog.Builder(getContext())
                    .setTitle("您的爱心不足以支付本次交易!")
                    .setMessage("前往粮仓充值")
                    .setPositiveButton("是", lovaCoinNotEnoughDialogListener)
                    .setNegativeButton("否", null)
                    .show();
        } else {
            ToastUtils.showLongToast(getContext(), "助养失败");
        }
    }

    @Override
    public void onSendGiftSuccess(String content) {
        // Dismissing runs giftPopDismissListener, which hides the top list and clears the gift
        // selection.
        giftPop.dismiss();
        ToastUtils.showLongToast(getContext(), "送礼成功");
    }

    @Override
    public void onSendGiftFailure(String message) {
        giftPop.dismiss();
        // Uses the same exact-message test as onDonateFailure, with the same dialog leading to
        // GranaryActivity.
        if ("您的爱心不足以支付本次交易!".equals(message)) {
            new AlertDialog.Builder(getContext())
                    .setTitle("您的爱心不足以支付本次交易!")
                    .setMessage("前往粮仓充值")
                    .setPositiveButton("是", lovaCoinNotEnoughDialogListener)
                    .setNegativeButton("否", null)
                    .show();
        } else {
            ToastUtils.showLongToast(getContext(), "送礼失败");
        }
    }

    /**
     * Formats R.string.support with total and count, then enlarges the text to 20 dp, bolds it and
     * colours it red from the character after the first "得" up to and including the first "g". The
     * span bounds depend on the resource text, so changing that text moves or breaks the
     * highlighted range.
     */
    private SpannableString getSpannableString(int total, int count) {
        String format = String.format(getString(R.string.support), total, count);
        SpannableString spanStr = new SpannableString(format);
        spanStr.setSpan(new AbsoluteSizeSpan(20, true), format.indexOf("得") + 1, format.indexOf("g") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), format.indexOf("得") + 1, format.indexOf("g") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.red_ff507c)), format.indexOf("得") + 1, format.indexOf("g") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * The parameter shadows the field. Callers pass pageIndex + 1, so the "offset" parameter
     * carries a 1-based page number, paired with a limit of PAGE_SIZE.
     */
    private void getFollowPost(int pageIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        params.put("offset", Integer.toString(pageIndex));
        params.put("limit", Integer.toString(PAGE_SIZE));
        AsyncHttpUtils.loadData(getContext(), "http://api.service.example:30154/post/allfollow", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // A failed request only ends the refresh state and re-enables pulling; the list
                // keeps whatever it already holds.
                isRefresh = false;
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
            }

            @Override
            public void success(String content) {
                PostListModel postListModel = null;
                try {
                    postListModel = TempData.getGson().fromJson(content, PostListModel.class);
                } catch (Exception e) {
                    // A parse failure leaves the model null, so the finally block treats it like
                    // an empty reply.
                    e.printStackTrace();
                } finally {
                    // New posts are appended to the shared list. A null model or null data shows
                    // the no-data text instead, and the enable step at the end runs in both
                    // branches, so the layout always ends up enabled.
                    if (postListModel != null && postListModel.data != null) {
                        itemList.addAll(postListModel.data);
                        tvNoData.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setEnabled(false);
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                    postListAdapter.notifyDataSetChanged(itemList);
                    isRefresh = false;
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                }
            }
        });
    }

    /**
     * Called once from onCreateView. Failures and empty replies are ignored, which leaves giftList
     * empty and the grid lists null; only a non-empty reply fills giftList and builds the grid
     * pages.
     */
    private void getAllGiftData() {
        Map<String, String> params = new HashMap<>();
        params.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
        AsyncHttpUtils.loadData(getContext(), "http://api.service.example:30154/gift/allgift", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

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

    private void getPetDonateCount(String petid) {
        Map<String, String> params = new HashMap<>();
        params.put("petid", petid);
        AsyncHttpUtils.loadData(getContext(), "http://api.service.example:30154/gift/donatedcount", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // On failure both counts become zero and the popup still opens, showing zeros.
                gold = total = 0;
                showDonatePop();
            }

            @Override
            public void success(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // gold is read as a double and truncated, e.g. 12.7 becomes 12. A missing key
                    // throws, and in that case no popup opens.
                    gold = (int) jsonObject.getDouble("gold");
                    total = jsonObject.getInt("total");
                    showDonatePop();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the current user's love-coin balance. The gift popup opens only on a successful
     * reply with a readable lovecoin value; a failure leaves the tap with no visible result.
     */
    private void getLoveCoin() {
        Map<String, String> params = new HashMap<>();
        params.put("userid", myid);
        AsyncHttpUtils.loadData(getContext(), "http://api.service.example:30154/gift/love", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    loveCoin = jsonObject.getInt("lovecoin");
                    showGiftPop();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
