/*
 * Parses fixed WebRTC and Flash SDP texts and wraps each media description in an SdpMediaStream
 * tied to a session of the matching type. It then checks what each stream reports about protocol,
 * ports, codecs, RTCP feedback, header extensions and SSRC. Each test builds the same chain of
 * mock client, codec registry, streaming client and session and keys the streams by media type. It
 * then runs a common check followed by an audio check and a video check. The WebRTC and Flash
 * checks mirror each other, so several assertions flip between them, such as rtcp-mux, the
 * rtp-stream-id extension and a nonzero SSRC.
 */
package com.norvanix.test.sdp;

import com.norvanix.rtp.header.extension.NegotiatedExtension;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.stream.MediaStream;
import com.norvanix.media.stream.MediaStreamDirection;
import com.norvanix.media.stream.SdpMediaStream;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Assert;
import org.junit.Test;

public class SdpMediaTest {

    /**
     * These are the payload numbers the fixtures assign, all in the dynamic RTP range 96 to 127.
     * H264 uses 127 in the WebRTC fixture and 119 in the Flash fixture.
     */
    private static final int OPUS_PT = 111;
    private static final int VP8_PT = 96;
    private static final int VP9_PT = 98;
    private static final int H264_PT = 127;
    private static final int FLASH_H264_PT = 119;

    @Test
    public void testWebRtcSdp() throws Exception {
        String name = "WebRTC-TEST";
        MockMediaClient mediaClient = new MockMediaClient(name);
        CodecRegistry codecRegistry = CodecRegistry.create(null, true, CodecMode.STREAMING);
        MediaSession session = MediaSessionFactory.create(name, new StreamingMediaClient(mediaClient, true, true), "WebRTC", false, false, null, codecRegistry, null);
        SessionDescription descr = SdpFixtures.parse(SdpFixtures.WEBRTC_SDP);
        Vector media = descr.getMediaDescriptions(false);
        Map<String, MediaStream> streams = new HashMap<>();
        for (Object mediaObj : media) {
            // setAddress runs before any check, and the assertions below expect each stream's
            // address to equal the address on the session-level connection line.
            MediaStream stream = new SdpMediaStream(session, (MediaDescription) mediaObj, null, null, false, false, codecRegistry);
            stream.setAddress("0.0.0.0", true);
            // Streams are keyed by m-line media type, so a second audio or video description would
            // replace the first one in the map.
            streams.put(((MediaDescription) mediaObj).getMedia().getMediaType(), stream);
        }
        MediaStream audioStream = streams.get("audio");
        Assert.assertEquals("Connection address mismatch", descr.getConnection().getAddress(), audioStream.getAddress());
        verifyWebRtcCommon(audioStream, "audio");
        verifyWebRtcAudio(audioStream, codecRegistry);
        MediaStream videoStream = streams.get("video");
        Assert.assertEquals("Connection address mismatch", descr.getConnection().getAddress(), videoStream.getAddress());
        verifyWebRtcCommon(videoStream, "video");
        verifyWebRtcVideo(videoStream, codecRegistry);
        session.stop();
    }

    private void verifyWebRtcAudio(MediaStream audio, CodecRegistry codecRegistry) {
        Assert.assertEquals("Media type mismatch", "audio", audio.getMediaType());
        Assert.assertTrue("Audio media type doesn't contains rtcp_fb transport-cc", audio.hasRtcpFeedback("transport-cc"));
        // Payload 111 must be present. Payload 8 is the static RTP type for PCMA, and
        // codecRegistry.create builds the codec object that removeFormat takes.
        Assert.assertNotNull("Failed to find opus codec", audio.findFormat(OPUS_PT));
        audio.removeFormat(codecRegistry.create(8));
        Assert.assertNull("Failed to remove PCMA", audio.findFormat(8));
        // At least one audio format must remain after PCMA is removed.
        Assert.assertNotEquals("Audio formats size mismatch", 0, audio.getFormats().size());
    }

