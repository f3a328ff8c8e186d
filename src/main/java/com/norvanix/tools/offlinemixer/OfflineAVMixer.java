/*
 * An AVMixer that mixes on demand up to a requested time rather than in real time. createMixers
 * installs the offline stream set and the offline audio and video mixers, all sharing the clock
 * and config. offlineMix runs the video mixer and then the audio mixer until each one's sync time
 * reaches the requested time, and returns everything they produced as one AVSample. Streams are
 * added and removed by a single key.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.mixer.AVMixer;
import com.norvanix.media.mixer.IdleListener;
import com.norvanix.media.mixing.stream.IMixerMediaStream;
import com.norvanix.media.mixing.stream.IMixerStream;
import com.norvanix.media.rtp.video.MixedVideoFrame;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

public class OfflineAVMixer extends AVMixer {
    public OfflineAVMixer(MediaClient client, IdleListener idleListener, MixerConfig config) {
        super(client, idleListener, config);
    }

    @Override
    public void createMixers(MediaClient client) {
        streams = new OfflineAVStreams(clock, config);
        audioMixer = new OfflineAudioMixer(client, this, clock, config);
        videoMixer = new OfflineVideoMixer(client, this, clock, config);
    }

    /**
     * checkActivity runs first, so the idle listener can close the mixer before anything is mixed.
     */
    public AVSample offlineMix(long mixerTime) {
        if (log.isDebugEnabled()) log.debug("Mix");
        checkActivity();
        // a mixer that its idle listener closed mixes nothing more
        if (isClosed()) return null;
        // Video is mixed before audio for the same target time.
        List<MixedVideoFrame> canvasScreenList = mixVideo(mixerTime);
        List<AudioSample> sampleList = mixAudio(mixerTime);
        return new AVSample(sampleList, canvasScreenList);
    }

    private List<AudioSample> mixAudio(long mixerTime) {
        List<AudioSample> result = new ArrayList<>();
        if (log.isDebugEnabled()) log.debug("mixAudio mixer time " + mixerTime);
        if (audioEnabled) {
            List<IMixerMediaStream> inputs = streams.getAudioStreams();
            // The loop ends only when the audio mixer's sync time reaches mixerTime; a null chunk
            // adds nothing and the condition is checked again.
            while (audioMixer.getSyncTime() < mixerTime) {
                List<AudioSample> chunk = ((OfflineAudioMixer)audioMixer).mixToChunk(inputs);
                if (chunk == null) continue;
                result.addAll(chunk);
            }
        }
        return result;
    }

    private List<MixedVideoFrame> mixVideo(long mixerTime) {
        long start = 0;
        List<MixedVideoFrame> result = new ArrayList<>();
        if (log.isDebugEnabled()) {
            log.debug("mixVideo mixer time " + mixerTime);
            start = System.nanoTime();
        }
        if (videoEnabled) {
            List<IMixerMediaStream> inputs = streams.getVideoStreams();
            long tempStart = 0;
            // Like the audio loop, this runs until the video mixer's sync time reaches mixerTime,
            // adding one frame for each non-null result.
            while (videoMixer.getSyncTime() < mixerTime) {
                if (log.isDebugEnabled()) {
                    tempStart = System.nanoTime();
                }
                MixedVideoFrame packet = ((OfflineVideoMixer)videoMixer).mixToFrame(inputs);
                if (packet == null) continue;
                if (log.isDebugEnabled()) {
                    log.debug("Mix video iteration took " + (System.nanoTime() - tempStart));
                }
                result.add(packet);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Mix video took " + (System.nanoTime() - start));
        }
        return result;
    }

    public void addOfflineStream(String key, boolean hasAudio, boolean hasVideo) {
        // The key is given as both the stream's id and its name.
        streams.add(key,key,hasAudio,hasVideo);
    }

    public void removeOfflineStream(String key) {
        streams.remove(key);
    }

    @Override
    public boolean isReadyForMix() {
        for (IMixerStream stream : streams.values()) {
            if (stream != null) {
                IMixerMediaStream audio = stream.getAudioStream();
                IMixerMediaStream video = stream.getVideoStream();
                if (audio != null && audio.buffered() < 100) {
                    if (video != null && video.buffered() < 100) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
