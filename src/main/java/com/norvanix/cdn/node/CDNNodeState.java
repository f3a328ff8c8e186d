package com.norvanix.cdn.node;

/**
 * What a CDN node accepts, as it tells the others.
 */
public enum CDNNodeState {
    /** The node takes new streams. */
    NEW_STREAMS_ALLOWED,
    /** The node is loaded: it serves connections to the streams it has, and takes no new stream. */
    GROUP_CONNECTIONS_ALLOWED
}
