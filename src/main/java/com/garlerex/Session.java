package com.garlerex;

/**
 * State of the one SIP call SipService handles: the PortSIP session id (-1 while there is none)
 * and whether the call is up, on hold or still ringing in.
 */
public class Session {
    private long sessionId = -1;
    private boolean sessionState = false;
    private boolean holdState = false;
    private boolean recvCallState = false;

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean state) {
        this.sessionState = state;
    }

    public void setHoldState(boolean state) {
        this.holdState = state;
    }

    public void setRecvCallState(boolean state) {
        this.recvCallState = state;
    }

    /**
     * Back to the idle state of a new Session.
     */
    public void reset() {
        sessionId = -1;
        sessionState = false;
        holdState = false;
        recvCallState = false;
    }
}
