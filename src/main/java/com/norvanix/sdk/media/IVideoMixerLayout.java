package com.norvanix.sdk.media;

import com.norvanix.media.transcoder.DecoderResult;

/**
 * Places the frames of a mix on its picture.
 */
public interface IVideoMixerLayout {
    /**
     * width and height are the size of the mixed picture in pixels. Each Layout places a frame in
     * it.
     */
    Layout[] computeLayout(DecoderResult[] frames, String[] names, int width, int height);

    /** One frame and the rectangle of the picture it is drawn into. */
    class Layout {
        private final YUVFrame frame;
        /**
         * x and y are the rectangle's top-left corner in the picture, in pixels.
         */
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean crop;
        private final String watermark;

        public Layout(YUVFrame frame, int x, int y, int width, int height, boolean crop, String watermark) {
            this.frame = frame;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.crop = crop;
            this.watermark = watermark;
        }

        public YUVFrame getFrame() {
            return frame;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** Whether the frame is shown unscaled, cropped to the rectangle. */
        public boolean isCrop() {
            return crop;
        }

        public String getWatermark() {
            return watermark;
        }
    }

    /** What a layout says of the whole picture. */
    class LayoutOptions {
        /**
         * The colour behind the frames, as the layout gives it, as text.
         */
        private final String background;

        public LayoutOptions(String background) {
            this.background = background;
        }

        public String getBackground() {
            return background;
        }
    }
}
