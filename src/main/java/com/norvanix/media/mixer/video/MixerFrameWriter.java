/*
 * Saves mixed frames as PNG images in one folder and counts them so that close() can log the
 * total. The folder is made on each write if it is missing. A failed write throws
 * UncheckedIOException and is not counted.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.YUVFrame;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes mixed frames to a folder, each as a PNG named by the caller.
 */
public class MixerFrameWriter {
    private static final Logger log = LoggerFactory.getLogger(MixerFrameWriter.class);

    private final File outputDir;
    private int written;

    public MixerFrameWriter(String outputDir) {
        this.outputDir = new File(outputDir);
    }

    public void write(DecoderResult frame, String name) {
        File file = new File(outputDir, name + ".png");
        try {
            // The result of mkdirs is not checked, so a folder that cannot be made only shows up
            // when ImageIO fails to write.
            outputDir.mkdirs();
            // The frame must be a YUVFrame, or the cast throws; a name used before overwrites its
            // earlier file.
            ImageIO.write(((YUVFrame) frame).toImage(), "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException("Can not write " + file, e);
        }
        written++;
        log.info("Wrote {}", file);
    }

    public void close() {
        log.info("{} frames written to {}", written, outputDir);
    }
}
