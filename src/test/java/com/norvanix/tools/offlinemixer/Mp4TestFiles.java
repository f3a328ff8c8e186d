package com.norvanix.tools.offlinemixer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes the offline mixer's test files: two streams of 3 s (a test pattern with a tone each) as four
 * tracks of one MP4, made by Debian's ffmpeg, then given tnam boxes and edit lists.
 */
final class Mp4TestFiles {
    private Mp4TestFiles() {
    }

    /**
     * Needs ffmpeg on the PATH. The inputs are mapped in the order video, audio, video, audio, and
     * rewriteTracks and the tests index tracks in that order.
     */
    static File twoStreams(File dir) throws Exception {
        File file = new File(dir, "two.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=3",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=25:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=880:sample_rate=44100:duration=3",
                "-map", "0", "-map", "1", "-map", "2", "-map", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-ac", "2", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** A stream of a 500 Hz mono tone at 44.1 kHz and one of a 1200 Hz stereo tone at 48 kHz, 2 s each. */
    static File tones(File dir) throws Exception {
        File file = new File(dir, "tones.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "sine=frequency=500:sample_rate=44100:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=1200:sample_rate=48000:duration=2",
                "-map", "0", "-map", "1", "-c:a", "aac", "-ac:a:0", "1", "-ac:a:1", "2", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /**
     * Writes a 4-byte big-endian size that includes the 8-byte header, then the 4-character type,
     * then the payloads joined. For example, box("tnam", 3 bytes) is 11 bytes long with size field
     * 11.
     */
    static byte[] box(String type, byte[]... payloads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] payload : payloads) {
            out.writeBytes(payload);
        }
        return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes(StandardCharsets.ISO_8859_1))
                .put(out.toByteArray()).array();
    }

    /** An edit list of (milliseconds, media time or -1) pairs, in the movie's 1 ms timescale. */
    static byte[] editList(long... durationsAndMediaTimes) {
        // The payload is 4 bytes of version and flags, a 4-byte entry count, then 12 bytes per
        // entry: duration, media time and rate 1.0 as 16.16 fixed point. editList(1000, 0, 1000,
        // -1) gives a 32-byte payload, a 40-byte elst and a 48-byte edts.
        ByteBuffer elst = ByteBuffer.allocate(8 + 12 * durationsAndMediaTimes.length / 2);
        elst.putInt(0).putInt(durationsAndMediaTimes.length / 2);
        for (int i = 0; i < durationsAndMediaTimes.length; i += 2) {
            elst.putInt((int) durationsAndMediaTimes[i]).putInt((int) durationsAndMediaTimes[i + 1]).putInt(0x10000);
        }
        return box("edts", box("elst", elst.array()));
    }

    /**
     * Gives each track, in order, a tnam box with its name (null for none) and, where given, a new
     * edit list. The movie box must come last, so that no sample moves.
     */
    static void rewriteTracks(File file, String[] names, byte[][] editLists) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        int moov = 0;
        // Top-level boxes are walked by their 32-bit size fields until the movie box is found.
        while (!"moov".equals(type(in, moov))) {
            moov += in.getInt(moov);
        }
        // Chunk offsets point into data before the movie box, so resizing it keeps them valid only
        // while nothing follows it.
        assertEquals(in.capacity(), moov + in.getInt(moov));
        ByteArrayOutputStream children = new ByteArrayOutputStream();
        int track = 0;
        for (int at = moov + 8; at < in.capacity(); at += in.getInt(at)) {
            byte[] child = new byte[in.getInt(at)];
            in.get(at, child);
            if ("trak".equals(type(in, at))) {
                ByteBuffer trak = ByteBuffer.wrap(child);
                ByteArrayOutputStream parts = new ByteArrayOutputStream();
                for (int t = 8; t < child.length; t += trak.getInt(t)) {
                    // An existing edts is dropped only when a replacement is given for this track;
                    // otherwise every child is copied unchanged.
                    if (!("edts".equals(type(trak, t)) && editLists != null && editLists[track] != null)) {
                        parts.write(child, t, trak.getInt(t));
                    }
                }
                if (editLists != null && editLists[track] != null) {
                    parts.writeBytes(editLists[track]);
                }
                if (names[track] != null) {
                    // The name is written as raw UTF-8 with no length or terminator, in a new udta
                    // box.
                    parts.writeBytes(box("udta", box("tnam", names[track].getBytes(StandardCharsets.UTF_8))));
                }
                child = box("trak", parts.toByteArray());
                // Only trak boxes advance the index, so names, and editLists when given, need one
                // entry per track in file order.
                track++;
            }
            children.writeBytes(child);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Everything before the movie box is copied byte for byte.
        out.write(in.array(), 0, moov);
        out.writeBytes(box("moov", children.toByteArray()));
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * Reads bytes 4 to 7 of the box at this offset with an absolute get, leaving the buffer
     * position unchanged.
     */
    private static String type(ByteBuffer buffer, int at) {
        byte[] type = new byte[4];
        buffer.get(at + 4, type);
        return new String(type, StandardCharsets.ISO_8859_1);
    }
}
