/*
 * Produces one 20 ms chunk of mixed 16-bit little-endian PCM per call. The chunk starts at the
 * inherited sync time, and each input, which must be an OfflineAudioStream, gives the chunk
 * playing then. The samples are summed as ints and clipped. The sync time then moves on by the
 * chunk length, so the next call mixes the next 20 ms.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.codec.AudioFormat;
import com.norvanix.media.mixer.AVMixer;
import com.norvanix.media.mixer.MediaMixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixing.stream.AudioChunk;
import com.norvanix.media.mixing.stream.IMixerMediaStream;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Collections;
import java.util.List;

/**
 * Mixes the participants' PCM chunk by chunk on the mixer's time: each 20 ms of output is the sum of
 * what each participant plays then, clipped to 16 bits; silence when nobody plays.
 */
public class OfflineAudioMixer extends MediaMixer {
    private static final int CHUNK_MS = 20;

    private final AudioFormat format;
    private final int chunkBytes;

    public OfflineAudioMixer(MediaClient client, AVMixer mixer, MixerClock clock, MixerConfig config) {
        format = new AudioFormat(config.getAudioMixerOutputCodec(), config.getAudioMixerOutputSampleRate(),
                config.getAudioMixerOutputChannels(), null);
        // Bytes per chunk: 48000 Hz stereo gives 48000 * 20 / 1000 * 2 * 2 = 3840, which holds
        // 1920 samples.
        chunkBytes = format.getSampleRate() * CHUNK_MS / 1000 * 2 * format.getChannels();
    }

    public List<AudioSample> mixToChunk(List<IMixerMediaStream> inputs) {
        long from = getSyncTime();
        long to = from + CHUNK_MS;
        // Ints, so a sum of several 16-bit samples cannot overflow before it is clipped.
        int[] sum = new int[chunkBytes / 2];
        for (IMixerMediaStream input : inputs) {
            AudioChunk chunk = ((OfflineAudioStream) input).poll(from, to);
            if (chunk == null) {
                continue;
            }
            // a mono participant in a stereo mix plays on both channels
            int step = chunk.data.length * format.getChannels() <= chunkBytes ? format.getChannels() : 1;
            // For 3840-byte stereo output, a 1920-byte mono chunk gets step 2, so output samples 0
            // and 1 both read input bytes 0 and 1. A full stereo chunk gets step 1.
            for (int i = 0; i < sum.length; i++) {
                int at = (i / step) * 2;
                // A chunk shorter than the output adds nothing past its end.
                if (at + 1 < chunk.data.length) {
                    // Little-endian: the low byte is masked, the high byte keeps its sign, and the
                    // cast to short makes the result signed.
                    sum[i] += (short) ((chunk.data[at] & 0xff) | (chunk.data[at + 1] << 8));
                }
            }
        }
        byte[] pcm = new byte[chunkBytes];
        for (int i = 0; i < sum.length; i++) {
            int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        syncTime = to;
        return Collections.singletonList(new AudioSample(format, pcm, from, to));
    }
}
