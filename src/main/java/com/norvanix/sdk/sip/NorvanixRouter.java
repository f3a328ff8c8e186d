package com.norvanix.sdk.sip;

import gov.nist.javax.sip.stack.DefaultRouter;

import javax.sip.SipStack;

/**
 * The router the SIP stack loads by class name: the stack's default routing, with the transport the
 * server's SIP providers use for TCP.
 */
public class NorvanixRouter extends DefaultRouter {
    /**
     * JAIN SIP builds its router by reflection with exactly this constructor signature.
     */
    public NorvanixRouter(SipStack sipStack, String outboundProxy) {
        super(sipStack, outboundProxy);
    }

    /**
     * The same "TCP" on every call.
     */
    public static String getTCPTransport() {
        return "TCP";
    }
}
