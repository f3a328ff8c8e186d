/*
 * Drives one RTSP pull session over a single Netty 3 connection as a chain of answers. connect
 * sends OPTIONS, and its answer triggers DESCRIBE. The DESCRIBE answer builds and registers a
 * StreamSession from the SDP, with one Track per H.264 or AAC stream. Each SETUP answer sends the
 * next SETUP until the listener is told the stream is ready. play sends PLAY, whose answer marks
 * the stream playing and starts periodic OPTIONS. Interleaved RTP is routed by channel number to
 * the track's depacketizer, and the frames go to the session.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.concurrent.Scheduler;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.StreamSession;
import com.norvanix.media.stream.MediaStream;
import com.norvanix.rtsp.RtspInterleavedDataPacket;
import com.norvanix.rtsp.RtspResponseHandler;
import com.norvanix.rtsp.decoder.RtspInterleavedDecoder;
import com.norvanix.rtsp.encoder.RtspRequestEncoder;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.RemoteStream;
import com.norvanix.server.remote.RemoteStreamListener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspHeaders;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls a stream from an RTSP server: OPTIONS, DESCRIBE (whose SDP becomes the stream's session),
 * SETUP of each H.264 and AAC track interleaved over the same TCP connection, then PLAY when asked.
 * The tracks' RTP is put together into frames for the stream's session.
 */
public class RemoteClient implements IClient, RemoteStream {
    private static final Logger log = LoggerFactory.getLogger("RemoteClient");
    /**
     * Standard RTSP port, used when the stream URI names none.
     */
    private static final int DEFAULT_PORT = 554;
    /**
     * Period of the OPTIONS requests sent while playing, which keep the server's session alive.
     */
    private static final long KEEP_ALIVE_MILLIS = 20000;

    private final AgentFilter filter;
    private final RemoteStreamListener listener;
    private final URI uri;
    /**
     * Counts up from 1; each request takes the next value as its CSeq.
     */
    private final AtomicInteger cseq = new AtomicInteger();
    /**
     * Maps the CSeq of each request still awaiting an answer to its method. handleResponse removes
     * the entry, so each answer is acted on once, and an answer with an unknown CSeq does nothing.
     */
    private final Map<Integer, HttpMethod> sent = new ConcurrentHashMap<>();
    /**
     * The track at index i uses interleaved channels 2i for RTP and 2i+1 for the second channel of
     * its pair.
     */
    private final List<Track> tracks = new ArrayList<>();
    private ClientBootstrap bootstrap;
    private volatile Channel channel;
    private volatile String sessionId;
    /**
     * Starts as the stream URI and is replaced by the DESCRIBE answer's Content-Base. It is used
     * for relative track controls, PLAY and TEARDOWN.
     */
    private String baseUri;
    private String sdp;
    /**
     * Number of tracks for which SETUP has been sent; tracks are set up one at a time in list
     * order.
     */
    private int setupDone;
    private StreamSession session;
    private ScheduledFuture<?> keepAlive;
    private volatile boolean playing;

    public RemoteClient(AgentFilter filter, RemoteStreamListener listener) {
        this.filter = filter;
        this.listener = listener;
        this.uri = URI.create(filter.getUri());
        this.baseUri = filter.getUri();
    }

    @Override
    public String getClientId() {
        return filter.getUri();
    }

