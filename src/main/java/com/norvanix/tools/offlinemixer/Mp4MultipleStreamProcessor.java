/*
 * Opens one MP4 file, groups its tracks by mediaSessionId and mixes them through an OfflineMixer.
 * Each group becomes an Mp4AVStream, fed by a handler from Mp4StreamHandlerFactory and paced by
 * the mixer's clock. processWithThreads runs each stream and the mixer on its own thread, while
 * process steps all of them in one loop on the calling thread. Both paths end in stop, which
 * closes the movie and then either shuts the mixer down or only closes it. getTracksInfoInString
 * opens a file on its own and reports each track's metadata as JSON.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.Edit;
import com.norvanix.media.mp4.Movie;
import com.norvanix.media.mp4.Mp4Parser;
import com.norvanix.media.mp4.Track;
import com.norvanix.media.mp4.TrackType;
import com.norvanix.media.mp4.reader.AudioTrackReader;
import com.norvanix.media.mp4.reader.VideoTrackReader;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp4MultipleStreamProcessor {

    private static final Logger log = LoggerFactory.getLogger("Mp4MultipleStreamProcessor");

    /**
     * Keyed by mediaSessionId; one entry per session found in the movie, and the number of entries
     * sets the number of streams created.
     */
    private final HashMap<String, AVTrack> avTracks = new HashMap<>();
    private final String url;
    private final boolean shutdownServerOnFinish;

    private final Movie movie;
    private final OfflineMixer mixer;
    /**
     * Filled only by processWithThreads; process leaves it empty.
     */
    private final List<Thread> streamThreads;

    /**
     * Fails with FileNotSupportedForMixer when a session has two audio or two video tracks. On any
     * failure it closes what is open (through stop) and rethrows the error.
     */
    public Mp4MultipleStreamProcessor(MixerAgentFilter mixerAgentFilter, String url, boolean shutdownServerOnFinish) throws Exception {
        this.url = url;
        this.shutdownServerOnFinish = shutdownServerOnFinish;
        this.mixer = new OfflineMixer(mixerAgentFilter, url);

        try {
            this.movie = openMovie();
            for (Track track : movie.getTracks()) {

                final String mediaSessionId = track.getMediaSessionId();
                final String streamName = track.getStreamName();
                // The first track seen for a session creates its AVTrack, so the stream name comes
                // from that first track.
                if (!avTracks.containsKey(mediaSessionId)) {
                    avTracks.put(mediaSessionId, new AVTrack(streamName,mediaSessionId));
                }
                if (track.getType().equals(TrackType.AUDIO)) {
                    if (avTracks.get(mediaSessionId).getAudio() != null) {
                        throw new FileNotSupportedForMixer("File have two audio tracks with same mediaSessionId (ATOM TNAM)");
                    }
                    // These readers serve only to detect duplicates here; each Mp4AVStream builds
                    // its own readers from the movie.
                    avTracks.get(mediaSessionId).setAudio(new AudioTrackReader(track, 1, 95));
                } else if (track.getType().equals(TrackType.VIDEO)) {
                    if (avTracks.get(mediaSessionId).getVideo() != null) {
                        throw new FileNotSupportedForMixer("File have two video tracks with same mediaSessionId (ATOM TNAM)");
                    }
                    avTracks.get(mediaSessionId).setVideo(new VideoTrackReader(track, 2, 96));
                }
            }
        } catch (Throwable throwable) {
            log.error(throwable.getMessage());
            // The mixer was already built before the failure, so it is shut down or closed
            // according to the flag.
            stop(shutdownServerOnFinish);
            throw throwable;
        }

        streamThreads = new ArrayList<>(avTracks.size());
    }

    /**
     * closeMovie runs first so that reopening never leaves an earlier movie open; while the
     * constructor is running, the field is still unset and nothing is closed.
     */
    private Movie openMovie() throws Exception {
        closeMovie();
        return openMovie(this.url);
    }

    /**
     * Static so that getTracksInfoInString can parse a file without building a processor.
     */
    private static Movie openMovie(String url) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(url));
        try {
            return Mp4Parser.parseMovie(in);
        } catch (IOException | RuntimeException e) {
            // the movie keeps the stream only once it is parsed
            in.close();
            throw e;
        }
    }

    /**
     * One thread per stream plus the mixer thread; returns only after the mixer thread ends, which
     * happens when the last stream handler closes or the mixer shuts down; stream threads still
     * running then are interrupted.
     */
    public void processWithThreads() throws Exception {
        // The mixer thread is created before the handlers because each handler keeps it to
        // interrupt once the last stream ends.
        final Thread mixerThread = new Thread(mixer);
        for (AVTrack track : avTracks.values()) {
            IMp4StreamHandler streamProcessor = Mp4StreamHandlerFactory.newMp4StreamHandler(
                    mixer,
                    track.getStreamName(),
                    mixerThread
            );
            // All streams share mixer.getTime(), so reading moves forward only as fast as the
            // mixer's clock.
            Mp4AVStream stream = new Mp4AVStream(track.getMediaSessionId(), url, movie, streamProcessor, mixer.getTime());
            streamThreads.add(new Thread(stream));
        }

        // The mixer starts before any stream thread.
        mixerThread.start();
        for (Thread streamThread : streamThreads) {
            streamThread.start();
        }
        try {
            // If this wait is interrupted, cleanup still runs.
            mixerThread.join();
        } catch (InterruptedException ignored) {
        }
        // Stream threads check their interrupt flag only between steps, so a thread in the middle
        // of a step finishes that step first.
        streamThreads.forEach(Thread::interrupt);
        stop(shutdownServerOnFinish);
    }

    /**
     * Runs everything on the calling thread: handlers get no mixer thread, so the last handler to
     * close stops nothing. Each pass of the loop gives every remaining stream one step and then
     * advances the mixer once.
     */
    public void process() throws Exception {
        List<Mp4AVStream> streamsWithMediaSessionId = new ArrayList<>(avTracks.size());
        for (AVTrack track : avTracks.values()) {
            IMp4StreamHandler streamProcessor = Mp4StreamHandlerFactory.newMp4StreamHandler(
                    mixer,
                    track.getStreamName(),
                    null
            );
            Mp4AVStream stream = new Mp4AVStream(track.getMediaSessionId(), url, movie, streamProcessor, mixer.getTime());

            streamsWithMediaSessionId.add(stream);
        }

        // Uses the factory-wide counter, which counts every handler created in this JVM, not only
        // this processor's; a mixer shut down on idle ends the loop.
        while (Mp4StreamHandlerFactory.getNumberOfStreams() > 0 && !mixer.isShutDown()) {
            // A stream whose step returns true (EOF or failure) is dropped from the list.
            streamsWithMediaSessionId.removeIf(Mp4AVStream::produceOneStep);
            mixer.produceOneStep();
        }
        stop(shutdownServerOnFinish);
    }

    /**
     * The movie is closed first; shutdown or close of the mixer is chosen by the flag.
     */
    private void stop(boolean shutdownServerOnFinish) {
        closeMovie();
        if (shutdownServerOnFinish) {
            mixer.shutdown();
        } else {
            mixer.close();
        }
    }

    /**
     * A failure to close is only logged, so stop always goes on to the mixer.
     */
    private void closeMovie() {
        if (movie != null) {
            try {
                movie.close();
            } catch (IOException e) {
                log.warn("Failed to close movie " + url);
            }
        }
    }

    /**
     * Parses its own copy of the file and returns a JSON array with one object per track. Video
     * tracks get width and height; every other track type gets sample rate and channel count.
     */
    public static String getTracksInfoInString(String url) throws IOException {
        List<Map<String, Object>> tracksMeta = new ArrayList<>();
        final Movie tempMovie = openMovie(url);
        for (Track track : tempMovie.getTracks()) {

            final String mediaSessionId = track.getMediaSessionId();
            final String streamName = track.getStreamName();
            final String trackId = String.valueOf(track.getTrackId());
            final String trackType = track.getType().toString();
            // The track header duration is taken as stored; this method does no unit conversion.
            final String durationInMS = String.valueOf(track.getTrackBox().getTrackHeader().getDuration());
            final String timescale = String.valueOf(track.getTimescale());
            String trackCodec;
            String sampleRate = null;
            String width = null;
            String height = null;
            String channels = null;

            if (TrackType.VIDEO.equals(track.getType())) {
                trackCodec = track.getSampleEntry().getCodec();
                width = String.valueOf(track.getSampleEntry().getWidth());
                height = String.valueOf(track.getSampleEntry().getHeight());
            } else {
                trackCodec = track.getSampleEntry().getCodec();
                sampleRate = String.valueOf(track.getSampleEntry().getSampleRate());
                channels = String.valueOf(track.getSampleEntry().getChannelCount());
            }

            Map<String, Object> meta = new HashMap<>();
            meta.put("trackId", trackId);
            meta.put("mediaSessionId", mediaSessionId);
            meta.put("streamName", streamName);
            meta.put("trackType", trackType);
            meta.put("durationInMS", durationInMS);
            meta.put("timescale", timescale);
            meta.put("trackCodec", trackCodec);
            // Keys are added only for values that were set, so a video entry has no sampleRate or
            // channels keys and an audio entry has no width or height.
            if (sampleRate != null) {
                meta.put("sampleRate", sampleRate);
            }
            if (channels != null) {
                meta.put("channels", channels);
            }
            if (width != null) {
                meta.put("width", width);
            }
            if (height != null) {
                meta.put("height", height);
            }

            List<Map<String, String>> trackEdits = new ArrayList<>();
            // A running total, so each edit starts where the previous one ended.
            int timeInMs = 0;
            for (Edit edit : track.getEdits()) {
                Map<String, String> editMeta = new HashMap<>();

                // An edit whose media time is -1 is reported as a pause, otherwise as media.
                String type = edit.getMediaTime() == -1 ? "pause" : "media";
                String startInMs = String.valueOf(timeInMs);
                // Each edit's duration is multiplied by 1000, so edits of 2 and 3 give spans 0-2000 and
                // 2000-5000 ms.
                timeInMs += edit.getDuration() * 1000;
                String endInMs = String.valueOf(timeInMs);
                editMeta.put("type", type);
                editMeta.put("startInMs", startInMs);
                editMeta.put("endInMs", endInMs);
                trackEdits.add(editMeta);
            }
            meta.put("trackEdits", trackEdits);
            tracksMeta.add(meta);
        }
        // The temporary movie is closed before serialising; it has no link to any processor's
        // movie.
        tempMovie.close();
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(tracksMeta);
    }
}
