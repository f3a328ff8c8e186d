/*
 * Runs the offline mixer end to end on small MP4 files built by Mp4TestFiles, then checks the
 * result with the ffmpeg and ffprobe command-line tools. Each mixing test first renames or
 * re-edits the tracks and points Settings.MULTI_RECORD_DIR at a temporary folder, because the
 * mixed file is written there. Audio checks decode a short window to mono PCM and compare tone
 * energies from a Goertzel filter, and video checks grab one frame as PNG and test pixel colours.
 * Other tests cover the mixer's idle timeout, the licence refusal of the main entry, the
 * track-info JSON, and an Mp4AVStream stepped on a hand-advanced clock.
 */
package com.norvanix.tools.offlinemixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.mp4.Movie;
import com.norvanix.media.mp4.Mp4Parser;
import com.norvanix.media.rtp.video.H264AccessUnit;
import com.norvanix.sdk.setting.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineMixerTest {
    /**
     * Track names in track order, as mediaSessionId:streamName, so tracks 0 and 1 become stream
     * alice of session s1 and tracks 2 and 3 stream bob of session s2.
     */
    private static final String[] NAMES = {"s1:alice", "s1:alice", "s2:bob", "s2:bob"};

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static String run(String... command) throws Exception {
        // Merging stderr into stdout leaves one pipe, which is read to its end before waiting, so
        // the child cannot block on a full stderr buffer.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // Only checks that the process ended within 60 s, not its exit code.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    /** Mono 16-bit samples at 44.1 kHz of the file's sound from this second on. */
    private static short[] pcm(File file, double from, double seconds) throws Exception {
        // With -ss before -i, ffmpeg seeks the input, and the raw s16le samples go to stdout.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(from), "-t", String.valueOf(seconds),
                "-i", file.getPath(), "-f", "s16le", "-ac", "1", "-ar", "44100", "-").start();
        ByteBuffer bytes = ByteBuffer.wrap(ffmpeg.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, ffmpeg.waitFor());
        // Two bytes per sample; an odd trailing byte is dropped.
        short[] pcm = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(pcm);
        return pcm;
    }

    /** The energy of the samples at this frequency (Goertzel), or all of it for 0. */
    private static double energy(short[] pcm, double frequency) {
        // The Goertzel coefficient 2cos(2πf/44100); for 440 Hz this is about 1.996.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / 44100);
        double s1 = 0;
        double s2 = 0;
        double all = 0;
        for (short x : pcm) {
            double s = x + coefficient * s1 - s2;
            s2 = s1;
            s1 = s;
            // Squares of shorts fit in an int, since 32768² is 2^30.
            all += x * x;
        }
        // For a pure tone of amplitude A over N samples, both the bin power (scaled by 2/N) and
        // the plain sum of squares come to about A²N/2, so the two results can be compared
        // directly.
        return frequency == 0 ? all : 2 * (s1 * s1 + s2 * s2 - coefficient * s1 * s2) / pcm.length;
    }

    private BufferedImage frame(File mixed, double at) throws Exception {
        File picture = new File(folder.getRoot(), "frame.png");
        // -y overwrites the single frame.png, so each call reads only its own frame.
        run("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(at), "-i", mixed.getPath(), "-frames:v", "1", picture.getPath());
        return ImageIO.read(picture);
    }

    private void assertMixed(File mixed) throws Exception {
        // csv=p=0 prints one codec_name,duration line per stream, so "h264,3.0" means the video
        // stream lasts 3.0 s.
        String streams = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,duration", "-of", "csv=p=0", mixed.getPath());
        assertTrue(streams, streams.contains("h264,3.0") && streams.contains("aac,3.0"));
        // both streams play to their end: alice's tone and picture to 2 s, bob's to the file's end
        assertTrue(energy(pcm(mixed, 1.92, 0.06), 440) > 1e8);
        short[] end = pcm(mixed, 2.92, 0.06);
        // The mean square must exceed 1e6, an RMS above 1000, so bob's sound still plays in the
        // last 80 ms.
        assertTrue(energy(end, 0) / end.length > 1e6);
        // in her last frame alice keeps the side she had beside bob: her test pattern's edge is black, his red
        int left = frame(mixed, 1).getRGB(20, 360) & 0xe0e0e0;
        BufferedImage image = frame(mixed, 1.96);
        assertEquals(left, image.getRGB(20, 360) & 0xe0e0e0);
        // The XOR flips only the red bits, so the right half must differ from the left half in red
        // alone.
        assertEquals(left ^ 0xe00000, image.getRGB(660, 360) & 0xe0e0e0);
        // The 0xfcfcfc mask ignores the two low bits of each channel, so this pixel must be near
        // black.
        assertEquals(0, image.getRGB(640, 20) & 0xfcfcfc);
        // then bob is shown alone
        image = frame(mixed, 2.96);
        assertEquals(0, image.getRGB(20, 360) & 0xfcfcfc);
        assertTrue((image.getRGB(640, 360) & 0xffffff) != 0);
    }

    @Test
    public void mixesTwoStreamsSideBySideWithAndWithoutThreads() throws Exception {
        File file = Mp4TestFiles.twoStreams(folder.getRoot());
        // Only alice's two tracks get an edit list, the one that ends her at 2 s; bob's stay
        // unedited.
        Mp4TestFiles.rewriteTracks(file, NAMES, new byte[][] {Mp4TestFiles.editList(2000, 0), Mp4TestFiles.editList(2000, 0), null, null});
        File records = folder.newFolder("records");
        Settings.MULTI_RECORD_DIR.setValue(records.getPath());

        new Mp4MultipleStreamProcessor(new OfflineMixerAgentFilter(), file.getPath(), false).process();
        File mixed = new File(records, "two_mixed.mp4");
        assertMixed(mixed);

        // The file is removed so that the threaded run's own output is checked and not the first
        // run's.
        mixed.delete();
        new Mp4MultipleStreamProcessor(new OfflineMixerAgentFilter(), file.getPath(), false).processWithThreads();
        assertMixed(mixed);
    }

    @Test
    public void monoAnd48kHzTracksMixAtTheirOwnPitch() throws Exception {
        File file = Mp4TestFiles.tones(folder.getRoot());
        Mp4TestFiles.rewriteTracks(file, new String[] {"s1:mono", "s2:stereo"}, null);
        String info = Mp4MultipleStreamProcessor.getTracksInfoInString(file.getPath());
        // The track info must report the mono channel count and the 48 kHz rate before mixing.
        assertTrue(info, info.contains("\"channels\":\"1\"") && info.contains("\"sampleRate\":\"48000\""));
        File records = folder.newFolder("records");
        Settings.MULTI_RECORD_DIR.setValue(records.getPath());

        new Mp4MultipleStreamProcessor(new OfflineMixerAgentFilter(), file.getPath(), false).process();
        short[] pcm = pcm(new File(records, "tones_mixed.mp4"), 0.5, 1);
        // nearly all the sound is the two tones, at their own pitch and without gaps
        assertTrue(energy(pcm, 500) + energy(pcm, 1200) > 0.9 * energy(pcm, 0));
    }

    @Test
    public void aMixerLeftIdlePastItsTimeoutEndsItsThread() throws Exception {
        Settings.MULTI_RECORD_DIR.setValue(folder.newFolder("records").getPath());
        OfflineMixerAgentFilter filter = new OfflineMixerAgentFilter();
        // A zero timeout makes the mixer idle as soon as it starts.
        filter.setMixerIdleTimeout(0);
        OfflineMixer mixer = new OfflineMixer(filter, "idle.mp4");
        Thread thread = new Thread(mixer);
        thread.start();
        thread.join(10000);
        try {
            assertFalse(thread.isAlive());
        } finally {
            // Stopping in finally keeps a still-running mixer thread from outliving the test when
            // the assertion fails.
            mixer.stopThread();
        }
    }

    @Test
    public void mainIsRefusedByTheLicenceCheck() throws Exception {
        File file = Mp4TestFiles.twoStreams(folder.getRoot());
        for (String[] args : new String[][] {{file.getPath()}, {file.getPath(), "--show-tracks-info"}}) {
            // Starts a separate JVM with the same classpath, so the entry point's exit code can be
            // checked without ending the test JVM.
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), OfflineMP4Mixer.class.getName(), args[0],
                    args.length > 1 ? args[1] : "").redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(1, process.waitFor());
            assertTrue(output, output.contains("No valid licence"));
        }
    }

    @Test
    public void tracksAreGroupedByTheirTnamBox() throws Exception {
        File file = Mp4TestFiles.twoStreams(folder.getRoot());
        Mp4TestFiles.rewriteTracks(file, NAMES, null);
        String info = Mp4MultipleStreamProcessor.getTracksInfoInString(file.getPath());
        assertTrue(info, info.startsWith("[{"));
        for (String expected : new String[] {"\"mediaSessionId\":\"s1\"", "\"streamName\":\"bob\"", "\"trackCodec\":\"H264\"",
                "\"trackCodec\":\"AAC\"", "\"sampleRate\":\"44100\"", "\"width\":\"320\""}) {
            assertTrue(expected, info.contains(expected));
        }
    }

    @Test
    public void tracksWithoutTnamAreOneStreamAndTwoTracksOfAKindAreRefused() throws Exception {
        File file = Mp4TestFiles.twoStreams(folder.getRoot());
        try {
            // Without rewriteTracks the tracks have no tnam box, so all four fall into one stream,
            // and the constructor must throw.
            new Mp4MultipleStreamProcessor(new OfflineMixerAgentFilter(), file.getPath(), false);
            fail("two tracks of a kind in one stream are refused");
        } catch (FileNotSupportedForMixer expected) {
            assertTrue(expected.getMessage().contains("tracks with same mediaSessionId"));
        }
    }

    @Test
    public void aPauseInTheEditListTakesTheStreamOutOfTheMix() throws Exception {
        File file = Mp4TestFiles.twoStreams(folder.getRoot());
        // Three edits each: the middle one has media time -1, the MP4 mark for an empty edit,
        // which the track info reports as a pause from 1000 to 2000 ms.
        byte[] videoEdits = Mp4TestFiles.editList(1000, 0, 1000, -1, 1000, 12800);
        byte[] audioEdits = Mp4TestFiles.editList(1000, 0, 1000, -1, 1000, 44100);
        Mp4TestFiles.rewriteTracks(file, NAMES, new byte[][] {null, null, videoEdits, audioEdits});
        assertTrue(Mp4MultipleStreamProcessor.getTracksInfoInString(file.getPath())
                .contains("[{\"endInMs\":\"1000\",\"type\":\"media\",\"startInMs\":\"0\"},{\"endInMs\":\"2000\",\"type\":\"pause\""));

        Movie movie = Mp4Parser.parseMovie(new FileInputStream(file));
        // The test owns this clock and advances it; the stream reads it to decide what is due.
        AtomicLong clock = new AtomicLong();
        List<String> events = new ArrayList<>();
        // A one-element array, so the anonymous handler can store the last audio start.
        long[] lastAudio = {-1};
        IMp4StreamHandler handler = new IMp4StreamHandler() {
            @Override
            public void onAudio(AudioSample sample) {
                assertTrue("no audio plays in the pause", sample.start < 1000 || sample.start >= 2000);
                lastAudio[0] = sample.start;
            }

            @Override
            public void onVideo(H264AccessUnit video) {
            }

            @Override
            public void editListChangedAudio() {
            }

            @Override
            public void editListChangedVideo() {
            }

            @Override
            public void removeFromMixer() {
                events.add("remove@" + clock.get());
            }

            @Override
            public void addToMixer(StreamType streamType) {
                events.add("add " + streamType + "@" + clock.get());
            }

            @Override
            public void onEOFReached() {
                events.add("eof@" + clock.get());
            }

            @Override
            public void onFailed(String message) {
                fail(message);
            }
        };
        Mp4AVStream stream = new Mp4AVStream("s2", file.getPath(), movie, handler, clock);
        // Each step advances the clock by 50 ms until produceOneStep reports the end, so every
        // logged time is a multiple of 50.
        while (!stream.produceOneStep()) {
            clock.addAndGet(50);
        }
        // The stream must leave the mix around the pause, rejoin after it, and reach its end of
        // file before its final removal.
        assertEquals("[add AudioVideo@0, remove@950, add AudioVideo@1950, eof@3050, remove@3050]", events.toString());
        // Audio must resume after the pause and play on until at least 2900 ms.
        assertTrue(lastAudio[0] >= 2900);
    }
}
