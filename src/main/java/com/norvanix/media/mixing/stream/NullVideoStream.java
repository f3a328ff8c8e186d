/*
 * Serves as the video of an audio-only participant. A single frame, sized by the audio-only
 * settings, filled with the text background colour and tagged to show the participant's name, is
 * built once in the constructor. Every poll while the stream runs then returns that same chunk,
 * whatever the time.
 */
package com.norvanix.media.mixing.stream;

import com.norvanix.media.frame.pool.FramePool;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.video.presentation.ColourUtils;
import com.norvanix.media.mixer.video.presentation.ParticipantInfo;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

/**
 * The picture of a participant that sends only audio: a plain frame with its name.
 */
public class NullVideoStream extends BaseVideoStream {
    private final VideoChunk placeholder;

    public NullVideoStream(MixerClock clock, long startOffset, String id, MixerStream stream, Object lock,
                           String lastName, String label, MixerConfig config) {
        super(clock, startOffset, id, stream, lock, config);
        YUVFrame frame = FramePool.getInstance().acquire(config.getMixerAudioOnlyWidth(), config.getMixerAudioOnlyHeight());
        byte[] colour = ColourUtils.parseColour(config.getMixerTextBackgroundColour(), "#696969");
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                frame.writePixel(x, y, colour);
            }
        }
        ParticipantInfo info = new ParticipantInfo();
        info.setName(lastName);
        info.setShowName(true);
        frame.setOpaque(info);
        placeholder = new VideoChunk(frame, lastName, label);
    }

    @Override
    public ArrayList<VideoChunk> poll(long timestamp) {
        ArrayList<VideoChunk> result = new ArrayList<>();
        if (running) {
            // A reference is taken before each hand-out because the mixer drops one per chunk it
            // draws. After stop, nothing is returned, and nothing is ever buffered.
            placeholder.frame.incrementRef();
            result.add(placeholder);
        }
        return result;
    }
}
