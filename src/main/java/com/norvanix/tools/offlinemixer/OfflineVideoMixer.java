/*
 * Produces one encoded mixed picture per call. The frame time is the inherited sync time, which
 * each call advances by one frame period. Every input, which must be a BaseVideoStream, is polled
 * up to that time, and the newest chunk of each becomes a tile labelled with its stream name. The
 * layout controller selects and computes a layout, the canvas renders it, and the canvas picture
 * goes to the encoder. close releases the canvas and, when there is one, the encoder.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixer.AVMixer;
import com.norvanix.media.mixer.MediaMixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.video.presentation.ParticipantInfo;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasType;
import com.norvanix.media.mixer.video.presentation.canvas.RenderingCanvas;
import com.norvanix.media.mixer.video.presentation.layout.LayoutController;
import com.norvanix.media.mixing.stream.BaseVideoStream;
import com.norvanix.media.mixing.stream.IMixerMediaStream;
import com.norvanix.media.mixing.stream.VideoChunk;
import com.norvanix.media.rtp.video.MixedVideoFrame;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixes the participants' pictures frame by frame on the mixer's time: the newest picture of each is
 * placed by the layout, drawn on the canvas, and encoded as H.264.
 */
public class OfflineVideoMixer extends MediaMixer {
    private final MixerConfig config;
    private final LayoutController layoutController;
    private final RenderingCanvas canvas;
    private final FFEncoder encoder;

    public OfflineVideoMixer(MediaClient client, AVMixer mixer, MixerClock clock, MixerConfig config) {
        this.config = config;
        this.layoutController = new LayoutController(config);
        this.canvas = RenderingCanvas.create(CanvasType.NATIVE, config);
        // The encoder is created only when the configuration has video, and close closes it only
        // then.
        this.encoder = config.isHasVideo() ? new FFEncoder(config.getMixerVideoWidth(), config.getMixerVideoHeight(),
                config.getMixerVideoFps(), config.getMixerVideoBitrateKbps()) : null;
    }

    /** The encoded picture of the next frame time, or null while the encoder holds it back. */
    public MixedVideoFrame mixToFrame(List<IMixerMediaStream> inputs) {
        long time = getSyncTime();
        // The frame period is added as a double: at 30 fps each call adds 1000.0 / 30 = 33.33 ms.
        // Time is read before the step, so the first call mixes at the starting sync time.
        syncTime += 1000.0 / config.getMixerVideoFps();
        List<VideoChunk> shown = new ArrayList<>();
        List<VideoChunk> taken = new ArrayList<>();
        for (IMixerMediaStream input : inputs) {
            List<VideoChunk> chunks = ((BaseVideoStream) input).poll(time);
            // Every polled chunk goes into taken, not only the one shown, so that each frame
            // reference is released below.
            taken.addAll(chunks);
            if (!chunks.isEmpty()) {
                // Only the last chunk polled from an input, its newest, is drawn; any older chunks
                // are skipped.
                shown.add(chunks.get(chunks.size() - 1));
            }
        }
        DecoderResult[] frames = new DecoderResult[shown.size()];
        String[] names = new String[shown.size()];
        for (int i = 0; i < frames.length; i++) {
            YUVFrame frame = shown.get(i).frame;
            names[i] = shown.get(i).lastName;
            ParticipantInfo info = new ParticipantInfo();
            info.setName(names[i]);
            info.setShowName(config.isMixerDisplayStreamName());
            // The participant info is attached as the frame's opaque value, so the name and the
            // show-name setting travel with the frame into layout and rendering.
            frame.setOpaque(info);
            frames[i] = frame;
        }
        layoutController.selectLayout(frames, names);
        canvas.render(layoutController.computeLayout(frames, names, config.getMixerVideoWidth(), config.getMixerVideoHeight()),
                layoutController.getLayoutOptions());
        // Released only after rendering, because the canvas draws from these frames; skipped
        // chunks are released here as well.
        taken.forEach(chunk -> chunk.frame.decrementRef());
        YUVFrame picture = (YUVFrame) canvas.getFrame();
        // The pts is on a 90 kHz clock, so a frame at 40 ms gets 3600.
        List<FFEncoder.Packet> packets = encoder.encode(picture, time * 90);
        // The canvas picture is released once the encoder has taken it.
        picture.decrementRef();
        if (packets.isEmpty()) {
            return null;
        }
        // When the encoder gives several packets at once, only the last becomes the mixed frame.
        FFEncoder.Packet packet = packets.get(packets.size() - 1);
        return new MixedVideoFrame(packet.data, packet.pts, packet.keyFrame, encoder.getParameterSets(),
                config.getMixerVideoWidth(), config.getMixerVideoHeight());
    }

    @Override
    public void close() {
        canvas.release();
        if (encoder != null) {
            encoder.close();
        }
    }
}
