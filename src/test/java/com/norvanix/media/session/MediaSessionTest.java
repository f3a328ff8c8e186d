/*
 * Checks MediaSession's handling of remote SDP and its answers. The RTSP tests parse the described
 * streams. The WebRTC tests check that an m-line with no shared format is refused, and that the
 * answer echoes the offered RTCP feedback and carries the ICE credentials of the agent passed in.
 * Each session is built the same way, with only the type and the agent varying.
 */
package com.norvanix.media.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.MediaTypes;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.offer.AudioOfferOptions;
import com.norvanix.media.offer.VideoOfferOptions;
import com.norvanix.media.stream.MediaStream;
import com.norvanix.media.stream.MediaStreamDirection;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.test.sdp.SdpFixtures;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.ice4j.ice.Agent;

import org.junit.Test;

public class MediaSessionTest {
    /**
     * Creates a session of the given type over a streaming client for that type, with a codec
     * registry limited to that media type in streaming mode; iceAgent may be null when no ICE is
     * involved.
     */
    private static MediaSession session(String type, Agent iceAgent) {
        return MediaSessionFactory.create(type, new StreamingMediaClient(new MockMediaClient(type), true, true), type,
                false, false, null, CodecRegistry.create(null, MediaTypes.of(type), CodecMode.STREAMING), iceAgent);
    }

    @Test
    public void describeAnswerBecomesAVideoStream() throws Exception {
        MediaSession session = session("RTSP", null);
        // The RTSP fixture yields exactly one stream, video, whose control attribute and H264
        // format 96 with sprop-parameter-sets in its fmtp are kept; no audio stream exists.
        session.setRemoteSDP(SdpFixtures.RTSP_OFFER, false, false);
        assertEquals(1, session.getStreams().size());
        MediaStream video = session.findStream("video");
        assertEquals("stream=0", video.getControl());
        assertEquals("H264", video.findFormat(96).getName());
        assertTrue(video.findFormat(96).getFmtp().contains("sprop-parameter-sets="));
        assertNull(session.findStream("audio"));
    }

    @Test
    public void mLinesWithoutACommonFormatAreRefused() throws Exception {
        MediaSession session = session("WebRTC", null);
        // Rewriting the video m-line to offer only 97 and 116 leaves it no format in common with
        // the local registry. The answer keeps audio at port 9 with recvonly, while video gets
        // port 0, which marks a refused m-line in SDP offer/answer, and inactive.
        session.setRemoteSDP(SdpFixtures.WEBRTC_SDP.replace("RTP/SAVPF 96 97 98 127 116", "RTP/SAVPF 97 116"), false, false);
        SessionDescription answer = session.createLocalSdp(new AudioOfferOptions(false, MediaStreamDirection.recvonly),
                new VideoOfferOptions(false, MediaStreamDirection.recvonly), null);
        MediaDescription audio = (MediaDescription) answer.getMediaDescriptions(false).get(0);
        MediaDescription video = (MediaDescription) answer.getMediaDescriptions(false).get(1);
        assertEquals(9, audio.getMedia().getMediaPort());
        assertTrue(audio.toString().contains("a=recvonly"));
        assertEquals(0, video.getMedia().getMediaPort());
        assertTrue(video.toString().contains("a=inactive"));
    }

    @Test
    public void answerEchoesWholeFeedbackAndCarriesTheAgentsCredentials() throws Exception {
        // The answer's ufrag is the name given to this Agent, and its password is read back from
        // the same agent, so the session's ICE credentials come from the agent handed to the
        // factory.
        Agent agent = new Agent("answerer");
        MediaSession session = session("WebRTC", agent);
        session.setRemoteSDP(SdpFixtures.WEBRTC_SDP, false, false);
        String answer = session.createLocalSdp(new AudioOfferOptions(false, MediaStreamDirection.recvonly),
                new VideoOfferOptions(false, MediaStreamDirection.recvonly), null).toString();
        // Each rtcp-fb value offered for payload type 96 must reappear whole, two-word ones
        // included; the CRLF ending stops a short value such as nack from matching a longer line.
        for (String feedback : new String[] {"nack", "nack pli", "ccm fir", "goog-remb"}) {
            assertTrue(answer, answer.contains("a=rtcp-fb:96 " + feedback + "\r\n"));
        }
        assertTrue(answer, answer.contains("a=ice-ufrag:answerer\r\n")
                && answer.contains("a=ice-pwd:" + agent.getLocalPassword() + "\r\n"));
    }
}
