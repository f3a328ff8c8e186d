/*
 * Client-side SRT socket that adds an outbound connect to the shared native socket handle.
 */
package com.norvanix.srt;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceSrtSocket extends SrtSocket {
    private static final Logger logger2 = LoggerFactory.getLogger("SourceSrtSocket");

    static {
        try {
            // This load is a no-op if SrtSocket's initializer has already loaded the library in
            // the same class loader.
            System.loadLibrary("srt_wrapper");
        } catch (Throwable t) {
            logger2.error("Can not load lib: srt_wrapper", t);
        }
    }

    public SourceSrtSocket(InetSocketAddress address) {
        super(address);
    }

    public void connectTo(InetSocketAddress address) {
        // Reuses the handle created by the superclass constructor, so it acts on the native socket
        // already bound to the local address.
        connect(handle, address);
    }

    public native void connect(long handle, InetSocketAddress remoteAdress);

}
