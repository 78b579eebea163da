/*
 * Callbacks that report whether a donation succeeded or failed, with a message.
 */
package com.quavitia.newpetcircle.presenter.view;

public interface DonateView {
    void onDonateSuccess(String successMsg);
    void onDonateFailure(String errorMsg);
}
