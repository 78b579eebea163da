/*
 * Sends like and comment requests for a post and notifies an attached PostOpView. Only a
 * successful reply reaches the view. releaseResource detaches the view so later callbacks are
 * dropped, and setPostOpView reattaches one.
 */
package com.quavitia.newpetcircle.presenter;

import android.content.Context;

import com.quavitia.newpetcircle.presenter.view.PostOpView;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class PostOpPresenter {
    private Context context;
    private PostOpView postOpView;

    public PostOpPresenter(Context context) {
        this.context = context;
    }

    public void setPostOpView(PostOpView postOpView) {
        this.postOpView = postOpView;
    }

    /**
     * Sends userid and postid, and the raw response body goes to likeResult unparsed, so the view
     * has to interpret it.
     */
    public void doLike(String userId, String postId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("postid", postId);
        AsyncHttpUtils.loadData(context, "http://www.sample-host.example:30154/post/like", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String msg) {

            }

            @Override
            public void success(String content) {
                if (postOpView != null) {
                    postOpView.likeResult(content);
                }
            }
        });
    }

    public void doComment(String userId, String postId, String comment) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("postid", postId);
        try {
            // The comment is URL-encoded as UTF-8 before sending, so "hi there" goes out as
            // "hi+there"; if the encoding were rejected, the raw text would be sent instead.
            params.put("comment", URLEncoder.encode(comment, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            params.put("comment", comment);
            e.printStackTrace();
        }
        AsyncHttpUtils.loadData(context, "http://www.sample-host.example:30154/post/sendcomment", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String msg) {

            }

            @Override
            public void success(String content) {
                // commentResult carries no data from the reply, only the fact that the request
                // succeeded.
                if (postOpView != null) {
                    postOpView.commentResult();
                }
            }
        });
    }

    /**
     * Call this when the view goes away; requests already in flight still finish, but their
     * results are discarded.
     */
    public void releaseResource() {
        this.postOpView = null;
    }
}
