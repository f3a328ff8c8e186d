/*
 * Listening SRT socket that waits for peers on the native handle bound at construction.
 */
package com.norvanix.srt;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetSrtSocket extends SrtSocket {
    private static final Logger logger3 = LoggerFactory.getLogger("TargetSrtSocket");

    static {
        try {
            System.loadLibrary("srt_wrapper");
        } catch (Throwable t) {
            logger3.error("Can not load lib: srt_wrapper", t);
        }
    }

    public TargetSrtSocket(InetSocketAddress address) {
        super(address);
    }

    public boolean acceptConnection() {
        // Both accept methods call the same native accept and return its boolean result unchanged.
        return accept(handle);
    }

    public boolean acceptPendingConnection() {
        return accept(handle);
    }

    private native boolean accept(long handle);
}
