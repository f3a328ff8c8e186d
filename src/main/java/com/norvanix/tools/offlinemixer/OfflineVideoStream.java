/*
 * Video buffer for offline mixing that returns the chunks due at a timestamp, and otherwise
 * repeats the last chunk it returned. It holds an extra frame reference on that last chunk and
 * drops the old one whenever newer chunks are returned, so the repeated frame keeps a reference
 * between polls. A stopped stream yields an empty list, which still goes through audio-level
 * marking and debug output.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixing.stream.BaseVideoStream;
import com.norvanix.media.mixing.stream.MixerStream;
import com.norvanix.media.mixing.stream.VideoChunk;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;

public class OfflineVideoStream extends BaseVideoStream {

    public OfflineVideoStream(MixerClock clock, String id, MixerStream stream, Object lock, MixerConfig config) {
        super(clock, 0l, id, stream, lock, config);
    }

    @Override
    public ArrayList<VideoChunk> poll(long timestamp) {
        synchronized (lock) {
            ArrayList<VideoChunk> result = new ArrayList<VideoChunk>();

            if (running) {
                if (buffer.isEmpty()) {
                    addLastReturnedChunk(result);
                } else {
                    if (poll(result, timestamp)) {
                        if (lastReturnedChunk != null) {
                            lastReturnedChunk.frame.decrementRef();
                        }
                        // The newest of the returned chunks becomes the one to repeat.
                        lastReturnedChunk = result.get(result.size() - 1);
                        lastReturnedChunk.frame.incrementRef();
                    } else {
                        addLastReturnedChunk(result);
                    }
                }
            }

            markOutputWithAudioLevel(result);
            outputDebugInfo(result);

            return result;
        }
    }
}
