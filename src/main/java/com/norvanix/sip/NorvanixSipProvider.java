package com.norvanix.sip;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;

/**
 * A SIP provider the manager makes itself, so that it can hold several listening points on one port
 * and be pointed at another event scanner of the stack.
 */
public class NorvanixSipProvider extends SipProviderImpl {
    public NorvanixSipProvider(SipStackImpl sipStack) {
        super(sipStack);
    }

    /**
     * Replaces the scanner field inherited from SipProviderImpl, so this provider's events are
     * dispatched by the given scanner.
     */
    public void updateEventScanner(EventScanner scanner) {
        this.eventScanner = scanner;
    }
}
