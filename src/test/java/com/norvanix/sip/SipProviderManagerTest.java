package com.norvanix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.sdk.client.WCSClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.sip.ListeningPoint;
import javax.sip.SipProvider;

import org.junit.Test;

public class SipProviderManagerTest {
    private static SipUserAgent agent(String login, int localPort) throws Exception {
        WCSClient client = new WCSClient(login + "-" + System.nanoTime());
        client.getClientConfig().setSipLogin(login);
        client.getClientConfig().setLocalPort(localPort);
        return new SipUserAgent(client);
    }

    private static String options(int port, DatagramSocket peer) throws Exception {
        String request = "OPTIONS sip:alice@127.0.0.1:" + port + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + ";branch=z9hG4bK-options-1\r\n"
                + "Max-Forwards: 70\r\n"
                + "To: <sip:alice@127.0.0.1>\r\n"
                + "From: <sip:tester@127.0.0.1>;tag=1\r\n"
                + "Call-ID: options-1@127.0.0.1\r\n"
                + "CSeq: 1 OPTIONS\r\n"
                + "Content-Length: 0\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        peer.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", port)));
        DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
        peer.receive(answer);
        return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
    }

    private static int listeningPointsOn(int port) {
        int count = 0;
        for (java.util.Iterator<?> it = SipProviderManager.stack.getListeningPoints(); it.hasNext(); ) {
            if (((ListeningPoint) it.next()).getPort() == port) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void agentsOfOneUriShareAProviderOnOnePort() throws Exception {
        SipUserAgent first = agent("alice", 0);
        SipUserAgent second = agent("alice", 0);
        SipProviderManager.addAgent(first);
        SipProviderManager.addAgent(second);
        SipProvider provider = first.getSipProvider();
        assertSame(provider, second.getSipProvider());
        int port = provider.getListeningPoint("UDP").getPort();
        assertEquals(port, provider.getListeningPoint("TCP").getPort());
        assertEquals(port, ((javax.sip.address.SipURI) second.getContactHeader().getAddress().getURI()).getPort());

        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            assertTrue(options(port, peer).startsWith("SIP/2.0 200 OK"));
        }

        SipUserAgent other = agent("bob", 0);
        SipProviderManager.addAgent(other);
        assertNotSame(provider, other.getSipProvider());
        SipProviderManager.removeAgent(other);
        SipProviderManager.removeAgent(second);
        SipProviderManager.removeAgent(first);
    }

    @Test
    public void fixedPortAgentsRefuseAnotherPortAndTearDownWithTheLast() throws Exception {
        int port = 5150;
        SipUserAgent first = agent("trunk", port);
        SipUserAgent second = agent("trunk", port);
        SipProviderManager.addAgentOnPort(first, port);
        try {
            SipProviderManager.addAgentOnPort(agent("trunk", port), port + 1);
            fail("a second port for the same URI is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("already taken"));
        }
        SipProviderManager.addAgentOnPort(second, port);
        SipProvider provider = first.getSipProvider();
        assertSame(provider, second.getSipProvider());

        SipProviderManager.removeAgent(first);
        assertEquals(2, listeningPointsOn(port));
        SipProviderManager.removeAgent(second);
        assertEquals(0, listeningPointsOn(port));
        // the port can be bound again, over UDP and TCP, once the stack's reader threads let go of it
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
            try {
                new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }
}
