package com.norvanix.media.mp4;

import com.norvanix.media.mp4.reader.AudioTrackReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One box of an MP4 file (ISO/IEC 14496-12): its type, payload and the boxes inside it. The
 * methods walk from a track box to the boxes that describe its media, and read them.
 */
public class Mp4Box {
    /**
     * These boxes hold only other boxes, so their payload is parsed straight into children.
     */
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "edts", "udta", "dinf");

    final String type;
    final ByteBuffer data;
    /** Where the payload starts in {@link #data}, and where the box ends. */
    final int payload;
    final int end;
    final Mp4Box parent;
    final List<Mp4Box> children = new ArrayList<>();

    Mp4Box(String type, ByteBuffer data, int payload, int end, Mp4Box parent) {
        this.type = type;
        this.data = data;
        this.payload = payload;
        this.end = end;
        this.parent = parent;
    }

    /** Reads the boxes of {@code data[from, to)} into the children of this box. */
    void parse(int from, int to) {
        int at = from;
        // Each box starts with a 32-bit size and a four-character type.
        while (at + 8 <= to) {
            long size = data.getInt(at) & 0xffffffffL;
            String childType = new String(new byte[] {data.get(at + 4), data.get(at + 5), data.get(at + 6), data.get(at + 7)},
                    StandardCharsets.ISO_8859_1);
            int header = 8;
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the end of
            // its parent.
            if (size == 1) {
                size = data.getLong(at + 8);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            // A size smaller than its header, or one that runs past the parent's end, stops
            // parsing; the boxes read so far remain.
            if (size < header || at + size > to) {
                break;
            }
            Mp4Box child = new Mp4Box(childType, data, at + header, (int) (at + size), this);
            children.add(child);
            if (CONTAINERS.contains(childType)) {
                child.parse(child.payload, child.end);
            } else if (childType.equals("stsd")) {
                child.parse(child.payload + 8, child.end);
            } else if (type.equals("stsd")) {
                child.parseSampleEntry();
            }
            at += (int) size;
        }
    }

    private void parseSampleEntry() {
        // The fixed fields of a visual entry (78 bytes) or an audio entry (28 bytes) come before
        // boxes such as esds.
        int header = isVisual() ? 78 : 28;
        if (payload + header <= end) {
            parse(payload + header, end);
        }
    }

    private boolean isVisual() {
        return Arrays.asList("avc1", "avc3", "hvc1", "hev1", "mp4v", "vp08", "vp09").contains(type);
    }

    /** The first box of the type inside this one, searched depth first, or null. */
    public Mp4Box find(String boxType) {
        for (Mp4Box child : children) {
            if (child.type.equals(boxType)) {
                return child;
            }
            Mp4Box found = child.find(boxType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Mp4Box root() {
        return parent == null ? this : parent.root();
    }

    int version() {
        // This is the first payload byte of a full box.
        return data.get(payload);
    }

    long u32(int offset) {
        return data.getInt(payload + offset) & 0xffffffffL;
    }

    int u16(int offset) {
        return data.getShort(payload + offset) & 0xffff;
    }

    byte[] bytes(int offset, int length) {
        byte[] out = new byte[length];
        data.get(payload + offset, out);
        return out;
    }

    int size() {
        return end - payload;
    }

    /** A copy of the box's payload. */
    public byte[] payloadBytes() {
        return bytes(0, size());
    }

    /** The track header. */
    public Mp4Box getTrackHeader() {
        return find("tkhd");
    }

    /** The track's duration in milliseconds, from the track header and the movie's timescale. */
    public long getDuration() {
        // A version 1 header has 64-bit times, which moves the duration from offset 20 to offset
        // 28.
        long duration = version() == 1 ? data.getLong(payload + 28) : u32(20);
        Mp4Box movieHeader = root().find("mvhd");
        long timescale = movieHeader.version() == 1 ? movieHeader.u32(20) : movieHeader.u32(12);
        // Example: a duration of 3000 at timescale 600 gives 5000 ms. A zero timescale throws
        // ArithmeticException.
        return duration * 1000 / timescale;
    }

    /** The media header. */
    public Mp4Box getMediaHeader() {
        return find("mdhd");
    }

    /** The media's timescale, from the media header. */
    public long getTimescale() {
        return version() == 1 ? u32(20) : u32(12);
    }

    public Mp4Box getMedia() {
        return find("mdia");
    }

    public Mp4Box getMediaInfo() {
        return find("minf");
    }

    public Mp4Box getSampleTable() {
        return find("stbl");
    }

    public Mp4Box getSampleDescription() {
        return find("stsd");
    }

    /** The first sample entry of a sample description. */
    public Mp4Box getSampleEntry() {
        // Returns null when the description holds no entries.
        return children.isEmpty() ? null : children.get(0);
    }

    /** The codec of a sample entry. */
    public String getCodec() {
        switch (type) {
            case "avc1":
            case "avc3":
                return "H264";
            case "hvc1":
            case "hev1":
                return "H265";
            case "mp4a":
                return "AAC";
            case "Opus":
                return "OPUS";
            default:
                return type;
        }
    }

    /** The width of a visual sample entry. */
    public int getWidth() {
        // The width follows 6 reserved bytes, the data reference index and 16 bytes of predefined
        // and reserved fields.
        return u16(24);
    }

    /** The height of a visual sample entry. */
    public int getHeight() {
        return u16(26);
    }

    /** The sample rate of an audio sample entry. */
    public long getSampleRate() {
        // The rate is 16.16 fixed point, so 0xAC440000 gives 44100.
        return u32(24) >>> 16;
    }

    /**
     * The channels of an audio sample entry: those of its AAC configuration (ISO/IEC 14496-3
     * AudioSpecificConfig) where that gives them, as the decoder takes them, else its channel count.
     */
    public int getChannelCount() {
        byte[] config = AudioTrackReader.decoderConfig(find("esds"));
        if (config != null && config.length > 1) {
            long bits = 0;
            // Packs up to the first 8 bytes big-endian, so the bit fields can be shifted off the
            // top.
            for (int i = 0; i < Math.min(8, config.length); i++) {
                bits |= (config[i] & 0xffL) << (56 - 8 * i);
            }
            // object type (5 bits, or 11 escaped), frequency index (4 bits, or 28 with the frequency)
            int at = bits >>> 59 == 31 ? 11 : 5;
            at += (bits << at) >>> 60 == 15 ? 28 : 4;
            // Example: bytes 0x12 0x10 give object type 2, frequency index 4 and 2 channels.
            int channels = (int) ((bits << at) >>> 60);
            // A configuration of 0, or one above 6, falls back to the sample entry's count.
            if (channels >= 1 && channels <= 6) {
                return channels;
            }
        }
        // This is the channel count field of the audio sample entry.
        return u16(16);
    }
}
