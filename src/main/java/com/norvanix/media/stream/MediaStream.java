package com.norvanix.media.stream;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.session.MediaSession;
import com.norvanix.rtp.header.extension.NegotiatedExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One media stream of a session, as negotiated: its formats (the codecs both sides take), transport,
 * ports, direction, RTCP feedback and header extensions.
 */
public abstract class MediaStream {
    protected String mediaType;
    protected String protocol;
    protected String address;
    protected int dataPort;
    protected int controlPort;
    protected boolean rtcpMux;
    /**
     * Stays sendrecv when the m-line has no direction attribute.
     */
    protected MediaStreamDirection direction = MediaStreamDirection.sendrecv;
    protected String mid;
    protected String control;
    protected String crypto;
    /**
     * A value of 0 means no SSRC was named. SdpMediaStream replaces it only while it is still 0.
     */
    protected Ssrc ssrc = new Ssrc(0);
    protected int uniqueId = -1;
    protected final boolean faked;
    protected final List<Codec> codecs = new ArrayList<>();
    protected final List<Codec> outsideCodecs = new ArrayList<>();
    protected final List<Codec> formats = new ArrayList<>();
    protected final List<Codec> serverCodecs = new ArrayList<>();
    /** Payload type to the RTCP feedback types the remote asks for it. */
    protected final Map<Integer, List<String>> rtcpFeedback = new LinkedHashMap<>();
    /** Header extension URI to the id the remote gave it. */
    protected final Map<String, Integer> offeredExtensions = new LinkedHashMap<>();
    protected final Map<Integer, NegotiatedExtension> extensions = new HashMap<>();
    protected final List<String> candidates = new ArrayList<>();

    protected MediaStream(MediaSession session, boolean faked) {
        this.faked = faked;
    }

    /** "audio" or "video". */
    public String getMediaType() {
        return mediaType;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    /**
     * @param ifUnknown true to keep an address the SDP gave, setting this one only when it gave none
     */
    public void setAddress(String address, boolean ifUnknown) {
        // With ifUnknown false the address is always replaced, even by null.
        if (!ifUnknown || this.address == null) {
            this.address = address;
        }
    }

    public int getDataPort() {
        return dataPort;
    }

    public int getControlPort() {
        return controlPort;
    }

    public boolean isRtcpMux() {
        return rtcpMux;
    }

    public MediaStreamDirection getDirection() {
        return direction;
    }

    public String getMid() {
        return mid;
    }

    /** The RTSP control URL of the stream's track, or null. */
    public String getControl() {
        return control;
    }

    public String getCrypto() {
        return crypto;
    }

    public Ssrc getSsrc() {
        return ssrc;
    }

    /** The stream's id from an {@code a=label} line, -1 when there is none. */
    public int getUniqueId() {
        return uniqueId;
    }

    /** Whether the stream stands in for media no client sends. */
    public boolean isFaked() {
        return faked;
    }

    /** Every codec of the m-line. */
    public List<Codec> getCodecs() {
        return codecs;
    }

    /** The codecs of the m-line the server does not take. */
    public List<Codec> getOutsideCodecs() {
        return outsideCodecs;
    }

    /** The codecs of the m-line the server takes, under the remote's payload types. */
    public List<Codec> getFormats() {
        return formats;
    }

    /** The codecs the server takes for this media type. */
    public List<Codec> getServerCodecs() {
        return serverCodecs;
    }

    public Codec findFormat(int payloadType) {
        // The first format with that payload type, or null. Payload types are the remote's.
        return formats.stream().filter(f -> f.getPayloadType() == payloadType).findFirst().orElse(null);
    }

    /** Removes the formats of the codec's encoding and clock rate. */
    public void removeFormat(Codec codec) {
        if (codec != null) {
            // Every format with the same encoding and clock rate goes, whatever its payload type.
            // For example, H264/90000 at both 96 and 102 are both removed.
            formats.removeIf(codec::sameFormat);
        }
    }

    public boolean hasRtcpFeedback(String type) {
        // Only the first word of each feedback value is compared, so "nack" matches both "nack"
        // and "nack pli". Wildcard "*" lines are never stored, so they never count.
        return rtcpFeedback.values().stream().flatMap(List::stream).anyMatch(f -> f.split("\\s+")[0].equals(type));
    }

    /** The RTCP feedback lines the remote gave for a payload type. */
    public List<String> getRtcpFeedback(int payloadType) {
        // For an unknown payload type this returns a fresh empty list, and adding to that list
        // stores nothing.
        return rtcpFeedback.getOrDefault(payloadType, new ArrayList<>());
    }

    public boolean hasExtension(String uri) {
        return offeredExtensions.containsKey(uri);
    }

    /** Takes the header extension the remote offered under this URI, with the remote's id. */
    public void enableExtension(String uri, NegotiatedExtension extension) {
        // An extension the remote did not offer is dropped without error. The map is keyed by the
        // remote's id, so that id is reused.
        Integer id = offeredExtensions.get(uri);
        if (id != null) {
            extensions.put(id, extension);
        }
    }

    public Map<Integer, NegotiatedExtension> getExtensions() {
        return extensions;
    }

    public List<String> getCandidates() {
        return candidates;
    }
}
