/*
 * Connects one WCS client to SIP. The constructor builds a factory helper from the client's SIP
 * login, or its id when no login is set, and its local port. createContactHeader builds and stores
 * the contact that OK answers carry. processRequest answers through the provider given to
 * setSipProvider, so that provider has to be set before requests arrive. Responses, timeouts and
 * IO errors are only logged, and terminated transactions and dialogs are ignored.
 */
package com.norvanix.sip;

import com.norvanix.sdk.client.WCSClient;

import java.text.ParseException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;

/**
 * The SIP side of one client: its contact on the provider it shares, and the requests that reach it.
 * It answers OPTIONS; any other request is not implemented here.
 */
public class SipUserAgent implements SipListener {
    private final WCSClient client;
    private final SipFactoryHelper sipFactoryHelper;
    private final Logger log;
    /**
     * Volatile, so a provider or contact set on one thread is seen by the SIP stack threads that
     * read them in processRequest.
     */
    private volatile SipProvider sipProvider;
    private volatile ContactHeader contactHeader;

    public SipUserAgent(WCSClient client) throws PeerUnavailableException {
        this.client = client;
        // A null SIP login falls back to the client's id, so a client without a login hands its id
        // to the helper as the login.
        String login = client.getClientConfig().getSipLogin() != null ? client.getClientConfig().getSipLogin()
                : client.getId();
        this.sipFactoryHelper = new SipFactoryHelper(login, client.getClientConfig().getLocalPort());
        this.log = client.getLogger("SipUserAgent");
    }

    public WCSClient getWCSClient() {
        return client;
    }

    public SipFactoryHelper getSipFactoryHelper() {
        return sipFactoryHelper;
    }

    /**
     * The agent's contact on the given port, which the agent keeps. The client's id tells it apart
     * from the other agents of its login that share the provider.
     */
    public ContactHeader createContactHeader(int port) throws ParseException {
        SipURI uri = sipFactoryHelper.createAgentUri(port);
        uri.setParameter("client", client.getId());
        // The new header replaces any earlier one, so processRequest advertises the contact built
        // for the last port passed here.
        contactHeader = sipFactoryHelper.getHeaderFactory().createContactHeader(
                sipFactoryHelper.getAddressFactory().createAddress(uri));
        return contactHeader;
    }

    public ContactHeader getContactHeader() {
        return contactHeader;
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    public void setSipProvider(SipProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        log.info("Request {} {}", request.getMethod(), request.getRequestURI());
        // OPTIONS gets 200 OK, and every other method, INVITE included, gets 501 Not Implemented.
        int status = Request.OPTIONS.equals(request.getMethod()) ? Response.OK : Response.NOT_IMPLEMENTED;
        try {
            Response response = sipFactoryHelper.getMessageFactory().createResponse(status, request);
            // Only the 200 answer carries the stored contact; the 501 has just the headers the
            // message factory copies from the request.
            if (status == Response.OK) {
                response.addHeader(contactHeader);
            }
            // Sent statelessly through the provider. If building or sending fails, the error is
            // logged and the request is left unanswered.
            sipProvider.sendResponse(response);
        } catch (ParseException | SipException e) {
            log.error("Can not answer {}", request.getMethod(), e);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        log.info("Response {}", event.getResponse().getStatusCode());
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        log.warn("Timeout {}", event.getTimeout());
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        log.warn("IO exception with {}:{}", event.getHost(), event.getPort());
    }

    /**
     * Nothing to release, because the agent keeps no state per transaction or per dialog.
     */
    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
