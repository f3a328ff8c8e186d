package com.norvanix.media.stream;

/**
 * The direction attribute of an m-line, as the SDP writes it.
 */
public enum MediaStreamDirection {
    /**
     * The constant names are the SDP attribute names, so valueOf maps an attribute name directly.
     */
    sendrecv, sendonly, recvonly, inactive
}