    private void verifyWebRtcVideo(MediaStream video, CodecRegistry codecRegistry) {
        Assert.assertEquals("Media type mismatch", "video", video.getMediaType());
        Assert.assertNotEquals("Video formats size mismatch", 0, video.getFormats().size());
        Assert.assertTrue("Video media type doesn't contains rtcp_fb goog-remb", video.hasRtcpFeedback("goog-remb"));
        Assert.assertNotNull("Failed to find VP8 codec", video.findFormat(VP8_PT));
        Assert.assertNotNull("Failed to find VP9 codec", video.findFormat(VP9_PT));
        Assert.assertNotNull("Failed to find H264 codec", video.findFormat(H264_PT));
        // VP8 is removed by payload 96 and must then no longer be found.
        video.removeFormat(codecRegistry.create(VP8_PT));
        Assert.assertNull("Failed to remove VP8", video.findFormat(VP8_PT));
    }



    /**
     * Holds the checks shared by WebRTC audio and video: the RTP/SAVPF profile, sendonly
     * direction, the rtp-stream-id extension, and port 9 for both data and control, with rtcp-mux
     * detected.
     */
    private void verifyWebRtcCommon(MediaStream stream, String streamDescr) {
        Assert.assertTrue(streamDescr + " media type doesn't contains rtp extension " + "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id", stream.hasExtension("urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"));
        Assert.assertTrue(streamDescr + " media state mismatch", MediaStreamDirection.sendonly.equals(stream.getDirection()));
        Assert.assertTrue(streamDescr + " media type protocol mismatch", "RTP/SAVPF".equals(stream.getProtocol()));
        Assert.assertNotEquals(streamDescr + " codecs list is empty", 0, stream.getCodecs().size());
        Assert.assertNotEquals(streamDescr + " outside codecs list is empty", 0, stream.getOutsideCodecs().size());
        Assert.assertNotEquals(streamDescr + " server codecs list is empty", 0, stream.getServerCodecs().size());
        Assert.assertEquals(streamDescr + " data port mismatch", 9, stream.getDataPort());
        Assert.assertEquals(streamDescr + " data control mismatch", 9, stream.getControlPort());
        Assert.assertTrue("Wrong rtcp-mux detection", stream.isRtcpMux());
        // The stream must carry no crypto and no candidates, yet must have a nonzero SSRC.
        Assert.assertNull(streamDescr + " media type doesn't contains crypto, but it has", stream.getCrypto());
        Assert.assertEquals(streamDescr + " media type doesn't contains candidates, but it has", 0, stream.getCandidates().size());
        Assert.assertNotEquals("Failed to parse SSRC", 0, stream.getSsrc().getValue());
        Assert.assertFalse(streamDescr + " media processor shouldn't be faked", stream.isFaked());
        // The mid extension is enabled only when the description offers it, and once enabled the
        // negotiated extension list must not be empty. In both cases the stream must report -1 as
        // its unique id.
        if (stream.hasExtension("urn:ietf:params:rtp-hdrext:sdes:mid")) {
            stream.enableExtension("urn:ietf:params:rtp-hdrext:sdes:mid", NegotiatedExtension.SDES_MID);
            Assert.assertNotEquals("Failed to negotiate audio extensions", 0, stream.getExtensions().size());
        }
        Assert.assertEquals("Media description contains unique id", -1, stream.getUniqueId());
    }

    @Test
    public void testFlashSdp() throws Exception {
        String name = "FLASH-TEST";
        MockMediaClient mediaClient = new MockMediaClient(name);
        CodecRegistry codecRegistry = CodecRegistry.create(null, true, CodecMode.STREAMING);
        MediaSession session = MediaSessionFactory.create(name, new StreamingMediaClient(mediaClient, true, true), "Flash", false, false, null, codecRegistry, null);
        // The setup matches testWebRtcSdp, except that the session type is Flash and the fixture
        // is the Flash SDP.
        SessionDescription descr = SdpFixtures.parse(SdpFixtures.FLASH_SDP);
        Vector media = descr.getMediaDescriptions(false);
        Map<String, MediaStream> streams = new HashMap<>();
        for (Object mediaObj : media) {
            MediaStream stream = new SdpMediaStream(session, (MediaDescription) mediaObj, null, null, false, false, codecRegistry);
            stream.setAddress("0.0.0.0", true);
            streams.put(((MediaDescription) mediaObj).getMedia().getMediaType(), stream);
        }
        MediaStream audioStream = streams.get("audio");
        Assert.assertEquals("Connection address mismatch", descr.getConnection().getAddress(), audioStream.getAddress());
        verifyFlashCommon(audioStream, "audio");
        verifyFlashAudio(audioStream, codecRegistry);
        MediaStream videoStream = streams.get("video");
        Assert.assertEquals("Connection address mismatch", descr.getConnection().getAddress(), videoStream.getAddress());
        verifyFlashCommon(videoStream, "video");
        verifyFlashVideo(videoStream, codecRegistry);
        session.stop();
    }

