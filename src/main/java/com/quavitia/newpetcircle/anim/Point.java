/*
 * Immutable pair of float coordinates used as the animated value with PointEvaluator.
 */
package com.quavitia.newpetcircle.anim;

/**
 * 动画中的一个点（像素坐标），由 PointEvaluator 在起点和终点之间插值。
 */
public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
