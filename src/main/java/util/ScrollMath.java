/*
 * Places the thumb linearly. With track 100, thumb 20, progress 0.5 and top 10, the result is 10 +
 * 80 × 0.5 = 50.
 */
package util;

public final class ScrollMath {
    private ScrollMath() {
    }

    /** Top of a scrollbar thumb: progress 0 puts it at top, 1 at the end of the track. */
    public static float thumbPosition(float track, float thumb, float progress, float top) {
        return top + (track - thumb) * progress;
    }
}
