package com.norvanix.sdk.client;

/**
 * How a client connects: its SIP login and, for a trunk, the fixed local SIP port (0 for none).
 */
public class ClientConfig {
    /**
     * Null until set.
     */
    private String sipLogin;
    /**
     * 0 means no fixed port, and 0 is also what an unset int holds.
     */
    private int localPort;

    public String getSipLogin() {
        return sipLogin;
    }

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }
}
