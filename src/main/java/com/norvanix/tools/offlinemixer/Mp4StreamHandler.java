/*
 * Decodes one stream's media for the OfflineMixer. Audio is decoded to PCM, downmixed to mono when
 * the mixer outputs one channel, regrouped into chunks and resampled to the mixer's rate before
 * mixer.onAudio. H264 access units are decoded and each frame is passed to mixer.onVideo. Decoders
 * exist only after the matching editListChanged call, so Mp4AVStream makes that call before the
 * first sample of each span. closeResources lowers the live stream count shared with the factory,
 * and the handler that brings it to zero stops and interrupts the mixer thread.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.audio.PcmConverter;
import com.norvanix.media.audio.SamplesRepacketizer;
import com.norvanix.media.codec.AudioFormat;
import com.norvanix.media.rtp.video.H264AccessUnit;
import com.norvanix.media.transcoder.DecodeException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFAudioDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderFactory;
import com.norvanix.media.utils.AVRational;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Mp4StreamHandler implements IMp4StreamHandler {

    private FFAudioDecoder audioDecoder = null;
    private SamplesRepacketizer samplesRepacketizer = null;

    /**
     * H264 decoding with a 1/90000 time base, reused each time the video decoder is rebuilt.
     */
    private final DecoderConfig decoderConfig = new DecoderConfig("H264", new AVRational(1, 90000), false);
    private FFDecoder videoDecoder = null;

    private final OfflineMixer mixer;
    private final String streamName;
    /**
     * Shared by every handler from the factory; it counts handlers that have not yet ended or
     * failed.
     */
    private final AtomicInteger numberOfStreams;
    private final Object audioLock = new Object();
    private final Object videoLock = new Object();
    private final Object threadInterruptLock;
    /**
     * Null in single-threaded mode, where closing the last handler stops no thread.
     */
    private final Thread mixerThread;

    public Mp4StreamHandler(OfflineMixer mixer, String streamName, AtomicInteger numberOfStreams, Thread mixerThread, Object threadInterruptLock) {
        this.mixer = mixer;
        this.streamName = streamName;
        this.numberOfStreams = numberOfStreams;
        this.threadInterruptLock = threadInterruptLock;
        this.mixerThread = mixerThread;
    }

    @Override
    public void onAudio(AudioSample sample) {
        synchronized (audioLock) {
            // Null means the decoder produced no PCM for this sample, and nothing reaches the
            // mixer.
            AudioSample pcmSample = decodeToPcm(sample);
            if (pcmSample != null) {
                for (AudioSample chunk : repackage(pcmSample)) {
                    mixer.onAudio(chunk, streamName);
                }
            }
        }
    }

    @Override
    public void onVideo(H264AccessUnit sample) throws DecodeException {
        synchronized (videoLock) {
            if (sample != null) {
                DecoderResult frame = videoDecoder.decode(sample.getData(true), sample.getPts(), sample.getDts(), sample.getWidth(), sample.getHeight(), sample.isKeyFrame());
                // A null result means the decoder has no frame to output yet, and the sample sends
                // nothing to the mixer.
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

    /**
     * Joining and leaving the mix are serialised per handler by the instance lock, which is
     * separate from the audio and video locks.
     */
    @Override
    public synchronized void removeFromMixer() {
        mixer.removeFromMixer(streamName);
    }

    @Override
    public synchronized void addToMixer(StreamType streamType) {
        // StreamType.NULL gives neither flag, so the stream is added with no audio and no video.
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
        // Only the call that brings the count to zero stops the mixer, for example the third of
        // three handlers to close.
        if (numberOfStreams.decrementAndGet() == 0) {
            // The lock is shared across all handlers from the factory.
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
            audioDecoder = new FFAudioDecoder();
            samplesRepacketizer = new SamplesRepacketizer();
            samplesRepacketizer.reset();
        }
    }

    /**
     * Closes the decoder but keeps the reference; a later startAudioDecoder replaces it.
     */
    public void stopAudioDecoder() {
        if (audioDecoder != null) {
            audioDecoder.close();
        }
        if (samplesRepacketizer != null) {
            samplesRepacketizer.reset();
        }
    }

    private void startVideoDecoder() {
        videoDecoder = FFDecoderFactory.createDecoder(decoderConfig);
    }

    public void stopVideoDecoder() {
        if (videoDecoder != null) {
            videoDecoder.close();
        }
    }

    /**
     * The PCM sample keeps the input sample's format and its start and end times.
     */
    private AudioSample decodeToPcm(AudioSample sample) {
        byte[] decoded = audioDecoder.decode(sample);
        if (decoded != null && decoded.length > 0) {
            return (new AudioSample(sample.format, decoded, sample.start, sample.end));
        }
        return null;
    }
    private List<AudioSample> repackage(AudioSample sample) {
        List<AudioSample> results = new ArrayList<>();
        // Output samples carry this clone, not the input sample's format object.
        AudioFormat format = sample.format.clone();
        byte[] data = sample.buffer.array();
        // Downmixing happens only from exactly two channels to a mono output; any other pair of
        // counts passes through unchanged.
        if (mixer.getMixerConfig().getAudioMixerOutputChannels() == 1) {
            if (format.getChannels() == 2) {
                data = PcmConverter.toMono(format, data);
            }
        }
        AudioSample s = new AudioSample(format, data, sample.start, sample.end);
        // Chunks that SamplesRepacketizer.isChunk accepts for this sample rate go straight through;
        // others are regrouped by the repacketizer.
        if (SamplesRepacketizer.isChunk(data, format.getSampleRate())) {
            results.add(s);
        } else {
            results = repackageAndGetSamples(s, data);
        }
        // each 20 ms chunk is brought to the mixer's output rate
        int rate = mixer.getMixerConfig().getAudioMixerOutputSampleRate();
        // Resampling happens only when the rates differ; for example, 48000 Hz chunks for a 16000
        // Hz mixer are converted, while 16000 Hz chunks pass through as they are.
        if (format.getSampleRate() != rate) {
            AudioFormat out = new AudioFormat(format.getCodec(), rate, format.getChannels(), format.getConfig());
            results.replaceAll(chunk -> new AudioSample(out, PcmConverter.resample(chunk.getData(), out.getChannels(), format.getSampleRate(), rate), chunk.start, chunk.end));
        }
        return results;
    }

    /**
     * The repacketizer is initialised from the first sample's times and rate, then gathers data
     * across calls. Each call returns every full chunk it can cut, possibly none, and any
     * remainder waits for the next sample.
     */
    private List<AudioSample> repackageAndGetSamples(AudioSample sample, byte[] audioData) {
        List<AudioSample> results = new ArrayList<>();
        if(!samplesRepacketizer.isInitialized()) {
            samplesRepacketizer.init(sample.start, sample.end, sample.format.getSampleRate(), sample.format.getChannels());
        }
        samplesRepacketizer.add(audioData);
        long sampleStartTimestamp = samplesRepacketizer.getChunkStart();
        long sampleEndTimestamp = samplesRepacketizer.getChunkEnd();
        audioData = samplesRepacketizer.nextChunk();
        while (audioData != null) {
            results.add(new AudioSample(sample.format, audioData, sampleStartTimestamp, sampleEndTimestamp));
            audioData = samplesRepacketizer.nextChunk();
            sampleStartTimestamp = samplesRepacketizer.getChunkStart();
            sampleEndTimestamp = samplesRepacketizer.getChunkEnd();
        }
        return results;
    }
}
