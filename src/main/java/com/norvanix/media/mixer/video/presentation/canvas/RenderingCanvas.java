/*
 * Draws one mixed picture for each render call on a reusable RGB image of the mixer's configured
 * size, then copies the picture into a pooled YUV frame. render paints the background, then each
 * layout entry in array order, so later entries cover earlier ones. Each entry gets its frame
 * scaled or centre-cropped, an optional watermark and, when the frame's opaque is a
 * ParticipantInfo, a framing border and a name. The image and its Graphics2D are shared by all
 * calls, so calls must not overlap.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.frame.pool.FramePool;
import com.norvanix.media.mixer.video.presentation.ColourUtils;
import com.norvanix.media.mixer.video.presentation.ParticipantInfo;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composites the frames of a mix into one picture: the background, each frame scaled (or cropped) into
 * its rectangle with its watermark, a border for audio framing and the participant's name.
 */
public class RenderingCanvas {
    private static final Logger log = LoggerFactory.getLogger(RenderingCanvas.class);
    private static final Color FRAMING_COLOUR = new Color(0x00ff00);

    private final MixerConfig config;
    private final BufferedImage picture;
    private final Graphics2D graphics;
    /**
     * The pooled frame from the last render; it is null before the first render.
     */
    private YUVFrame frame;

    private RenderingCanvas(MixerConfig config) {
        this.config = config;
        this.picture = new BufferedImage(config.getMixerVideoWidth(), config.getMixerVideoHeight(),
                BufferedImage.TYPE_INT_RGB);
        this.graphics = picture.createGraphics();
        // Bilinear interpolation smooths frames that drawImage resizes, and text antialiasing
        // smooths names.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public static RenderingCanvas create(CanvasType type, MixerConfig config) {
        switch (type) {
            case NATIVE:
                return new RenderingCanvas(config);
            default:
                throw new IllegalArgumentException("Unknown canvas " + type);
        }
    }

    public void render(IVideoMixerLayout.Layout[] layout, IVideoMixerLayout.LayoutOptions options) {
        // parseRgb catches any RuntimeException, so a null or unparsable background falls back to
        // black.
        graphics.setColor(new Color(ColourUtils.parseRgb(options.getBackground(), "#000000")));
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        for (IVideoMixerLayout.Layout l : layout) {
            BufferedImage image = l.getFrame().toImage();
            if (l.isCrop()) {
                // The offsets take the middle of the image; for example, a 1280x720 frame in a
                // 640x360 box is read from (320,180).
                int sx = (image.getWidth() - l.getWidth()) / 2;
                int sy = (image.getHeight() - l.getHeight()) / 2;
                graphics.drawImage(image, l.getX(), l.getY(), l.getX() + l.getWidth(), l.getY() + l.getHeight(),
                        sx, sy, sx + l.getWidth(), sy + l.getHeight(), null);
            } else {
                graphics.drawImage(image, l.getX(), l.getY(), l.getWidth(), l.getHeight(), null);
            }
            drawWatermark(l);
            if (l.getFrame().getOpaque() instanceof ParticipantInfo) {
                drawParticipant(l, (ParticipantInfo) l.getFrame().getOpaque());
            }
        }
        // A fresh pooled frame is taken on each render. Once committed, it returns to the pool
        // when its last reference is dropped.
        frame = FramePool.getInstance().acquire(picture.getWidth(), picture.getHeight());
        frame.fromImage(picture);
        FramePool.getInstance().commit(frame);
    }

    private void drawWatermark(IVideoMixerLayout.Layout l) {
        if (l.getWatermark() == null) {
            return;
        }
        try {
            // The watermark file is read again on every render. ImageIO gives null for a file it
            // cannot decode, and that file is skipped.
            BufferedImage watermark = ImageIO.read(new File(l.getWatermark()));
            if (watermark != null) {
                // The child graphics is translated and clipped to the box, so the watermark keeps
                // its own size from the box's corner and is cut off at the box edges.
                Graphics2D g = (Graphics2D) graphics.create(l.getX(), l.getY(), l.getWidth(), l.getHeight());
                g.drawImage(watermark, 0, 0, null);
                g.dispose();
            }
        } catch (IOException e) {
            // An unreadable watermark is only logged, and the rest of the picture is still drawn.
            log.warn("Can not read watermark {}", l.getWatermark(), e);
        }
    }

    private void drawParticipant(IVideoMixerLayout.Layout l, ParticipantInfo info) {
        if (info.isAudioFraming()) {
            graphics.setColor(FRAMING_COLOUR);
            // A 4-pixel stroke is centred on its path, so an inset of 2 keeps the whole border
            // inside the box.
            graphics.setStroke(new BasicStroke(4));
            graphics.drawRect(l.getX() + 2, l.getY() + 2, l.getWidth() - 4, l.getHeight() - 4);
        }
        if (info.isShowName() && config.isMixerDisplayStreamName() && info.getName() != null) {
            graphics.setColor(Color.WHITE);
            // The font size is a twelfth of the box height, at least 12; for example, a 360-pixel
            // box gets 30.
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, l.getHeight() / 12)));
            // The baseline is set so that descenders end 8 pixels above the bottom of the box.
            int baseline = l.getY() + l.getHeight() - graphics.getFontMetrics().getDescent() - 8;
            graphics.drawString(info.getName(), l.getX() + 8, baseline);
        }
    }

    /** The last rendered picture; the caller drops its reference. */
    public DecoderResult getFrame() {
        return frame;
    }

    public void release() {
        // Only the graphics is disposed; the image and the last frame stay referenced.
        graphics.dispose();
    }
}