    /**
     * Flash audio has no outside codecs, and removing payload 8 must leave zero formats.
     */
    private void verifyFlashAudio(MediaStream audio, CodecRegistry codecRegistry) {
        Assert.assertEquals("Media type mismatch", "audio", audio.getMediaType());
        Assert.assertEquals("Outside audio codecs list is empty", 0, audio.getOutsideCodecs().size());
        audio.removeFormat(codecRegistry.create(8));
        Assert.assertNull("Failed to remove PCMA", audio.findFormat(8));
        Assert.assertEquals("Audio formats size mismatch", 0, audio.getFormats().size());
    }

    /**
     * Flash video must carry H264 at payload 119 and no goog-remb feedback, VP8 or VP9. Removing
     * VP8 must still leave it absent.
     */
    private void verifyFlashVideo(MediaStream video, CodecRegistry codecRegistry) {
        Assert.assertEquals("Media type mismatch", "video", video.getMediaType());
        Assert.assertNotEquals("Video codecs list is empty", 0, video.getCodecs().size());
        Assert.assertNotEquals("Video formats size mismatch", 0, video.getFormats().size());
        Assert.assertFalse("Video media type doesn't contains rtcp_fb goog-remb", video.hasRtcpFeedback("goog-remb"));
        Assert.assertNull("Failed to find VP8 codec", video.findFormat(VP8_PT));
        Assert.assertNull("Failed to find VP9 codec", video.findFormat(VP9_PT));
        Assert.assertNotNull("Failed to find H264 codec", video.findFormat(FLASH_H264_PT));
        video.removeFormat(codecRegistry.create(VP8_PT));
        Assert.assertNull("Failed to remove VP8", video.findFormat(VP8_PT));
    }

    /**
     * Serves as the Flash counterpart of verifyWebRtcCommon. It expects plain RTP/AVP, no
     * rtp-stream-id extension and no rtcp-mux. It also expects data port 0 with control port 1,
     * one above it because RTCP is not muxed, and an SSRC value of 0.
     */
    private void verifyFlashCommon(MediaStream stream, String streamDescr) {
        Assert.assertFalse(streamDescr + " media type doesn't contains rtp extension " + "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id", stream.hasExtension("urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"));
        Assert.assertTrue(streamDescr + " media state mismatch", MediaStreamDirection.sendonly.equals(stream.getDirection()));
        Assert.assertTrue(streamDescr + " media type protocol mismatch", "RTP/AVP".equals(stream.getProtocol()));
        Assert.assertNotEquals(streamDescr + " server codecs list is empty", 0, stream.getServerCodecs().size());
        Assert.assertEquals(streamDescr + " data port mismatch", 0, stream.getDataPort());
        Assert.assertEquals(streamDescr + " data control mismatch", 1, stream.getControlPort());
        Assert.assertFalse("Flash doesn't support rtcp mux", stream.isRtcpMux());
        Assert.assertNull(streamDescr + " media type doesn't contains crypto, but it has", stream.getCrypto());
        Assert.assertEquals(streamDescr + " media type doesn't contains candidates, but it has", 0, stream.getCandidates().size());
        Assert.assertEquals("Failed to parse SSRC", 0, stream.getSsrc().getValue());
        Assert.assertFalse(streamDescr + " media processor shouldn't be faked", stream.isFaked());
        // As with WebRTC, mid is enabled only if offered, and the unique id must be -1.
        if (stream.hasExtension("urn:ietf:params:rtp-hdrext:sdes:mid")) {
            stream.enableExtension("urn:ietf:params:rtp-hdrext:sdes:mid", NegotiatedExtension.SDES_MID);
            Assert.assertNotEquals("Failed to negotiate audio extensions", 0, stream.getExtensions().size());
        }
        Assert.assertEquals("Media description contains unique id", -1, stream.getUniqueId());
    }

}
