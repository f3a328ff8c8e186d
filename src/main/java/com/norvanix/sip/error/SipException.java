/*
 * A checked exception for SIP errors whose four constructors pass their arguments straight to
 * Exception.
 */
package com.norvanix.sip.error;

public class SipException extends Exception {
    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }

    public SipException(Throwable cause) {
        super(cause);
    }
}
