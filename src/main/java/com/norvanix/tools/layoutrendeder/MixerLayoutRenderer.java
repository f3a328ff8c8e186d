/*
 * Renders one mixer layout frame per participant count and writes each frame to an output
 * directory for checking layouts offline. main parses the options, fills a template frame with the
 * text background colour and builds the shared static writer, canvas, layout controller and clock
 * before any rendering starts. renderForParticipants clones the template once per participant with
 * name and flags attached, lets the controller pick and compute a layout, renders it on the canvas
 * and writes the result under the chosen layout name. Each rendered frame advances syncTime by one
 * frame interval, so frames get increasing timecodes across calls.
 */
package com.norvanix.tools.layoutrendeder;

import com.norvanix.media.mixer.video.MixerFrameWriter;
import com.norvanix.media.mixer.video.presentation.layout.LayoutController;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasType;
import com.norvanix.media.mixer.video.presentation.canvas.RenderingCanvas;
import com.norvanix.media.mixer.video.presentation.xml.VideoType;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.util.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixerLayoutRenderer {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger("MixerLayoutRenderer");

    private static String generatedUserPrefix;
    private static MixerConfig config;
    private static LayoutController layoutController;
    private static RenderingCanvas renderingCanvas;
    private static MixerFrameWriter outputWriter;
    private static boolean audioFraming;
    private static DecoderResult frame;
    private static com.norvanix.media.mixer.MixerClock clock;
    // -1 until the first rendered frame takes its time from the clock
    private static double syncTime = -1;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: -n=<number of participants> -N=<array of names> -o=<output directory> -p=<generated user prefix> -s=<size of frames in format width:height> -a <layout directory>");
            System.exit(1);
        }
        // Options "n", "N", "o", "p" and "s" take values after "=", and "a" and "h" are bare
        // flags.
        Map<String, String> argv = new ArgumentParser("=", new String[] {"n", "N", "o", "p", "s"}, new String[] {"a", "h"}).parse(args);

        if (argv.containsKey("h")) {
            System.out.println("Usage: -n=<number of participants> -N=<array of names> -o=<output directory> -p=<generated user prefix> -s=<size of frames in format width:height> -a <layout directory>");
            System.exit(0);
        }

        // The parser's entry under the empty key is taken as the layout directory.
        String layoutDir = argv.get("");
        String layoutPath;
        if (layoutDir != null) {
            // A relative directory is resolved under "conf/", and the tool exits with 1 if the
            // result is not a directory.
            if (layoutDir.startsWith("/")) {
                layoutPath = layoutDir;
            }
            else {
                layoutPath = Utils.getFullPath("conf/" + layoutDir);
            }
            if (!Files.isDirectory(Paths.get(layoutPath))) {
                System.err.println("Layout path " + layoutDir + " not found");
                System.exit(1);
            }
        }
        else {
            System.err.println("No given layout directory");
            System.exit(1);
        }
        generatedUserPrefix = argv.getOrDefault("p", "stream");
        int participants = -1;
        if (argv.containsKey("n")) {
            participants = Integer.parseInt(argv.get("n"));
        }
        String[] names = {};
        if (argv.containsKey("N")) {
            names = argv.get("N").split(",");
        }
        String outputDir = argv.getOrDefault("o", ".");
        Thread.currentThread().setName("MixerLayoutRenderer");


        com.norvanix.server.ServerEnvironment.init();
        SettingsLoader.init();
        Settings.MIXER_TEXT_BACKGROUND_COLOUR.setDefaultValue("#696969");
        config = new MixerConfig();

        // An empty argument falls back to the configured MIXER_LAYOUT_DIR.
        config.setMixerLayoutDir(layoutDir.isEmpty() ?  Settings.MIXER_LAYOUT_DIR.getValue() : layoutDir);

        config.setMixerDisplayStreamName(true);

        // These sizes only shape the template frame, while layouts are computed at the config's
        // video size. With "-s=640:x" the width becomes 640 but the height stays at its default,
        // since the parse stops at the second number.
        int width = config.getMixerVideoWidth();
        int height = config.getMixerVideoHeight();
        if (argv.containsKey("s")) {
            String[] sizes = argv.get("s").split(":");
            if (sizes.length == 2) {
                try {
                    width = Integer.parseInt(sizes[0]);
                    height = Integer.parseInt(sizes[1]);
                } catch (NumberFormatException ex) {
                    System.err.println("Setting -s has received incorrect format of numbers");
                }
            }
            else {
                System.err.println("Setting -s has received incorrect format of numbers");
            }
        }
        // The -a flag turns on audio framing for every participant.
        audioFraming = argv.containsKey("a");
        DecoderVideoResolution resolution = new DecoderVideoResolution(width, height);
        frame = com.norvanix.media.frame.pool.FramePool.getInstance().acquire(resolution);
        // The colour falls back to the setting default that was set above.
        byte [] backgroundColor = com.norvanix.media.mixer.video.presentation.ColourUtils
                .parseColour(
                        config.getMixerTextBackgroundColour(),
                        Settings.MIXER_TEXT_BACKGROUND_COLOUR.getDefaultValue()
                );
        // Every pixel of the template is filled with the background colour, and each participant
        // frame is later cloned from it.
        for (int h = 0; h < frame.getHeight(); h++) {
            for (int w = 0; w < frame.getWidth(); w++) {
                frame.writePixel(w, h, backgroundColor);
            }
        }
        // The extra reference keeps the template alive for the whole run and is dropped once all
        // rendering is done.
        com.norvanix.media.frame.pool.FramePool.getInstance().commit(frame);
        frame.setSyncTime(0);
        frame.incrementRef();

        outputWriter = new MixerFrameWriter(outputDir);
        renderingCanvas = RenderingCanvas.create(CanvasType.NATIVE, config);
        layoutController = new LayoutController(config);
        clock = new com.norvanix.media.mixer.MixerClock();

        VideoType.DEBUG = true;

        // Without -n, every count from 1 to the largest count the layouts define is rendered; if
        // no counts are defined, max is 0 and nothing is rendered.
        if (participants != -1) {
            renderForParticipants(participants, names);
        }
        else {
            int max = layoutController.getParticipantCounts().stream().max(Integer::compareTo).orElse(0);
            for (int i = 1; i <= max; i++) {
                renderForParticipants(i, names);
            }
        }

        // Frees the template, canvas and writer after the last render and before exiting.
        frame.decrementRef();
        renderingCanvas.release();
        outputWriter.close();
        System.exit(0);
    }

    private static void renderForParticipants(int participants, String[] names) {
        // Given names come first and generated ones fill the rest, numbered from 0; names [a,b]
        // with 4 participants and prefix "stream" give a, b, stream0, stream1, and surplus names
        // are cut off.
        if (names.length != participants) {
            List<String> namesList = new ArrayList<>();
            for (int i = 0; i < participants; i++) {
                if (i < names.length) {
                    namesList.add(names[i]);
                }
                else {
                    namesList.add(generatedUserPrefix + (i - names.length));
                }
            }
            names = namesList.toArray(new String[0]);
        }
        DecoderResult[] frames = new DecoderResult[participants];
        for (int i = 0; i < frames.length; i++) {
            // Each participant gets its own clone of the template, marked as desktop when its name
            // contains the configured keyword.
            YUVFrame frame = MixerLayoutRenderer.frame.clone();
            com.norvanix.media.mixer.video.presentation.ParticipantInfo opaque = new com.norvanix.media.mixer.video.presentation.ParticipantInfo();
            opaque.setName(names[i]);
            opaque.setDesktop(names[i].contains(config.getMixerVideoLayoutDesktopKeyWord()));
            opaque.setAudioFraming(audioFraming);
            opaque.setShowName(true);
            frame.setOpaque(opaque);
            frames[i] = frame;
        }

        log.info("Rendering for: " + Arrays.toString(names));
        IVideoMixerLayout.Layout[] layout;
        // If selection or computation fails, the clones are released and nothing is rendered, so
        // syncTime does not advance.
        try {
            layoutController.selectLayout(frames, names);
            layout = layoutController.computeLayout(frames, names, config.getMixerVideoWidth(), config.getMixerVideoHeight());
        } catch (Exception ex) {
            System.err.println("Computed layout would produce exception: " + ex);
            System.err.println("Please check configuration for this set of participants: " + Arrays.toString(names));
            for (DecoderResult rf : frames) {
                rf.decrementRef();
            }
            return;
        }

        renderingCanvas.render(layout, layoutController.getLayoutOptions());

        DecoderResult res = renderingCanvas.getFrame();
        // The first frame takes the clock time, and each later one adds a frame interval; at 25
        // fps that adds 40 ms.
        if (syncTime == -1) {
            syncTime = clock.getTime();
        }
        else {
            syncTime += 1000.0 / config.getMixerVideoFps();
        }
        // Rounded milliseconds are scaled by 90, so 40 ms becomes 3600.
        res.setTimecode(Math.round(syncTime) * 90);
        res.setSyncTime(Math.round(syncTime) * 90);

        String layoutFile = layoutController.getSelectedLayoutName();
        // Without a selected layout the frame is named after the count, for example "3_fallback".
        if (layoutFile == null) {
            layoutFile = participants + "_fallback";
        }
        outputWriter.write(res, layoutFile);

        // The rendered frame and every clone are released only after the write.
        res.decrementRef();
        for (DecoderResult rf : frames) {
            rf.decrementRef();
        }
    }
}
