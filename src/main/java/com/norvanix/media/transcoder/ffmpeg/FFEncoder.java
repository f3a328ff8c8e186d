/*
 * Opens an H.264 encoder through FFmpeg's libopenh264 with a 90 kHz time base, a key frame every
 * two seconds' worth of frames, no B-frames and a global header. The global header makes the
 * parameter sets available from extradata. For each encode, one reusable frame buffer is filled by
 * copying the picture's planes and sent with its pts. Every packet the encoder then returns is
 * copied into a Packet. close frees the context, frame and packet.
 */
package com.norvanix.media.transcoder.ffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import com.norvanix.sdk.media.YUVFrame;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * Encodes YUV 4:2:0 pictures as H.264 (OpenH264 through FFmpeg), with its parameter sets kept apart
 * for containers that want them.
 */
public class FFEncoder {
    private final AVCodecContext context;
    private final AVFrame frame = av_frame_alloc();
    private final AVPacket packet = av_packet_alloc();

    /** One encoded picture: Annex B bytes, 90 kHz time, and whether it is a key frame. */
    public static final class Packet {
        public final byte[] data;
        public final long pts;
        public final boolean keyFrame;

        Packet(byte[] data, long pts, boolean keyFrame) {
            this.data = data;
            this.pts = pts;
            this.keyFrame = keyFrame;
        }
    }

    public FFEncoder(int width, int height, int fps, int bitrateKbps) {
        AVCodec codec = avcodec_find_encoder_by_name("libopenh264");
        context = avcodec_alloc_context3(codec);
        context.width(width);
        context.height(height);
        context.pix_fmt(AV_PIX_FMT_YUV420P);
        // Timestamps passed to encode are read in 90 kHz ticks, so frames at 30 fps step by 3000.
        context.time_base().num(1).den(90000);
        context.framerate().num(fps).den(1);
        // The GOP size is counted in frames: at 30 fps it is 60, which gives a key frame at most
        // every two seconds.
        context.gop_size(fps * 2);
        context.max_b_frames(0);
        // The rate is converted from kilobits to bits per second: 500 becomes 500000.
        context.bit_rate(bitrateKbps * 1000L);
        context.flags(context.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can not open the H.264 encoder");
        }
        frame.format(AV_PIX_FMT_YUV420P);
        frame.width(width);
        frame.height(height);
        // Alignment 0 lets FFmpeg choose it, so each plane's line size can exceed its width.
        av_frame_get_buffer(frame, 0);
    }

    /** The SPS and PPS, in Annex B form. */
    public byte[] getParameterSets() {
        byte[] sets = new byte[context.extradata_size()];
        context.extradata().get(sets);
        return sets;
    }

    public List<Packet> encode(YUVFrame picture, long pts) {
        // Making the frame writable before overwriting keeps the copy from altering a buffer the
        // encoder may still reference; FFmpeg may reallocate it to do so.
        av_frame_make_writable(frame);
        copyPlane(picture.getY(), 0, picture.getWidth(), picture.getHeight());
        copyPlane(picture.getU(), 1, (picture.getWidth() + 1) / 2, (picture.getHeight() + 1) / 2);
        copyPlane(picture.getV(), 2, (picture.getWidth() + 1) / 2, (picture.getHeight() + 1) / 2);
        frame.pts(pts);
        // Output can lag input, so a call may return no packets or packets for earlier pictures.
        avcodec_send_frame(context, frame);
        List<Packet> packets = new ArrayList<>();
        while (avcodec_receive_packet(context, packet) == 0) {
            // Each packet is copied into a Java array before unreferencing frees its buffer for
            // reuse.
            byte[] data = new byte[packet.size()];
            packet.data().get(data);
            packets.add(new Packet(data, packet.pts(), (packet.flags() & AV_PKT_FLAG_KEY) != 0));
            av_packet_unref(packet);
        }
        return packets;
    }

    private void copyPlane(byte[] plane, int index, int width, int height) {
        int stride = frame.linesize(index);
        for (int row = 0; row < height; row++) {
            // Rows go to the frame one at a time at its line size, because the source planes are
            // packed at exactly width bytes per row.
            frame.data(index).position((long) row * stride).put(plane, row * width, width);
        }
        frame.data(index).position(0);
    }

    public void close() {
        avcodec_free_context(context);
        av_frame_free(frame);
        av_packet_free(packet);
    }
}
