/*
 * Publishes a remote SDP offer into a new media session for a given client type and has the
 * session produce a local SDP. It then checks that no media line in that local SDP lists the same
 * format twice. Each test passes a fixture to publishAndValidate, which builds the mock client,
 * codec registry and session, links client and session both ways, and stops the session in a
 * finally block. validateDescriptions walks the local media descriptions, and hasUniqueFormats
 * does the duplicate check for one of them.
 */
package com.norvanix.test.sdp;

import com.norvanix.media.MediaTypes;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.stream.MediaStreamDirection;
import com.norvanix.media.offer.AudioOfferOptions;
import com.norvanix.media.offer.VideoOfferOptions;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSdpValidationTest {

    private static final Logger LOG = LoggerFactory.getLogger(LocalSdpValidationTest.class);
    private static List<String> BASIC_TYPES = new ArrayList<>();
    private static List<String> ALL_TYPES = new ArrayList<>();

    static {
        BASIC_TYPES.add("WebRTC");
        BASIC_TYPES.add("Flash");
        ALL_TYPES.add("WebRTC");
        ALL_TYPES.add("Flash");
        ALL_TYPES.add("MSE");
        ALL_TYPES.add("HLS");
        ALL_TYPES.add("WSPlayer");
    }

    /**
     * ExpectedException.none() expects nothing, so a test that never calls expect() fails on any
     * exception.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Test
    public void testAllTypes() throws Exception {
        // Only the two types in BASIC_TYPES run here, each with the fixture SdpFixtures.forType
        // returns for it.
        for (String type : BASIC_TYPES) {
            String remoteSdp = SdpFixtures.forType(type);
            publishAndValidate(type, remoteSdp);
        }
    }

    @Test
    public void testMissingAudioSdp() throws Exception {
        // expectMessage matches a substring of the message, and the finally block in
        // publishAndValidate still stops the session before the rule sees the exception.
        expectedException.expect(SdpException.class);
        expectedException.expectMessage("Can not get audio SDP");
        publishAndValidate("WebRTC", SdpFixtures.NO_AUDIO_SDP);
    }

    @Test
    public void testWebRtcOffer() throws Exception {
        publishAndValidate("WebRTC", SdpFixtures.WEBRTC_OFFER);
    }

    @Test
    public void testRtspVariant() throws Exception {
        publishAndValidate("RTSP", SdpFixtures.RTSP_OFFER);
    }

    @Test
    public void testRtspDefault() throws Exception {
        publishAndValidate("RTSP", SdpFixtures.RTSP_VARIANT);
    }

    private void publishAndValidate(String type, String remoteSdp) throws Exception {
        String publishSessionName = "PUBLISH-" + type;
        MockMediaClient mediaClient = new MockMediaClient(publishSessionName);
        CodecRegistry codecRegistry = CodecRegistry.create(null, MediaTypes.of(type), CodecMode.STREAMING);
        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient, true, true);
        MediaSession session = MediaSessionFactory.create(publishSessionName, streamingMediaClient, type, false, false, null, codecRegistry, null);
        // The client receives its session only after the factory has built that session around the
        // client, so from here on the two refer to each other.
        streamingMediaClient.setMediaSession(session);
        try {
            // createLocalSdp runs only after the remote SDP is in place, and both the audio and
            // the video options ask for sendonly streams.
            session.setRemoteSDP(remoteSdp, false, false);
            SessionDescription sessDesc = session.createLocalSdp(new AudioOfferOptions(false, MediaStreamDirection.sendonly), new VideoOfferOptions(false, MediaStreamDirection.sendonly), null);
            System.out.println("LocalSDP:\n" + sessDesc);
            validateDescriptions(sessDesc);
        } finally {
            // The session is stopped whether parsing and validation pass or fail.
            session.stop();
        }
    }

    private void validateDescriptions(SessionDescription sdp) throws Exception {
        Vector descriptions = sdp.getMediaDescriptions(false);
        // Each element of the raw Vector is cast back to MediaDescription, and the first
        // description with a repeated format fails the test.
        for (Object descrObj : descriptions) {
            MediaDescription description = (MediaDescription) descrObj;
            Assert.assertTrue("Local media description validation failed", hasUniqueFormats(description));
        }
    }

    private boolean hasUniqueFormats(MediaDescription description) throws Exception {
        // Compares the format count with the size of a set built from the same entries. Formats
        // [111, 0, 111] give 3 against 2 and return false, while an empty list gives 0 against 0
        // and passes.
        Vector mediaFormats = description.getMedia().getMediaFormats(false);
        Set<String> uniqueFormatsSet = new HashSet<>(mediaFormats);
        return mediaFormats.size() == uniqueFormatsSet.size();
    }


}
