/*
 * Keeps the SRTP transformer for a peer's media packets together with the SRTCP transformer for
 * its control packets, both fixed at construction.
 */
package com.norvanix.srtp;

/**
 * The SRTP and SRTCP transformers of one peer.
 */
public class AddressPair {
    private final SrtpTransformer srtp;
    private final SrtpTransformer srtcp;

    public AddressPair(SrtpTransformer srtp, SrtpTransformer srtcp) {
        this.srtp = srtp;
        this.srtcp = srtcp;
    }

    public SrtpTransformer getSrtp() {
        return srtp;
    }

    public SrtpTransformer getSrtcp() {
        return srtcp;
    }
}
