/*
 * Command-line entry for mixing the tracks of an MP4 file into one output. With two arguments
 * where the second is '--show-tracks-info', it prints the track listing and exits. Otherwise the
 * first argument is the MP4 path and an optional second one is a YAML mixer config, which is read
 * into an OfflineMixerAgentFilter and handed to Mp4MultipleStreamProcessor. Any exception that
 * escapes either path is logged and ends the process with status 1.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerBootstrap;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class OfflineMP4Mixer {
    private static final Logger log = LoggerFactory.getLogger("OfflineMP4Mixer");

    public static void main(String args[]) {
        try {
            // This check comes first, so a config file literally named '--show-tracks-info' cannot
            // be used.
            if (args.length == 2 && Objects.equals(args[1], "--show-tracks-info"))
                showTracksInfo(args);
            else
                mix(args);
        } catch (Exception e) {
            log.error("Failed to start Mp4MultipleStreamProcessor", e);
            System.exit(1);
        }
    }

    public static void runMixer(String filePath) {
        try {
            Thread.currentThread().setName("OfflineMP4Mixer");
            // Called from outside main. It takes default filter settings and passes false where
            // mix passes true. On failure it only logs and sets the thread's interrupt flag.
            new Mp4MultipleStreamProcessor(new MixerAgentFilter(), filePath, false).process();
        } catch (Exception e) {
            log.error("Failed to start Mp4MultipleStreamProcessor", e);
            Thread.currentThread().interrupt();
        }
    }

    private static OfflineMixerAgentFilter readMixerConfig(String mixerConfigPath) throws IOException {
        Object mixerConfig;
        try (FileInputStream inputStream = new FileInputStream(mixerConfigPath)) {
            Yaml yaml = new Yaml();
            mixerConfig = yaml.load(inputStream);
        }
        // a file with no settings gives the defaults
        if (mixerConfig == null) {
            return new OfflineMixerAgentFilter();
        }

        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // Unknown YAML keys are skipped and annotations are ignored, so keys must match the
        // filter's bean property names.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
        return mapper.convertValue(mixerConfig, OfflineMixerAgentFilter.class);
    }

    private static void mix(String[] args) throws Exception {
        Thread.currentThread().setName("OfflineMP4Mixer");
        // Bootstrap, settings loading and the license check must run before any configuration or
        // processing.
        ServerBootstrap.init();
        SettingsLoader.init();
        Server.licenseManager.check();

        OfflineMixerAgentFilter conf = null;
        // With a single argument this stays empty, so opening the file fails and the catch below
        // falls back to defaults with a warning.
        String mixerConfigPath = "";
        String mp4Path = "";

        if (args.length < 1 || args.length > 2) {
            throw new Exception("Bad args number! Expected 1 or 2 arguments, received " + args.length);
        }

        mp4Path = args[0];
        if (args.length != 1) {
            mixerConfigPath = args[1];
        }

        try {
            conf = readMixerConfig(mixerConfigPath);
        } catch (Exception e) {
            log.warn("Error in reading mixerConfig, load defaults", e);
            conf = new OfflineMixerAgentFilter();
        }

        // Any other codec is overridden, because the output is always encoded as H264.
        if (!conf.getVideoOutputCodec().equals("H264")) {
            log.warn("Video output codec for mixer set to: " + conf.getVideoOutputCodec() + " but the output will be encoded with H264");
            conf.setVideoOutputCodec("H264");
        }

        Mp4MultipleStreamProcessor mp4MultipleStreamProcessor = new Mp4MultipleStreamProcessor(conf, mp4Path, true);
        // The multithreading setting chooses between the two processing paths of the same
        // processor.
        if (conf.isMultithreading()) {
            mp4MultipleStreamProcessor.processWithThreads();
        } else {
            mp4MultipleStreamProcessor.process();
        }
    }

    private static void showTracksInfo(String[] args) throws Exception {
        Thread.currentThread().setName("OfflineMP4Mixer");
        ServerBootstrap.init();
        Server.licenseManager.check();

        String mp4Path;
        if (args.length != 2)
            throw new Exception("Bad args number! Expected 2 arguments for tracks info, received " + args.length);
        mp4Path = args[0];

        // Prints with no trailing newline added, then exits with status 0 without reaching main's
        // catch.
        System.out.print(Mp4MultipleStreamProcessor.getTracksInfoInString(mp4Path));
        System.exit(0);
    }
}
