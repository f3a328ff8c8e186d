package com.norvanix.tools.offlinemixer;

import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

/**
 * The offline mixer's settings (from its YAML file): a mixer's, and whether each stream is read on a
 * thread of its own.
 */
public class OfflineMixerAgentFilter extends MixerAgentFilter {
    private boolean multithreading;

    public boolean isMultithreading() {
        return multithreading;
    }

    /**
     * False unless set; a bean setter, so the settings file can fill it.
     */
    public void setMultithreading(boolean multithreading) {
        this.multithreading = multithreading;
    }
}
