package com.norvanix.cdn.routing;

import com.norvanix.cdn.node.CDNNodeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes new streams to the transcoders that take new streams, in turn. A stream keeps its transcoder
 * while it asks again within the idle period and the transcoder still takes new streams.
 */
public class TranscodersForNewConnections {
    private final long idlePeriodMillis;
    /**
     * Insertion order keeps the turn order stable, and a transcoder that reports again keeps its
     * place.
     */
    private final Map<String, CDNNodeState> transcoders = new LinkedHashMap<>();
    private final Map<String, Assignment> assignments = new HashMap<>();
    private int next;

    public TranscodersForNewConnections(long idlePeriodMillis) {
        this.idlePeriodMillis = idlePeriodMillis;
    }

    public synchronized void onTranscoderState(String transcoderIp, CDNNodeState state) {
        transcoders.put(transcoderIp, state);
    }

    /**
     * @return the transcoder for the stream
     * @throws Exception when no transcoder takes new streams
     */
    public synchronized String getNext(String streamName) throws Exception {
        long now = System.currentTimeMillis();
        Assignment assignment = assignments.get(streamName);
        // A stream stays put only if it asked within the idle period and its transcoder still
        // takes new streams. An unknown transcoder reads as null and fails the check.
        if (assignment != null && now - assignment.lastRequest <= idlePeriodMillis
                && transcoders.get(assignment.transcoderIp) == CDNNodeState.NEW_STREAMS_ALLOWED) {
            // Each hit renews the idle window, so a stream that asks steadily keeps its
            // transcoder.
            assignment.lastRequest = now;
            return assignment.transcoderIp;
        }
        List<String> allowed = new ArrayList<>();
        for (Map.Entry<String, CDNNodeState> entry : transcoders.entrySet()) {
            if (entry.getValue() == CDNNodeState.NEW_STREAMS_ALLOWED) {
                allowed.add(entry.getKey());
            }
        }
        if (allowed.isEmpty()) {
            // The stream's old assignment goes too, so nothing sticky is left after the failure.
            assignments.remove(streamName);
            throw new Exception("No transcoder available for stream " + streamName);
        }
        // With allowed [a, b, c] and next at 4, this picks b and leaves next at 5.
        String transcoderIp = allowed.get(next++ % allowed.size());
        assignments.put(streamName, new Assignment(transcoderIp, now));
        return transcoderIp;
    }

    private static final class Assignment {
        private final String transcoderIp;
        private long lastRequest;

        private Assignment(String transcoderIp, long lastRequest) {
            this.transcoderIp = transcoderIp;
            this.lastRequest = lastRequest;
        }
    }
}
