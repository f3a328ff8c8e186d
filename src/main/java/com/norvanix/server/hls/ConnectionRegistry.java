/*
 * Keeps one provider per stream name in a shared map, made on first request by getProvider, along
 * with a group of open channels and a set of tracked kept-alive handles. The single instance is
 * made when the class loads, and its constructor schedules shutdownIdle at a fixed rate of
 * IDLE_MILLIS / 6, which is 10000. Each run shuts down and drops any provider whose last activity
 * is more than IDLE_MILLIS old.
 */
package com.norvanix.server.hls;

import com.norvanix.concurrent.Scheduler;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LL-HLS providers by stream name, made when a stream is first asked for and shut down when no
 * player has asked for a while, and the players' connections.
 */
public final class ConnectionRegistry {
    private static final Logger log = LoggerFactory.getLogger("ConnectionRegistry");
    private static final long IDLE_MILLIS = 60000;
    private static final ConnectionRegistry INSTANCE = new ConnectionRegistry();

    private final Map<String, HlsStreamProvider2> providers = new ConcurrentHashMap<>();
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Set<ChannelHandle> kept = ConcurrentHashMap.newKeySet();

    private ConnectionRegistry() {
        Scheduler.scheduleAtFixedRate(this::shutdownIdle, IDLE_MILLIS / 6);
    }

    public static ConnectionRegistry getInstance() {
        return INSTANCE;
    }

    /** The provider of the stream, made if there is none. */
    public HlsStreamProvider2 getProvider(String streamName) throws FormatNotSupportedException {
        if (streamName == null || streamName.trim().isEmpty()) {
            throw new FormatNotSupportedException("No stream name");
        }
        // computeIfAbsent on a ConcurrentHashMap makes at most one provider per name even when
        // requests race; the name is used exactly as given, so callers normalize it first.
        return providers.computeIfAbsent(streamName, HlsStreamProvider::new);
    }

    public void remove(HlsStreamProvider2 provider) {
        // Finds the provider among the values, whatever its key, and removes a single matching
        // entry.
        providers.values().remove(provider);
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
    }

    /** Keeps a kept-alive connection until it closes. */
    public void track(ChannelHandle handle) {
        // add returns false for a handle already present, meaning one with the same channel id, so
        // the close listener is added only once per connection.
        if (kept.add(handle)) {
            handle.getChannel().closeFuture().addListener(f -> kept.remove(handle));
        }
    }

    private void shutdownIdle() {
        long now = System.currentTimeMillis();
        // Loops over a snapshot of the values, because the loop itself removes entries.
        for (HlsStreamProvider2 provider : new ArrayList<>(providers.values())) {
            // Example: last activity at 1000 and now at 62000 gives 61000 > 60000, so the provider
            // is shut down; a gap of exactly 60000 keeps it.
            if (now - provider.getLastActivityTime() > IDLE_MILLIS) {
                log.info("Shut down idle provider {}", provider.getDisplayName());
                provider.shutdown();
                remove(provider);
            }
        }
    }
}
