package com.norvanix.media.rtp;

import java.util.List;

/**
 * The packets of one compound RTCP packet, with its length in bytes.
 */
public class ChannelMessage {
    private final List<RtcpPacket> packets;
    private int length;

    /**
     * The list is held as given, not copied.
     */
    public ChannelMessage(List<RtcpPacket> packets) {
        this.packets = packets;
    }

    public List<RtcpPacket> getPackets() {
        return packets;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "RTCP " + packets;
    }
}