    public void connect() {
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                ExecutorFactory.create("RTSP-BOSS"), ExecutorFactory.create("RTSP")));
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setPipelineFactory(() -> {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast("decoder", new RtspInterleavedDecoder());
            pipeline.addLast("encoder", new RtspRequestEncoder());
            pipeline.addLast("handler", new RtspResponseHandler(this));
            return pipeline;
        });
        int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
        bootstrap.connect(new InetSocketAddress(uri.getHost(), port)).addListener(future -> {
            // On failure the channel stays null, the bootstrap's resources are released through
            // the scheduler and the listener is told.
            if (!future.isSuccess()) {
                log.warn("Can not connect to {}", uri);
                Scheduler.schedule(this::release, 0);
                listener.onConnectionFailed();
                return;
            }
            channel = future.getChannel();
            // Registered before the first request, so every close, from either side, reaches
            // onClosed.
            channel.getCloseFuture().addListener(closed -> onClosed());
            send(RtspMethods.OPTIONS, filter.getUri());
        });
    }

    /**
     * The varargs headers are name/value pairs in order; a trailing name without a value is
     * skipped.
     */
    private void send(HttpMethod method, String target, String... headers) {
        DefaultHttpRequest request = new DefaultHttpRequest(RtspVersions.RTSP_1_0, method, target);
        int number = cseq.incrementAndGet();
        request.headers().set(RtspHeaders.Names.CSEQ, number);
        request.headers().set(RtspHeaders.Names.USER_AGENT, Settings.USER_AGENT.getValue());
        // Once SETUP has returned a session id, it goes on every later request, including
        // keep-alive OPTIONS and TEARDOWN.
        if (sessionId != null) {
            request.headers().set(RtspHeaders.Names.SESSION, sessionId);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.headers().set(headers[i], headers[i + 1]);
        }
        // The method is stored under its CSeq before the write, so the answer can be matched
        // however soon it arrives.
        sent.put(number, method);
        channel.write(request);
    }

    public void handleResponse(DefaultHttpResponse response) {
        // Every answer is expected to carry a numeric CSeq header, which parseInt reads.
        HttpMethod method = sent.remove(Integer.parseInt(response.headers().get(RtspHeaders.Names.CSEQ)));
        int code = response.getStatus().getCode();
        if (method == null || method.equals(RtspMethods.TEARDOWN)) {
            return;
        }
        if (method.equals(RtspMethods.OPTIONS)) {
            // Only the first OPTIONS answer leads to DESCRIBE; keep-alive answers come after
            // playing is set and do nothing.
            if (!playing) {
                send(RtspMethods.DESCRIBE, filter.getUri(), RtspHeaders.Names.ACCEPT, "application/sdp");
            }
        } else if (method.equals(RtspMethods.DESCRIBE)) {
            // A non-200 DESCRIBE, an unreadable SDP or an SDP without a usable track counts as not
            // found. The connection is then closed, which runs onClosed.
            if (code != 200 || !describe(response)) {
                listener.onNotFound(filter.getLocalStreamName());
                channel.close();
                return;
            }
            setupNext();
        } else if (method.equals(RtspMethods.SETUP)) {
            if (code != 200) {
                listener.onPlayFailed(String.valueOf(code));
                return;
            }
            // The Session header may carry parameters such as ";timeout=60"; only the id before
            // the first ';' is kept.
            sessionId = response.headers().get(RtspHeaders.Names.SESSION).split(";")[0].trim();
            setupNext();
        } else if (method.equals(RtspMethods.PLAY)) {
            if (code != 200) {
                listener.onPlayFailed(String.valueOf(code));
                return;
            }
            playing = true;
            session.getStream().setStatus(StreamStatus.PLAYING);
            // OPTIONS is repeated every 20 seconds until onClosed cancels it.
            keepAlive = Scheduler.scheduleAtFixedRate(() -> send(RtspMethods.OPTIONS, filter.getUri()), KEEP_ALIVE_MILLIS);
        }
    }

    /** Makes the stream's session of the SDP, with a track for each stream it can take. */
    private boolean describe(DefaultHttpResponse response) {
        sdp = response.getContent().toString(StandardCharsets.UTF_8);
        String contentBase = response.headers().get(RtspHeaders.Names.CONTENT_BASE);
        if (contentBase != null) {
            baseUri = contentBase;
        }
        // The session is registered even when no track is found, though describe then returns
        // false.
        session = new StreamSession(filter.getLocalStreamName(), "RTSP");
        try {
            session.setRemoteSDP(sdp, false, false);
        } catch (Exception e) {
            log.warn("Can not read SDP of {}: {}", uri, e.getMessage());
            return false;
        }
        // For each media stream the first H.264 or mpeg4-generic format wins; a stream with
        // neither gets no track and is never set up.
        for (MediaStream stream : session.getStreams()) {
            for (Codec format : stream.getFormats()) {
                if (format.getName().equalsIgnoreCase("H264")) {
                    tracks.add(new Track(stream, format, new H264Depacketizer(format.getFmtp()), null));
                    break;
                } else if (format.getName().equalsIgnoreCase("mpeg4-generic")) {
                    tracks.add(new Track(stream, format, null,
                            new AacDepacketizer(format.getSampleRate(), format.getChannels(), format.getFmtp())));
                    break;
                }
            }
        }
        MediaSessionRegistry.getInstance().register(session);
        return !tracks.isEmpty();
    }

    private String controlUri(MediaStream stream) {
        String control = stream.getControl();
        if (control == null || control.equals("*")) {
            return baseUri;
        }
        if (control.startsWith("rtsp://")) {
            return control;
        }
        return baseUri + (baseUri.endsWith("/") ? "" : "/") + control;
    }

    private void setupNext() {
        if (setupDone < tracks.size()) {
            // The counter moves on before sending, so the call to setupNext from this SETUP's
            // answer takes the next track. Track 1, for example, asks for interleaved=2-3.
            int index = setupDone++;
            send(RtspMethods.SETUP, controlUri(tracks.get(index).stream), RtspHeaders.Names.TRANSPORT,
                    "RTP/AVP/TCP;unicast;interleaved=" + 2 * index + "-" + (2 * index + 1));
        } else {
            // Reached from the answer to the last SETUP, when every track has a session on the
            // server.
            listener.onReadyToPlay(this, sdp);
        }
    }

    @Override
    public void play() {
        // Asks for the whole presentation from its start on the aggregate base URI; the answer is
        // handled in handleResponse.
        send(RtspMethods.PLAY, baseUri, RtspHeaders.Names.RANGE, "npt=0.000-");
    }

    /** Answers a request of the server as RTSP requires: the same CSeq, and 501 for what a client does not do. */
    public void handleRequest(DefaultHttpRequest request) {
        HttpMethod method = request.getMethod();
        boolean known = method.equals(RtspMethods.OPTIONS) || method.equals(RtspMethods.GET_PARAMETER)
                || method.equals(RtspMethods.SET_PARAMETER);
        HttpResponseStatus status = known ? RtspResponseStatuses.OK : RtspResponseStatuses.NOT_IMPLEMENTED;
        DefaultHttpResponse response = new DefaultHttpResponse(RtspVersions.RTSP_1_0, status);
        response.headers().set(RtspHeaders.Names.CSEQ, request.headers().get(RtspHeaders.Names.CSEQ));
        if (method.equals(RtspMethods.OPTIONS)) {
            // Lists exactly the three methods that get 200 here.
            response.headers().set(RtspHeaders.Names.PUBLIC, "OPTIONS, GET_PARAMETER, SET_PARAMETER");
        }
        channel.write(response);
    }

    public void handleInterleavedPacket(RtspInterleavedDataPacket packet) {
        // Only even channels, 2i for track i, carry RTP that is read. Odd channels, channels
        // beyond the track list and data that arrives before DESCRIBE has built the session are
        // dropped.
        int index = packet.getChannel() / 2;
        if (packet.getChannel() % 2 != 0 || index >= tracks.size() || session == null) {
            return;
        }
        Track track = tracks.get(index);
        DataMessage rtp;
        try {
            // Malformed RTP is logged and skipped; the connection stays open.
            rtp = DataMessage.parse(packet.getData());
        } catch (IllegalArgumentException e) {
            log.debug("Bad RTP on channel {}", packet.getChannel());
            return;
        }
        // describe gives each track exactly one depacketizer, so a null video one means the track
        // is audio.
        if (track.video != null) {
            track.video.push(rtp).forEach(session::onVideoFrame);
        } else {
            track.audio.push(rtp).forEach(session::onAudioFrame);
        }
    }

    @Override
    public void disconnect(int code, String reason) {
        if (channel != null && channel.isConnected()) {
            // TEARDOWN is sent only once SETUP has given a session id, and it is written before
            // the close; its answer, if one comes, is ignored in handleResponse.
            if (sessionId != null) {
                send(RtspMethods.TEARDOWN, baseUri);
            }
            channel.close();
        }
    }

    private void onClosed() {
        if (keepAlive != null) {
            keepAlive.cancel(false);
        }
        // session is still null when the connection closed before a DESCRIBE answer was read.
        if (session != null) {
            session.getStream().setStatus(StreamStatus.STOPPED);
            session.stop();
        }
        Scheduler.schedule(this::release, 0);
        listener.onShutdown();
    }

    private void release() {
        // Frees the executors handed to the NIO channel factory in connect.
        bootstrap.releaseExternalResources();
    }

    /**
     * One set-up media stream with its format and exactly one of the two depacketizers.
     */
    private static final class Track {
        private final MediaStream stream;
        private final Codec format;
        private final H264Depacketizer video;
        private final AacDepacketizer audio;

        private Track(MediaStream stream, Codec format, H264Depacketizer video, AacDepacketizer audio) {
            this.stream = stream;
            this.format = format;
            this.video = video;
            this.audio = audio;
        }
    }
}
