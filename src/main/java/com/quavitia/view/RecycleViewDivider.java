/*
 * Draws separators between RecyclerView children, using either a drawable resource or a solid
 * paint colour. getItemOffsets reserves dividerHeight pixels below each child for HORIZONTAL, or
 * to its right otherwise, and onDraw paints into that reserved strip. The drawable is used when
 * the first constructor loaded one, and the paint otherwise.
 */
package com.quavitia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 说明：RecyclerView 的分割线。HORIZONTAL 为条目之间的横线（竖直列表），VERTICAL 为条目之间的竖线
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int dividerHeight;
    /**
     * Only the drawable constructor sets this and only the colour constructor sets paint; draw
     * picks its path by whether divider is null.
     */
    private Drawable divider;
    private Paint paint;

    /** drawableId 为图片或颜色资源；颜色没有自身高度时线宽为 1dp */
    public RecycleViewDivider(Context context, int orientation, int drawableId) {
        this.orientation = orientation;
        divider = ContextCompat.getDrawable(context, drawableId);
        // Horizontal lines take their thickness from the drawable's height and vertical lines from
        // its width.
        int size = orientation == LinearLayoutManager.HORIZONTAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // A size of zero or less falls back to the screen density truncated, at least 1; for
        // example, density 2.75 gives a 2 px line.
        dividerHeight = size > 0 ? size : Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    public RecycleViewDivider(Context context, int orientation, int dividerHeight, int dividerColor) {
        this.orientation = orientation;
        this.dividerHeight = dividerHeight;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Every child, including the last, gets the gap below it.
            outRect.set(0, 0, 0, dividerHeight);
        } else {
            outRect.set(0, 0, dividerHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // Starts below the child's bottom margin and spans the parent's width inside its
                // padding.
                int top = child.getBottom() + params.bottomMargin;
                draw(c, parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + dividerHeight);
            } else {
                // Starts right of the child's right margin and spans the parent's height inside
                // its padding.
                int left = child.getRight() + params.rightMargin;
                draw(c, left, parent.getPaddingTop(), left + dividerHeight, parent.getHeight() - parent.getPaddingBottom());
            }
        }
    }

    private void draw(Canvas c, int left, int top, int right, int bottom) {
        if (divider != null) {
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        } else {
            c.drawRect(left, top, right, bottom, paint);
        }
    }
}
