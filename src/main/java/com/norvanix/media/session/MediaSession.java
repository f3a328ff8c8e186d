/*
 * Builds the media streams of a session from the remote SDP and writes the local SDP answer from
 * them through the JAIN SDP API. setRemoteSDP must run before createLocalSdp, since the answer has
 * one m-line per stream read, in the same order; stop empties the list. Library SdpExceptions from
 * parsing or building are rethrown as the project's SdpException with the cause kept.
 */
package com.norvanix.media.session;

import com.norvanix.media.MediaTypes;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.offer.AudioOfferOptions;
import com.norvanix.media.offer.VideoOfferOptions;
import com.norvanix.media.stream.MediaStream;
import com.norvanix.media.stream.MediaStreamDirection;
import com.norvanix.media.stream.SdpMediaStream;
import com.norvanix.rtp.header.extension.NegotiatedExtension;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.ice4j.ice.Agent;

/**
 * The media of one client's session: the streams its remote SDP describes, and the local SDP that
 * answers them.
 */
public class MediaSession {
    /** The port of an m-line whose transport is set up apart from the SDP, as ICE does. */
    private static final int PLACEHOLDER_PORT = 9;

    private final String name;
    private final StreamingMediaClient client;
    /**
     * Looked up through MediaTypes to decide whether the answer needs an audio stream.
     */
    private final String type;
    /**
     * When true, every non-audio m-line in the answer is rejected.
     */
    private final boolean audioOnly;
    /**
     * When set, it replaces the address each stream reads from the SDP.
     */
    private final String remoteAddress;
    private final CodecRegistry codecRegistry;
    /**
     * When present, its local ufrag and password go into session-level attributes.
     */
    private final Agent iceAgent;
    /**
     * Copy-on-write, so callers iterating getStreams work on a snapshot while setRemoteSDP or stop
     * changes the list.
     */
    private final List<MediaStream> streams = new CopyOnWriteArrayList<>();

    MediaSession(String name, StreamingMediaClient client, String type, boolean record, boolean audioOnly,
                 String remoteAddress, CodecRegistry codecRegistry, Agent iceAgent) {
        this.name = name;
        this.client = client;
        this.type = type;
        this.audioOnly = audioOnly;
        this.remoteAddress = remoteAddress;
        this.codecRegistry = codecRegistry;
        this.iceAgent = iceAgent;
    }

    public String getName() {
        return name;
    }

    public List<MediaStream> getStreams() {
        return streams;
    }

    /** The first stream of the media type, or null. */
    public MediaStream findStream(String mediaType) {
        // mediaType must not be null, since equals is called on it; when several streams share a
        // type, only the first is found.
        return streams.stream().filter(s -> mediaType.equals(s.getMediaType())).findFirst().orElse(null);
    }

    /**
     * Reads each m-line of the remote SDP into a stream, replacing the streams read before.
     *
     * @param faked   whether the streams stand in for media no client sends
     * @param bundled whether the streams share one transport
     */
    public void setRemoteSDP(String sdp, boolean faked, boolean bundled) throws SdpException {
        SessionDescription description;
        Vector<?> mediaDescriptions;
        String sessionAddress;
        try {
            description = SdpFactory.getInstance().createSessionDescription(sdp);
            // true asks the library for an empty vector instead of null when there are no m-lines,
            // so an SDP without any leaves the session with no streams.
            mediaDescriptions = description.getMediaDescriptions(true);
            // The session-level c= address, or null when there is none, is passed to each stream.
            sessionAddress = description.getConnection() != null ? description.getConnection().getAddress() : null;
        } catch (javax.sdp.SdpException e) {
            throw new SdpException("Can not parse remote SDP: " + e.getMessage(), e);
        }
        // Streams are built into a new list first, so an exception from any m-line leaves the
        // earlier streams in place.
        List<MediaStream> read = new ArrayList<>();
        for (Object md : mediaDescriptions) {
            MediaStream stream = new SdpMediaStream(this, (MediaDescription) md, null, sessionAddress, faked, bundled,
                    codecRegistry);
            if (remoteAddress != null) {
                stream.setAddress(remoteAddress, true);
            }
            read.add(stream);
        }
        streams.clear();
        streams.addAll(read);
    }

