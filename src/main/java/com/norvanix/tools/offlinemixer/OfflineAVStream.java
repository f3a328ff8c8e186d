/*
 * Collects one participant's decoded video frames and audio chunks for offline mixing, and creates
 * each per-media buffer on the first matching input. All work happens under the inherited lock,
 * and input is dropped once the stream stops running. Video goes to an OfflineVideoStream and
 * audio to an OfflineAudioStream. When asked for, a NullVideoStream is created along with the
 * first audio.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixing.stream.AudioChunk;
import com.norvanix.media.mixing.stream.MixerStream;
import com.norvanix.media.mixing.stream.NullVideoStream;
import com.norvanix.media.mixing.stream.VideoChunk;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public class OfflineAVStream extends MixerStream {

    private final boolean hasNullVideo;

    public OfflineAVStream(
            MixerClock clock,
            String sessionId, String portId,
            boolean hasAudio, boolean audioOnly,
            boolean hasNullVideo,
            MixerConfig config
    ) {
        super(clock, 0l, sessionId, portId, hasAudio, audioOnly, config);
        this.hasNullVideo = hasNullVideo;
    }

    @Override
    public void addVideo(YUVFrame frame, String lastName) {
        synchronized (lock) {
            if (!running)
                return;
            VideoChunk chunk;
            this.lastName = lastName;
            if (videoStream == null) {
                videoStream = new OfflineVideoStream(clock, id, this, lock, config);
            }
            // The count is raised before the frame is wrapped and lowered after it is queued, so
            // the frame stays referenced for the whole hand-off.
            frame.incrementRef();
            chunk = new VideoChunk(frame, lastName, label);
            videoStream.add(chunk);
            frame.decrementRef();
        }
    }

    @Override
    public void addAudio(byte[] data, long timestamp, String lastName) {
        synchronized (lock) {
            if (!running)
                return;
            AudioChunk chunk;
            this.lastName = lastName;
            if (hasNullVideo && nullVideoStream == null) {
                nullVideoStream = new NullVideoStream(clock, 0l, id, this, lock, lastName, label, config);
            }
            if (audioStream == null) {
                // 16-bit samples in 20 ms frames
                int duration = (data.length * 1000 / (Short.SIZE / Byte.SIZE) / (1000 / 50)) / config.getAudioMixerOutputChannels();
                audioStream = new OfflineAudioStream(clock, duration, config.getAudioMixerOutputSampleRate(), id, this, lock, config);
            }
            chunk = new AudioChunk(timestamp, data, lastName, label);
            chunk.setAudioLevel(audioLevel);
            audioStream.add(chunk);
        }
    }
}
