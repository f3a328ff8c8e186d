/*
 * Turns a stream into one MP4 file through FFmpeg's muxer. Construction fixes the path and, when
 * there is an audio codec, opens the AAC encoder and its stream; nothing is opened on disk yet.
 * encodeAudio gathers PCM into encoder-sized planar frames for sendAudio, which holds the packets
 * until writeVideoFrame sees the first MixedVideoFrame, builds the video stream from it and calls
 * writeHeader. close drains the encoder, writes any header still needed, then the trailer, and
 * frees everything; synchronized keeps these steps from interleaving across threads.
 */
package com.norvanix.media.output.ffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.record.RecordTarget;
import com.norvanix.media.rtp.video.MixedVideoFrame;
import com.norvanix.media.rtp.video.RtpVideoFrame;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a stream into an MP4 file of the record folder, named by the file template: 16-bit PCM is
 * encoded as AAC, and H.264 pictures are written as they were encoded. The file's header is written
 * when the first picture brings the video's parameter sets; audio is held until then.
 */
public class FileRecorder {
    private static final Logger log = LoggerFactory.getLogger("FileRecorder");
    private static final int AUDIO_BITRATE = 128000;

    private final String path;
    private final boolean hasVideo;
    private final AVFormatContext output = new AVFormatContext(null);
    private AVCodecContext audioEncoder;
    private AVStream audioStream;
    private AVStream videoStream;
    private AVFrame audioFrame;
    private final AVPacket packet = av_packet_alloc();
    /** Audio encoded before the header is written. */
    private final List<HeldPacket> heldAudio = new ArrayList<>();
    private float[][] pending;
    private int pendingSamples;
    private long audioSamples;
    private boolean headerWritten;
    private boolean closed;

    public FileRecorder(RecordTarget target, Codec audioCodec, Codec videoCodec, FileRecordConfig config) {
        File dir = new File(target.getDir());
        dir.mkdirs();
        // Every {streamName} in the template becomes the stream's name; the .mp4 extension is
        // added after that.
        String name = config.getFileTemplate().replace("{streamName}", target.getSession().getStream().getName());
        path = new File(dir, name + ".mp4").getPath();
        hasVideo = videoCodec != null;
        if (avformat_alloc_output_context2(output, null, "mp4", path) < 0) {
            throw new IllegalStateException("Can not make " + path);
        }
        if (audioCodec != null) {
            openAudio(audioCodec);
        }
        log.info("Recording to {}", path);
    }

    public String getPath() {
        return path;
    }

