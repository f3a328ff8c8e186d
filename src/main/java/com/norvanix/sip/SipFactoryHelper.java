/*
 * Holds the address, header and message factories for one agent, made from the JAIN-SIP SipFactory
 * singleton, together with its login and local port. It builds the agent's SIP URI from the login
 * and the machine's local IP. The port-less and ported getters both go through createAgentUri.
 */
package com.norvanix.sip;

import com.norvanix.sdk.softphone.SoftphoneFactory;

import java.text.ParseException;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * The SIP factories of one agent, and the URIs it is known by.
 */
public class SipFactoryHelper {
    private final String login;
    private final int localPort;
    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;

    public SipFactoryHelper(String login, int localPort) throws PeerUnavailableException {
        this.login = login;
        this.localPort = localPort;
        // The shared SipFactory makes new factory instances; a missing SIP implementation throws
        // PeerUnavailableException.
        SipFactory factory = SipFactory.getInstance();
        this.addressFactory = factory.createAddressFactory();
        this.headerFactory = factory.createHeaderFactory();
        this.messageFactory = factory.createMessageFactory();
    }

    public AddressFactory getAddressFactory() {
        return addressFactory;
    }

    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    public MessageFactory getMessageFactory() {
        return messageFactory;
    }

    /** {@code sip:<login>@<local ip>:<port>}. */
    public SipURI createAgentUri(int port) {
        try {
            SipURI uri = addressFactory.createSipURI(login, SoftphoneFactory.getLocalIp().getHostAddress());
            // Zero or a negative port leaves the port out, which is how getAgentUriWithoutPort
            // gets its URI.
            if (port > 0) {
                uri.setPort(port);
            }
            return uri;
        } catch (ParseException e) {
            // A login the factory can't parse becomes an unchecked exception naming the login.
            throw new IllegalArgumentException("Bad SIP login " + login, e);
        }
    }

    public SipURI getAgentUriWithoutPort() {
        return createAgentUri(0);
    }

    public SipURI getAgentUriWithPort() {
        return createAgentUri(localPort);
    }
}
