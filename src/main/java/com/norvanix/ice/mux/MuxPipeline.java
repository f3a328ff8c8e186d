package com.norvanix.ice.mux;

import org.jboss.netty.channel.DefaultChannelPipeline;

/**
 * The pipeline of a mux channel: length framing, the mux codec and the socket's handler.
 */
public class MuxPipeline extends DefaultChannelPipeline {
}
