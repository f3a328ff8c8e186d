/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A media stream of an agent, with its components and the remote ufrag. */
public class IceMediaStream {
    private final Agent parentAgent;
    private final String name;
    private final List<Component> components = new CopyOnWriteArrayList<>();
    private volatile String remoteUfrag;

    protected IceMediaStream(Agent parentAgent, String name) {
        this.parentAgent = parentAgent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Agent getParentAgent() {
        return parentAgent;
    }

    public List<Component> getComponents() {
        return components;
    }

    protected void addComponent(Component component) {
        components.add(component);
    }

    public String getRemoteUfrag() {
        return remoteUfrag;
    }

    public void setRemoteUfrag(String remoteUfrag) {
        this.remoteUfrag = remoteUfrag;
    }

    void free() {
        components.forEach(Component::free);
        components.clear();
    }
}
