/*
 * Moves an int toward a target over a fixed duration, driven by drawing times passed to advance
 * rather than by its own clock.
 */
package com.belvadex.tgchart.chart;

import android.animation.TimeInterpolator;

final class IntAnimator
{
    int value;
    int target;
    private long duration;
    private long startTime;
    private int fromValue;
    private TimeInterpolator interpolator;

    IntAnimator(int value, long duration, TimeInterpolator interpolator)
    {
        this.value = fromValue = target = value;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    final void setTarget(int target, boolean animate)
    {
        // Repeating the current target leaves a running animation untouched.
        if (target == this.target)
            return;

        this.target = target;
        // -1 defers the start to the drawing time of the next advance call.
        startTime = -1;
        fromValue = animate ? value : this.target;
        if (!animate || duration <= 0)
            value = target;
    }

    final boolean isAnimating()
    {
        return value != target;
    }

    final boolean advance(long drawingTime)
    {
        if (!isAnimating()) return false;

        if (startTime == -1)
            startTime = drawingTime;

        float progress = (float) (drawingTime - startTime) / duration;
        progress = Math.min(progress, 1);
        progress = Math.max(progress, 0);
        progress = interpolator.getInterpolation(progress);

        int startValue = value;
        // E.g. 100 to 200 over 300 ms, 150 ms in: DecelerateInterpolator maps 0.5 to 0.75, giving
        // 175.
        value = fromValue + Math.round(progress * (target - fromValue));
        return value != startValue;
    }
}
