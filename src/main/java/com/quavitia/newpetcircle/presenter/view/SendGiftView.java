/*
 * Callbacks for a sent gift; success passes a remaining-amount string.
 */
package com.quavitia.newpetcircle.presenter.view;

public interface SendGiftView {
    void onSendGiftSuccess(String remainMsgAmount);
    void onSendGiftFailure(String errorMsg);
}
