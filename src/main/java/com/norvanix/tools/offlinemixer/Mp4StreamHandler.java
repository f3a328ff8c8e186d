package com.norvanix.tools.offlinemixer;

import com.norvanix.media.C.G;
import com.norvanix.media.C.H;
import com.norvanix.media.C.L;
import com.norvanix.media.codec.N;
import com.norvanix.media.rtp.G.A_2;
import com.norvanix.media.transcoder.C_2;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decodes one stream's audio to PCM and its video with FFmpeg, then passes results to the mixer
 * under the stream name.
 */
public class Mp4StreamHandler implements IMp4StreamHandler {

    private A_2 audioDecoder = null;
    private G samplesRepacketizer = null;

    /**
     * Video is always decoded as H264 with a 1/90000 time base.
     */
    private final DecoderConfig decoderConfig = new DecoderConfig("H264", new AVRational(1, 90000), false);
    private FFDecoder videoDecoder = null;

    private final OfflineMixer mixer;
    private final String streamName;
    private final AtomicInteger numberOfStreams;
    private final Object audioLock = new Object();
    private final Object videoLock = new Object();
    private final Object threadInterruptLock;
    private final Thread mixerThread;

    public Mp4StreamHandler(OfflineMixer mixer, String streamName, AtomicInteger numberOfStreams, Thread mixerThread, Object threadInterruptLock) {
        this.mixer = mixer;
        this.streamName = streamName;
        this.numberOfStreams = numberOfStreams;
        this.threadInterruptLock = threadInterruptLock;
        this.mixerThread = mixerThread;
    }

    @Override
    public void onAudio(H sample) {
        synchronized (audioLock) {
            H pcmSample = decodeToPcm(sample);
            if (pcmSample != null) {
                for (H chunk : repackage(pcmSample)) {
                    mixer.onAudio(chunk, streamName);
                }
            }
        }
    }

    @Override
    public void onVideo(com.norvanix.media.rtp.D.C.A.A_2 sample) throws C_2 {
        synchronized (videoLock) {
            if (sample != null) {
                // Uses the decoder from the last editListChangedVideo; video arriving first would
                // hit a null decoder.
                DecoderResult frame = videoDecoder.decode(sample.A(true), sample.K(), sample.L(), sample.N(), sample.O(), sample.E());
                if (frame != null) {
                    mixer.onVideo(frame, streamName);
                }
            }
        }
    }

    @Override
    public void editListChangedAudio() {
        synchronized (audioLock) {
            // Recreate audio decoder
            stopAudioDecoder();
            startAudioDecoder();
        }
    }

    @Override
    public void editListChangedVideo() {
        synchronized (videoLock) {
            // Recreate video decoder
            stopVideoDecoder();
            startVideoDecoder();
        }
    }

    @Override
    public synchronized void removeFromMixer() {
        mixer.removeFromMixer(streamName);
    }

    @Override
    public synchronized void addToMixer(StreamType streamType) {
        final boolean hasAudio = StreamType.AudioVideo.equals(streamType) || StreamType.AudioOnly.equals(streamType);
        final boolean hasVideo = StreamType.AudioVideo.equals(streamType) || StreamType.VideoOnly.equals(streamType);
        this.mixer.addToMixer(streamName, hasAudio, hasVideo);
    }

    @Override
    public void onEOFReached() {
        closeResources();
    }

    @Override
    public void onFailed(String message) {
        closeResources();
    }

    private void closeResources() {
        synchronized (audioLock) {
            stopAudioDecoder();
        }
        synchronized (videoLock) {
            stopVideoDecoder();
        }
        // The handler that brings the shared count to zero stops the mixer thread; in
        // single-threaded mode mixerThread is null and nothing is interrupted.
        if (numberOfStreams.decrementAndGet() == 0) {
            synchronized (threadInterruptLock) {
                if (mixerThread != null) {
                    mixer.stopThread();

                    mixerThread.interrupt();
                }
            }
        }
    }

    private void startAudioDecoder() {
        synchronized (audioLock) {
            audioDecoder = new A_2();
            samplesRepacketizer = new G();
            samplesRepacketizer.B();
        }
    }

    public void stopAudioDecoder() {
        if (audioDecoder != null) {
            audioDecoder.B();
        }
        if (samplesRepacketizer != null) {
            samplesRepacketizer.B();
        }
    }

    private void startVideoDecoder() {
        videoDecoder = com.norvanix.media.transcoder.ffmpeg.C_2.A(decoderConfig);
    }

    public void stopVideoDecoder() {
        if (videoDecoder != null) {
            videoDecoder.close();
        }
    }

    private H decodeToPcm(H sample) {
        byte[] decoded = audioDecoder.A(sample);
        if (decoded != null && decoded.length > 0) {
            return (new H(sample.D, decoded, sample.A, sample.B));
        }
        return null;
    }
    private List<H> repackage(H sample) {
        List<H> results = new ArrayList<>();
        N _fmt = sample.D.clone();
        byte[] _data = sample.C.array();
        // Stereo is downmixed only when the mixer outputs mono; other channel layouts pass
        // unchanged.
        if (mixer.getMixerConfig().getAudioMixerOutputChannels() == 1) {
            if (_fmt.getChannels() == 2) {
                _data = L.A(_fmt, _data);
            }
        }
        H s = new H(_fmt, _data, sample.A, sample.B);
        // Chunks that G.A accepts for this sample rate go straight through; others are regrouped
        // by the repacketizer.
        if (G.A(_data, _fmt.getSampleRate())) {
            results.add(s);
        } else {
            results = repackageAndGetSamples(s, _data);
        }
        // each 20 ms chunk is brought to the mixer's output rate
        int rate = mixer.getMixerConfig().getAudioMixerOutputSampleRate();
        if (_fmt.getSampleRate() != rate) {
            N out = new N(_fmt.getCodec(), rate, _fmt.getChannels(), _fmt.getConfig());
            results.replaceAll(chunk -> new H(out, L.B(chunk.getData(), out.getChannels(), _fmt.getSampleRate(), rate), chunk.A, chunk.B));
        }
        return results;
    }

    private List<H> repackageAndGetSamples(H sample, byte[] audioData) {
        List<H> results = new ArrayList<>();
        // The repacketizer is initialised from the first sample's timestamps, rate and channels
        // only; later samples just add data.
        if(!samplesRepacketizer.A()) {
            samplesRepacketizer.A(sample.A, sample.B, sample.D.getSampleRate(), sample.D.getChannels());
        }
        samplesRepacketizer.A(audioData);
        long sampleStartTimestamp = samplesRepacketizer.C();
        long sampleEndTimestamp = samplesRepacketizer.D();
        audioData = samplesRepacketizer.E();
        // Drains every complete chunk now buffered, each with its own start and end timestamps.
        while (audioData != null) {
            results.add(new H(sample.D, audioData, sampleStartTimestamp, sampleEndTimestamp));
            audioData = samplesRepacketizer.E();
            sampleStartTimestamp = samplesRepacketizer.C();
            sampleEndTimestamp = samplesRepacketizer.D();
        }
        return results;
    }
}
