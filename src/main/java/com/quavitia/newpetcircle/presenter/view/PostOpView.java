/*
 * Callbacks for a post's like result and for a finished comment action.
 */
package com.quavitia.newpetcircle.presenter.view;

public interface PostOpView {
    void likeResult(String isYourPostLike);
    void commentResult();
}
