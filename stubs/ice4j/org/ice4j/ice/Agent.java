/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ice4j.Transport;
import org.ice4j.security.CredentialsAuthority;
import org.ice4j.stack.StunStack;

/**
 * An ICE agent: its credentials, media streams and state. Its STUN stack signs its answers with the
 * agent's password for its ufrag.
 */
public class Agent {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    protected final Map<String, IceMediaStream> mediaStreams = new LinkedHashMap<>();
    private final String localUfrag;
    private final String localPassword;
    private final StunStack stunStack;
    private volatile IceProcessingState state = IceProcessingState.WAITING;

    public Agent(String ufrag) {
        this.localUfrag = ufrag;
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        this.localPassword = password.toString();
        this.stunStack = new StunStack(ufrag);
        stunStack.getCredentialsManager().registerAuthority(new CredentialsAuthority() {
            @Override
            public byte[] getLocalKey(String username) {
                return localUfrag.equals(username) ? localPassword.getBytes(StandardCharsets.UTF_8) : null;
            }

            @Override
            public byte[] getRemoteKey(String username, String media) {
                // the agent answers checks and sends none, so it signs nothing with a remote key
                return null;
            }

            @Override
            public boolean checkLocalUserName(String username) {
                return localUfrag.equals(username);
            }
        });
    }

    public String getLocalUfrag() {
        return localUfrag;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public StunStack getStunStack() {
        return stunStack;
    }

    public IceMediaStream createMediaStream(String name) {
        IceMediaStream stream = new IceMediaStream(this, name);
        synchronized (mediaStreams) {
            mediaStreams.put(name, stream);
        }
        return stream;
    }

    public IceMediaStream getStream(String name) {
        synchronized (mediaStreams) {
            return mediaStreams.get(name);
        }
    }

    /** @return whether the state changed */
    public boolean setState(IceProcessingState newState) {
        // Fires no property change event here, unlike the ice4j agent, which notifies its
        // listeners of each new state.
        IceProcessingState old = state;
        state = newState;
        return old != newState;
    }

    /** Finds the candidates of a new component; this stand-in harvests none. */
    protected void gatherCandidates(Component component, int port, int minPort, int maxPort) {
    }

    public Component createComponent(IceMediaStream stream, Transport transport, int portBase, int minPort,
                                     int maxPort) throws IOException {
        Component component = new Component(stream.getComponents().size() + 1, stream, KeepAliveStrategy.SELECTED_ONLY);
        stream.addComponent(component);
        gatherCandidates(component, portBase, minPort, maxPort);
        return component;
    }

    public void startConnectivityEstablishment() {
        // Only sets RUNNING in this stub; ice4j also starts the connectivity checks.
        setState(IceProcessingState.RUNNING);
    }

    /**
     * Empty in this stub; ice4j starts sending keep-alives here.
     */
    public void startIceKeepAlive() {
    }

    public void free() {
        synchronized (mediaStreams) {
            mediaStreams.values().forEach(IceMediaStream::free);
            mediaStreams.clear();
        }
        setState(IceProcessingState.TERMINATED);
    }
}
