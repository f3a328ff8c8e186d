package com.norvanix.ice;

import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.KeepAliveStrategy;

/**
 * A media stream of the server's ICE agent, whose components own STUN sockets.
 */
public class IceMediaStream extends org.ice4j.ice.IceMediaStream {
    public IceMediaStream(Agent parentAgent, String name) {
        super(parentAgent, name);
    }

    /** Makes the next component of the stream, with its STUN socket on the port, and registers it. */
    public Component createComponent(KeepAliveStrategy keepAliveStrategy, int port, MediaClient mediaClient,
                                     Transport transport) throws IOException {
        Component component;
        try {
            // Component ids start at 1 and follow the current count, so the first component is 1.
            component = new Component(getComponents().size() + 1, this, keepAliveStrategy, port, mediaClient, transport);
        } catch (IOException | IllegalArgumentException e) {
            // IO and argument errors pass through as they are, and anything else is wrapped in an
            // IOException that names the port.
            throw e;
        } catch (Exception e) {
            throw new IOException("Can not create component on port " + port, e);
        }
        // Registered only after the constructor succeeded.
        addComponent(component);
        return component;
    }
}
