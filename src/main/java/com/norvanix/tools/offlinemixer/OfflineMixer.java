/*
 * Runs an OfflineAVMixer on simulated time and writes each mixed step to a single output file. The
 * constructor picks the audio output codec and writes its sample rate and name back into the
 * shared MixerConfig. It then switches off the MCU options and builds the mixer and the
 * FileRecorder. Callers add and remove named streams and feed decoded frames. run() or
 * produceOneStep() advance streamTime and call mixIntoOneStream, which hands every mixed frame to
 * the recorder. close() drains the mixer before closing, while shutdown() stops the loop at once.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.record.RecordTarget;
import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.codec.video.VideoPassthroughCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.mixer.IdleListener;
import com.norvanix.media.mixing.codec.CodecFinder;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.rtp.video.RtpVideoFrame;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMixer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger("OfflineMixer");
    /**
     * Simulated time covered by one mixing step, added to streamTime after each mix.
     */
    private static final long MIXER_STEP_IN_MS = 50;
    /**
     * A smaller advance used while the mixer is not ready, so time creeps forward until inputs
     * arrive.
     */
    private static final long MIXER_DELAY_STEP_IN_MS = 5;

    private final OfflineAVMixer mixer;
    private final MixerConfig mixerConfig;
    /**
     * Copy-on-write lets close() iterate the names while removeFromMixer deletes from the same
     * list.
     */
    private final List<String> streams = new CopyOnWriteArrayList<>();
    private FileRecorder fileRecorder;

    private final Codec audioOutputCodec;
    private final String mixerName;
    /**
     * Simulated clock in milliseconds, starting at 0. It is not tied to wall time and is shared
     * through getTime().
     */
    private final AtomicLong streamTime = new AtomicLong(0);
    /**
     * Passed with every video frame to a VideoWriterTask; this is a passthrough codec rather than
     * an encoder.
     */
    private final Codec videoRecorderCodec = new VideoPassthroughCodec();

    /**
     * Set by run() and cleared by stopThread(); the run loop checks it before each step.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public OfflineMixer(AgentFilter af, String outputFileName) {
        mixerName = setMixerName(outputFileName);
        mixerConfig = createConfig((MixerAgentFilter) af);
        // The codec comes from the default streaming codec config matched against the mixer
        // config.
        audioOutputCodec = CodecFinder.findCodec(CodecRegistry.createDefaultConfig(null, true, CodecMode.STREAMING), mixerConfig);
        audioOutputCodec.setChannels(mixerConfig.getAudioMixerOutputChannels());
        // Writing the codec's rate and name back means later readers of mixerConfig, asFilter()
        // among them, see the codec's values.
        mixerConfig.setAudioMixerOutputSampleRate(audioOutputCodec.getSampleRate());
        mixerConfig.setAudioMixerOutputCodec(audioOutputCodec.getName());

        IdleListener idleListener = (source, idleTime) -> {
            // An idle time above the configured timeout runs a full shutdown() on whatever thread
            // reports the idleness.
            if (idleTime > mixerConfig.getMixerIdleTimeout()) {
                log.info("Shutdown mixer by idle timeout " + idleTime);
                shutdown();
            }
        };

        // These flags are set before the mixer is built from this config, so it starts with all
        // four MCU options off.
        mixerConfig.setMixerMcuAudio(false);
        mixerConfig.setMixerMcuVideo(false);
        mixerConfig.setMixerMcuMultithreadedMix(false);
        mixerConfig.setMixerMcuMultithreadedDelivery(false);

        mixer = new OfflineAVMixer(new MockMediaClient(mixerName), idleListener, mixerConfig);

        // The recorder exists from construction on; the boolean result is not used here.
        createFileRecorder();
    }

    private boolean createFileRecorder() {
        boolean startRecorder = false;
        // Builds a recorder only when none exists, and returns true only in that case.
        if (fileRecorder == null) {
            FileRecordConfig config = new FileRecordConfig();
            config.setFileTemplate("{streamName}");

            Codec audioCodec = audioOutputCodec;
            Codec videoCodec = null;

            // A video codec is attached only when the config has video; audio always uses the
            // output codec.
            if (mixerConfig.isHasVideo()) {
                videoCodec = new VideoPassthroughCodec();
            }

            Stream stream = new Stream();
            stream.setName(mixerName);
            stream.setMediaSessionId(mixerName);
            MockMediaClient client = new MockMediaClient(mixerName);
            MockMediaSession session = new MockMediaSession(client);
            session.setStream(stream);
            // The mock client and session carry the stream name, and the directory comes from the
            // MULTI_RECORD_DIR setting.
            RecordTarget recordTarget = new RecordTarget(session, Settings.MULTI_RECORD_DIR.getValue());

            log.info("Creating FileRecorder - " + (audioCodec != null ? audioCodec.getName() : "") + " " + (videoCodec != null ? videoCodec.getName() : ""));
            fileRecorder = new FileRecorder(recordTarget, audioCodec, videoCodec, config);

            startRecorder = true;
        }
        return startRecorder;
    }

    private static String setMixerName(String outputFilePath) {
        // Keeps the text after the last '/', drops every '.mp4' in it and appends '_mixed'; e.g.
        // '/data/call.mp4' becomes 'call_mixed'. A path without '/' is used whole, since
        // lastIndexOf returns -1.
        String outputFileName = outputFilePath.substring(outputFilePath.lastIndexOf("/") + 1);
        return outputFileName.replace(".mp4", "") + "_mixed";
    }

    private static MixerConfig createConfig(MixerAgentFilter af) {
        return new MixerConfig(af);
    }

    public void mixIntoOneStream(long currTime) {
        // A null result means nothing was mixed for this time, so nothing is written.
        AVSample result = mixer.offlineMix(currTime);
        if (result == null)
            return;

        // Within one step, all video frames are queued to the recorder before any audio frames.
        if (result.getVideo() != null) {
            for (RtpVideoFrame frame : result.getVideo()) {
                // Each frame gets its own writer task, bound to the recorder and the passthrough
                // codec.
                VideoWriterTask task = new VideoWriterTask(fileRecorder, videoRecorderCodec, frame);
                fileRecorder.writeVideo(task);
            }
        }
        if (result.getAudio() != null) {
            for (AudioFrame frame : result.getAudio()) {
                AudioWriterTask task = new AudioWriterTask(fileRecorder, frame);
                fileRecorder.writeAudio(task);
            }
        }
    }

    public void closeResources() {
        // Codecs and the mixer close before any remaining streams are removed from it. After
        // close(), the list is already empty here.
        mixer.close();
        if (audioOutputCodec != null)
            audioOutputCodec.close();
        videoRecorderCodec.close();
        for (String stream : streams) {
            removeFromMixer(stream);
        }
    }

    /**
     * Used on idle timeout; the run loop ends and the recorder is closed through its shutdown
     * service, unlike close().
     */
    public void shutdown() {
        // Stopping first makes the run loop exit after its current step.
        stopThread();
        closeResources();
        if (fileRecorder != null)
            fileRecorder.closeWithShutdownService();
    }

    public void close() {
        // every stream leaves the mix and plays what it holds to its end before the mixer closes
        streams.forEach(this::removeFromMixer);
        // Drain steps advance 50 ms each and skip the readiness check that produceOneStep makes.
        // The loop ends once the mixer closes or stops draining.
        while (!mixer.isClosed() && mixer.isDraining()) {
            mixIntoOneStream(streamTime.get());
            streamTime.addAndGet(MIXER_STEP_IN_MS);
        }
        closeResources();
        if (fileRecorder != null)
            fileRecorder.close();
    }

    public AgentFilter asFilter() {
        // Builds a fresh filter that copies the current mixer config field by field, so it carries
        // the codec, sample rate and MCU values set in the constructor.
        MixerAgentFilter filter = new MixerAgentFilter();
        filter.setAudioMixerOutputCodec(getMixerConfig().getAudioMixerOutputCodec());
        filter.setAudioMixerOutputSampleRate(getMixerConfig().getAudioMixerOutputSampleRate());
        filter.setAudioMixerOutputChannels(getMixerConfig().getAudioMixerOutputChannels());
        filter.setAudioMixerMaxDelay(getMixerConfig().getAudioMixerMaxDelay());
        filter.setMixerAppName(getMixerConfig().getMixerAppName());
        filter.setMixerActivityTimerCoolOffPeriod(getMixerConfig().getMixerActivityTimerCoolOffPeriod());
        filter.setMixerActivityTimerTimeout(getMixerConfig().getMixerActivityTimerTimeout());
        filter.setMixerAudioOnlyHeight(getMixerConfig().getMixerAudioOnlyHeight());
        filter.setMixerAudioOnlyWidth(getMixerConfig().getMixerAudioOnlyWidth());
        filter.setMixerAudioOpusFloatCoding(getMixerConfig().isMixerAudioOpusFloatCoding());
        filter.setMixerLayoutClass(getMixerConfig().getMixerLayoutClass());
        filter.setMixerAudioSilenceThreshold(getMixerConfig().getMixerAudioSilenceThreshold());
        filter.setMixerAudioThreads(getMixerConfig().getMixerAudioThreads());
        filter.setMixerAutoScaleDesktop(getMixerConfig().isMixerAutoScaleDesktop());
        filter.setMixerDebugMode(getMixerConfig().isMixerDebugMode());
        filter.setMixerDesktopAlign(getMixerConfig().getMixerDesktopAlign());
        filter.setMixerFontSize(getMixerConfig().getMixerFontSize());
        filter.setMixerFontSizeAudioOnly(getMixerConfig().getMixerFontSizeAudioOnly());
        filter.setMixerIdleTimeout(getMixerConfig().getMixerIdleTimeout());
        filter.setMixerInBufferingMs(getMixerConfig().getMixerInBufferingMs());
        filter.setMixerIncomingTimeRateLowerThreshold(getMixerConfig().getMixerIncomingTimeRateLowerThreshold());
        filter.setMixerIncomingTimeRateUpperThreshold(getMixerConfig().getMixerIncomingTimeRateUpperThreshold());
        filter.setMixerMcuAudio(getMixerConfig().isMixerMcuAudio());
        filter.setMixerMcuVideo(getMixerConfig().isMixerMcuVideo());
        filter.setMixerMcuMultithreadedMix(getMixerConfig().isMixerMcuMultithreadedMix());
        filter.setMixerMcuMultithreadedDelivery(getMixerConfig().isMixerMcuMultithreadedDelivery());
        filter.setMixerOutBufferEnabled(getMixerConfig().isMixerOutBufferEnabled());
        filter.setMixerOutBufferInitialSize(getMixerConfig().getMixerOutBufferInitialSize());
        filter.setMixerOutBufferStartSize(getMixerConfig().getMixerOutBufferStartSize());
        filter.setMixerOutBufferPollingTime(getMixerConfig().getMixerOutBufferPollingTime());
        filter.setMixerOutBufferMaxBufferingsAllowed(getMixerConfig().getMixerOutBufferMaxBufferingsAllowed());
        filter.setMixerShowSeparateAudioFrame(getMixerConfig().isMixerShowSeparateAudioFrame());
        filter.setMixerTextColour(getMixerConfig().getMixerTextColour());
        filter.setMixerTextBulkWriteWithBuffer(getMixerConfig().isMixerTextBulkWriteWithBuffer());
        filter.setMixerTextBulkWrite(getMixerConfig().isMixerTextBulkWrite());
        filter.setMixerTextBackgroundOpacity(getMixerConfig().getMixerTextBackgroundOpacity());
        filter.setMixerTextBackgroundColour(getMixerConfig().getMixerTextBackgroundColour());
        filter.setMixerTextPaddingLeft(getMixerConfig().getMixerTextPaddingLeft());
        filter.setMixerTextPaddingRight(getMixerConfig().getMixerTextPaddingRight());
        filter.setMixerTextPaddingTop(getMixerConfig().getMixerTextPaddingTop());
        filter.setMixerTextPaddingBottom(getMixerConfig().getMixerTextPaddingBottom());
        filter.setMixerVoiceActivitySwitchDelay(getMixerConfig().getMixerVoiceActivitySwitchDelay());
        filter.setMixerVoiceActivityFrameThickness(getMixerConfig().getMixerVoiceActivityFrameThickness());
        filter.setMixerVoiceActivityColour(getMixerConfig().getMixerVoiceActivityColour());
        filter.setMixerVideoThreads(getMixerConfig().getMixerVideoThreads());
        filter.setMixerVoiceActivity(getMixerConfig().isMixerVoiceActivity());
        filter.setMixerVideoStableFpsThreshold(getMixerConfig().getMixerVideoStableFpsThreshold());
        filter.setMixerVideoQuality(getMixerConfig().getMixerVideoQuality());
        filter.setMixerVideoProfileLevel(getMixerConfig().getMixerVideoProfileLevel());
        filter.setMixerVideoLayoutDesktopKeyWord(getMixerConfig().getMixerVideoLayoutDesktopKeyWord());
        filter.setMixerVideoHeight(getMixerConfig().getMixerVideoHeight());
        filter.setMixerVideoWidth(getMixerConfig().getMixerVideoWidth());
        filter.setMixerVideoGridLayoutPadding(getMixerConfig().getMixerVideoGridLayoutPadding());
        filter.setMixerVideoFps(getMixerConfig().getMixerVideoFps());
        filter.setMixerVideoGridLayoutMiddlePadding(getMixerConfig().getMixerVideoGridLayoutMiddlePadding());
        filter.setMixerVideoDesktopLayoutPadding(getMixerConfig().getMixerVideoDesktopLayoutPadding());
        filter.setMixerVideoDesktopLayoutInlinePadding(getMixerConfig().getMixerVideoDesktopLayoutInlinePadding());
        filter.setMixerVideoBufferLength(getMixerConfig().getMixerVideoBufferLength());
        filter.setMixerVideoBitrateKbps(getMixerConfig().getMixerVideoBitrateKbps());
        filter.setMixerUseSdpState(getMixerConfig().isMixerUseSdpState());
        filter.setMixerThreadTimeoutMs(getMixerConfig().getMixerThreadTimeoutMs());
        filter.setMixerTextDisplayRoom(getMixerConfig().isMixerTextDisplayRoom());
        filter.setMixerTextCutTop(getMixerConfig().getMixerTextCutTop());
        filter.setMixerPruneStreams(getMixerConfig().isMixerPruneStreams());
        filter.setMixerDisplayStreamName(getMixerConfig().isMixerDisplayStreamName());
        filter.setMixerTextAutoscale(getMixerConfig().isMixerTextAutoscale());
        filter.setBackground(getMixerConfig().getBackground());
        filter.setHasAudio(getMixerConfig().isHasAudio());
        filter.setHasVideo(getMixerConfig().isHasVideo());
        filter.setRecord(getMixerConfig().isRecord());
        filter.setWatermark(getMixerConfig().getWatermark());
        filter.setMixerRealtime(getMixerConfig().isMixerRealtime());
        filter.setMixerTextFont(getMixerConfig().getMixerTextFont());
        filter.setMixerMinimalFontSize(getMixerConfig().getMixerMinimalFontSize());
        filter.setMixerVoiceActivityFramePositionInner(getMixerConfig().isMixerVoiceActivityFramePositionInner());
        filter.setMixerType(getMixerConfig().getMixerType());
        filter.setMixerTextOutsideFramePadding(getMixerConfig().getMixerTextOutsideFramePadding());
        filter.setMixerTextAlign(getMixerConfig().getMixerTextAlign());
        filter.setMixerVideoDesktopFullscreen(getMixerConfig().isMixerVideoDesktopFullscreen());
        filter.setVideoOutputCodec(getMixerConfig().getVideoOutputCodec());
        return filter;
    }

    /**
     * Synchronized with removeFromMixer so that the mixer's streams and the name list change
     * together. A name added twice is listed twice.
     */
    public synchronized void addToMixer(String streamName, boolean hasAudio, boolean hasVideo) {
        log.info(streamName + ", adding to mix");
        mixer.addOfflineStream(streamName, hasAudio, hasVideo);
        streams.add(streamName);
    }

    public void onVideo(DecoderResult frame, String streamName) {
        // The reference is held across the hand-off to the mixer and released after it returns.
        frame.incrementRef();
        mixer.onVideo(streamName, frame, streamName);
        frame.decrementRef();
    }

    public void onAudio(AudioFrame frame, String streamName) {
        // The stream name serves as both the stream id and its display name.
        mixer.onAudio(streamName, frame, streamName);
    }

    public synchronized void removeFromMixer(String streamName) {
        // Unknown names are ignored, so calling this again for a removed stream does nothing.
        if (streams.contains(streamName)) {
            log.info(streamName + ", removing from mix");
            mixer.removeOfflineStream(streamName);
            streams.remove(streamName);
        }
    }

    public MixerConfig getMixerConfig() {
        return mixerConfig;
    }

    /**
     * Returns the live counter, so callers can both read and move the simulated clock.
     */
    public AtomicLong getTime() {
        return streamTime;
    }

    /**
     * Mixes one step if the mixer is ready; otherwise only advances time a little.
     * Returns true when the caller should wait before the next step.
     */
    public boolean produceOneStep() {
        // Worked example from time 0: three not-ready calls move the clock to 15 ms, then a ready
        // call mixes at 15 and moves it to 65.
        if (!mixer.isReadyForMix()) {
            streamTime.set(streamTime.get() + MIXER_DELAY_STEP_IN_MS);
            return true;
        }
        mixIntoOneStream(streamTime.get());
        streamTime.set(streamTime.get() + MIXER_STEP_IN_MS);
        return false;
    }

    /**
     * Only clears the flag; the loop exits after it finishes its current step and any sleep.
     */
    public void stopThread() {
        running.set(false);
    }

    /** Whether the mixer shut down: it mixes no more. */
    public boolean isShutDown() {
        return mixer.isClosed();
    }

    @Override
    public void run() {
        running.set(true);
        // A ready mixer is driven with no sleep, so simulated time runs as fast as mixing allows.
        // Only not-ready steps wait 100 ms of real time.
        while (running.get()) {
            boolean isSleepRequired = produceOneStep();
            if (isSleepRequired) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        }
    }
}
