/*
 * Java wrapper around a native SRT socket. The constructor asks the native side for a handle bound
 * to the given address, and each later call passes that handle to its matching native method. A
 * failed library load is only logged, so the first native call then throws UnsatisfiedLinkError.
 */
package com.norvanix.srt;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SrtSocket {
    private static final Logger logger = LoggerFactory.getLogger("SrtSocket");

    static {
        try {
            System.loadLibrary("srt_wrapper");
        } catch (Throwable t) {
            logger.error("Can not load lib: srt_wrapper", t);
        }
    }

    protected static final String libraryName = "srt_wrapper";

    public static final int MAX_PAYLOAD_SIZE = 1456;

    protected final long handle;
    private final InetSocketAddress address;

    /**
     * The constructor is package-private, so only subclasses in this package can create sockets.
     */
    SrtSocket(InetSocketAddress address) {
        this.address = address;
        this.handle = create(this.address);
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOpen() {
        return isOpened(handle);
    }

    public InetSocketAddress getPeerAddress() {
        return getRemoteAddress(handle);
    }

    /**
     * Returns whatever the native read reports, with no checks on the Java side.
     */
    public int receive(byte[] buf, int offset) {
        return read(handle, buf, offset);
    }

    public int send(byte[] buf, int offset) {
        // The limit is checked against the whole array, not the bytes after offset: a 1500-byte
        // array is rejected with -1 even when the offset is 100, and the native write is skipped.
        if (buf.length > MAX_PAYLOAD_SIZE) {
            logger.error("Can not send over SRT {} bytes. Maximum: {}", buf.length, MAX_PAYLOAD_SIZE);
            return -1;
        }
        return write(handle, buf, offset);
    }

    public void close2() {
        close(handle);
    }

    public boolean isSocketClosed() {
        return isClosed(handle);
    }

    private native long create(InetSocketAddress addr);
    private native boolean isOpened(long handle);
    private native InetSocketAddress getRemoteAddress(long handle);

    private native int read(long handle, byte[] buf, int offset);
    private native int write(long handle, byte[] buf, int offset);
    private native void close(long handle);
    private native boolean isClosed(long handle);
}
