/*
 * Feeds hand-built RTP payloads to H264Depacketizer and checks the access units it returns. A
 * STAP-A plus three FU-A fragments must come out as one Annex B key frame. A slice before any IDR,
 * and an IDR with a lost fragment, must yield nothing. The rtp helper numbers packets from the
 * shared sequence counter, so a test fakes a loss by bumping that counter between calls.
 */
package com.norvanix.server.remote.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.rtp.video.RtpVideoFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class H264DepacketizerTest {
    /**
     * Next RTP sequence number; each rtp call takes it and adds one, so packets built one after
     * another are contiguous.
     */
    private int sequence;

    private DataMessage rtp(long timestamp, boolean marker, int... payload) {
        DataMessage message = new DataMessage();
        message.setSequenceNumber(sequence++);
        message.setRtpTimestamp(timestamp);
        message.setMarker(marker);
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        message.setPayload(bytes);
        return message;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void stapAAndFuAMakeOneAccessUnit() {
        // No fmtp text is given, so the parameter sets have to arrive in-band, here in the STAP-A
        // (0x78 is NRI 0x60 with type 24).
        H264Depacketizer depacketizer = new H264Depacketizer(null);
        List<RtpVideoFrame> frames = new ArrayList<>();
        // STAP-A with SPS (0x67 0xAA) and PPS (0x68 0xBB)
        frames.addAll(depacketizer.push(rtp(3000, false, 0x78, 0, 2, 0x67, 0xAA, 0, 2, 0x68, 0xBB)));
        // an IDR slice (0x65) in three FU-A fragments
        frames.addAll(depacketizer.push(rtp(3000, false, 0x7C, 0x85, 1, 2)));
        // 0x7C is the FU indicator (NRI 0x60, type 28). The first fragment's header 0x85 has the
        // start bit 0x80 and type 5. This one's 0x05 has neither start nor end bit. The last one's
        // 0x45 has the end bit 0x40. So the rebuilt NAL header is 0x60 | 5 = 0x65.
        frames.addAll(depacketizer.push(rtp(3000, false, 0x7C, 0x05, 3)));
        // The marker on the last packet of timestamp 3000 closes the access unit; the size check
        // expects nothing to have been returned before it.
        frames.addAll(depacketizer.push(rtp(3000, true, 0x7C, 0x45, 4)));
        assertEquals(1, frames.size());
        assertTrue(frames.get(0).isKeyFrame());
        // Each NAL unit gets a four-byte start code, and the fragment payloads 1, 2, then 3, then
        // 4 are joined behind the rebuilt header 0x65.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 1, 2, 3, 4),
                frames.get(0).getData());
    }

    @Test
    public void waitsForAnIdrAndDropsFragmentsAfterALoss() {
        // packetization-mode=1 allows FU-A, and sprop-parameter-sets carries the parameter sets in
        // base64 for the depacketizer to use.
        H264Depacketizer depacketizer = new H264Depacketizer(
                "packetization-mode=1;sprop-parameter-sets=Z6o=,aLs=");
        // a P slice before any IDR is not given out
        assertTrue(depacketizer.push(rtp(1000, true, 0x41, 9)).isEmpty());
        // a fragmented IDR whose middle packet is lost is not given out either
        depacketizer.push(rtp(2000, false, 0x7C, 0x85, 1));
        // Skipping one sequence number makes the next packet follow a gap, standing for the lost
        // middle fragment.
        sequence++;
        // Even with the end bit and the marker set, the test expects the incomplete IDR to be
        // discarded, not given out short.
        assertTrue(depacketizer.push(rtp(2000, true, 0x7C, 0x45, 3)).isEmpty());
        // a whole IDR gets the SDP's parameter sets in front
        List<RtpVideoFrame> frames = depacketizer.push(rtp(3000, true, 0x65, 7));
        // 0x65 is a single-NAL packet of type 5; with the marker set it is a whole access unit.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 7),
                frames.get(0).getData());
    }
}
