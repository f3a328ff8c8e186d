/*
 * Builds a new pipeline per channel for a length-prefixed stream. Inbound frames are cut at the
 * 2-byte length and classified by MuxDecoder. Outbound messages are encoded by MuxEncoder and then
 * prefixed by LengthPrefixEncoder. The same handler instance is placed last in every pipeline the
 * factory builds.
 */
package com.norvanix.ice.mux;

import org.ice4j.stack.StunStack;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

/**
 * Creates pipeline for handling length-prefixed mux packets
 * 
 */
public class MuxPipelineFactory implements ChannelPipelineFactory {
    public final static String LENGTH_DECODER_NAME = "length_decoder";
    public final static String MUX_DECODER_NAME = "mux_decoder";    
    public final static String LENGTH_ENCODER_NAME = "length_encoder";    
    public static final String MUX_ENCODER_NAME = "mux_encoder";
    
    private SimpleChannelUpstreamHandler handler;
    private StunStack stack;
    
    public MuxPipelineFactory(SimpleChannelUpstreamHandler handler, StunStack stack) {
        this.handler = handler;
        this.stack = stack;
    }
    
    @Override
    public ChannelPipeline getPipeline() throws Exception {
        MuxPipeline pipeline = new MuxPipeline();
        
        // The length field is at offset 0 and is 2 bytes long, with no adjustment, and the 2
        // prefix bytes are stripped. For example, 0x00 0x05 followed by five bytes yields a 5-byte
        // buffer. Frames longer than 1600 bytes are rejected.
        pipeline.addLast(LENGTH_DECODER_NAME, new LengthFieldBasedFrameDecoder(1600, 0, 2, 0, 2));
        pipeline.addLast(MUX_DECODER_NAME, new MuxDecoder());
        // Downstream events pass from the end of the pipeline toward the start, so MuxEncoder
        // turns messages into buffers before this encoder adds their length.
        pipeline.addLast(LENGTH_ENCODER_NAME, new LengthPrefixEncoder());
        pipeline.addLast(MUX_ENCODER_NAME, new MuxEncoder(stack));
        pipeline.addLast("handler", handler);
        return pipeline;
    } 
}
