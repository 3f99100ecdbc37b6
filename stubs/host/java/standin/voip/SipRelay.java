/*
 * Stand-in for the SIP server behind the FAST VoIP stack (Config.voipaddr) and for the phones of
 * the other accounts. It keeps the accounts the server knows (provisioned with their IMS password
 * by the account stand-ins), their registrations, and the calls between them, and routes INVITE,
 * 180 Ringing, 200 OK, CANCEL, BYE and rejections between the registered endpoints: this device's
 * stack (FastStack) and simulated phones (SimPhone). Every event is delivered on the main looper,
 * as the native stack's threads would hand them over, so Robolectric's clock drives the timers.
 */
package standin.voip;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SipRelay {

    /** SIP answers the relay gives. */
    public static final int NOT_FOUND = 404;
    public static final int UNAUTHORIZED = 401;
    public static final int REQUEST_TIMEOUT = 408;
    public static final int TEMPORARILY_UNAVAILABLE = 480;
    public static final int BUSY_HERE = 486;
    public static final int REQUEST_TERMINATED = 487;

    /** An unanswered INVITE times out after this long. */
    static final long RING_TIMEOUT_MS = 60000;

    /** A SIP user agent registered with the relay. Called on the main looper. */
    interface Endpoint {
        /** An INVITE for this endpoint. */
        void onInvite(Call call);

        /** The callee of this endpoint's call is ringing (180). */
        void onRinging(Call call);

        /** The call is answered (200 OK), on both ends. */
        void onTalking(Call call);

        /** The other end (or the relay) ended the call with this SIP code; 0 for BYE. */
        void onClosed(Call call, int rspcode, String reason);
    }

    /** One call between two accounts. */
    public static final class Call {
        public enum State { INVITING, RINGING, TALKING, CLOSED }

        final Endpoint caller;
        final String from;
        final String to;
        Endpoint callee;
        volatile State state = State.INVITING;

        Call(Endpoint caller, String from, String to) {
            this.caller = caller;
            this.from = from;
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public State getState() {
            return state;
        }
    }

    private static SipRelay instance;

    private final Map<String, String> passwords = new HashMap<String, String>();

    private final Map<String, Endpoint> registrations = new HashMap<String, Endpoint>();

    private final Map<String, SimPhone> phones = new HashMap<String, SimPhone>();

    private final List<Call> calls = new ArrayList<Call>();

    private Handler handler;

    private SipRelay() {
    }

    public static synchronized SipRelay get() {
        if (instance == null) {
            instance = new SipRelay();
        }
        return instance;
    }

    /** Forgets every account, registration, phone and call (between tests). */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Makes an account known to the SIP server with the password its REGISTER must carry (the
     * IMS password the AAS login hands out).
     */
    public synchronized void provision(String account, String password) {
        passwords.put(account, password);
    }

    /** The simulated phone of another account, made on first use. */
    public synchronized SimPhone phone(String account) {
        SimPhone phone = phones.get(account);
        if (phone == null) {
            phone = new SimPhone(this, account);
            phones.put(account, phone);
        }
        return phone;
    }

    public synchronized boolean isRegistered(String account) {
        return registrations.containsKey(account);
    }

    /** The calls not yet closed, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<Call>(calls);
    }

    synchronized String password(String account) {
        return passwords.get(account);
    }

    /**
     * REGISTER: 0 when accepted, 404 for an account the server does not know, 401 for a wrong
     * password. A new registration of the account replaces the old one.
     */
    synchronized int register(Endpoint endpoint, String account, String password) {
        if (!passwords.containsKey(account)) {
            return NOT_FOUND;
        }
        if (!passwords.get(account).equals(password)) {
            return UNAUTHORIZED;
        }
        registrations.put(account, endpoint);
        return 0;
    }

    synchronized void unregister(Endpoint endpoint, String account) {
        if (registrations.get(account) == endpoint) {
            registrations.remove(account);
        }
    }

    /**
     * INVITE from one account to another. The callee is looked up when the INVITE arrives: an
     * unknown account gets 404, one not registered 480, one already in a call 486.
     */
    synchronized Call invite(Endpoint caller, String from, String to) {
        final Call call = new Call(caller, from, to);
        calls.add(call);
        post(new Runnable() {
            @Override
            public void run() {
                route(call);
            }
        });
        return call;
    }

    private void route(final Call call) {
        Endpoint callee;
        int reject = 0;
        synchronized (this) {
            if (call.state != Call.State.INVITING) {
                return;
            }
            callee = registrations.get(call.to);
            if (!passwords.containsKey(call.to)) {
                reject = NOT_FOUND;
            } else if (callee == null) {
                reject = TEMPORARILY_UNAVAILABLE;
            } else if (isBusy(call.to, call)) {
                reject = BUSY_HERE;
            } else {
                call.callee = callee;
            }
        }
        if (reject != 0) {
            end(call, call.caller, reject, "rejected");
            return;
        }
        callee.onInvite(call);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (call.state == Call.State.INVITING || call.state == Call.State.RINGING) {
                    // The INVITE transaction times out: the caller hears 408, the callee's
                    // ringing is cancelled.
                    end(call, call.callee, REQUEST_TERMINATED, "timeout");
                    end(call, call.caller, REQUEST_TIMEOUT, "timeout");
                }
            }
        }, RING_TIMEOUT_MS);
    }

    private boolean isBusy(String account, Call except) {
        for (Call c : calls) {
            if (c != except && c.state != Call.State.CLOSED && c.callee != null
                    && (account.equals(c.from) || account.equals(c.to))) {
                return true;
            }
        }
        return false;
    }

    /** 180 Ringing from the callee. */
    void ringing(final Call call) {
        synchronized (this) {
            if (call.state != Call.State.INVITING) {
                return;
            }
            call.state = Call.State.RINGING;
        }
        post(new Runnable() {
            @Override
            public void run() {
                call.caller.onRinging(call);
            }
        });
    }

    /** 200 OK from the callee: both ends talk. */
    void answer(final Call call) {
        synchronized (this) {
            if (call.state != Call.State.RINGING && call.state != Call.State.INVITING) {
                return;
            }
            call.state = Call.State.TALKING;
        }
        post(new Runnable() {
            @Override
            public void run() {
                call.caller.onTalking(call);
                call.callee.onTalking(call);
            }
        });
    }

    /**
     * One end ends the call: BYE while talking (the other end gets 0), CANCEL from the caller
     * before an answer (the callee gets 487), a rejection from the callee before an answer (the
     * caller gets the callee's code, 486 when none is given).
     */
    void hangUp(Call call, Endpoint by, int code) {
        Endpoint other;
        int rspcode;
        String reason;
        synchronized (this) {
            if (call.state == Call.State.CLOSED) {
                return;
            }
            boolean byCaller = by == call.caller;
            other = byCaller ? call.callee : call.caller;
            if (call.state == Call.State.TALKING) {
                rspcode = 0;
                reason = "bye";
            } else if (byCaller) {
                rspcode = REQUEST_TERMINATED;
                reason = "cancel";
            } else {
                rspcode = code != 0 ? code : BUSY_HERE;
                reason = "rejected";
            }
            call.state = Call.State.CLOSED;
            calls.remove(call);
        }
        // Only the other end hears of it here: the end that hung up gets no onClosed, whereas in
        // SIP its BYE is answered with 200 and a cancelled INVITE with 487.
        if (other != null) {
            deliverClose(call, other, rspcode, reason);
        }
    }

    private void end(Call call, Endpoint to, int rspcode, String reason) {
        synchronized (this) {
            call.state = Call.State.CLOSED;
            calls.remove(call);
        }
        if (to != null) {
            deliverClose(call, to, rspcode, reason);
        }
    }

    private void deliverClose(final Call call, final Endpoint to, final int rspcode, final String reason) {
        post(new Runnable() {
            @Override
            public void run() {
                to.onClosed(call, rspcode, reason);
            }
        });
    }

    /**
     * Speech quality of the call as a MOS (1 to 4.5), from the simulated phone's link by the
     * ITU-T G.107 E-model for G.711: delay impairment Id and packet-loss impairment Ie-eff.
     */
    float mos(Call call) {
        double lossPercent = 0;
        int delayMs = SimPhone.DEFAULT_DELAY_MS;
        for (Endpoint e : new Endpoint[] { call.caller, call.callee }) {
            if (e instanceof SimPhone) {
                lossPercent = ((SimPhone) e).getLossPercent();
                delayMs = ((SimPhone) e).getDelayMs();
            }
        }
        double id = 0.024 * delayMs + (delayMs > 177.3 ? 0.11 * (delayMs - 177.3) : 0);
        double ieEff = 95 * lossPercent / (lossPercent + 4.3);
        double r = Math.max(0, Math.min(100, 93.2 - id - ieEff));
        return (float) (1 + 0.035 * r + 7e-6 * r * (r - 60) * (100 - r));
    }

    void post(Runnable r) {
        handler().post(r);
    }

    void postDelayed(Runnable r, long delayMs) {
        handler().postDelayed(r, delayMs);
    }

    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
