/*
 * Reads one SDP m-line into a media stream. It first copies the media type, protocol, port and
 * address, then walks the attributes once, collecting rtpmaps, fmtps, feedback, extensions, ports,
 * SSRC, ids, crypto, candidates and direction into fields or local maps. It then derives the RTCP
 * port and turns each payload type of the m-line into a codec. Codecs the registry finds go to
 * formats and the rest to outside codecs, and the registry's codecs for the media type are
 * recorded. Any parse or SDP library failure is rethrown as an SdpException naming the media type.
 */
package com.norvanix.media.stream;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sdp.Attribute;
import javax.sdp.MediaDescription;

/**
 * A media stream read from an m-line of a remote SDP.
 */
public class SdpMediaStream extends MediaStream {
    /**
     * @param mid            the stream's media id when the m-line has no {@code a=mid}, or null
     * @param defaultAddress the session-level address, for an m-line without its own, or null
     * @param faked          whether the stream stands in for media no client sends
     * @param bundled        whether the stream shares its transport with the session's others
     */
    public SdpMediaStream(MediaSession session, MediaDescription description, String mid, String defaultAddress,
                          boolean faked, boolean bundled, CodecRegistry codecRegistry) throws SdpException {
        super(session, faked);
        // The given mid is only a default: a later a=mid attribute overwrites it.
        this.mid = mid;
        try {
            mediaType = description.getMedia().getMediaType();
            protocol = description.getMedia().getProtocol();
            dataPort = description.getMedia().getMediaPort();
            // The m-line's own connection address wins; otherwise the session-level one is used,
            // which may be null.
            address = description.getConnection() != null ? description.getConnection().getAddress() : defaultAddress;
            Map<Integer, String[]> rtpmaps = new HashMap<>();
            Map<Integer, String> fmtps = new HashMap<>();
            Integer rtcpPort = null;
            for (Object a : description.getAttributes(true)) {
                Attribute attribute = (Attribute) a;
                String name = attribute.getName();
                String value = attribute.hasValue() ? attribute.getValue().trim() : "";
                // The value is split into its first token and the rest, so "96 H264/90000" gives
                // "96" and "H264/90000".
                String[] parts = value.split("\\s+", 2);
                switch (name) {
                    case "rtpmap":
                        // "opus/48000/2" splits into encoding, clock rate and channel count; a
                        // two-part rtpmap such as "H264/90000" has no channel field.
                        rtpmaps.put(Integer.valueOf(parts[0]), parts[1].split("/"));
                        break;
                    case "fmtp":
                        fmtps.put(Integer.valueOf(parts[0]), parts.length > 1 ? parts[1] : "");
                        break;
                    case "rtcp-fb":
                        // Wildcard feedback lines name no payload type and are dropped; "96 nack
                        // pli" is kept under 96 as "nack pli".
                        if (!"*".equals(parts[0])) {
                            rtcpFeedback.computeIfAbsent(Integer.valueOf(parts[0]), k -> new ArrayList<>())
                                    .add(parts.length > 1 ? parts[1] : "");
                        }
                        break;
                    case "extmap":
                        // The id is the part before any "/direction" suffix, and the URI is the
                        // first token after it, so trailing extension attributes are not kept.
                        offeredExtensions.put(parts[1].split("\\s+")[0], Integer.valueOf(parts[0].split("/")[0]));
                        break;
                    case "rtcp":
                        rtcpPort = Integer.valueOf(parts[0]);
                        break;
                    case "rtcp-mux":
                        rtcpMux = true;
                        break;
                    case "ssrc":
                        // Only the first SSRC line sets the source; later lines for other sources
                        // are ignored.
                        if (ssrc.getValue() == 0) {
                            ssrc = new Ssrc(Long.parseLong(parts[0]));
                        }
                        break;
                    case "mid":
                        this.mid = value;
                        break;
                    case "control":
                        control = value;
                        break;
                    case "crypto":
                        // The first crypto line is kept and later ones are ignored.
                        crypto = crypto == null ? value : crypto;
                        break;
                    case "candidate":
                        candidates.add(value);
                        break;
                    case "label":
                        // A non-numeric label throws NumberFormatException, which the catch below
                        // turns into an SdpException.
                        uniqueId = Integer.parseInt(value);
                        break;
                    case "sendrecv":
                    case "sendonly":
                    case "recvonly":
                    case "inactive":
                        // The enum constants are spelled as the SDP writes them, so the attribute
                        // name maps directly; if several appear, the last one wins.
                        direction = MediaStreamDirection.valueOf(name);
                        break;
                    default:
                        break;
                }
            }
            // An explicit a=rtcp port wins. With rtcp-mux, RTCP shares the data port. Otherwise
            // the next port is used, so data port 5004 gives 5005.
            controlPort = rtcpPort != null ? rtcpPort : rtcpMux ? dataPort : dataPort + 1;
            for (Object f : description.getMedia().getMediaFormats(true)) {
                // Payload types are taken in m-line order, so codecs and formats keep the remote's
                // order of preference.
                int payloadType = Integer.parseInt(((String) f).trim());
                String[] rtpmap = rtpmaps.get(payloadType);
                Codec codec;
                if (rtpmap != null) {
                    // A missing channel field means one channel; fmtp is null when the payload
                    // type has none.
                    codec = new Codec(payloadType, rtpmap[0], mediaType, Integer.parseInt(rtpmap[1]),
                            rtpmap.length > 2 ? Integer.parseInt(rtpmap[2]) : 1, fmtps.get(payloadType));
                } else {
                    // a static payload type (RFC 3551) written without its rtpmap
                    codec = codecRegistry.create(payloadType);
                    // A payload type with no rtpmap that the registry cannot build is skipped
                    // entirely, appearing neither in codecs nor in outside codecs.
                    if (codec == null) {
                        continue;
                    }
                }
                codecs.add(codec);
                if (codecRegistry.find(codec) != null) {
                    formats.add(codec);
                } else {
                    outsideCodecs.add(codec);
                }
            }
            serverCodecs.addAll(codecRegistry.getCodecs(mediaType));
        } catch (javax.sdp.SdpException | RuntimeException e) {
            // mediaType is still null here if reading the media field itself failed.
            throw new SdpException("Can not read the " + mediaType + " m-line: " + e.getMessage(), e);
        }
    }
}
