package com.norvanix.media.mixer.video.presentation;

/**
 * Where a box sits in the room its parent leaves it: the share of the free width to its left and of
 * the free height above it.
 */
public enum BoxPosition {
    LEFT(0, 0),
    /**
     * The share of free width to the left, then of free height above. With 200 px free, CENTER
     * leaves 100 on each side.
     */
    CENTER(0.5, 0.5),
    RIGHT(1, 0),
    TOP(0.5, 0),
    /**
     * Centred across, at the bottom.
     */
    BOTTOM(0.5, 1);

    final double horizontal;
    final double vertical;

    BoxPosition(double horizontal, double vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
