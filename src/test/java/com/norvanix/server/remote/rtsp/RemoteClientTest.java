/*
 * Starts an external RTSP test server as a child process on a free port, then has
 * RemoteAgentRegistry pull from it and checks what reaches the media session. Events is both the
 * agent's listener and the test's inbox. Each callback pushes a word onto one queue, and once
 * ready it subscribes to the stream session and copies video frames onto another. Tests therefore
 * just poll with a timeout. The same URL serves as agent filter, listener name and session lookup
 * key.
 */
package com.norvanix.server.remote.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.rtp.video.RtpVideoFrame;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.StreamSession;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.RemoteAgentRegistry;
import com.norvanix.server.remote.RemoteStream;
import com.norvanix.server.remote.RemoteStreamListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pulls from the RTSP stand-in of stubs/rtsp-server (Debian's GStreamer RTSP server).
 */
public class RemoteClientTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
        // can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // stderr is merged into stdout, so an error printed at startup becomes the line the check
        // below reads.
        server = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp-server/rtsp_test_server.py", String.valueOf(port))
                .redirectErrorStream(true).start();
        // readLine blocks until the script prints its first line, so tests start only after that
        // output appears.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The line is also the failure message, so whatever the script printed shows in the
        // report; null means the process ended silently.
        assertTrue(line, line != null && line.startsWith("RTSP test server"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Records what the agent tells; on ready, listens to the session and plays. */
    private static class Events implements RemoteStreamListener {
        /**
         * Callback names in arrival order; a callback that never comes makes poll return null,
         * which fails the assertEquals.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<RtpVideoFrame> frames = new LinkedBlockingQueue<>();
        final String name;

        Events(String name) {
            this.name = name;
        }

        @Override
        public void onReadyToPlay(RemoteStream remoteStream, String sdp) {
            ((StreamSession) MediaSessionRegistry.getInstance().findByStreamName(name)).addListener(frame -> {
                if (frame instanceof RtpVideoFrame) {
                    // Frames of any other class are dropped.
                    frames.add((RtpVideoFrame) frame);
                }
            });
            events.add("ready");
            remoteStream.play();
        }

        @Override
        public void onNotFound(String streamName) {
            events.add("notFound");
        }

        @Override
        public void onConnectionFailed() {
            events.add("connectionFailed");
        }

        @Override
        public void onPlayFailed(String code) {
            events.add("playFailed " + code);
        }

        @Override
        public void onShutdown() {
            events.add("shutdown");
        }
    }

    private static Events pull(String url) {
        Events events = new Events(url);
        // The URL fills all three AgentFilter arguments; the test later looks the session up by
        // this same URL.
        RemoteAgentRegistry.createAgent(new AgentFilter(url, url, url), events);
        return events;
    }

    /**
     * Lists the NAL unit types in an Annex B access unit. After each 00 00 00 01 start code, the
     * low five bits of the next byte give the type; for example, 0x67 gives 7. Only four-byte
     * start codes are found.
     */
    private static List<Integer> nalTypes(byte[] accessUnit) {
        List<Integer> types = new ArrayList<>();
        // i + 4 < length keeps the header byte after a start code inside the array.
        for (int i = 0; i + 4 < accessUnit.length; i++) {
            if (accessUnit[i] == 0 && accessUnit[i + 1] == 0 && accessUnit[i + 2] == 0 && accessUnit[i + 3] == 1) {
                types.add(accessUnit[i + 4] & 0x1f);
            }
        }
        return types;
    }

    @Test
    public void pullsH264AccessUnitsIntoTheStreamSession() throws Exception {
        String url = "rtsp://127.0.0.1:" + port + "/test";
        Events events = pull(url);
        assertEquals("ready", events.events.poll(10, TimeUnit.SECONDS));
        // The first frame must be a key frame carrying SPS (7), PPS (8) and an IDR slice (5)
        // together.
        RtpVideoFrame first = events.frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(first.isKeyFrame());
        List<Integer> types = nalTypes(first.getData());
        assertTrue(types.toString(), types.contains(7) && types.contains(8) && types.contains(5));
        long last = first.getTimestamp();
        // Ten more frames must each arrive within 5 s with strictly rising timestamps, so a
        // stalled stream or a repeated frame fails.
        for (int i = 0; i < 10; i++) {
            RtpVideoFrame next = events.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(next);
            assertTrue(next.getTimestamp() > last);
            last = next.getTimestamp();
        }
        StreamSession session = (StreamSession) MediaSessionRegistry.getInstance().findByStreamName(url);
        // The session's video stream must list H264 as its first format.
        assertEquals("H264", session.findStream("video").getFormats().get(0).getName());
    }

    @Test
    public void wrongPathIsNotFoundAndClosedPortFailsToConnect() throws Exception {
        // The server refuses an unknown path, which the agent must report as notFound.
        assertEquals("notFound", pull("rtsp://127.0.0.1:" + port + "/nothing").events.poll(10, TimeUnit.SECONDS));
        int closed;
        // A port that was just bound and released has no listener, so connecting to it must end in
        // connectionFailed.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertEquals("connectionFailed", pull("rtsp://127.0.0.1:" + closed + "/test").events.poll(10, TimeUnit.SECONDS));
    }
}
