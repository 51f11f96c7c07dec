/*
 * Keeps a floating ball's top y between the top inset and the screen height minus the ball height.
 * It converts positions to and from a 0–1 ratio of that range, so a position can be restored on a
 * screen of different height.
 */
package com.lx.go.overlay;

final class FloatingBallVerticalBounds {

    private FloatingBallVerticalBounds() {
    }

    /**
     * Example: topInset 50, screenHeight 1000, ballHeight 100 gives maxY 900; y 20 becomes 50 and
     * y 950 becomes 900.
     */
    static int clamp(int y, int topInset, int screenHeight, int ballHeight) {
        int maxY = maxY(topInset, screenHeight, ballHeight);

        if (y < topInset) {
            return topInset;
        }
        if (y > maxY) {
            return maxY;
        }
        return y;
    }

    /**
     * With the same numbers, y 475 gives (475 - 50) / 850 = 0.5; a zero range returns 0.
     */
    static float positionRatio(int y, int topInset, int screenHeight, int ballHeight) {
        int maxY = maxY(topInset, screenHeight, ballHeight);
        int range = maxY - topInset;
        if (range <= 0) {
            return 0f;
        }
        return (float) (clamp(y, topInset, screenHeight, ballHeight) - topInset) / range;
    }

    /**
     * Ratio 0.5 over range 850 gives 50 + 425 = 475; a zero range returns the inset.
     */
    static int restorePosition(float ratio, int topInset, int screenHeight, int ballHeight) {
        int maxY = maxY(topInset, screenHeight, ballHeight);
        int range = maxY - topInset;
        if (range <= 0) {
            return topInset;
        }
        return topInset + Math.round(sanitizeRatio(ratio) * range);
    }

    private static int maxY(int topInset, int screenHeight, int ballHeight) {
        // Ball height below 1 counts as 1, and maxY never falls below topInset, so a screen
        // shorter than the ball collapses the range to zero.
        return Math.max(topInset, screenHeight - Math.max(1, ballHeight));
    }

    // Keeps the ratio within [0, 1]; NaN maps to 0, infinity to 1.
    private static float sanitizeRatio(float ratio) {
        if (Float.isNaN(ratio) || ratio <= 0f) {
            return 0f;
        }
        if (Float.isInfinite(ratio) || ratio >= 1f) {
            return 1f;
        }
        return ratio;
    }
}
