/*
 * Routes the events of a JAIN-SIP stack to agents kept in a concurrent map keyed by SIP URI.
 * Incoming requests are matched by their Request-URI only. Responses, timeouts and ended
 * transactions are matched through the request of their transaction, first by its Request-URI and
 * then by its Contact URI. Events without a matching agent are dropped, I/O errors are only logged
 * and dialog ends are ignored.
 */
package com.norvanix.sip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The listener of the shared SIP providers: hands each event to the agent registered under its URI,
 * the Request-URI of a request, or the Contact of the request a response or timeout belongs to.
 */
public class SipAgentRegistry implements SipListener {
    private static final Logger log = LoggerFactory.getLogger("SipAgentRegistry");

    /**
     * Lookups use the URIs' equals and hashCode, so a key must equal, as the stack compares them,
     * the URI the event carries.
     */
    private final Map<URI, SipUserAgent> agents = new ConcurrentHashMap<>();

    /**
     * Replaces any agent already registered under an equal URI.
     */
    public void put(URI uri, SipUserAgent agent) {
        agents.put(uri, agent);
    }

    public void remove(URI uri) {
        agents.remove(uri);
    }

    public SipUserAgent get(URI uri) {
        return agents.get(uri);
    }

    /**
     * Tries the Request-URI first, then the URI of the Contact header; a null request, a missing
     * Contact or no match gives null.
     */
    private SipUserAgent byRequest(Request request) {
        if (request == null) {
            return null;
        }
        SipUserAgent agent = agents.get(request.getRequestURI());
        if (agent == null) {
            ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
            agent = contact == null ? null : agents.get(contact.getAddress().getURI());
        }
        return agent;
    }

    private SipUserAgent byTransaction(Transaction transaction) {
        return transaction == null ? null : byRequest(transaction.getRequest());
    }

    @Override
    public void processRequest(RequestEvent event) {
        // Unlike byRequest, no Contact fallback is tried here.
        SipUserAgent agent = agents.get(event.getRequest().getRequestURI());
        if (agent != null) {
            agent.processRequest(event);
        } else {
            log.warn("No agent for {}", event.getRequest().getRequestURI());
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        SipUserAgent agent = byTransaction(event.getClientTransaction());
        if (agent != null) {
            agent.processResponse(event);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction client = event.getClientTransaction();
        // A timeout carries either a client or a server transaction; the client one is preferred
        // when present.
        SipUserAgent agent = byTransaction(client != null ? client : event.getServerTransaction());
        if (agent != null) {
            agent.processTimeout(event);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        log.warn("IO exception with {}:{}", event.getHost(), event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
        // Picks the transaction of whichever side ended.
        Transaction transaction = event.isServerTransaction() ? event.getServerTransaction() : event.getClientTransaction();
        SipUserAgent agent = byTransaction(transaction);
        if (agent != null) {
            agent.processTransactionTerminated(event);
        }
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
