/*
 * Wraps a Netty channel so that handles compare and hash by the channel's id, which lets a set
 * hold one handle per connection whatever the wrapper instance.
 */
package com.norvanix.server.hls;

import io.netty.channel.Channel;

/**
 * A kept-alive HTTP connection of an LL-HLS player.
 */
public class ChannelHandle {
    private final Channel channel;

    public ChannelHandle(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelHandle && ((ChannelHandle) o).channel.id().equals(channel.id());
    }

    @Override
    public int hashCode() {
        return channel.id().hashCode();
    }
}
