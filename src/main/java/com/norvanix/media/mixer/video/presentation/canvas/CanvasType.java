package com.norvanix.media.mixer.video.presentation.canvas;

/**
 * create throws for any type it does not handle.
 */
public enum CanvasType {
    /** Composited in Java by {@link RenderingCanvas}. */
    NATIVE
}
