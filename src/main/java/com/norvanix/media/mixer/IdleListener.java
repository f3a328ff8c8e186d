package com.norvanix.media.mixer;

/**
 * What a mixer's owner does when the mixer is idle.
 */
public interface IdleListener extends F {
}
