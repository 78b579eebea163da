/*
 * Stand-in for the nine-grid library (com.lzy.ninegrid), which is not served as a package: shows
 * up to nine pictures of its adapter, one large, four as 2 x 2, others in rows of three, each
 * loaded by the image loader set once at start (QuarterApplication); a tap goes to the adapter.
 */
package com.lzy.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pictures past the ninth are dropped here with no mark, unlike the library's NineGridView, which
 * shows a "+N" count over the last picture shown.
 */
public class NineGridView extends ViewGroup {
    private static final int MAX = 9;

    /** Loads a picture from its URL into a view. */
    public interface ImageLoader {
        void onDisplayImage(Context context, ImageView imageView, String url);
    }

    private static ImageLoader imageLoader;

    private NineGridViewAdapter adapter;
    private final int gap;

    public NineGridView(Context context) {
        this(context, null);
    }

    /**
     * The gap is fixed at 3 dp and attrs goes only to ViewGroup, unlike the library's
     * NineGridView, which reads its own XML attributes such as grid spacing and single picture
     * size from it.
     */
    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    public static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setAdapter(NineGridViewAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        final List<ImageInfo> infos = adapter == null ? null : adapter.getImageInfo();
        int count = infos == null ? 0 : Math.min(infos.size(), MAX);
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final int index = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NineGridView.this.adapter.onImageItemClick(getContext(), NineGridView.this, index, infos);
                }
            });
            addView(imageView);
            if (imageLoader != null) {
                imageLoader.onDisplayImage(getContext(), imageView, infos.get(i).getThumbnailUrl());
            }
        }
        requestLayout();
    }

    public NineGridViewAdapter getAdapter() {
        return adapter;
    }

    private int columns() {
        int n = getChildCount();
        return n == 1 ? 1 : n == 4 ? 2 : 3;
    }

    private int cellSize(int width) {
        int cell = (width - 2 * gap) / 3;
        return getChildCount() == 1 ? cell * 2 + gap : cell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int n = getChildCount();
        int height = 0;
        if (n > 0 && width > 0) {
            int cell = cellSize(width);
            int rows = (n + columns() - 1) / columns();
            height = rows * cell + (rows - 1) * gap;
            int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < n; i++) {
                getChildAt(i).measure(spec, spec);
            }
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int n = getChildCount();
        if (n == 0 || width <= 0) {
            return;
        }
        int cell = cellSize(width);
        int cols = columns();
        for (int i = 0; i < n; i++) {
            int left = getPaddingLeft() + (i % cols) * (cell + gap);
            int top = getPaddingTop() + (i / cols) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
