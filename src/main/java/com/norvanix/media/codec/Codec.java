package com.norvanix.media.codec;

/**
 * A media format as an SDP names it: payload type, encoding name, clock rate, channels and format
 * parameters.
 */
public class Codec {
    private final int payloadType;
    private final String name;
    private final String mediaType;
    private final int sampleRate;
    private int channels;
    private final String fmtp;

    public Codec(int payloadType, String name, String mediaType, int sampleRate, int channels, String fmtp) {
        this.payloadType = payloadType;
        this.name = name;
        this.mediaType = mediaType;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.fmtp = fmtp;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getName() {
        return name;
    }

    /** "audio" or "video". */
    public String getMediaType() {
        return mediaType;
    }

    /** The RTP clock rate. */
    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public String getFmtp() {
        return fmtp;
    }

    /** The same encoding at the same clock rate, whatever the payload type. */
    public boolean sameFormat(Codec other) {
        // Payload type, channels and fmtp are not compared. The name is compared ignoring case,
        // and null gives false.
        return other != null && name.equalsIgnoreCase(other.name) && sampleRate == other.sampleRate;
    }

    /** This format under another payload type. */
    public Codec withPayloadType(int payloadType) {
        // The copy is always a plain Codec, even when this is a subclass.
        return new Codec(payloadType, name, mediaType, sampleRate, channels, fmtp);
    }

    /** Releases what an encoder or decoder behind the codec holds. */
    public void close() {
    }

    /** The value of an {@code a=rtpmap} line. */
    public String toRtpmap() {
        // Opus gives "111 opus/48000/2". PCMU gives "0 PCMU/8000", since a mono count is left out.
        return payloadType + " " + name + "/" + sampleRate + (channels > 1 ? "/" + channels : "");
    }

    @Override
    public String toString() {
        return toRtpmap();
    }
}
