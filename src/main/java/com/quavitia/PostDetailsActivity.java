/*
 * Shows one post passed in the launching Intent under the "post" extra: its text, image or video,
 * author, counts and comments. It also lets the user like, collect, share and comment on it.
 * onCreate reads the post and calls initViews, which binds the views and wires every listener; all
 * listeners and updateCommetCount read and change that same post object. Like and collect toggles
 * flip the post flag and icon before the request and roll both back on failure. On success they
 * move the shown count by one and post a RefreshEvent tagged com.quavitia.refresh_list. doComment
 * adds a comment to the local list only after the server accepts it.
 */
package com.quavitia;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.event.RefreshEvent;
import com.quavitia.protocol.PostProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ShareHelper;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.HttpRequest;
import com.quavitia.util.http.callback.BaseRequestCallback;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;

import org.simple.eventbus.EventBus;

/**
 * The like and collect counts live only in their TextViews, so each change reads the current text
 * back and parses it as an integer.
 */
public class PostDetailsActivity extends BaseActivity {

    /**
     * Deserialized from the Intent extra; null when the extra is absent, in which case initViews
     * binds the views and the comment input but sets no content and no like, collect or share
     * listeners.
     */
    private PostProtocol.Post post;
    private TextView likeCountTv;
    private TextView shareCountTv;
    private TextView collectCountTv;
    private TextView commentCountTv;
    private TextView nameTv;
    /**
     * Shows the post's city under the author name.
     */
    private TextView nameTv1;
    private EditText inputEdit;
    private TextView contentTv;
    private TextView commentTv;
    /**
     * Send button for the comment input; made visible in initViews.
     */
    private TextView btn;
    private ImageView contentImg;
    private RelativeLayout container;
    private VideoView contentVideo;
    private ImageView headImg;
    private ImageView likeImg;
    private ImageView collectImg;
    private ImageView shareImg;
    private LinearLayout likeLayout;
    private LinearLayout shareLayout;
    private LinearLayout collectLayout;
    private LinearLayout commentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details);
        // getSerializableExtra returns null when no "post" extra was supplied; initViews checks
        // for that before touching the post.
        post = (PostProtocol.Post) getIntent().getSerializableExtra("post");
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("详情");

        likeCountTv = (TextView) findViewById(R.id.like_count);
        shareCountTv = (TextView) findViewById(R.id.share_count);
        collectCountTv = (TextView) findViewById(R.id.collect_count);
        commentCountTv = (TextView) findViewById(R.id.pinglun_count);
        contentTv = (TextView) findViewById(R.id.content_textview);
        contentImg = (ImageView) findViewById(R.id.content_img);
        container = (RelativeLayout) findViewById(R.id.container);
        contentVideo = (VideoView) findViewById(R.id.content_video);
        likeImg = (ImageView) findViewById(R.id.liked_img);
        collectImg = (ImageView) findViewById(R.id.collect_img);
        shareImg = (ImageView) findViewById(R.id.share_img);
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        collectLayout = (LinearLayout) findViewById(R.id.collect_layout);
        commentLayout = (LinearLayout) findViewById(R.id.comment_layout);
        commentTv = (TextView) findViewById(R.id.comment_textview);
        inputEdit = (EditText) findViewById(R.id.input_edit);
        headImg = (ImageView) findViewById(R.id.head_img);
        nameTv = (TextView) findViewById(R.id.name_textview);
        nameTv1 = (TextView) findViewById(R.id.name_textview1);
        btn = (TextView) findViewById(R.id.btn);

        // The keyboard's Done action and the send button run the same sequence: ignore blank or
        // whitespace-only input, send the comment, clear the field, then hide the keyboard.
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                        // doComment reads inputEdit itself, so it must run before the field is
                        // cleared on the next line.
                        doComment();
                        inputEdit.setText("");
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // Returning false reports the action as not consumed, so the default editor
                // handling still runs.
                return false;
            }
        });

        // Made visible here rather than relying on its layout visibility.
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                    doComment();
                    inputEdit.setText("");
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        if (post != null) {
            // Later like toggles parse whatever text is set here as an integer.
            likeCountTv.setText(post.likescount);
            contentTv.setText("“  " + post.shuoshuo + " ”");
            // Type "1" shows the image and hides the video; type "2" hides the image and starts
            // the video at once; any other type leaves both views at their layout visibility.
            if ("1".equals(post.type)) {
                contentImg.setVisibility(View.VISIBLE);
                contentVideo.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(post.picurl, contentImg, TempData.getOptions());
            } else if ("2".equals(post.type)) {
                contentImg.setVisibility(View.GONE);
                // The controller is anchored to the video view so its playback bar sits over it;
                // the bottom padding of 20 pixels lifts the bar off the edge.
                MediaController mediaController = new MediaController(this);
                contentVideo.setMediaController(mediaController);
                mediaController.setMediaPlayer(contentVideo);
                mediaController.setAnchorView(contentVideo);
                mediaController.setPadding(0, 0, 0, 20);
                contentVideo.setVideoURI(Uri.parse(post.videourl));
                contentVideo.requestFocus();
                contentVideo.start();
            }

            // 是否已点赞
            if (post.isLiked) {
                likeImg.setImageResource(R.drawable.icon_like_red);
            } else {
                likeImg.setImageResource(R.drawable.icon_like_nomal);
            }

            // 是否已收藏
            if (post.isCollected) {
                collectImg.setImageResource(R.drawable.icon_collection_yellow);
            } else {
                collectImg.setImageResource(R.drawable.icon_collection_nomal);
            }

            // Like toggle: optimistic update of the flag and icon, then a request, with rollback
            // in failure and a count change only in success.
            likeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) v;
                    // Both URLs are rebuilt on each click from the stored userId (empty string
                    // when none) and the post id; they differ only in the state parameter, url1
                    // for adding a like and url2 for removing it.
                    final String url1 = String.format("http://server.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s", PreferenceUtils.getPrefString(PostDetailsActivity.this, "userId", ""), post.tid, "1");
                    final String url2 = String.format("http://server.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s", PreferenceUtils.getPrefString(PostDetailsActivity.this, "userId", ""), post.tid, "3");
                    // The flag changes before the request returns, so a second tap while a request
                    // is in flight toggles from the new state.
                    if (post.isLiked) {
                        post.isLiked = false;
                        iv.setImageResource(R.drawable.icon_like_nomal);
                        AsyncHttpUtils.loadData(PostDetailsActivity.this, url2, null, new BaseRequestCallback() {
                            @Override
                            public void failure(String message) {
                                // Restores the flag and the red icon; the count text was not
                                // touched yet, so it needs no rollback.
                                post.isLiked = true;
                                likeImg.setImageResource(R.drawable.icon_like_red);
                                ToastUtils.showShortToast(PostDetailsActivity.this, message);
                            }

                            @Override
                            public void success(String content) {
                                EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
                                // Decrements the shown number, e.g. "12" becomes "11", and tells
                                // list screens to refresh.
                                likeCountTv.setText(String.valueOf(Integer.parseInt(likeCountTv.getText().toString()) - 1));
                            }
                        });
                    } else {
                        post.isLiked = true;
                        iv.setImageResource(R.drawable.icon_like_red);
                        AsyncHttpUtils.loadData(PostDetailsActivity.this, url1, null, new BaseRequestCallback() {
                            @Override
                            public void failure(String message) {
                                post.isLiked = false;
                                likeImg.setImageResource(R.drawable.icon_like_nomal);
                                ToastUtils.showShortToast(PostDetailsActivity.this, message);
                            }

                            @Override
                            public void success(String content) {
                                EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
                                // Increments the shown number, e.g. "12" becomes "13".
                                likeCountTv.setText(String.valueOf(Integer.parseInt(likeCountTv.getText().toString()) + 1));
                            }
                        });
                    }
                }
            });

            // Same optimistic toggle as the like icon, on the same endpoint with state "2" to
            // collect and "4" to uncollect, updating collectCountTv instead.
            collectImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) v;
                    final String url1 = String.format("http://server.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s", PreferenceUtils.getPrefString(PostDetailsActivity.this, "userId", ""), post.tid, "2");
                    final String url2 = String.format("http://server.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s", PreferenceUtils.getPrefString(PostDetailsActivity.this, "userId", ""), post.tid, "4");
                    if (post.isCollected) {
                        post.isCollected = false;
                        iv.setImageResource(R.drawable.icon_collection_nomal);
                        AsyncHttpUtils.loadData(PostDetailsActivity.this, url2, null, new BaseRequestCallback() {
                            @Override
                            public void failure(String message) {
                                // Restores the collected flag and yellow icon; the collect count
                                // is unchanged until a success.
                                post.isCollected = true;
                                collectImg.setImageResource(R.drawable.icon_collection_yellow);
                                ToastUtils.showShortToast(PostDetailsActivity.this, message);
                            }

                            @Override
                            public void success(String content) {
                                EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
                                collectCountTv.setText(String.valueOf(Integer.parseInt(collectCountTv.getText().toString()) - 1));
                            }
                        });
                    } else {
                        post.isCollected = true;
                        iv.setImageResource(R.drawable.icon_collection_yellow);
                        AsyncHttpUtils.loadData(PostDetailsActivity.this, url1, null, new BaseRequestCallback() {
                            @Override
                            public void failure(String message) {
                                post.isCollected = false;
                                collectImg.setImageResource(R.drawable.icon_collection_nomal);
                                ToastUtils.showShortToast(PostDetailsActivity.this, message);
                            }

                            @Override
                            public void success(String content) {
                                EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
                                collectCountTv.setText(String.valueOf(Integer.parseInt(collectCountTv.getText().toString()) + 1));
                            }
                        });
                    }
                }
            });

            // Only the link varies between shares, built from post.tid; title, description and
            // icon are fixed. Every listener callback is empty, so sharing never changes any count
            // here.
            shareImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = "肆分宠";
                    String content = "【肆分宠】是一款以宠物社交为主的社交App，为用户提供最优质的产品以及服务";
                    String url = String.format("http://server.example:30151/share/%s", post.tid);
                    UMImage umImage = new UMImage(PostDetailsActivity.this, R.mipmap.icon_quarter);
                    ShareHelper.defaultShare(PostDetailsActivity.this, title, content, url, umImage, new UMShareListener() {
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

            // Fills the comment text and comment count from post.commectArray.
            updateCommetCount();

            nameTv.setText(post.username);
            nameTv1.setText(post.city);
            collectCountTv.setText(post.favorcount);
            // The avatar uses the user-head display options, separate from the content image
            // options.
            ImageLoader.getInstance().displayImage(post.userpic, headImg, TempData.getUserHeadDisplayImageOptions());
        }
    }

    /**
     * Joins the comments with a blank line between each pair and no trailing separator, and shows
     * the list size as the count; e.g. ["a:x","b:y"] yields "a:x\n\nb:y" and count 2. A null or
     * empty list hides the comment text and shows 0. Called at setup and after each successful
     * comment.
     */
    private void updateCommetCount() {
        if (post.commectArray != null && post.commectArray.size() > 0) {
            commentTv.setVisibility(View.VISIBLE);
            int size = post.commectArray.size();
            StringBuffer sbf = new StringBuffer();
            sbf.setLength(0);
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    sbf.append(post.commectArray.get(i));
                } else {
                    sbf.append(post.commectArray.get(i) + "\n\n");
                }
            }
            commentTv.setText(sbf.toString());
            commentCountTv.setText(size + "");
        } else {
            commentTv.setVisibility(View.GONE);
            commentCountTv.setText("0");
        }
    }

    /**
     * Kept in a field so the success callback adds exactly the string that was sent, even though
     * the input field is cleared right after the request starts.
     */
    private String commentStr;

    private void doComment() {
        // The progress dialog shown here is dismissed on each callback path and again in
        // onDestroy.
        dialogShow();
        final HashMap<String, String> hashMap = new HashMap<>();
        // commentImg and goodID are sent empty; the comment is tied to the post and mentions the
        // post's author.
        hashMap.put("commentImg", "");
        // Prefixes the stored nickname and a colon, e.g. "Ann:hello"; this same string is stored
        // locally on success.
        commentStr = PreferenceUtils.getPrefString(this, "nikeName", "") + ":" + inputEdit.getText().toString();
        hashMap.put("commentStr", commentStr);
        hashMap.put("goodID", "");
        hashMap.put("mention", post.userId);
        hashMap.put("postID", post.tid);
        hashMap.put("userID", PreferenceUtils.getPrefString(this, "userId", ""));

        AsyncHttpUtils.loadData(this, HttpRequest.DO_COMMENT_URL, hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {
                dialogDismiss();
                ToastUtils.showShortToast(PostDetailsActivity.this, message);
            }

            @Override
            public void failure(String message) {
                dialogDismiss();
                ToastUtils.showShortToast(PostDetailsActivity.this, message);
            }

            // Only success changes local state: a null list is created first, the comment is
            // added, the text and count are rebuilt, and list screens are told to refresh.
            @Override
            public void success(String content) {
                dialogDismiss();
                ToastUtils.showShortToast(PostDetailsActivity.this, "评论成功!");
                if (post.commectArray == null) {
                    post.commectArray = new ArrayList<>();
                }
                post.commectArray.add(commentStr);
                updateCommetCount();
                EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog in case a comment request is still pending when the screen closes.
        dialogDismiss();
        super.onDestroy();
    }
}