    /**
     * The answer to the remote SDP: an m-line for each of its streams with the formats both sides take,
     * each once, in the remote's order.
     *
     * @param candidates ICE candidate lines for each m-line, or null
     * @throws SdpException when a session of this type needs audio and the remote SDP has none
     */
    public SessionDescription createLocalSdp(AudioOfferOptions audioOptions, VideoOfferOptions videoOptions,
                                             List<String> candidates) throws SdpException {
        // Checked before anything is built: the answer fails only when the session type requires
        // audio, the client has audio, and no audio stream was read.
        if (MediaTypes.of(type).isAudioRequired() && client.hasAudio() && findStream("audio") == null) {
            throw new SdpException("Can not get audio SDP");
        }
        try {
            SdpFactory factory = SdpFactory.getInstance();
            String address = Settings.IP.getValue();
            SessionDescription sdp = factory.createSessionDescription();
            // The session id is the current time in milliseconds with version 1; the configured IP
            // serves as both the origin and the connection address.
            sdp.setOrigin(factory.createOrigin("-", System.currentTimeMillis(), 1, "IN", "IP4", address));
            sdp.setSessionName(factory.createSessionName(name));
            sdp.setConnection(factory.createConnection("IN", "IP4", address));
            if (iceAgent != null) {
                Vector<javax.sdp.Attribute> ice = new Vector<>();
                ice.add(factory.createAttribute("ice-ufrag", iceAgent.getLocalUfrag()));
                ice.add(factory.createAttribute("ice-pwd", iceAgent.getLocalPassword()));
                // This replaces any session attributes with just the two ICE ones.
                sdp.setAttributes(ice);
            }
            Vector<MediaDescription> descriptions = new Vector<>();
            for (MediaStream stream : streams) {
                boolean audio = "audio".equals(stream.getMediaType());
                // Any stream not of type audio takes the video options, and it is also rejected
                // when the session is audio only.
                boolean rejected = audio ? audioOptions.isRejected() : videoOptions.isRejected() || audioOnly;
                MediaStreamDirection direction = audio ? audioOptions.getDirection() : videoOptions.getDirection();
                descriptions.add(answer(factory, stream, rejected, direction, candidates));
            }
            sdp.setMediaDescriptions(descriptions);
            return sdp;
        } catch (javax.sdp.SdpException e) {
            throw new SdpException("Can not create local SDP: " + e.getMessage(), e);
        }
    }

    private static MediaDescription answer(SdpFactory factory, MediaStream stream, boolean rejected,
                                           MediaStreamDirection direction, List<String> candidates)
            throws javax.sdp.SdpException {
        List<Codec> formats = new ArrayList<>();
        for (Codec format : stream.getFormats()) {
            // Keeps the first format of each kind in the remote's order: if 96 and 98 are the same
            // format and 100 is another, the m-line lists 96 and 100.
            if (formats.stream().noneMatch(format::sameFormat)) {
                formats.add(format);
            }
        }
        boolean refused = rejected || formats.isEmpty();
        // A refused m-line still needs one format, so it gets the first codec's payload type, or 0
        // when the stream has no codecs.
        String[] payloadTypes = refused
                ? new String[] {stream.getCodecs().isEmpty() ? "0" : String.valueOf(stream.getCodecs().get(0).getPayloadType())}
                : formats.stream().map(f -> String.valueOf(f.getPayloadType())).toArray(String[]::new);
        // Port 0 marks a refused m-line; accepted ones use the placeholder port.
        MediaDescription md = factory.createMediaDescription(stream.getMediaType(), refused ? 0 : PLACEHOLDER_PORT, 1,
                stream.getProtocol(), payloadTypes);
        Vector<javax.sdp.Attribute> attributes = new Vector<>();
        // The mid is kept even on a refused m-line.
        if (stream.getMid() != null) {
            attributes.add(factory.createAttribute("mid", stream.getMid()));
        }
        if (!refused) {
            for (Codec format : formats) {
                attributes.add(factory.createAttribute("rtpmap", format.toRtpmap()));
                if (format.getFmtp() != null) {
                    // fmtp and rtcp-fb values are prefixed with their payload type, as in 96
                    // followed by the parameters.
                    attributes.add(factory.createAttribute("fmtp", format.getPayloadType() + " " + format.getFmtp()));
                }
                for (String feedback : stream.getRtcpFeedback(format.getPayloadType())) {
                    attributes.add(factory.createAttribute("rtcp-fb", format.getPayloadType() + " " + feedback));
                }
            }
            // Every NegotiatedExtension is offered to the stream before its extension map is read,
            // so the extmap lines are taken after these calls.
            for (NegotiatedExtension extension : NegotiatedExtension.values()) {
                stream.enableExtension(extension.getUri(), extension);
            }
            for (Map.Entry<Integer, NegotiatedExtension> extension : stream.getExtensions().entrySet()) {
                attributes.add(factory.createAttribute("extmap", extension.getKey() + " " + extension.getValue().getUri()));
            }
            if (stream.isRtcpMux()) {
                // A null value makes a flag attribute with no value, written as a=rtcp-mux.
                attributes.add(factory.createAttribute("rtcp-mux", null));
            }
            // The same candidate lines go into each accepted m-line.
            if (candidates != null) {
                for (String candidate : candidates) {
                    attributes.add(factory.createAttribute("candidate", candidate));
                }
            }
        }
        // The enum name becomes the attribute name, as in sendrecv; a refused m-line is always
        // inactive.
        attributes.add(factory.createAttribute((refused ? MediaStreamDirection.inactive : direction).name(), null));
        md.setAttributes(attributes);
        return md;
    }

    /** Ends the session: its streams are let go. */
    public void stop() {
        streams.clear();
    }
}
