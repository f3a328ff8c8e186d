/*
 * Decodes audio samples to PCM with FFmpeg. The AAC or Opus decoder is opened lazily from the
 * first sample's format. Each sample is then sent as one packet, and every frame the decoder has
 * ready is drained and converted to interleaved little-endian 16-bit PCM. The packet and frame are
 * allocated once and reused, being unreferenced after each use. The codec context lasts until
 * close, after which the next decode opens a new one.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.codec.AudioFormat;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

/**
 * Decodes a stream's audio samples (AAC, Opus) with FFmpeg into interleaved 16-bit PCM at the
 * sample's rate and channels. The decoder opens on the first sample, with its format's configuration.
 */
public class FFAudioDecoder {
    private AVCodecContext context;
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame frame = av_frame_alloc();

    private void open(AudioFormat format) {
        // Any codec name other than OPUS (case ignored) selects AAC.
        AVCodec codec = avcodec_find_decoder("OPUS".equalsIgnoreCase(format.getCodec()) ? AV_CODEC_ID_OPUS : AV_CODEC_ID_AAC);
        context = avcodec_alloc_context3(codec);
        context.sample_rate(format.getSampleRate());
        // The default layout for the channel count is used, so 2 channels gives the stereo layout.
        av_channel_layout_default(context.ch_layout(), format.getChannels());
        if (format.getConfig() != null) {
            // FFmpeg wants extradata allocated with av_malloc and padded past its end; the size
            // set below excludes that padding.
            BytePointer extradata = new BytePointer(av_malloc(format.getConfig().length + AV_INPUT_BUFFER_PADDING_SIZE));
            extradata.put(format.getConfig());
            context.extradata(extradata);
            context.extradata_size(format.getConfig().length);
        }
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can not open audio decoder for " + format.getCodec());
        }
    }

    /** The PCM of the sample; empty while the decoder holds it back. */
    public byte[] decode(AudioSample sample) {
        // Later samples' formats are not compared, so the first sample fixes the codec, rate and
        // channels until close.
        if (context == null) {
            open(sample.format);
        }
        byte[] data = sample.getData();
        av_new_packet(packet, data.length);
        packet.data().put(data);
        avcodec_send_packet(context, packet);
        // Unreferencing frees this sample's buffer so the reused packet starts empty next time.
        av_packet_unref(packet);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // One packet can yield no frames or several; the loop stops at EAGAIN or an error, so an
        // empty result is normal while the decoder buffers.
        while (avcodec_receive_frame(context, frame) == 0) {
            pcm.writeBytes(interleave(frame));
            av_frame_unref(frame);
        }
        return pcm.toByteArray();
    }

    /** Planar float or 16-bit samples as interleaved little-endian 16-bit PCM. */
    private static byte[] interleave(AVFrame frame) {
        int samples = frame.nb_samples();
        int channels = frame.ch_layout().nb_channels();
        int format = frame.format();
        boolean planar = av_sample_fmt_is_planar(format) != 0;
        // Two bytes per sample per channel: 1024 stereo samples give 4096 bytes.
        byte[] out = new byte[samples * channels * 2];
        for (int c = 0; c < channels; c++) {
            BytePointer plane = frame.data(planar ? c : 0);
            // Planar formats keep each channel in its own plane, while packed formats put all
            // channels interleaved in plane 0, so the view must cover samples times channels
            // values.
            int count = planar ? samples : samples * channels;
            if (format == AV_SAMPLE_FMT_FLTP || format == AV_SAMPLE_FMT_FLT) {
                FloatBuffer values = plane.capacity(count * 4L).asByteBuffer().order(ByteOrder.nativeOrder()).asFloatBuffer();
                for (int i = 0; i < samples; i++) {
                    float v = values.get(planar ? i : i * channels + c);
                    // The value is clamped to [-1, 1] and scaled by 32767, so 0.5 becomes 16383.
                    // With stereo, sample 3 of channel 1 lands at byte (3*2+1)*2 = 14.
                    put(out, (i * channels + c) * 2, (int) (Math.max(-1f, Math.min(1f, v)) * 32767));
                }
            } else {
                // Every sample format other than float is read as 16-bit signed values.
                ShortBuffer values = plane.capacity(count * 2L).asByteBuffer().order(ByteOrder.nativeOrder()).asShortBuffer();
                for (int i = 0; i < samples; i++) {
                    put(out, (i * channels + c) * 2, values.get(planar ? i : i * channels + c));
                }
            }
        }
        return out;
    }

    private static void put(byte[] out, int at, int sample) {
        // Low byte first: 0x1234 is written as 0x34 then 0x12.
        out[at] = (byte) sample;
        out[at + 1] = (byte) (sample >> 8);
    }

    public void close() {
        if (context != null) {
            avcodec_free_context(context);
            // Clearing the context lets a later decode open a fresh decoder.
            context = null;
        }
    }
}
