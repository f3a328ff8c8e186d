/*
 * Opens an FFmpeg video decoder by codec name, with the config's threading choice and packet time
 * base. Each access unit is fed in as one packet carrying its pts, dts and key-frame flag. Each
 * picture the decoder returns is copied plane by plane into a frame acquired from the shared pool
 * and committed there. The reused packet and picture are freed with the context in close.
 */
package com.norvanix.media.transcoder.ffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import com.norvanix.media.frame.pool.FramePool;
import com.norvanix.media.transcoder.DecodeException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.media.YUVFrame;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

/**
 * Decodes video access units (Annex B H.264) with FFmpeg into YUV 4:2:0 frames whose sync time is
 * the picture's time in milliseconds.
 */
public class FFDecoder {
    private final DecoderConfig config;
    private final AVCodecContext context;
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame picture = av_frame_alloc();

    FFDecoder(DecoderConfig config) {
        this.config = config;
        // The name is lowercased, so "H264" finds FFmpeg's "h264" decoder.
        AVCodec codec = avcodec_find_decoder_by_name(config.getCodec().toLowerCase());
        if (codec == null || codec.isNull()) {
            throw new IllegalArgumentException("No decoder for " + config.getCodec());
        }
        context = avcodec_alloc_context3(codec);
        // A thread count of 0 lets FFmpeg choose how many threads to use; 1 keeps decoding on the
        // caller's thread.
        context.thread_count(config.isThreaded() ? 0 : 1);
        // The time base tells the decoder the unit of the pts and dts given to decode.
        context.pkt_timebase().num(config.getTimeBase().getNum()).den(config.getTimeBase().getDen());
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can not open decoder " + config.getCodec());
        }
    }

    /**
     * @return the newest picture the decoder gives for this access unit, or null while it holds it back
     */
    public DecoderResult decode(byte[] data, long pts, long dts, int width, int height, boolean keyFrame) throws DecodeException {
        av_new_packet(packet, data.length);
        packet.data().put(data);
        packet.pts(pts);
        packet.dts(dts);
        packet.flags(keyFrame ? AV_PKT_FLAG_KEY : 0);
        int sent = avcodec_send_packet(context, packet);
        av_packet_unref(packet);
        // EAGAIN is not treated as a failure; the loop below drains whatever pictures are pending.
        if (sent < 0 && sent != AVERROR_EAGAIN()) {
            throw new DecodeException("Can not decode " + config.getCodec() + " frame at " + pts + ": " + sent);
        }
        YUVFrame result = null;
        // Several pictures can come out of one call; each replaces the previous result.
        while (avcodec_receive_frame(context, picture) == 0) {
            result = toFrame(picture);
            av_frame_unref(picture);
        }
        return result;
    }

    private static YUVFrame toFrame(AVFrame picture) {
        int width = picture.width();
        int height = picture.height();
        YUVFrame frame = FramePool.getInstance().acquire(width, height);
        copyPlane(picture, 0, frame.getY(), width, height);
        // Chroma planes are half size, rounded up, so a 1281x721 picture has 641x361 U and V
        // planes.
        copyPlane(picture, 1, frame.getU(), (width + 1) / 2, (height + 1) / 2);
        copyPlane(picture, 2, frame.getV(), (width + 1) / 2, (height + 1) / 2);
        long pts = picture.best_effort_timestamp();
        frame.setTimecode(pts);
        // Dividing by 90 gives milliseconds only for a 1/90000 time base: 180000 ticks become 2000
        // ms.
        frame.setSyncTime(pts / 90);
        FramePool.getInstance().commit(frame);
        return frame;
    }

    private static void copyPlane(AVFrame picture, int plane, byte[] out, int width, int height) {
        BytePointer data = picture.data(plane);
        int stride = picture.linesize(plane);
        for (int row = 0; row < height; row++) {
            // Rows are copied one at a time because the line size can exceed the visible width;
            // the output is packed at exactly width bytes per row.
            data.position((long) row * stride).get(out, row * width, width);
        }
        data.position(0);
    }

    public void close() {
        avcodec_free_context(context);
        av_packet_free(packet);
        av_frame_free(picture);
    }
}
