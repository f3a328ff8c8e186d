/*
 * Copies a stream's name, media session id, provider, media type, SDP, size and status to a
 * transfer object and back, using the same keys in both directions. For these fields the two
 * methods undo each other. The status travels as its enum constant name and is parsed back with
 * valueOf, which throws IllegalArgumentException for an unknown name. No other fields of a stream
 * are carried.
 */
package com.norvanix.util;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

/**
 * Turns a stream into the values of a client event, and back.
 */
public final class StreamConverter {
    private StreamConverter() {
    }

    public static TransferObject toTransferObject(Stream stream) {
        return new TransferObject()
                .put("name", stream.getName())
                .put("mediaSessionId", stream.getMediaSessionId())
                .put("mediaProvider", stream.getMediaProvider())
                .put("mediaType", stream.getMediaType())
                .put("sdp", stream.getSdp())
                .put("width", stream.getWidth())
                .put("height", stream.getHeight())
                .put("status", stream.getStatus().name());
    }

    public static Stream toStream(TransferObject object) {
        Stream stream = new Stream();
        stream.setName(object.getString("name"));
        stream.setMediaSessionId(object.getString("mediaSessionId"));
        stream.setMediaProvider(object.getString("mediaProvider"));
        stream.setMediaType(object.getString("mediaType"));
        stream.setSdp(object.getString("sdp"));
        stream.setWidth(object.getInteger("width"));
        stream.setHeight(object.getInteger("height"));
        stream.setStatus(StreamStatus.valueOf(object.getString("status")));
        return stream;
    }
}
