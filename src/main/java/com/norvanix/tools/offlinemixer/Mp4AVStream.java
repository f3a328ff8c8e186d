/*
 * Reads the audio and video tracks of one stream from an already parsed movie and feeds them, step
 * by step, to an IMp4StreamHandler. Each step reads media up to 100 ms past a sync time shared
 * with the mixer. Before the first sample of a span is passed on, the handler's decoders are reset
 * and the stream is added to the mix. The stream leaves the mix when both tracks sit in a pause.
 * When both tracks reach their end, or an exception is thrown, the handler is told and the step
 * returns true. run repeats the steps on its own thread until that happens.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.mp4.Movie;
import com.norvanix.media.mp4.Track;
import com.norvanix.media.mp4.TrackType;
import com.norvanix.media.mp4.reader.AudioTrackReader;
import com.norvanix.media.mp4.reader.EndOfTrackException;
import com.norvanix.media.mp4.reader.VideoTrackReader;
import com.norvanix.media.rtp.video.H264AccessUnit;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance reads one stream; produceOneStep does all the work and is called either from run or
 * directly from a caller's loop.
 */
public class Mp4AVStream implements Runnable {

    private static final Logger log = LoggerFactory.getLogger("Mp4AVStream");

    /**
     * Milliseconds read ahead of the mixer sync time on each step.
     */
    public static final long STREAM_DELTA_STEP_IN_MS = 100;

    /**
     * True from addToMixer until removeFromMixer, so the decoder reset and addToMixer happen once
     * per played span rather than once per sample.
     */
    private boolean inMixer = false;
    /**
     * The mixer's clock, shared across threads; it is read once at the start of every step to set
     * how far reading may go.
     */
    private final AtomicLong syncInMs;
    private final String mediaSessionId;
    private final String url;
    private final IMp4StreamHandler streamHandler;

    private AudioTrackReader audio;

    private VideoTrackReader video;

    /**
     * Starts true when there is no audio track, so a missing track counts as already finished in
     * the end-of-stream check.
     */
    private boolean audioEOF;

    private boolean videoEOF;

    /**
     * Holds the last skipPause() result; a missing track starts true so that the other track alone
     * decides when the stream leaves the mix.
     */
    private boolean audioReadyToRemove;

    private boolean videoReadyToRemove;

    private StreamType type;

    protected final Object lock = new Object();

    /**
     * Keeps tracks whose mediaSessionId matches, or every track when mediaSessionId is null; a
     * later track of the same type replaces the reader made for an earlier one.
     */
    public Mp4AVStream(String mediaSessionId, String url, Movie movie, IMp4StreamHandler streamHandler, AtomicLong syncInMs) throws Exception {
        this.mediaSessionId = mediaSessionId;
        this.streamHandler = streamHandler;
        this.url = url;
        this.syncInMs = syncInMs;

        for (Track track : movie.getTracks()) {
            // Take tracks with the given mediaSessionId, or all tracks if none is given
            if (Objects.equals(track.getMediaSessionId(), mediaSessionId) || mediaSessionId == null) {
                if (track.getType().equals(TrackType.AUDIO)) {
                    audio = new AudioTrackReader(track, 1, 95);
                } else if (track.getType().equals(TrackType.VIDEO)) {
                    video = new VideoTrackReader(track, 2, 96);
                } 
            }
        }
        // Must run after the loop, because the type comes from which readers were created.
        setStreamType();
        audioEOF = audio == null;
        videoEOF = video == null;
        audioReadyToRemove = audio == null;
        videoReadyToRemove = video == null;
    }

    private void setStreamType() {
        if (audio != null && video != null) {
            type = StreamType.AudioVideo;
        } else if (audio != null) {
            type = StreamType.AudioOnly;
        } else if (video != null) {
            type = StreamType.VideoOnly;
        } else {
            type = StreamType.NULL;
        }
    }

    public boolean produceOneStep() {
        try {
            // With the mixer clock at 5000 ms, untilMs is 5100, so each track is read while its
            // next sample time is below 5100.
            final long untilMs = syncInMs.get() + STREAM_DELTA_STEP_IN_MS;

            if (audio != null && !audioEOF) {
                // The assignment records the skipPause() result each iteration, so leaving the loop
                // on it marks audio as ready for removal.
                while (audio.getNextTime() < untilMs && !(audioReadyToRemove = audio.skipPause())) {
                    // A new span is starting: the decoders are rebuilt (both of them for an
                    // AudioVideo stream) before addToMixer, so no decoder state is carried over
                    // from before the pause.
                    if (!inMixer) {
                        streamHandler.editListChangedAudio();
                        if (StreamType.AudioVideo.equals(type)) {
                            streamHandler.editListChangedVideo();
                        }
                        inMixer = true;
                        streamHandler.addToMixer(type);// add this audio stream to mixer
                    }
                    AudioSample sample = null;
                    try {
                        sample = audio.readSample();
                    } catch (EndOfTrackException e) {
                        audioEOF = true;
                        break;
                    }

                    // A null sample is skipped, and the loop keeps reading while time allows.
                    if (sample != null) {
                        streamHandler.onAudio(sample);
                    }
                }
            }

            if (video != null && !videoEOF) {
                // Mirrors the audio loop; because of short-circuit evaluation, videoReadyToRemove
                // changes only when the next frame falls inside this step's window.
                while (video.getNextTime() < untilMs && !(videoReadyToRemove = video.skipPause())) {
                    if (!inMixer) {
                        streamHandler.editListChangedVideo();
                        if (StreamType.AudioVideo.equals(type)) {
                            streamHandler.editListChangedAudio();
                        }
                        inMixer = true;
                        streamHandler.addToMixer(type);// add video stream to mixer
                    }
                    H264AccessUnit videoFrame = null;

                    try {
                        videoFrame = video.readFrame();
                    } catch (EndOfTrackException e) {
                        videoEOF = true;
                        break;
                    }

                    if (videoFrame != null) {
                        streamHandler.onVideo(videoFrame);
                    }
                }
            }
            // Both tracks are in a pause, so the stream leaves the mix. Each flag is reset to
            // false for a track that exists, so the stream stays in the mix until skipPause
            // reports a pause again, and the next sample that plays triggers a fresh add.
            if (audioReadyToRemove && videoReadyToRemove) {
                inMixer = false;
                audioReadyToRemove = audio == null;
                videoReadyToRemove = video == null;
                streamHandler.removeFromMixer();

            }

            // onEOFReached runs before removeFromMixer, so the handler frees its decoders and
            // updates the live stream count before the stream leaves the mix.
            if (audioEOF && videoEOF) {
                log.info("Reached eof, time ended " + untilMs + ", stream mediaSessionId: " + mediaSessionId);

                inMixer = false;
                streamHandler.onEOFReached();
                streamHandler.removeFromMixer();
                return true;
            }
        } catch (Exception e) {
            log.error("Got exception while streaming file " + url + ", stream mediaSessionId: " + mediaSessionId, e);
            streamHandler.onFailed("Got exception while streaming file");
            // the stream leaves the mix, which would otherwise wait for it
            streamHandler.removeFromMixer();
            return true;
        }

        // False means more media remains and the caller must call again.
        return false;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            if (produceOneStep()) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
