/*
 * Stand-in for the phone (WoYou client with its SIP stack) of another account, for the VoIP
 * calls of this device. It registers with SipRelay using the account's provisioned password,
 * answers, refuses or lets ring an incoming call as told, can dial this device's account, and
 * hangs up when told or after a set talk time. Its link (loss, delay) sets the call quality the
 * media stack reports. Events it saw are kept in order for checks.
 */
package standin.voip;

import java.util.ArrayList;
import java.util.List;

public final class SimPhone implements SipRelay.Endpoint {

    /** What the phone does when a call comes in. */
    public enum Answer { ANSWER, REFUSE, NO_ANSWER }

    static final int DEFAULT_DELAY_MS = 40;

    private final SipRelay relay;

    private final String account;

    private Answer answer = Answer.ANSWER;

    private long answerAfterMs = 3000;

    private long hangUpAfterMs = -1;

    private double lossPercent = 0;

    private int delayMs = DEFAULT_DELAY_MS;

    private SipRelay.Call current;

    private final List<String> events = new ArrayList<String>();

    SimPhone(SipRelay relay, String account) {
        this.relay = relay;
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    /** Answer (or refuse) incoming calls after ringing this long; NO_ANSWER lets them ring. */
    public synchronized SimPhone answerWith(Answer answer, long afterMs) {
        this.answer = answer;
        this.answerAfterMs = afterMs;
        return this;
    }

    /** Hang up this long after a call starts talking; negative to stay on the line. */
    public synchronized SimPhone hangUpAfter(long ms) {
        this.hangUpAfterMs = ms;
        return this;
    }

    /** The phone's network: packet loss in percent and one-way delay. */
    public synchronized SimPhone link(double lossPercent, int delayMs) {
        this.lossPercent = lossPercent;
        this.delayMs = delayMs;
        return this;
    }

    synchronized double getLossPercent() {
        return lossPercent;
    }

    synchronized int getDelayMs() {
        return delayMs;
    }

    /** SIP login with the account's provisioned password; returns the relay's answer (0 = ok). */
    public int register() {
        int result = relay.register(this, account, relay.password(account));
        event("register " + result);
        return result;
    }

    public void unregister() {
        relay.unregister(this, account);
        event("unregister");
    }

    /** Calls another account, registering first as the client does before it dials. */
    public synchronized void dial(String to) {
        if (!relay.isRegistered(account)) {
            register();
        }
        current = relay.invite(this, account, to);
        event("dial " + to);
    }

    /** Picks up the ringing call. */
    public synchronized void answer() {
        if (current != null && current.callee == this) {
            relay.answer(current);
            event("answer");
        }
    }

    /** Rejects the ringing call with 486 Busy Here. */
    public synchronized void refuse() {
        if (current != null && current.getState() != SipRelay.Call.State.TALKING) {
            relay.hangUp(current, this, SipRelay.BUSY_HERE);
            current = null;
            event("refuse");
        }
    }

    /** Ends the call: BYE when talking, CANCEL when still calling out. */
    public synchronized void hangUp() {
        if (current != null) {
            relay.hangUp(current, this, 0);
            current = null;
            event("hangup");
        }
    }

    public synchronized SipRelay.Call getCurrentCall() {
        return current;
    }

    /** What the phone saw, oldest first: "invite from A", "ringing", "talking", "closed 487 cancel"... */
    public synchronized List<String> events() {
        return new ArrayList<String>(events);
    }

    @Override
    public void onInvite(final SipRelay.Call call) {
        final Answer mode;
        final long after;
        synchronized (this) {
            current = call;
            mode = answer;
            after = answerAfterMs;
            event("invite from " + call.getFrom());
        }
        relay.ringing(call);
        if (mode == Answer.NO_ANSWER) {
            return;
        }
        relay.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (SimPhone.this) {
                    if (current != call || call.getState() != SipRelay.Call.State.RINGING) {
                        return;
                    }
                }
                if (mode == Answer.ANSWER) {
                    answer();
                } else {
                    refuse();
                }
            }
        }, after);
    }

    @Override
    public void onRinging(SipRelay.Call call) {
        event("ringing " + call.getTo());
    }

    @Override
    public void onTalking(final SipRelay.Call call) {
        long after;
        synchronized (this) {
            event("talking");
            after = hangUpAfterMs;
        }
        if (after >= 0) {
            relay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (SimPhone.this) {
                        if (current == call) {
                            hangUp();
                        }
                    }
                }
            }, after);
        }
    }

    @Override
    public synchronized void onClosed(SipRelay.Call call, int rspcode, String reason) {
        if (current == call) {
            current = null;
        }
        event("closed " + rspcode + " " + reason);
    }

    private synchronized void event(String e) {
        events.add(e);
    }
}
