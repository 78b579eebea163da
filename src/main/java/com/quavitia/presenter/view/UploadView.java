/*
 * Receives upload results: success gets a URL and content, failure a URL.
 */
package com.quavitia.presenter.view;

public interface UploadView {
    void failure(String url);
    void success(String url,String content);
}
