package com.norvanix.media.output.hls;

import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HLS writer's files: segments, parts and playlists go to the stream's folder, or are kept in memory
 * when {@code hls_store_segment_in_memory} is on.
 */
public abstract class JavaHLSOutputWriter implements IFFHLSOutputWriter {
    protected final File dir;
    /** The prefix of the writer's file names. */
    protected final String name;
    /**
     * Read once per writer, so a change of the setting applies only to writers made after it.
     */
    private final boolean inMemory = Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue();
    private final Map<String, byte[]> memory = new ConcurrentHashMap<>();

    /** @param basePath the stream's folder and the prefix of its file names */
    protected JavaHLSOutputWriter(String basePath) {
        File base = new File(basePath);
        // For example, "hls/cam" gives the folder "hls" and the prefix "cam".
        this.dir = base.getParentFile();
        this.name = base.getName();
    }

    protected void store(String fileName, byte[] data) throws IOException {
        if (inMemory) {
            memory.put(fileName, data);
        } else {
            dir.mkdirs();
            Files.write(new File(dir, fileName).toPath(), data);
        }
    }

    protected void delete(String fileName) {
        // The memory entry is always removed; the file is deleted only when segments go to disk.
        memory.remove(fileName);
        if (!inMemory) {
            new File(dir, fileName).delete();
        }
    }

    @Override
    public byte[] getRawSegment(String fileName) {
        // On disk mode nothing is kept, so this returns null.
        return memory.get(fileName);
    }

    protected void clear() {
        memory.clear();
    }
}
