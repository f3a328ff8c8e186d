package com.norvanix.tools.offlinemixer;

import com.norvanix.media.C.H;
import com.norvanix.media.N.A.G;
import com.norvanix.media.N.D_2;
import com.norvanix.media.N.MediaMixer;
import com.norvanix.media.codec.N;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixing.stream.AudioChunk;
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

    private final N format;
    private final int chunkBytes;

    public OfflineAudioMixer(MediaClient client, D_2 mixer, MixerClock clock, MixerConfig config) {
        format = new N(config.getAudioMixerOutputCodec(), config.getAudioMixerOutputSampleRate(),
                config.getAudioMixerOutputChannels(), null);
        chunkBytes = format.getSampleRate() * CHUNK_MS / 1000 * 2 * format.getChannels();
    }

    public List<H> mixToChunk(List<G> inputs) {
        long from = getSyncTime();
        long to = from + CHUNK_MS;
        int[] sum = new int[chunkBytes / 2];
        for (G input : inputs) {
            AudioChunk chunk = ((OfflineAudioStream) input).poll(from, to);
            if (chunk == null) {
                continue;
            }
            // a mono participant in a stereo mix plays on both channels
            int step = chunk.data.length * format.getChannels() <= chunkBytes ? format.getChannels() : 1;
            for (int i = 0; i < sum.length; i++) {
                int at = (i / step) * 2;
                if (at + 1 < chunk.data.length) {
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
        return Collections.singletonList(new H(format, pcm, from, to));
    }
}
