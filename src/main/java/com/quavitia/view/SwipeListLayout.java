/*
 * Implements a swipe-to-reveal row with ViewDragHelper: the second child slides left over the
 * first by at most the first child's width. Touches pass through the helper; on release the
 * callback picks open or closed, and settle animates or jumps there. itemLeft mirrors the top
 * view's offset so onLayout can reapply it. The listener hears start-of-animation calls at once,
 * but onStatusChanged only after the view has come to rest and only when the state differs from
 * the last one reported.
 */
package com.quavitia.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 说明：可左滑露出后面按钮（如删除）的列表项。第一个子 View 在后面（靠右），第二个子 View 在上面，
 * 左滑上面的 View 即露出后面的按钮。打开或关闭停稳后才通知监听者。
 */
public class SwipeListLayout extends FrameLayout {

    public enum Status {
        Open, Close
    }

    public interface OnSwipeStatusListener {
        void onStatusChanged(Status status);

        void onStartCloseAnimation();

        void onStartOpenAnimation();
    }

    private final ViewDragHelper dragHelper;
    private View hiddenView;
    private View itemView;
    /**
     * Offset of itemView: 0 when closed, minus the hidden view's width when open.
     */
    private int itemLeft;
    /**
     * The last reported status; since it starts as Close, settling closed first reports nothing.
     */
    private Status status = Status.Close;
    private OnSwipeStatusListener listener;

    public SwipeListLayout(Context context) {
        this(context, null);
    }

    public SwipeListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == itemView;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                // Once the row is captured, the parent list cannot take over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // ViewDragHelper uses a positive range to allow horizontal drags over clickable
                // children and to size settle durations.
                return hiddenView.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // With a hidden width of 200, left -250 clamps to -200 and left 30 clamps to 0.
                return Math.max(-hiddenView.getWidth(), Math.min(0, left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                itemLeft = left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A leftward fling opens and a rightward one closes; with no velocity, the row
                // opens past halfway, e.g. width 200 and itemLeft -120 < -100.
                boolean open = xvel < 0 || (xvel == 0 && itemLeft < -hiddenView.getWidth() / 2);
                settle(open ? Status.Open : Status.Close, true);
            }

            @Override
            public void onViewDragStateChanged(int state) {
                // Idle follows a drag or a smooth slide, so the report comes from the actual final
                // offset.
                if (state == ViewDragHelper.STATE_IDLE) {
                    report(itemLeft == 0 ? Status.Close : Status.Open);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view must be inflated from XML with at least two children, since only inflation
        // calls onFinishInflate.
        hiddenView = getChildAt(0);
        itemView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // FrameLayout's layout puts itemView back at 0, so reapplying the offset keeps an open row
        // open after a relayout.
        itemView.offsetLeftAndRight(itemLeft);
    }

    public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
        this.listener = listener;
    }

    /** 打开或关闭；smooth 为 true 时滑过去。结果在停稳后通知，不在本调用里 */
    public void setStatus(Status status, boolean smooth) {
        settle(status, smooth);
    }

    private void settle(final Status target, boolean smooth) {
        if (listener != null) {
            if (target == Status.Open) {
                listener.onStartOpenAnimation();
            } else {
                listener.onStartCloseAnimation();
            }
        }
        int targetLeft = target == Status.Open ? -hiddenView.getWidth() : 0;
        // smoothSlideViewTo returns false when no movement is needed; otherwise the runnable steps
        // the helper once per animation frame until it stops, and the idle state then reports.
        if (smooth && dragHelper.smoothSlideViewTo(itemView, targetLeft, itemView.getTop())) {
            ViewCompat.postOnAnimation(this, new Runnable() {
                @Override
                public void run() {
                    if (dragHelper.continueSettling(false)) {
                        ViewCompat.postOnAnimation(SwipeListLayout.this, this);
                    }
                }
            });
        } else {
            // offsetLeftAndRight is relative, so the difference moves the view to targetLeft.
            itemView.offsetLeftAndRight(targetLeft - itemView.getLeft());
            itemLeft = targetLeft;
            // The jump produces no drag-state change, so the report is posted to run after this
            // call returns.
            post(new Runnable() {
                @Override
                public void run() {
                    report(target);
                }
            });
        }
    }

    private void report(Status settled) {
        if (settled != status) {
            status = settled;
            if (listener != null) {
                listener.onStatusChanged(settled);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }
}
