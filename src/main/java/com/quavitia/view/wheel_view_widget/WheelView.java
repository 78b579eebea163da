/*
 * Draws a vertical picker of adapter texts and turns touch gestures into a current index plus a
 * pixel offset. Drags move the content directly through doScroll; flings run a Scroller stepped
 * every FRAME_MS by the animation runnable on a main-thread handler. When either ends, justify
 * slides the leftover offset onto the nearest item, and only then does finishScrolling notify
 * listeners. The scrolling flag allows one started call per session until its matching finished
 * call.
 */
package com.quavitia.view.wheel_view_widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.quavitia.view.wheel_adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：滚轮选择控件（省市区选择）。拖动或快速滑动后停在最近的条目上，
 * 停下时通知 OnWheelScrollListener.onScrollingFinished。
 */
public class WheelView extends View {

    /**
     * Animation step period, about 60 frames per second.
     */
    private static final int FRAME_MS = 16;
    /**
     * Duration of the slide that settles onto the nearest item.
     */
    private static final int JUSTIFY_MS = 200;

    private int visibleItems = 5;
    private WheelViewAdapter adapter;
    private int currentItem;
    /** 内容相对当前条目的偏移（像素），正数表示内容向下移 */
    private int scrollingOffset;
    private boolean scrolling;
    /**
     * True while the settling slide runs, so the animation's end goes to finishScrolling instead
     * of starting another justify.
     */
    private boolean justifying;
    /**
     * The Scroller's previous Y, used to turn its absolute positions into per-frame deltas.
     */
    private int lastScrollY;

    private final int itemHeight;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            // Subtracting the new Y from the old makes the content follow the finger; for a fling
            // with Y going 0 to -30, delta is +30, which moves the content down.
            int delta = lastScrollY - y;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // When a fling ends, justify starts; when that slide ends, scrolling finishes.
            if (more && !scroller.isFinished()) {
                handler.postDelayed(this, FRAME_MS);
            } else if (!justifying) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Rows are 40 dp tall and text is 16 sp.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        linePaint.setColor(Color.parseColor("#CCCCCC"));
        linePaint.setStrokeWidth(2);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the previous Y minus the current Y, so it is negated to make a
                // downward drag a positive, downward offset.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                // Clearing justifying makes the animation justify once the fling ends.
                justifying = false;
                lastScrollY = 0;
                // Uses the widest int bounds because doScroll already stops at the first and last
                // items.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
                // Removing first keeps only one animation loop posted.
                handler.removeCallbacks(animation);
                handler.postDelayed(animation, FRAME_MS);
                return true;
            }
        });
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        scrollingOffset = 0;
        // Re-clamps the kept index to the new adapter; for example, index 7 with 5 items becomes
        // 4.
        setCurrentItem(currentItem);
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = itemsCount();
        // With no items the index is 0; otherwise it is clamped to 0..count-1, e.g. -2 becomes 0.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            // A copy lets a listener remove itself during the callback.
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        justifying = false;
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    /** 移动内容 delta 像素，越过半个条目时换当前条目；首尾不越界 */
    private void doScroll(int delta) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        scrollingOffset += delta;
        // With itemHeight 100, currentItem 3 and offset 250, steps is 2, pos is 1 and the offset
        // becomes 50. With 5 items and offset -250, pos 5 clamps to 4 with steps -1, and the
        // offset -150 is reset to 0 at the end.
        int steps = scrollingOffset / itemHeight;
        int pos = currentItem - steps;
        if (pos < 0) {
            steps = currentItem;
            pos = 0;
        } else if (pos >= count) {
            steps = currentItem - count + 1;
            pos = count - 1;
        }
        scrollingOffset -= steps * itemHeight;
        currentItem = pos;
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
        }
        invalidate();
    }

    /** 滚到最近的条目上 */
    private void justify() {
        justifying = true;
        int offset = scrollingOffset;
        // Picks the nearer item: with itemHeight 100, an offset of 70 becomes -30, so the slide
        // adds 30, doScroll moves to the next item and leaves 0; an offset of 30 slides back by
        // 30.
        if (offset > itemHeight / 2) {
            offset -= itemHeight;
        } else if (offset < -itemHeight / 2) {
            offset += itemHeight;
        }
        // Already aligned, so listeners are notified at once without a slide.
        if (offset == 0 && scrollingOffset == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        // The Scroller moves from 0 to offset, and the deltas sum to minus that amount, cancelling
        // what remains.
        scroller.startScroll(0, 0, 0, offset, JUSTIFY_MS);
        handler.removeCallbacks(animation);
        handler.postDelayed(animation, FRAME_MS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while disabled or without an adapter.
        if (!isEnabled() || adapter == null) {
            return true;
        }
        // A new touch stops any fling or settle in progress and keeps the parent from taking the
        // gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            scroller.forceFinished(true);
            handler.removeCallbacks(animation);
            justifying = false;
        }
        // True only when the detector handled an UP as a fling that started the Scroller; the
        // animation then settles it.
        boolean flung = gestureDetector.onTouchEvent(event)
                && event.getAction() == MotionEvent.ACTION_UP && !scroller.isFinished();
        int action = event.getAction();
        // A plain drag that ends or is cancelled is settled here; a touch with no movement leaves
        // scrolling false and does nothing.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
            if (scrolling) {
                justify();
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for one row height per visible item plus padding, e.g. 5 × 40 dp, and a width of
        // two row heights, both subject to the parent's spec.
        int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize(itemHeight * 2, widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int centerY = getHeight() / 2;
        // The two lines frame the centre row, which shows the current item.
        int top = centerY - itemHeight / 2;
        canvas.drawLine(0, top, width, top, linePaint);
        canvas.drawLine(0, top + itemHeight, width, top + itemHeight, linePaint);

        int count = itemsCount();
        // Draws one extra row beyond half on each side so partly scrolled rows fill the edges; 5
        // visible items give i from -3 to 3.
        int half = visibleItems / 2 + 1;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so this offset centres the text vertically on y.
        float baseline = -(fm.ascent + fm.descent) / 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            CharSequence text = adapter.getItemText(index);
            if (text == null) {
                continue;
            }
            float y = centerY + i * itemHeight + scrollingOffset;
            textPaint.setColor(i == 0 ? Color.parseColor("#333333") : Color.parseColor("#999999"));
            // Long text is cut with an ellipsis to fit the width less 8 px.
            CharSequence shown = TextUtils.ellipsize(text, textPaint, width - 8, TextUtils.TruncateAt.END);
            canvas.drawText(shown.toString(), width / 2f, y + baseline, textPaint);
        }
    }
}
