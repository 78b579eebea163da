/*
 * Downloads a URL into a caller-given File and reports to a DownLoadView: the file's absolute path
 * on success, or the error message on failure. One static AsyncHttpClient is shared by every
 * presenter instance. Its 60-second timeout and Accept header are set once in the static block.
 */
package com.quavitia.presenter;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.quavitia.presenter.view.DownLoadView;

import java.io.File;

import org.apache.http.Header;

public class DownLoadPresenter {
    /**
     * Static, so the timeout and header set below apply to every download made through any
     * instance.
     */
    private static AsyncHttpClient downloadAsyncHttpClient = new AsyncHttpClient();
    private DownLoadView downLoadView;

    static {
        downloadAsyncHttpClient.setTimeout(60 * 1000);
        downloadAsyncHttpClient.addHeader("Accept", "text/html;charset=UTF-8,application/json");
    }

    public DownLoadPresenter(DownLoadView downLoadView) {
        this.downLoadView = downLoadView;
    }

    public void downloadVideo(Context context, String videoUrl, File video){
        RequestParams requestParams = new RequestParams();
        // The handler writes the response body into the given File. Results arrive later through
        // the callbacks, not as a return value.
        downloadAsyncHttpClient.get(context, videoUrl, requestParams, new FileAsyncHttpResponseHandler(video) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // throwable can be null, in which case the view receives null instead of a
                // message.
                downLoadView.failure(throwable != null ? throwable.getMessage() : null);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                downLoadView.success(file.getAbsolutePath());
            }

            public void onLoginInvalid(String message) {

            }
        });

    }

}
