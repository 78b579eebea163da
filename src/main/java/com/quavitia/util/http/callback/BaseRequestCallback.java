package com.quavitia.util.http.callback;

/**
 * The top interface of request callback.
 *          Callback is an successful request or a failure request.
 */
public interface BaseRequestCallback {

    /**
     * Each request reports through failure or success; failure receives a message and success
     * receives the data.
     */
    void failure(String message);

    void success(String data);

}
