/*
 * Uploads one file as a multipart "file" field to HttpRequest.UPLOAD_PIC_URL and reports the
 * outcome to the UploadView passed to the constructor. All instances share one static client whose
 * timeout and Accept header are set once. On success the view receives the raw response body and
 * the local path; every failure, including a missing file, arrives as a message string.
 */
package com.quavitia.presenter;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.util.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/**
 * 说明：上传图片或视频；成功时把服务器返回体和上传的本地路径交给 UploadView
 */
public class UpLoadPresenter {
    /**
     * Shared by every presenter instance, so its settings in the static block apply to all
     * uploads.
     */
    private static AsyncHttpClient uploadAsyncHttpClient = new AsyncHttpClient();
    private UploadView uploadView;

    static {
        // 60 seconds, longer than needed for small requests because whole image or video files are
        // sent.
        uploadAsyncHttpClient.setTimeout(60 * 1000);
        uploadAsyncHttpClient.addHeader("Accept", "text/html;charset=UTF-8,application/json");
    }

    public UpLoadPresenter(UploadView uploadView) {
        this.uploadView = uploadView;
    }

    public void uploadPicture(Context context, final File file) {
        RequestParams requestParams = new RequestParams();
        try {
            // Throws when the file does not exist; no request is made in that case and only
            // failure is reported.
            requestParams.put("file", file);
        } catch (FileNotFoundException e) {
            uploadView.failure("文件不存在");
            return;
        }
        uploadAsyncHttpClient.post(context, HttpRequest.UPLOAD_PIC_URL, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The body is passed on unparsed; decoding it into a URL or id is left to the
                // view.
                uploadView.success(responseString, file.getPath());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                uploadView.failure("上传失败，请稍后重试");
            }
        });
    }
}