    private void openAudio(Codec codec) {
        AVCodec aac = avcodec_find_encoder(AV_CODEC_ID_AAC);
        audioEncoder = avcodec_alloc_context3(aac);
        // Planar float matches the pending buffers, which hold one array per channel.
        audioEncoder.sample_fmt(AV_SAMPLE_FMT_FLTP);
        audioEncoder.sample_rate(codec.getSampleRate());
        av_channel_layout_default(audioEncoder.ch_layout(), codec.getChannels());
        audioEncoder.bit_rate(AUDIO_BITRATE);
        // A time base of one over the sample rate makes a frame's pts a plain running count of
        // samples.
        audioEncoder.time_base().num(1).den(codec.getSampleRate());
        // Makes the encoder put its AudioSpecificConfig in extradata, where the MP4 stream header
        // takes it from.
        audioEncoder.flags(audioEncoder.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        if (avcodec_open2(audioEncoder, aac, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can not open the AAC encoder");
        }
        audioStream = avformat_new_stream(output, null);
        avcodec_parameters_from_context(audioStream.codecpar(), audioEncoder);
        audioStream.time_base(audioEncoder.time_base());
        // One row per channel, each as long as the encoder's frame_size, so a full set of rows is
        // exactly one AAC input frame.
        pending = new float[codec.getChannels()][audioEncoder.frame_size()];
        audioFrame = av_frame_alloc();
    }

    public void writeVideo(VideoWriterTask task) {
        task.run();
    }

    public void writeAudio(AudioWriterTask task) {
        task.run();
    }

    /** Encodes interleaved 16-bit PCM of the encoder's channels. */
    synchronized void encodeAudio(AudioFrame frame) {
        if (closed || audioEncoder == null) {
            return;
        }
        byte[] pcm = frame.getData();
        int channels = pending.length;
        // Steps over whole interleaved sample frames; a trailing partial frame is ignored.
        for (int i = 0; i + 2 * channels <= pcm.length; i += 2 * channels) {
            for (int c = 0; c < channels; c++) {
                // The samples are little-endian: the low byte is masked, the high byte keeps its
                // sign, and dividing by 32768 maps them to [-1, 1); bytes 00 80 give -1.0.
                pending[c][pendingSamples] = (short) ((pcm[i + 2 * c] & 0xff) | (pcm[i + 2 * c + 1] << 8)) / 32768f;
            }
            if (++pendingSamples == pending[0].length) {
                sendAudio(pendingSamples);
                pendingSamples = 0;
            }
        }
    }

    /**
     * A positive count sends that many pending samples as one frame. Zero sends null, which puts
     * the encoder into draining, so the loop below receives its last packets.
     */
    private void sendAudio(int samples) {
        if (samples > 0) {
            audioFrame.nb_samples(samples);
            audioFrame.format(AV_SAMPLE_FMT_FLTP);
            audioFrame.sample_rate(audioEncoder.sample_rate());
            av_channel_layout_copy(audioFrame.ch_layout(), audioEncoder.ch_layout());
            // Buffers are allocated for each frame and released by av_frame_unref after the send,
            // so audioFrame can be reused.
            av_frame_get_buffer(audioFrame, 0);
            for (int c = 0; c < pending.length; c++) {
                FloatBuffer plane = audioFrame.data(c).capacity(samples * 4L).asByteBuffer()
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                plane.put(pending[c], 0, samples);
            }
            audioFrame.pts(audioSamples);
            audioSamples += samples;
            avcodec_send_frame(audioEncoder, audioFrame);
            av_frame_unref(audioFrame);
        } else {
            avcodec_send_frame(audioEncoder, null);
        }
        while (avcodec_receive_packet(audioEncoder, packet) == 0) {
            // The bytes are copied out because the shared packet is unreferenced here and reused
            // by write.
            byte[] data = new byte[packet.size()];
            packet.data().get(data);
            long pts = packet.pts();
            av_packet_unref(packet);
            if (headerWritten) {
                write(audioStream, data, pts, pts, audioEncoder.time_base(), true);
            } else {
                heldAudio.add(new HeldPacket(data, pts));
            }
        }
    }

    /** Writes an encoded picture (Annex B H.264 on the 90 kHz clock). */
    synchronized void writeVideoFrame(RtpVideoFrame frame) {
        if (closed) {
            return;
        }
        if (!headerWritten) {
            // Before the header, only a MixedVideoFrame can start the file, since it carries the
            // size and parameter sets; other frames are dropped.
            if (!(frame instanceof MixedVideoFrame)) {
                return;
            }
            MixedVideoFrame first = (MixedVideoFrame) frame;
            videoStream = avformat_new_stream(output, null);
            videoStream.codecpar().codec_type(AVMEDIA_TYPE_VIDEO);
            videoStream.codecpar().codec_id(AV_CODEC_ID_H264);
            videoStream.codecpar().width(first.getWidth());
            videoStream.codecpar().height(first.getHeight());
            byte[] sets = first.getParameterSets();
            // Extradata is zero-allocated with FFmpeg's input padding on top of the parameter
            // sets, while extradata_size counts only the sets.
            BytePointer extradata = new BytePointer(av_mallocz(sets.length + AV_INPUT_BUFFER_PADDING_SIZE));
            extradata.put(sets);
            videoStream.codecpar().extradata(extradata);
            videoStream.codecpar().extradata_size(sets.length);
            videoStream.time_base(av_make_q(1, 90000));
            // Audio held so far is written right after the header, ahead of this first picture.
            writeHeader();
        }
        write(videoStream, frame.getData(), frame.getTimestamp(), frame.getTimestamp(), av_make_q(1, 90000), frame.isKeyFrame());
    }

    private void writeHeader() {
        // The file is created only here, so a recording that never writes a header leaves no file.
        AVIOContext io = new AVIOContext(null);
        if (avio_open(io, path, AVIO_FLAG_WRITE) < 0) {
            throw new IllegalStateException("Can not open " + path);
        }
        output.pb(io);
        if (avformat_write_header(output, (AVDictionary) null) < 0) {
            throw new IllegalStateException("Can not write " + path);
        }
        headerWritten = true;
        for (HeldPacket held : heldAudio) {
            write(audioStream, held.data, held.pts, held.pts, audioEncoder.time_base(), true);
        }
        heldAudio.clear();
    }

    private void write(AVStream stream, byte[] data, long pts, long dts, AVRational timeBase, boolean key) {
        av_new_packet(packet, data.length);
        packet.data().put(data);
        // Timestamps are rescaled into the stream's time base, which the muxer may change while
        // writing the header; 3000 in 1/90000 becomes 33 in 1/1000.
        packet.pts(av_rescale_q(pts, timeBase, stream.time_base()));
        packet.dts(av_rescale_q(dts, timeBase, stream.time_base()));
        packet.stream_index(stream.index());
        packet.flags(key ? AV_PKT_FLAG_KEY : 0);
        // The interleaving write orders packets of the two streams by dts before they reach the
        // file.
        av_interleaved_write_frame(output, packet);
        av_packet_unref(packet);
    }

    /** Flushes the encoder and finishes the file. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Sends the partial frame left in pending, then null to drain, so the last audio reaches
        // the muxer or the held list.
        if (audioEncoder != null) {
            sendAudio(pendingSamples);
            sendAudio(0);
        }
        // A header is written here for an audio-only recording, or when video never started but
        // audio was held; when video is expected and nothing was held, no file is made.
        if (!headerWritten && (!hasVideo || !heldAudio.isEmpty())) {
            writeHeader();
        }
        closed = true;
        // The trailer and the file close happen only if the header went out and the file was
        // opened.
        if (headerWritten) {
            av_write_trailer(output);
            avio_closep(output.pb());
        }
        if (audioEncoder != null) {
            avcodec_free_context(audioEncoder);
            av_frame_free(audioFrame);
        }
        // The context is freed in every case; the closed flag makes a second close return at once.
        avformat_free_context(output);
        log.info("Recorded {}", path);
    }

    /** Closes as {@link #close()} does; called when the mixer shuts down on its own. */
    public void closeWithShutdownService() {
        close();
    }

    private record HeldPacket(byte[] data, long pts) {
    }
}
