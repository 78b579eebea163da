package com.quavitia.util.http.callback;

/**
 * Callback on account validation.
 *          Have three kid callback event.
 */
public interface ValidateCallback extends BaseRequestCallback{

    /**
     * A third outcome alongside failure and success, for an invalid login.
     */
    void loginInvalid(String data);

}
