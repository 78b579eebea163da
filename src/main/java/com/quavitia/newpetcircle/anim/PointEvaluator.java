/*
 * TypeEvaluator that places a Point on the straight line between start and end according to the
 * animation fraction.
 */
package com.quavitia.newpetcircle.anim;

import android.animation.TypeEvaluator;

/**
 * 按动画进度在两点之间直线插值。
 */
public class PointEvaluator implements TypeEvaluator<Point> {

    @Override
    public Point evaluate(float fraction, Point startValue, Point endValue) {
        // Fraction 0 gives the start, 1 the end; e.g. from (0,0) to (100,200) at 0.25 gives
        // (25,50). Each frame allocates a new Point.
        return new Point(startValue.getX() + fraction * (endValue.getX() - startValue.getX()),
                startValue.getY() + fraction * (endValue.getY() - startValue.getY()));
    }
}
