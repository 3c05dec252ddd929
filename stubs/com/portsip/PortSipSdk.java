// Stand-in for the PortSip SIP SDK (com.portsip), which is not served here. No SIP traffic leaves the
// process: the SDKs registered in this process form one small switch. A call to a registered user rings
// there (onInviteIncoming); a call to a user not registered yet waits for that user's registration until
// it times out (408). Answering, rejecting, hanging up and hold raise the matching events on the other
// side; every event is raised on the main looper. A licence key is never approved here (setLicenseKey
// answers an error); there is no media, so mute and speaker only keep their state.
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortSipSdk {

    static final int ECoreErrorNone = 0;
    static final int ECoreNotInitialized = -60001;
    static final int ECoreUserInfoMissing = -60002;
    static final int ECoreNotRegistered = -60003;
    static final int ECoreSessionNotFound = -60004;
    static final int ECoreLicenseKeyInvalid = -60005;

    static final long INVITE_TIMEOUT_MS = 60 * 1000;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, PortSipSdk> REGISTERED = new HashMap<String, PortSipSdk>();
    private static final List<Call> CALLS = new ArrayList<Call>();
    private static long nextSessionId = 1;

    private static final class Call {
        final PortSipSdk caller;
        final long callerSession;
        final String calleeName;
        final Map<String, String> headers;
        PortSipSdk callee;
        long calleeSession = -1;
        boolean answered;
        boolean held;

        Call(PortSipSdk caller, long callerSession, String calleeName, Map<String, String> headers) {
            this.caller = caller;
            this.callerSession = callerSession;
            this.calleeName = calleeName;
            this.headers = headers;
        }
    }

    private OnPortSIPEvent listener;
    private Context context;
    private boolean initialized;
    private String userName;
    private String displayName;
    private String sipServer;
    private boolean registered;
    private final List<Integer> audioCodecs = new ArrayList<Integer>();
    private final Map<String, String> extensionHeaders = new LinkedHashMap<String, String>();
    private boolean microphoneMuted;
    private boolean loudspeakerOn;
    private int keepAliveSeconds;

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public void CreateCallManager(Context context) {
        this.context = context;
    }

    public void DeleteCallManager() {
        unRegisterServer();
        context = null;
        initialized = false;
    }

    public int initialize(int transport, int logLevel, String logFilePath, int maxLines, String agent,
                          int audioDeviceLayer, int videoDeviceLayer) {
        if (context == null) {
            return ECoreNotInitialized;
        }
        initialized = true;
        return ECoreErrorNone;
    }

    public int setLicenseKey(String key) {
        return ECoreLicenseKeyInvalid;
    }

    public void setKeepAliveTime(int seconds) {
        keepAliveSeconds = seconds;
    }

    public int setUser(String userName, String displayName, String authName, String password, String localIp,
                       int localSipPort, String userDomain, String sipServer, int sipServerPort,
                       String stunServer, int stunServerPort, String outboundServer, int outboundServerPort) {
        if (!initialized) {
            return ECoreNotInitialized;
        }
        if (userName == null || userName.length() == 0 || password == null || password.length() == 0
                || sipServer == null || sipServer.length() == 0) {
            return ECoreUserInfoMissing;
        }
        this.userName = userName;
        this.displayName = displayName;
        this.sipServer = sipServer;
        return ECoreErrorNone;
    }

    /**
     * Registration exists only in this process's REGISTERED table, and expires and retryTimes are
     * ignored; the real SDK sends REGISTER to the SIP server given in setUser. A later SDK
     * registering the same user name takes the name over, and the older one is marked
     * unregistered, so its success event is dropped if it has not run yet.
     */
    public int registerServer(int expires, int retryTimes) {
        if (!initialized || userName == null) {
            return ECoreUserInfoMissing;
        }
        synchronized (CALLS) {
            PortSipSdk previous = REGISTERED.put(userName, this);
            if (previous != null && previous != this) {
                previous.registered = false;
            }
            registered = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!registered) {
                    return;
                }
                listener.onRegisterSuccess("200 OK", 200);
                synchronized (CALLS) {
                    for (Call call : new ArrayList<Call>(CALLS)) {
                        if (call.callee == null && call.calleeName.equals(userName)) {
                            ring(call, PortSipSdk.this);
                        }
                    }
                }
            }
        });
        return ECoreErrorNone;
    }

    public void unRegisterServer() {
        synchronized (CALLS) {
            if (userName != null && REGISTERED.get(userName) == this) {
                REGISTERED.remove(userName);
            }
            registered = false;
        }
    }

    public void clearAudioCodec() {
        audioCodecs.clear();
    }

    public void addAudioCodec(int codec) {
        audioCodecs.add(codec);
    }

    public boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    /**
     * The VAD, echo cancellation, noise suppression, gain control and comfort noise settings do
     * nothing here; the real SDK applies them to call audio.
     */
    public void enableVAD(boolean enable) {
    }

    public void enableAEC(int mode) {
    }

    public void enableANS(int mode) {
    }

    public void enableAGC(int mode) {
    }

    public void enableCNG(boolean enable) {
    }

    public void addExtensionHeader(String name, String value) {
        extensionHeaders.put(name, value);
    }

    /**
     * No INVITE is sent. The callee address is cut to its user part (sip:100@host gives 100) and
     * looked up among users registered in this process. sendSdp and videoCall are ignored.
     */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!registered) {
            return ECoreNotRegistered;
        }
        final Call call;
        synchronized (CALLS) {
            call = new Call(this, nextSessionId++, userPart(callee), new LinkedHashMap<String, String>(extensionHeaders));
            CALLS.add(call);
        }
        extensionHeaders.clear();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInviteTrying(call.callerSession);
                synchronized (CALLS) {
                    PortSipSdk target = REGISTERED.get(call.calleeName);
                    if (target != null && CALLS.contains(call)) {
                        ring(call, target);
                    }
                }
            }
        });
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CALLS) {
                    if (call.answered || !CALLS.remove(call)) {
                        return;
                    }
                }
                call.caller.listener.onInviteFailure(call.callerSession, "Request Timeout", 408);
                if (call.callee != null) {
                    call.callee.listener.onInviteClosed(call.calleeSession);
                }
            }
        }, INVITE_TIMEOUT_MS);
        return call.callerSession;
    }

    private static void ring(final Call call, final PortSipSdk target) {
        call.callee = target;
        call.calleeSession = nextSessionId++;
        final PortSipSdk caller = call.caller;
        post(new Runnable() {
            @Override
            public void run() {
                target.listener.onInviteIncoming(call.calleeSession, caller.displayName, caller.uri(),
                        target.displayName, target.uri(), "PCMU", "", true, false);
                caller.listener.onInviteRinging(call.callerSession, "Ringing", 180);
            }
        });
    }

    /**
     * Only the rung callee can answer, and only once. Both sides are always told PCMU audio and no
     * video, because no media is negotiated here.
     */
    public int answerCall(long sessionId, boolean videoCall) {
        final Call call;
        synchronized (CALLS) {
            call = find(sessionId);
            if (call == null || call.callee != this || call.answered) {
                return ECoreSessionNotFound;
            }
            call.answered = true;
        }
        final PortSipSdk caller = call.caller;
        post(new Runnable() {
            @Override
            public void run() {
                caller.listener.onInviteAnswered(call.callerSession, caller.displayName, caller.uri(),
                        call.callee.displayName, call.callee.uri(), "PCMU", "", true, false);
                caller.listener.onInviteConnected(call.callerSession);
                call.callee.listener.onInviteConnected(call.calleeSession);
            }
        });
        return ECoreErrorNone;
    }

    /**
     * The caller gets the given code with a fixed reason text, for example 603 gives Decline. No
     * SIP response is sent.
     */
    public int rejectCall(long sessionId, final int code) {
        final Call call;
        synchronized (CALLS) {
            call = find(sessionId);
            if (call == null || call.callee != this || call.answered) {
                return ECoreSessionNotFound;
            }
            CALLS.remove(call);
        }
        post(new Runnable() {
            @Override
            public void run() {
                call.caller.listener.onInviteFailure(call.callerSession, reason(code), code);
            }
        });
        return ECoreErrorNone;
    }

    public int hangUp(long sessionId) {
        final Call call;
        synchronized (CALLS) {
            call = find(sessionId);
            if (call == null) {
                return ECoreSessionNotFound;
            }
            CALLS.remove(call);
        }
        if (!call.answered && call.callee == this) {
            post(new Runnable() {
                @Override
                public void run() {
                    call.caller.listener.onInviteFailure(call.callerSession, reason(486), 486);
                }
            });
            return ECoreErrorNone;
        }
        final PortSipSdk other = call.caller == this ? call.callee : call.caller;
        final long otherSession = call.caller == this ? call.calleeSession : call.callerSession;
        if (other != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    other.listener.onInviteClosed(otherSession);
                }
            });
        }
        return ECoreErrorNone;
    }

    public int hold(long sessionId) {
        return setHold(sessionId, true);
    }

    public int unHold(long sessionId) {
        return setHold(sessionId, false);
    }

    private int setHold(long sessionId, final boolean hold) {
        final Call call;
        synchronized (CALLS) {
            call = find(sessionId);
            if (call == null || !call.answered || call.held == hold) {
                return ECoreSessionNotFound;
            }
            call.held = hold;
        }
        final PortSipSdk other = call.caller == this ? call.callee : call.caller;
        final long otherSession = call.caller == this ? call.calleeSession : call.callerSession;
        post(new Runnable() {
            @Override
            public void run() {
                if (hold) {
                    other.listener.onRemoteHold(otherSession);
                } else {
                    other.listener.onRemoteUnHold(otherSession, "PCMU", "", true, false);
                }
            }
        });
        return ECoreErrorNone;
    }

    /**
     * Only the flag is stored; no microphone is touched here.
     */
    public int muteMicrophone(boolean mute) {
        microphoneMuted = mute;
        return ECoreErrorNone;
    }

    /**
     * This only checks that the session exists here; no audio or video is muted.
     */
    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        synchronized (CALLS) {
            return find(sessionId) == null ? ECoreSessionNotFound : ECoreErrorNone;
        }
    }

    /**
     * Only the flag is stored; no audio route changes here.
     */
    public int setLoudspeakerStatus(boolean enable) {
        loudspeakerOn = enable;
        return ECoreErrorNone;
    }

    private Call find(long sessionId) {
        for (Call call : CALLS) {
            if ((call.caller == this && call.callerSession == sessionId)
                    || (call.callee == this && call.calleeSession == sessionId)) {
                return call;
            }
        }
        return null;
    }

    private String uri() {
        return "sip:" + userName + "@" + sipServer;
    }

    private static String userPart(String address) {
        String user = address.startsWith("sip:") ? address.substring(4) : address;
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    private static String reason(int code) {
        switch (code) {
            case 486:
                return "Busy Here";
            case 603:
                return "Decline";
            default:
                return "Call Rejected";
        }
    }

    private static void post(Runnable event) {
        HANDLER.post(event);
    }
}
