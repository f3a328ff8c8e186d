package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.sdk.setting.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The settings of one mixer: those of its filter, and the folder of its layouts from the server's
 * settings.
 */
public class MixerConfig extends MixerAgentFilter {
    /**
     * Read from the server's settings each time an instance is made, so a changed setting reaches
     * only configs made after the change.
     */
    private String mixerLayoutDir = Settings.MIXER_LAYOUT_DIR.getValue();

    public MixerConfig() {
    }

    /** The filter's settings. */
    public MixerConfig(MixerAgentFilter filter) {
        try {
            // Copies each instance field declared by MixerAgentFilter itself; fields of its
            // superclasses are not copied and static fields are skipped. A null filter throws
            // NullPointerException.
            for (Field field : MixerAgentFilter.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(this, field.get(filter));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getMixerLayoutDir() {
        return mixerLayoutDir;
    }

    public void setMixerLayoutDir(String mixerLayoutDir) {
        this.mixerLayoutDir = mixerLayoutDir;
    }
}
