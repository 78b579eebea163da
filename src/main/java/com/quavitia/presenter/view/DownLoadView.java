/*
 * Receives download results: the saved file's path, or an error message.
 */
package com.quavitia.presenter.view;

public interface DownLoadView {
    void success(String info);
    void failure(String info);
}
