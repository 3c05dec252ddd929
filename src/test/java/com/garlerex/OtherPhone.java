/*
 * A second SIP client, run in the test process as the other party of a call. The constructor sends
 * every SDK event to a dynamic proxy that records the callback's name in heard. For
 * onInviteIncoming the proxy also keeps the first argument as the session. The constructor then
 * registers with AppUtility.Sip_server and waits for onRegisterSuccess. rings waits for an invite,
 * answer answers the last invite kept, and off deletes the call manager.
 */
package com.garlerex;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The other party's phone on the SIP switch: registered as that user, it keeps the events it hears and answers when asked. */
public class OtherPhone {

    public final PortSipSdk sdk = new PortSipSdk();
    /**
     * A thread-safe list, so events can be added while waitFor is reading it.
     */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Holds -1 until an invite arrives, so answering before then passes -1 as the session.
     */
    private volatile long incoming = -1;

    public OtherPhone(String sipUser, String password) {
        sdk.setOnPortSIPEvent((OnPortSIPEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OnPortSIPEvent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onInviteIncoming")) {
                        // The first argument of onInviteIncoming is the session id that answerCall
                        // takes.
                        incoming = (Long) args[0];
                    }
                    heard.add(method.getName());
                    return null;
                }));
        sdk.CreateCallManager(RuntimeEnvironment.getApplication());
        sdk.initialize(0, -1, "", 1, "other phone", 0, 0);
        sdk.setUser(sipUser, sipUser, "", password, "127.0.0.1", 5070, "", AppUtility.Sip_server, 7060, "", 5060, null, 5060);
        sdk.registerServer(120, 3);
        // Blocks until registration succeeds or WAIT runs out. The result is not checked, so the
        // constructor returns either way.
        TestHost.waitFor(() -> heard.contains("onRegisterSuccess"), TestHost.WAIT);
    }

    public boolean rings(long millis) {
        return TestHost.waitFor(() -> heard.contains("onInviteIncoming"), millis);
    }

    public int answer() {
        // Returns the SDK's result code, which the call test expects to be 0.
        return sdk.answerCall(incoming, false);
    }

    public void off() {
        sdk.DeleteCallManager();
    }
}
