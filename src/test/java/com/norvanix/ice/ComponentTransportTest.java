/*
 * Starts a server ICE agent with one component on a fixed loopback port per test, then acts as the
 * peer by hand. A Binding Request is built and signed with a separate STUN stack and sent over
 * UDP, over TCP with 2-byte length framing, or over SRT. The reply is decoded, and its integrity
 * and fingerprint are recomputed from the raw bytes. The TCP tests also cover DTLS pass-through,
 * interrupted receives, media held until SRTP keys are attached, and active TCP connecting to a
 * passive remote. After each test the agent is freed and must be gone from the agent statistics.
 */
package com.norvanix.ice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtc.rtp.session.RtpSessionContext;
import com.norvanix.srt.SourceSrtSocket;
import com.norvanix.srtp.AddressPair;
import com.norvanix.srtp.SrtpPacket;
import com.norvanix.srtp.SrtpTransformer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.attribute.XorMappedAddressAttribute;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.message.Message;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.security.CredentialsAuthority;
import org.ice4j.stack.StunStack;
import org.junit.After;
import org.junit.Test;

/**
 * Components on loopback, made as the server's session code makes them, answering a peer's checks.
 */
public class ComponentTransportTest {
    /**
     * The peer's username fragment. It is the second half of the request username, and the server
     * stream is given it later to become ready.
     */
    private static final String PEER_UFRAG = "peer";
    /**
     * Fixed key material on both sides: the server's local key and salt are the peer's remote
     * ones, and the reverse, so each side can decrypt what the other encrypts.
     */
    private static final byte[] SERVER_KEY = bytes(16, 1);
    private static final byte[] SERVER_SALT = bytes(14, 2);
    private static final byte[] PEER_KEY = bytes(16, 3);
    private static final byte[] PEER_SALT = bytes(14, 4);

    /**
     * The agent of the running test, freed after it.
     */
    private IceAgent agent;

