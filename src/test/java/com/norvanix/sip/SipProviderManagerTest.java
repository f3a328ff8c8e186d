/*
 * Checks how SipProviderManager maps SIP user agents onto providers and ports. In these tests,
 * agents with the same login share one provider on one port over UDP and TCP. An agent with
 * another login gets its own provider. A port is released only after the last agent on it is
 * removed. Each agent is probed from outside by hand-written OPTIONS requests to the port in its
 * contact header, and the answer must name that agent's own contact. Fixed ports go through
 * addAgentOnPort, where a second port for the same login must be refused.
 */
package com.norvanix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvanix.sdk.client.WCSClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.sip.ListeningPoint;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;

import org.junit.Test;

public class SipProviderManagerTest {
    private static SipUserAgent agent(String login, int localPort) throws Exception {
        // nanoTime makes each client name unique, so two agents with the same login are still two
        // distinct clients.
        WCSClient client = new WCSClient(login + "-" + System.nanoTime());
        client.getClientConfig().setSipLogin(login);
        // With 0, the port is not fixed here; the first test reads the real port back from the
        // provider.
        client.getClientConfig().setLocalPort(localPort);
        return new SipUserAgent(client);
    }

    /** Sends OPTIONS to the agent's contact over UDP or TCP; the answer's start line and headers. */
    private static String options(SipUserAgent agent, boolean tcp) throws Exception {
        // The contact URI's port is where the agent's provider listens, so every request goes
        // there.
        SipURI contact = (SipURI) agent.getContactHeader().getAddress().getURI();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The UDP socket is opened in both modes. A null Socket in try-with-resources is allowed
        // and is simply not closed.
        try (DatagramSocket udp = new DatagramSocket(0, loopback);
             Socket socket = tcp ? new Socket(loopback, contact.getPort()) : null) {
            // Five-second timeout, so a missing answer fails with SocketTimeoutException instead
            // of hanging.
            udp.setSoTimeout(5000);
            // The Via header names the port the request leaves from, since a SIP server sends its
            // response to the Via address. A fresh branch and Call-ID make each request a new
            // transaction.
            int localPort = tcp ? socket.getLocalPort() : udp.getLocalPort();
            String request = "OPTIONS " + contact + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/" + (tcp ? "TCP" : "UDP") + " 127.0.0.1:" + localPort + ";branch=z9hG4bK-" + System.nanoTime() + "\r\n"
                    + "Max-Forwards: 70\r\n"
                    + "To: <" + contact + ">\r\n"
                    + "From: <sip:tester@127.0.0.1>;tag=1\r\n"
                    + "Call-ID: options-" + System.nanoTime() + "@127.0.0.1\r\n"
                    + "CSeq: 1 OPTIONS\r\n"
                    + "Content-Length: 0\r\n\r\n";
            byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
            if (!tcp) {
                udp.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress(loopback, contact.getPort())));
                // One datagram of up to 4096 bytes must hold the whole response; anything longer
                // would be cut off.
                DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                udp.receive(answer);
                return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
            }
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(bytes);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            StringBuilder answer = new StringBuilder();
            // Reads only the start line and headers. The loop stops at the blank line that ends
            // them, and any body is left unread.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                answer.append(line).append("\r\n");
            }
            return answer.toString();
        }
    }

    /** Each agent gets the OPTIONS sent to its own contact, over UDP and TCP, and answers them. */
    private static void assertAnswers(SipUserAgent... agents) throws Exception {
        for (SipUserAgent agent : agents) {
            for (boolean tcp : new boolean[] {false, true}) {
                String answer = options(agent, tcp);
                // Matching the agent's own contact in angle brackets tells apart agents that share
                // a provider, since their contacts differ.
                assertTrue(answer, answer.startsWith("SIP/2.0 200 OK")
                        && answer.contains("<" + agent.getContactHeader().getAddress().getURI() + ">"));
            }
        }
    }

    /** The port can be bound again, over UDP and TCP, once the stack's reader threads let go of it. */
    private static void assertPortFree(int port) throws Exception {
        // Retries every 50 ms for up to 2 s, since sockets may still be closing after removal. The
        // sleep in the loop header only runs after a failed attempt, because success returns.
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
            try {
                new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
                // Both binds on loopback must succeed for the port to count as free; the TCP one
                // uses a backlog of 1.
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                return;
            } catch (java.net.BindException e) {
                // Past the deadline, the last BindException is rethrown and fails the test.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private static int listeningPointsOn(int port) {
        int count = 0;
        // Counts the stack's listening points on one port. A provider there has a UDP and a TCP
        // point, so one live provider counts 2.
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
        // Two agents with one login get the very same provider object.
        assertSame(provider, second.getSipProvider());
        // UDP and TCP share the port number, and the second agent's contact advertises it too.
        int port = provider.getListeningPoint("UDP").getPort();
        assertEquals(port, provider.getListeningPoint("TCP").getPort());
        assertEquals(port, ((javax.sip.address.SipURI) second.getContactHeader().getAddress().getURI()).getPort());
        // The contacts still differ, which lets assertAnswers tell the two agents' replies apart.
        assertNotEquals(first.getContactHeader().getAddress().getURI().toString(),
                second.getContactHeader().getAddress().getURI().toString());

        SipUserAgent other = agent("bob", 0);
        SipProviderManager.addAgent(other);
        // A different login gets a provider of its own.
        assertNotSame(provider, other.getSipProvider());
        assertAnswers(first, second, other);

        // Removing one agent must leave the shared provider serving the other.
        SipProviderManager.removeAgent(first);
        assertAnswers(second);
        SipProviderManager.removeAgent(second);
        SipProviderManager.removeAgent(other);
        // Once every agent on it is gone, the shared port must become bindable again within the
        // retry window.
        assertPortFree(port);
    }

    @Test
    public void fixedPortAgentsRefuseAnotherPortAndTearDownWithTheLast() throws Exception {
        // A fixed number, so it must be free on both UDP and TCP on the test machine.
        int port = 5150;
        SipUserAgent first = agent("trunk", port);
        SipUserAgent second = agent("trunk", port);
        SipProviderManager.addAgentOnPort(first, port);
        try {
            // A third agent with the same login asking for port + 1 must be refused while that
            // login is bound to port.
            SipProviderManager.addAgentOnPort(agent("trunk", port), port + 1);
            fail("a second port for the same URI is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("already taken"));
        }
        // The same port is accepted for a second agent, which joins the existing provider.
        SipProviderManager.addAgentOnPort(second, port);
        SipProvider provider = first.getSipProvider();
        assertSame(provider, second.getSipProvider());
        assertAnswers(first, second);

        SipProviderManager.removeAgent(first);
        // With one agent left, the UDP and TCP listening points on the port remain.
        assertEquals(2, listeningPointsOn(port));
        SipProviderManager.removeAgent(second);
        // Removing the last agent removes both of them.
        assertEquals(0, listeningPointsOn(port));
        assertPortFree(port);
    }
}
