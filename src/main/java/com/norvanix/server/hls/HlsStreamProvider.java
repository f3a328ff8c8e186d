/*
 * Serves one named media stream to HTTP clients as a low-latency HLS playlist, and presents itself
 * to the media engine as one client connection. The first playlist request in state NEW queues
 * itself and calls start. start either subscribes to a remote agent or calls requestPlay, which
 * creates a JavaLLHLSOutputWriter whose Playlist is the shared source of every answer. Requests
 * wait in pendingRequests until the engine reports PLAYING and a timer sees the first playlist;
 * onStreamReady then answers them and moves to ACTIVE, where requests are answered at once.
 * shutdown answers any queued requests with not found, disconnects and stops the writer, and most
 * state-changing methods synchronize on the provider.
 */
package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.codec.video.DefaultVideoCodec;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.ll.playlist.Playlist;
import com.norvanix.media.output.hls.ll.writer.JavaLLHLSOutputWriter;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.StreamSession;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ServerInstance;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.hls.http.HlsRequestHandler;
import com.norvanix.server.hls.http.HttpResponses;
import com.norvanix.server.hls.http.PendingRequest;
import com.norvanix.server.remote.RemoteStream;
import com.norvanix.server.remote.RemoteAgentRegistry;
import com.norvanix.server.remote.RemoteStreamListener;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.stream.StreamNameUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HlsStreamProvider implements HlsStreamProvider2 {
    /**
     * The log category is a fixed string rather than the class, so these messages appear under
     * that name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("LLHLSStreamProvider");
    /**
     * Comma-separated field names that getRestClientConfig attaches only to the playHLS config
     * used by checkAccess.
     */
    private static final String REST_EXCLUDE_FIELDS = "remoteMediaElementId,sdp,timeShift,published,hasVideo,hasAudio,status,record,width,height,bitrate,minBitrate,maxBitrate,quality,parentMediaSessionId,createDate,endDate,history";
    private final String providerName;
    /**
     * Each engine call below passes this provider as its client, so the engine sees the provider
     * as one connection.
     */
    private final WCS4Handler wcs4Handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
    /**
     * Session description set on the stream just before play; the static block reads hls.sdp from
     * config, passing this text as the default.
     */
    private static String SDP_TEMPLATE = "v=0\r\n" +
            "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "t=0 0\r\n" +
            "a=sdplang:en\r\n" +
            "m=video 0 RTP/AVP 112\r\n" +
            "a=rtpmap:112 H264/90000\r\n" +
            "a=fmtp:112 packetization-mode=1; "+ "profile-level-id=42001f\r\n" +
            "a=recvonly\r\n" +
            "m=audio 0 RTP/AVP 108 102 103\r\n"+
            "a=rtpmap:108 mpeg4-generic/48000/2\r\n"+
            "a=rtpmap:102 mpeg4-generic/32000/2\r\n"+
            "a=rtpmap:103 mpeg4-generic/44100/2\r\n"+
            "a=recvonly\r\n";

    static {
        // Runs once when the class loads, so the template is read a single time and shared by all
        // providers.
        SDP_TEMPLATE = Config.getInstance().readConfigAsString("hls.sdp", SDP_TEMPLATE);
    }

    /**
     * Requests waiting for the first playlist, filled in NEW, INITIALIZING or WAIT_IO and emptied
     * by onStreamReady, the writer's started callback or shutdown, each under the provider lock.
     */
    private final List<PendingRequest> pendingRequests = new ArrayList<>();

    /**
     * Replaced wholesale by the stream carried in each notifyStreamStatusEvent, so later reads see
     * the engine's version rather than the one built in the constructor.
     */
    private Stream stream = new Stream();
    private ProviderState state = ProviderState.NEW;
    /**
     * Volatile because touch writes it from request paths while getLastActivityTime reads it
     * without the provider lock.
     */
    private volatile long lastActivity = System.currentTimeMillis();
    /**
     * Taken from the writer in createWriter and null before requestPlay has run, so
     * sendPlaylistTo, the started callback and the IO timer all depend on requestPlay having run
     * first.
     */
    private Playlist playlist;
    /**
     * Created when PLAYING arrives during initialization, and cancelled from inside its own task.
     */
    private Timer ioTimer;
    private JavaLLHLSOutputWriter writer;
    /**
     * createWriter puts the single writer here under a new VideoStreamProfile key.
     */
    private Map<IVideoStreamProfile, IFFHLSOutputWriter> writers = new HashMap<>();
    // Access check results per token; an empty value means access was denied
    private final Cache<String, Optional<HlsStreamProvider>> authCache;

    /**
     * Set when play is requested; onStreamReady measures initialization time from it.
     */
    private long initStartTime = 0;

    /**
     * registerConnection runs before authCache is assigned, and the stream name and provider name
     * come from the same input through different helpers.
     */
    public HlsStreamProvider(String name) {
        providerName = HlsStreamProvider2.toProviderName(name);
        String streamName = StreamNameUtils.getStreamName(name);
        stream.setName(streamName);
        // A random UUID, a dash and getClientId, i.e. providerName plus "-HLS", so two providers
        // for one stream name still get different session ids.
        stream.setMediaSessionId(UUID.randomUUID() + "-" + getClientId());
        stream.setMediaProvider("HLS");
        stream.setMediaType("push");
        registerConnection();
        // Entries expire the configured number of seconds after being written, and soft values let
        // the garbage collector drop them under memory pressure; a dropped entry only means the
        // token is checked again.
        authCache = CacheBuilder.newBuilder()
                .softValues()
                .expireAfterWrite(Settings.HLS_AUTH_TOKEN_CACHE.getValue(), TimeUnit.SECONDS)
                .build();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Created provider " + getDisplayName() + " stream name " + streamName);
        }
    }

    @Override
    public void messageReceived(MessageEvent e) {}

    /**
     * Routes a full-playlist request by state: the first request in NEW queues and starts the
     * provider, later ones queue until IO is ready, ACTIVE answers at once, and CLOSED replies
     * with an error.
     */
    @Override
    public synchronized void handleRequest(PendingRequest request) {
        // Counted as activity even when the request ends in an error reply.
        touch();
        switch (state) {
            case NEW:
                pendingRequests.add(request);
                // Queued before start, so if start shuts the provider down while still NEW,
                // shutdown answers this request with not found.
                start();
                break;
            case INITIALIZING:
            case WAIT_IO:
                pendingRequests.add(request);
                break;
            case ACTIVE:
                dispatchRequest(request, false);
                break;
            case CLOSED:
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Received request for " +  getDisplayName() + " in closed state!");
                }
                // HTTP/2 requests carry a stream and get an internal error response through
                // HttpResponses; plain HTTP requests are answered on their channel context.
                if (request.getHttp2Stream() != null) {
                    HttpResponses.sendInternalError(request);
                } else {
                    HlsRequestHandler.generalError(request.getContext());
                }
                break;
        }
    }

    @Override
    public void messageSent(MessageEvent ev) {}

    /**
     * Same state handling as handleRequest, except that ACTIVE requests get the delta playlist;
     * delta requests queued earlier are answered with the full playlist, since onStreamReady and
     * the started callback call sendPlaylistTo with delta false.
     */
    @Override
    public synchronized void handleDeltaRequest(PendingRequest request) {
        touch();
        switch (state) {
            case NEW:
                pendingRequests.add(request);
                start();
                break;
            case INITIALIZING:
            case WAIT_IO:
                pendingRequests.add(request);
                break;
            case ACTIVE:
                dispatchRequest(request, true);
                break;
            case CLOSED:
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Received request for " +  getDisplayName() + " in closed state!");
                }
                if (request.getHttp2Stream() != null) {
                    HttpResponses.sendInternalError(request);
                } else {
                    HlsRequestHandler.generalError(request.getContext());
                }
                break;
        }
    }

    @Override
    public synchronized ProviderState getState() {
        return state;
    }

    /**
     * Uses the remote path only when the engine lacks the stream and the name marks an HLS stream;
     * e.g. a missing HLS-named stream subscribes to an agent, while a missing stream with any
     * other name goes to requestPlay, whose second check shuts the provider down.
     */
    @Override
    public synchronized void start() {
        // checkOnly true, so a missing stream here does not shut the provider down before the
        // remote path is tried.
        if (!checkStreamAvailable(true) && HlsStreamProvider2.isHlsStream(stream.getName())) {
            try {
                subscribeToStream(stream.getName());
            } catch (Exception e) {
                LOG.error("Failed to init HLS stream", e);
                shutdown();
            }
        } else {
            requestPlay();
        }
    }

    /**
     * Acts only while state is NEW, so a repeated call after initialization has begun does nothing
     * and no second writer is created.
     */
    public synchronized void requestPlay() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Init provider " + getDisplayName() + " state " + getState());
        }
        // With checkOnly false a missing stream shuts the provider down, which answers the queued
        // requests with not found.
        if (checkStreamAvailable(false) && state.equals(ProviderState.NEW)) {
            state = ProviderState.INITIALIZING;
            // The writer and playlist exist before playStream, so when the engine reports PLAYING
            // the writer can be attached at once.
            createWriter(resolveStreamInfo());
            stream.setSdp(SDP_TEMPLATE);
            wcs4Handler.playStream(this, stream);
            initStartTime = System.currentTimeMillis();
        }
    }

    /**
     * A false answer from the engine is turned into an exception, so a missing stream and an
     * engine error take the same path: logged, shutdown unless checkOnly, and false returned.
     */
    private boolean checkStreamAvailable(boolean checkOnly) {
        try {
            if (!wcs4Handler.availableStream(this, stream)) {
                throw new StreamNotFoundException("Stream not available, provider " + getDisplayName());
            }
        } catch (Exception e) {
            LOG.info("Failed to check stream " + e.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            if (!checkOnly) shutdown();
            return false;
        }
        return true;
    }

    /**
     * Uses the name for all three agent filter fields; an existing agent goes straight to
     * requestPlay, otherwise a new agent is created and the provider waits for its callbacks.
     */
    public void subscribeToStream(String name) throws Exception {
        AgentFilter agentFilter = new AgentFilter(name, name, name);
        if (RemoteAgentRegistry.hasAgent(agentFilter)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Agent " + name + " already exist");
            }
            requestPlay();
            return;
        }
        RemoteAgentRegistry.createAgent(agentFilter, new RemoteStreamListener() {
            @Override
            public void onReadyToPlay(RemoteStream remoteStream, String sdp) {
                // Starts remote playback and then requestPlay on the scheduler with no delay
                // rather than on the callback's own thread.
                com.norvanix.concurrent.Scheduler.schedule(() -> {
                    remoteStream.play();
                    requestPlay();
                }, 0L);
            }

            @Override
            public void onNotFound(String streamName) {
                LOG.warn("Stream " + streamName + " not found");
                shutdown();
            }

            @Override
            public void onConnectionFailed() {
                LOG.warn("Failed to connect to " + name);
                shutdown();
            }

            @Override
            public void onPlayFailed(String code) {
                LOG.error("Failed to play stream " + providerName + ", cause " + code);
                shutdown();
            }

            @Override
            public void onShutdown() {
                shutdown();
            }
        });
    }

    /**
     * The result only sizes the writer: CDN streams get width and height from the profile's video
     * part, left at Stream defaults when it has none, and other streams take the whole Stream from
     * the session registry.
     */
    private Stream resolveStreamInfo() {
        Stream src = new Stream();
        if (ServerInstance.getInstance().isCdnStream(stream.getName())) {
            Profile profile = (Profile) ServerInstance.getInstance().getCdnProfile(stream.getName());
            if (LOG.isDebugEnabled()) {
                LOG.debug("CDN stream profile " + profile);
            }
            if (profile.getVideo() != null) {
                src.setWidth(profile.getVideo().getWidth());
                src.setHeight(profile.getVideo().getHeight());
            }
        } else {
            src = ((StreamSession) MediaSessionRegistry.getInstance().findByStreamName(stream.getName())).getStream();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Provider " + getDisplayName() + " feeding stream " + src);
        }
        return src;
    }

    /**
     * Announces the provider to the engine as an HLS client with the configured player size and
     * the server's ACL stored under the configured custom property name.
     */
    private void registerConnection() {
        Connection connection = new Connection();
        List<String> mediaProviders = new ArrayList<>();
        mediaProviders.add("HLS");
        connection.setMediaProviders(mediaProviders);
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

        connection.setWidth(Settings.HLS_PLAYER_WIDTH.getValue());
        connection.setHeight(Settings.HLS_PLAYER_HEIGHT.getValue());

        connection.setCustom(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), ServerInstance.getInstance().getAcl());
        wcs4Handler.connection(this, connection);
        LOG.info("HLS connected to server, id:" + getClientId());
    }

    /**
     * Wraps one request in a new list so single requests and the waiting list share one sending
     * path.
     */
    private void dispatchRequest(PendingRequest pendingRequest, boolean delta) {
        List<PendingRequest> tmp = new ArrayList<>();
        tmp.add(pendingRequest);
        sendPlaylistTo(tmp, delta);
    }

    /**
     * Reads the full or delta playlist once and sends the same UTF-8 bytes to every request; when
     * the playlist is null, every request gets not found instead.
     */
    private synchronized void sendPlaylistTo(List<PendingRequest> requests, boolean delta) {
        touch();
        String playlistContent = null;
        if (delta) {
            playlistContent = playlist.getDeltaPlaylist();
        } else {
            playlistContent = playlist.getPlaylist();
        }
        if (playlistContent != null) {
            if (LOG.isDebugEnabled()) LOG.debug("Found requested stream playlist " + playlistContent);
            byte[] playlistData = playlistContent.getBytes(StandardCharsets.UTF_8);
            for (PendingRequest entry : requests) {
                try {
                    // HTTP/2 requests are answered on their stream; others are answered on their
                    // channel, and keep-alive ones are registered with the connection registry
                    // after the send.
                    if (entry.getHttp2Stream() != null) {
                        HttpResponses.sendResponse(entry, "application/vnd.apple.mpegurl", playlistData);
                    } else {
                        HlsRequestHandler.sendResource(entry.getContext(), entry.getRequest(), "application/vnd.apple.mpegurl", playlistData, !HlsRequestHandler.isPersistent(entry.getRequest()));
                        // Keep-alive connections are tracked after the response is sent
                        if (HlsRequestHandler.isPersistent(entry.getRequest())) {
                            ConnectionRegistry.getInstance().track(new ChannelHandle(entry.getContext().channel()));
                        }
                    }
                } catch (Throwable e) {
                    LOG.error("Failed to provide stream to " + entry.getContext().channel().remoteAddress() + " provider " +  getDisplayName(), e);
                }
            }
        } else {
            new ArrayList<>(requests).forEach(r -> {
                if (r.getHttp2Stream() != null) {
                    HttpResponses.sendNotFound(r);
                } else {
                    HlsRequestHandler.resourceNotFound(r.getContext());
                }
            });
            LOG.error("Playlist doesn't exist!, provider " +  getDisplayName() + " stream " + stream.getName());
        }
    }

    /**
     * Handles two engine messages: a status event replaces the held stream, attaches the writer
     * and starts IO polling on PLAYING during initialization, and shuts down on STOPPED or FAILED;
     * a video format event updates the held stream's width and height.
     */
    @Override
    public synchronized void call(String s, Object... objects) {
        if (LOG.isDebugEnabled()) LOG.debug("Provider " + getDisplayName() + " received message from engine " + s);
        if ("notifyStreamStatusEvent".equals(s)) {
            Stream status = com.norvanix.util.StreamConverter.toStream((TransferObject)objects[0]);
            this.stream = status;
            LOG.info("Provider " + getDisplayName() + " notifyStreamStatusEvent: " + status);
            switch (status.getStatus()) {
                case PLAYING:
                    // PLAYING in any other state, including ACTIVE, changes nothing here.
                    if (state == ProviderState.INITIALIZING) {
                        // The writer may already be running when the preloader setting started it
                        // in createWriter.
                        if (!writer.isStarted()) {
                            writer.start();
                        }
                        // A refusal is only logged; the timer below still starts and keeps
                        // polling.
                        if (!wcs4Handler.setHLSOutputWriter(this, status, writer)) {
                            LOG.error("Provider " + getDisplayName() + " failed to set writer");
                        }
                        // Poll once a second until the first playlist is written
                        ioTimer = new Timer(providerName + "-HLS-IO");
                        // First run after one second, then once a second; e.g. a playlist that
                        // appears 2.5 s after PLAYING is seen on the third run, at 3 s.
                        ioTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (LOG.isDebugEnabled()) LOG.debug("Provider " +  getDisplayName() + " check stream io");
                                // Runs on the timer thread; onStreamReady and getState are
                                // synchronized, so the move to ACTIVE or the closed check happens
                                // under the provider lock.
                                if (playlist.getPlaylist() != null) {
                                    onStreamReady();
                                    cancel();
                                    ioTimer.cancel();
                                } else if (getState() == ProviderState.CLOSED) {
                                    LOG.warn("Provider " + getDisplayName() + " closed before IO");
                                    cancel();
                                    ioTimer.cancel();
                                }
                            }
                        }, 1000, 1000);
                    }
                    break;
                case STOPPED:
                case FAILED:
                    shutdown();
                    break;
                default:
                    break;
            }
        }
        if ("notifyVideoFormat".equals(s)) {
            TransferObject transferObject = (TransferObject)objects[0];
            int width = transferObject.getInteger("streamerVideoWidth");
            int height = transferObject.getInteger("streamerVideoHeight");
            stream.setWidth(width);
            stream.setHeight(height);
        }
    }

    /**
     * Builds the directory from the HLS dir setting and the stream key; e.g. key abc and directory
     * setting hls give the full path of hls/abc/ and base path hls/abc/abc, which the writer uses
     * for its output.
     */
    private void createWriter(Stream s) {
        if (LOG.isDebugEnabled()) LOG.debug("Create writer, provider " + getDisplayName());
        String writerName =  HlsStreamProvider2.buildStreamKey(stream.getName(), false);
        String dir = Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + writerName + "/");
        // An existing directory is left as it is.
        new File(dir).mkdirs();
        String basePath = dir + writerName;
        VideoConfig videoConfig = new VideoConfig(new DefaultVideoCodec());
        videoConfig.setWidth(s.getWidth());
        videoConfig.setHeight(s.getHeight());
        // Named after the stream with an "-HLS" suffix and given the stream's media session id, so
        // the writer's output is tied to this session.
        writer = new JavaLLHLSOutputWriter(new MockMediaClient(stream.getName() + "-HLS"), basePath, stream.getMediaSessionId(), null,
                videoConfig, new FFOutputWriterListener() {
            @Override
            public void initFailed(FFInitException e) {
                LOG.error("HLS init failed, provider " + getDisplayName(), e);
            }
            @Override
            public void writeFailed(WriteException e) {
                LOG.error("HLS write failed, provider " + getDisplayName(), e);
            }

            // Locks the provider because pendingRequests is shared with the request paths; if the
            // playlist is still null, queued requests wait for the IO timer instead.
            @Override
            public void started() {
                if (LOG.isDebugEnabled()) LOG.debug("Writer started, provider " + getDisplayName());
                // Before the first playlist the waiting requests stay for the IO timer to answer.
                synchronized (HlsStreamProvider.this) {
                    if (playlist.getPlaylist() != null) {
                        sendPlaylistTo(pendingRequests, false);
                        pendingRequests.clear();
                    }
                }
            }
        });
        writers.put(new VideoStreamProfile(), writer);
        playlist = writer.getPlaylist();
        // With the preloader setting on, the writer starts here; otherwise it starts when the
        // PLAYING event arrives.
        if (Settings.HLS_PRELOADER_ENABLED.getValue()) {
            writer.start();
        }
        if (LOG.isDebugEnabled()) LOG.debug("Writer created, provider " + getDisplayName());
    }

    @Override
    public void touch() {
        this.lastActivity = System.currentTimeMillis();
    }

    @Override
    public long getLastActivityTime() {
        return lastActivity;
    }

    /**
     * Queued requests get not found only while the provider has not reached ACTIVE; the finally
     * block then disconnects from the engine, marks CLOSED, leaves the connection registry and
     * stops a started writer.
     */
    @Override
    public synchronized void shutdown() {
        if (LOG.isDebugEnabled()) LOG.debug("Shutdown HLS provider " +
                getDisplayName() + ", stream " + stream.getName() + ", state " + state);
        try {
            switch (state) {
                case NEW:
                case INITIALIZING:
                case WAIT_IO:
                    for (PendingRequest r : pendingRequests) {
                        try {
                            if (r.getHttp2Stream() != null) {
                                HttpResponses.sendNotFound(r);
                            } else {
                                HlsRequestHandler.resourceNotFound(r.getContext());
                            }
                        } catch (Throwable th) {
                            LOG.error("Failed to notify resource not found, client " + r.getContext().channel().remoteAddress(), th);
                        }
                    }
                    pendingRequests.clear();
                    break;
            }
        } finally {
            try {
                if (wcs4Handler != null) {
                    // Waits on the returned result, so shutdown returns only after the engine
                    // disconnect completes, while the provider lock is held.
                    wcs4Handler.disconnect(this, "Normal disconnect").get();
                }
            } catch (Throwable e) {
                LOG.error("Failed to disconnect HLSProvider " + getClientId(), e);
            }
            // Set in finally, so the provider ends CLOSED even when notifying a client or
            // disconnecting throws.
            state = ProviderState.CLOSED;
            ConnectionRegistry.getInstance().remove(this);
            if (writer != null && writer.isStarted()) {
                if (LOG.isDebugEnabled()) LOG.debug("Provider " + getDisplayName() + " shutdown HLS writer");
                writer.shutdown();
            }
        }
    }

    @Override
    public Map<IVideoStreamProfile, IFFHLSOutputWriter> getWriters() {
        return writers;
    }


    /**
     * Sends the full playlist to everything queued, empties the queue and moves to ACTIVE so later
     * requests skip it; e.g. 12 500 ms since initStartTime passes the 10 s limit and logs 12 s by
     * integer division.
     */
    private synchronized void onStreamReady() {
        if (System.currentTimeMillis() - initStartTime > 10 * 1000) {
            LOG.warn("Too long IO HLS initialization for " + getDisplayName() + ", initialized in " + (System.currentTimeMillis() - initStartTime) / 1000 + " s");
        }

        if (!pendingRequests.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("IO ready, provide stream to waiting list, size " + pendingRequests.size() +
                        " , initialized in " + (System.currentTimeMillis() - initStartTime) + " ms");
            }
            sendPlaylistTo(pendingRequests, false);
        }
        pendingRequests.clear();
        state = ProviderState.ACTIVE;
    }

    @Override
    public JavaHLSOutputWriter getHlsWriter() {
        return null;
    }


    /**
     * Ignores baseDir and returns the single writer made in createWriter, or null before
     * requestPlay has run.
     */
    @Override
    public IFFHLSOutputWriter getFFWriter(String baseDir) {
        return writer;
    }

    @Override
    public String getDisplayName() {
        return HlsStreamProvider2.isHlsStream(stream.getName()) ? stream.getName() : providerName;
    }

    @Override
    public Stream getStream2() {
        return stream;
    }

    @Override
    public int getPendingCount() {
        return pendingRequests.size();
    }

    @Override
    public void binaryCall(byte[] bytes) {

    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {

    }

    /**
     * Also forms the end of the media session id and the session id injectRestContext sets;
     * setClientId leaves it unchanged.
     */
    @Override
    public String getClientId() {
        return providerName + "-HLS";
    }

    @Override
    public void setClientId(String s) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void disconnect(int code, String reason) {

    }

    @Override
    public String getAppKey() {
        return "defaultApp";
    }

    @Override
    public void setAppKey(String appKey) {}

    /**
     * Builds a new map on each call: both status events share one NOTIFY config, while playHLS
     * gets its own NOTIFY config that carries the excluded fields.
     */
    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        Map<String, RestMethodConfig> restMethodConfigMap = new HashMap<>();
        RestMethodConfig restMethodConfig = new RestMethodConfig();
        restMethodConfig.setRestPolicy(RestPolicy.NOTIFY);
        restMethodConfigMap.put("ConnectionStatusEvent", restMethodConfig);
        restMethodConfigMap.put("StreamStatusEvent", restMethodConfig);

        RestMethodConfig sendAuthConfig = new RestMethodConfig();
        sendAuthConfig.setRestPolicy(RestPolicy.NOTIFY);
        sendAuthConfig.setRestExclude(REST_EXCLUDE_FIELDS);
        restMethodConfigMap.put("playHLS", sendAuthConfig);
        return restMethodConfigMap;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restConfig) {
    }

    /**
     * Stamps the fixed app key and this provider's client id on the context; checkAccess then
     * overwrites both with the caller's values.
     */
    @Override
    public <T extends IContext> T injectRestContext(T context) {
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }

    @Override
    public WCS4Handler getWcs4Handler() {
        return wcs4Handler;
    }

    /**
     * Answers from the token cache first, where an empty Optional is a cached denial; otherwise it
     * asks the manager's playHLS method, caching a grant on a non-null result and a denial on a
     * null result or SecurityException.
     */
    @Override
    public boolean checkAccess(String appKey, String token, String sessionId) {
        // The key is the token alone, so one cached answer applies whatever appKey or sessionId
        // comes with it.
        Optional<HlsStreamProvider> authorized = authCache.getIfPresent(token);
        if (authorized != null) {
            return authorized.isPresent();
        }
        try {
            // Works on a clone carrying the token as the ACL custom field, so the provider's own
            // stream is not changed by the check.
            Stream s = stream.clone();
            Map<String, String> customField = new HashMap<>();
            customField.put(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), token);
            s.setCustom("custom", customField);
            injectRestContext(s);
            s.setSessionId(sessionId);
            s.setAppKey(appKey);
            Stream availableStream = (Stream) ManagerApiConnection.instance().getApiMethodResult(getRestClientConfig(), "playHLS", s, true);
            if (availableStream != null) {
                authCache.put(token, Optional.of(this));
                return true;
            }
            authCache.put(token, Optional.empty());
        } catch (SecurityException refused) {
            // Logged at warn level, but only when debug logging is on.
            if (LOG.isDebugEnabled()) LOG.warn(refused.getMessage(), refused);
            authCache.put(token, Optional.empty());
        } catch (Throwable th) {
            // A failed call is no answer: it is not cached, so the next request asks again.
            LOG.warn("Failed to check access, provider " + getDisplayName(), th);
        }
        return false;
    }
}