    @After
    public void free() {
        if (agent != null) {
            agent.free();
            // A freed agent must leave no entry in the statistics text, where an entry is its
            // local ufrag followed by "=".
            assertFalse(IceAgentStat.getInstance().toString().contains(agent.getLocalUfrag() + "="));
        }
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // A deterministic pattern: seed 1 gives 31, 32, 33 and so on, and different seeds keep
            // the keys and salts apart.
            bytes[i] = (byte) (seed * 31 + i);
        }
        return bytes;
    }

    private Component start(Transport transport, int port) throws Exception {
        // The port is appended to the agent name, so the agents of different tests are named
        // apart.
        agent = new IceAgent("server" + port, new MockMediaClient("test"));
        org.ice4j.ice.IceMediaStream stream = agent.createMediaStream("audio");
        // The same port is passed as the preferred, minimum and maximum port, so the component can
        // only take the port the peer sends to.
        Component component = (Component) agent.createComponent(stream, transport, port, port, port);
        agent.startConnectivityEstablishment();
        return component;
    }

    /** A Binding Request of the peer, signed with the server agent's password. */
    private byte[] bindingRequest() {
        // A separate stack acts as the peer. Its authority supplies only the remote key, the
        // server agent's password, which is the key a peer signs its checks with.
        StunStack peer = new StunStack();
        peer.getCredentialsManager().registerAuthority(new CredentialsAuthority() {
            @Override
            public byte[] getLocalKey(String username) {
                return null;
            }

            @Override
            public byte[] getRemoteKey(String username, String media) {
                return agent.getLocalPassword().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public boolean checkLocalUserName(String username) {
                return false;
            }
        });
        Request request = MessageFactory.createBindingRequest();
        // The username the responder expects: its own ufrag, a colon, then the sender's ufrag.
        String username = agent.getLocalUfrag() + ":" + PEER_UFRAG;
        request.putAttribute(AttributeFactory.createUsernameAttribute(username));
        // USE-CANDIDATE asks the server to nominate this pair; the UDP test checks the result
        // through getSelectedPair.
        request.putAttribute(AttributeFactory.createUseCandidateAttribute());
        MessageIntegrityAttribute integrity = AttributeFactory.createMessageIntegrityAttribute(username);
        // The media name is passed to the authority when it looks up the remote key; here every
        // media gets the agent password.
        integrity.setMedia("audio");
        request.putAttribute(integrity);
        // FINGERPRINT is added after MESSAGE-INTEGRITY, because STUN requires it to be the last
        // attribute.
        request.putAttribute(AttributeFactory.createFingerprintAttribute());
        return request.encode(peer);
    }

    /** Checks a Binding Success Response byte by byte: its mapped address, integrity and fingerprint. */
    private void assertBindingResponse(byte[] response, InetSocketAddress sender) throws Exception {
        Message message = Message.decode(response, (char) 0, (char) response.length);
        assertTrue(message instanceof Response);
        assertEquals(Message.BINDING_SUCCESS_RESPONSE, message.getMessageType());
        XorMappedAddressAttribute mapped = (XorMappedAddressAttribute) message.getAttribute(Attribute.XOR_MAPPED_ADDRESS);
        assertEquals(sender.getAddress(), mapped.getAddress().getAddress());
        assertEquals(sender.getPort(), mapped.getAddress().getPort());
        boolean integrityChecked = false;
        boolean fingerprintChecked = false;
        // Walks the attributes after the 20-byte header. Each has a 2-byte type, a 2-byte length
        // and a value padded to a multiple of 4, so a length of 5 advances 4 + 8 = 12 bytes.
        for (int at = 20; at < response.length; ) {
            int type = ByteBuffer.wrap(response).getChar(at);
            int length = ByteBuffer.wrap(response).getChar(at + 2);
            // before holds the message up to this attribute, which is the part the integrity and
            // fingerprint cover.
            byte[] before = new byte[at];
            System.arraycopy(response, 0, before, 0, at);
            byte[] value = new byte[length];
            System.arraycopy(response, at + 4, value, 0, length);
            if (type == Attribute.MESSAGE_INTEGRITY) {
                // The header length is rewritten as if the message ended right after this
                // attribute, whose 4-byte header and 20-byte HMAC give the 24. An integrity
                // attribute at byte 68 gives 68 - 20 + 24 = 72.
                ByteBuffer.wrap(before).putChar(2, (char) (at - 20 + 24));
                // The response is signed with the server's own password.
                byte[] key = agent.getLocalPassword().getBytes(StandardCharsets.UTF_8);
                assertArrayEquals(MessageIntegrityAttribute.calculateHmacSha1(before, 0, at, key), value);
                integrityChecked = true;
            } else if (type == Attribute.FINGERPRINT) {
                // Likewise for the fingerprint, with a 4-byte header and a 4-byte CRC: at byte 96
                // the length becomes 84.
                ByteBuffer.wrap(before).putChar(2, (char) (at - 20 + 8));
                CRC32 crc = new CRC32();
                crc.update(before);
                // The CRC-32 is XORed with the constant STUN defines for fingerprints.
                assertEquals((int) crc.getValue() ^ 0x5354554e, ByteBuffer.wrap(value).getInt());
                fingerprintChecked = true;
            }
            at += 4 + (length + 3) / 4 * 4;
        }
        // Both attributes must appear, so a response missing either one fails.
        assertTrue(integrityChecked && fingerprintChecked);
    }

    private void assertReadyOnceRemoteUfragKnown() {
        // The agent reports not ready until the remote ufrag is set, even after a nominated check;
        // setting it on the audio stream makes it ready.
        assertFalse(agent.checkReady());
        agent.getStream("audio").setRemoteUfrag(PEER_UFRAG);
        assertTrue(agent.checkReady());
    }

    @Test
    public void udpBindingRequestIsAnsweredAndNominates() throws Exception {
        Component component = start(Transport.UDP, 31001);
        // Bound to an ephemeral loopback port; the XOR-MAPPED-ADDRESS in the response must match
        // this address.
        try (DatagramSocket peer = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            // The timeout turns a missing answer into a failure instead of a hang.
            peer.setSoTimeout(5000);
            byte[] request = bindingRequest();
            peer.send(new DatagramPacket(request, request.length, new InetSocketAddress("127.0.0.1", 31001)));
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            peer.receive(answer);
            byte[] response = new byte[answer.getLength()];
            System.arraycopy(answer.getData(), 0, response, 0, response.length);
            assertBindingResponse(response, (InetSocketAddress) peer.getLocalSocketAddress());
            // The USE-CANDIDATE check has selected a pair.
            assertNotNull(component.getSelectedPair());
            assertReadyOnceRemoteUfragKnown();
        }
    }

    private static void writeFrame(DataOutputStream out, byte[] data) throws Exception {
        // RFC 4571 framing: each packet is preceded by its length as 2 big-endian bytes.
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    private static byte[] srtp(SrtpTransformer peer, int seq) {
        DataMessage rtp = new DataMessage();
        // The sequence number sets both the timestamp (960 per packet) and the payload text, so
        // each delivered packet can be matched to its number.
        rtp.setPayloadType(111);
        rtp.setSequenceNumber(seq);
        rtp.setRtpTimestamp(960L * seq);
        // The same SSRC, 1234, is passed when the RTP session is attached.
        rtp.setSsrc(1234);
        rtp.setPayload(("payload " + seq).getBytes(StandardCharsets.UTF_8));
        org.jboss.netty.buffer.ChannelBuffer plain = rtp.serialize();
        byte[] bytes = new byte[plain.readableBytes()];
        plain.readBytes(bytes);
        // Encrypted with the peer's transformer, whose local keys are the server's remote ones.
        return peer.encrypt(new SrtpPacket(bytes)).getBytes();
    }

    @Test
    public void tcpPassiveAnswersStunHandsOnDtlsAndDecryptsHeldMedia() throws Exception {
        Component component = start(Transport.TCP, 31002);
        // The peer side encrypts with the peer key and salt, which the server transformer below
        // takes as its remote keys.
        SrtpTransformer peerSrtp = new SrtpTransformer(PEER_KEY, PEER_SALT, SERVER_KEY, SERVER_SALT, false);
        // Collects what the attached RTP session delivers.
        BlockingQueue<Object> session = new LinkedBlockingQueue<>();
        try (Socket peer = new Socket("127.0.0.1", 31002)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The TCP reply comes back framed the same way, so it is read as a length and then
            // that many bytes.
            writeFrame(out, bindingRequest());
            byte[] response = new byte[in.readUnsignedShort()];
            in.readFully(response);
            assertBindingResponse(response, (InetSocketAddress) peer.getLocalSocketAddress());

            // a DTLS record is handed to the socket's reader as it came
            byte[] dtls = {22, (byte) 0xfe, (byte) 0xfd, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            writeFrame(out, dtls);
            DatagramPacket record = new DatagramPacket(new byte[1500], 1500);
            // The record must come out of the component's socket as a datagram with the same
            // length and first byte; the timeout stops a missing record from hanging the test.
            component.getStunSocket().setSoTimeout(5000);
            component.getStunSocket().receive(record);
            assertEquals(dtls.length, record.getLength());
            assertEquals(22, record.getData()[0]);
            // an interrupted wait gives no packet and keeps the flag
            Thread.currentThread().interrupt();
            try {
                component.getStunSocket().receive(record);
                fail("an interrupted receive returned");
            } catch (SocketTimeoutException e) {
                assertTrue(Thread.interrupted());
            }
            // a record sent goes out as the packet's own bytes, from its offset for its length
            byte[] reply = new byte[32];
            System.arraycopy(dtls, 0, reply, 3, dtls.length);
            // The packet starts at offset 3 of a 32-byte array, and only its 13 bytes may go out.
            component.getStunSocket().send(new DatagramPacket(reply, 3, dtls.length), null);
            byte[] sent = new byte[in.readUnsignedShort()];
            in.readFully(sent);
            assertArrayEquals(dtls, sent);

            // media sent before the keys are set is held, then delivered decrypted and in order
            writeFrame(out, srtp(peerSrtp, 1));
            writeFrame(out, srtp(peerSrtp, 2));
            // Gives the server time to receive both frames; with no session attached, nothing may
            // be delivered yet.
            Thread.sleep(200);
            assertTrue(session.isEmpty());
            // The server mirrors the peer, with its own keys as local and the peer's as remote.
            // The SRTCP transformer is built for the address pair, but every packet here is RTP.
            SrtpTransformer serverSrtp = new SrtpTransformer(SERVER_KEY, SERVER_SALT, PEER_KEY, PEER_SALT, false);
            SrtpTransformer serverSrtcp = new SrtpTransformer(SERVER_KEY, SERVER_SALT, PEER_KEY, PEER_SALT, true);
            // Once the session is attached, the held packets 1 and 2 and then packet 3 are
            // expected in that order.
            component.getStunSocket().attachRtpSession(new RtpSessionContext(session::add), null,
                    new AddressPair(serverSrtp, serverSrtcp), 1234L, null, "0", 5678L, null, 0);
            writeFrame(out, srtp(peerSrtp, 3));
            // Each poll waits up to 5 s; a matching payload text shows that decryption worked.
            for (int seq = 1; seq <= 3; seq++) {
                DataMessage message = (DataMessage) session.poll(5, TimeUnit.SECONDS);
                assertNotNull("packet " + seq, message);
                assertEquals(seq, message.getSequenceNumber());
                assertEquals("payload " + seq, new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        }
        // Checked after the peer socket is closed.
        assertReadyOnceRemoteUfragKnown();
    }

    @Test
    public void tcpActiveConnectsToPassiveRemote() throws Exception {
        // Acts as a passive remote: an ephemeral loopback listener with a backlog of one.
        try (ServerSocket remote = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            remote.setSoTimeout(5000);
            Component component = start(Transport.TCP, 31003);
            RemoteCandidate candidate = new RemoteCandidate(
                    new TransportAddress("127.0.0.1", remote.getLocalPort(), Transport.TCP), component);
            candidate.setTcpType(CandidateTcpType.PASSIVE);
            // Adding a passive remote candidate makes the server side open the connection.
            component.addRemoteCandidate(candidate);
            try (Socket accepted = remote.accept()) {
                // The connection comes from the component's own port, so the active socket is
                // bound to it.
                assertEquals(31003, accepted.getPort());
            }
            // The local candidate is marked active.
            assertEquals(CandidateTcpType.ACTIVE, component.getLocalCandidates().get(0).getTcpType());
        }
    }

    @Test
    public void srtBindingRequestIsAnswered() throws Exception {
        start(Transport.SRT, 31004);
        // The SRT peer binds port 31005, next to the component's 31004, and the response must map
        // to that address.
        SourceSrtSocket peer = new SourceSrtSocket(new InetSocketAddress("127.0.0.1", 31005));
        try {
            peer.connectTo(new InetSocketAddress("127.0.0.1", 31004));
            byte[] request = bindingRequest();
            // send returns the number of bytes it sent, which must be the whole request.
            assertEquals(request.length, peer.send(request, request.length));
            byte[] buffer = new byte[1500];
            int length = 0;
            // Tries for up to 5 s, pausing 5 ms between tries, until receive returns a positive
            // length.
            for (long end = System.currentTimeMillis() + 5000; length <= 0 && System.currentTimeMillis() < end; ) {
                length = peer.receive(buffer, buffer.length);
                Thread.sleep(5);
            }
            assertTrue(length > 0);
            byte[] response = new byte[length];
            System.arraycopy(buffer, 0, response, 0, length);
            assertBindingResponse(response, new InetSocketAddress("127.0.0.1", 31005));
        } finally {
            // Closed in finally, so a failed assertion still frees the peer socket.
            peer.close2();
        }
    }
}
