/*
 * Stand-in for the native FAST VoIP stack (libus.so and its SipStack, Reg, Call, Media and Sub
 * service components) behind dorranex.UniSwitch. It answers the commands FastVoIPImpl sends,
 * by component GUID and command id, with the reply XML FastVoIPUtils reads (<ret>, <id>,
 * <session-id>, <handle>, <volume>...), and raises the notifications FastVoIPNotifyReceive
 * handles through UniSwitch.executeCallback, only for the (component, id) pairs subscribed.
 * Registrations and calls go through SipRelay, the stand-in SIP server.
 */
package standin.voip;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.evberia.woyou.WoYouApp;

import dorranex.UniSwitch;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FastStack implements SipRelay.Endpoint {

    static final String SYS = "{79A93AC2-47E8-4985-A75B-7EC4C79C0FD0}";
    static final String SIP = "{3F765D68-5BE7-4BF1-A413-A02AF614461B}";
    static final String REG = "{8836E13D-A307-43DF-8C88-B7783DC728BF}";
    static final String CALL = "{C45D3E81-2382-4C22-9BC6-4BDDBEF110CB}";
    static final String MEDIA = "{9738FC28-424D-4a18-BA87-FCB19C629A14}";
    static final String SUB = "{C560987C-AD84-40B7-8D17-84583CC090ED}";

    /** The component each service library holds. */
    private static final Map<String, String> LIBRARIES = new HashMap<String, String>();
    static {
        LIBRARIES.put("libSipStackService.so", SIP);
        LIBRARIES.put("libSubService.so", SUB);
        LIBRARIES.put("libRegService.so", REG);
        LIBRARIES.put("libMediaService.so", MEDIA);
        LIBRARIES.put("libCallService.so", CALL);
    }

    /** Seconds between two network quality reports of a talking call. */
    static final long QUALITY_PERIOD_MS = 5000;

    private static final String FAIL = "<result><ret>-1</ret></result>";

    private boolean frameInit = false;
    private final Set<String> components = new HashSet<String>();
    private final Set<String> subscriptions = new HashSet<String>();

    // SIP stack
    private boolean sipStarted = false;
    private boolean sipConfigured = false;
    private String password;
    private String domain;

    // registration
    private int nextRegId = 1;
    private int regId = -1;
    private String account;

    // calls
    private int nextCallId = 1;
    private int nextSessionId = 101;
    private final Map<Integer, LocalCall> calls = new HashMap<Integer, LocalCall>();

    // media
    private boolean micMuted = false;
    private int micVolume = 5;
    private int nextHandle = 1;
    private final Map<Integer, String> playing = new HashMap<Integer, String>();

    private Handler handler;

    /** A call as this stack numbers it. */
    private static final class LocalCall {
        final int callId;
        final int sessionId;
        final SipRelay.Call call;
        final boolean incoming;
        Runnable qualityReport;

        LocalCall(int callId, int sessionId, SipRelay.Call call, boolean incoming) {
            this.callId = callId;
            this.sessionId = sessionId;
            this.call = call;
            this.incoming = incoming;
        }
    }

    synchronized int initializeFrame() {
        frameInit = true;
        return 0;
    }

    synchronized void uninitializeFrame() {
        closeAll();
        components.clear();
        subscriptions.clear();
        sipStarted = false;
        sipConfigured = false;
        frameInit = false;
    }

    synchronized int loadComponent(String path) {
        String guid = LIBRARIES.get(new File(path).getName());
        if (!frameInit || guid == null) {
            return -1;
        }
        components.add(guid);
        return 0;
    }

    synchronized int unloadComponent(String guid) {
        if (!components.remove(guid)) {
            return -1;
        }
        if (CALL.equals(guid)) {
            closeAll();
        }
        return 0;
    }

    synchronized int subNotify(String guid, int ntfId) {
        if (!frameInit) {
            return -1;
        }
        subscriptions.add(guid + "#" + ntfId);
        return 0;
    }

    synchronized int unSubNotify(String guid, int ntfId) {
        return subscriptions.remove(guid + "#" + ntfId) ? 0 : -1;
    }

    synchronized String executeCommand(String guid, int cmd, String xml) {
        if (!frameInit || !(SYS.equals(guid) || components.contains(guid))) {
            return FAIL;
        }
        String doc = xml == null ? "" : xml;
        if (SYS.equals(guid)) {
            return system(cmd, doc);
        } else if (SIP.equals(guid)) {
            return sip(cmd, doc);
        } else if (REG.equals(guid)) {
            return reg(cmd, doc);
        } else if (CALL.equals(guid)) {
            return call(cmd, doc);
        } else if (MEDIA.equals(guid)) {
            return media(cmd, doc);
        }
        return FAIL;
    }

    private String system(int cmd, String doc) {
        switch (cmd) {
        case 65536: // system setting: the work directory
            String workDir = text(doc, "work-dir");
            if (workDir == null) {
                return FAIL;
            }
            new File(workDir).mkdirs();
            return ok();
        case 65537: // system shutdown
            closeAll();
            return ok();
        case 65540: // log switch
            String path = text(doc, "path");
            if (path != null) {
                new File(path).mkdirs();
            }
            return ok();
        default:
            return FAIL;
        }
    }

    private String sip(int cmd, String doc) {
        switch (cmd) {
        case 1: // start the SIP stack
            sipStarted = true;
            sipConfigured = false;
            return ok();
        case 2: // SIP configuration
            if (!sipStarted || text(doc, "user-uri") == null) {
                return FAIL;
            }
            password = text(doc, "password");
            domain = text(doc, "proxy-domain");
            sipConfigured = true;
            return ok();
        default:
            return FAIL;
        }
    }

    private String reg(int cmd, String doc) {
        if (cmd == 3 && "refresh-register".equals(rootTag(doc))) {
            int id = number(doc, "reg-id", -1);
            if (id != regId || account == null) {
                return FAIL;
            }
            int code = SipRelay.get().register(this, account, password);
            notifyLater(REG, 4098, regXml(id, code == 0 ? 0 : 1, code, code == 0 ? "registered" : "unregistered",
                    "refresh"));
            return ok();
        }
        switch (cmd) {
        case 3: { // REGISTER
            String aor = text(doc, "aor");
            String user = user(aor);
            if (!sipConfigured || user == null) {
                return FAIL;
            }
            if (account != null) {
                SipRelay.get().unregister(this, account);
            }
            final int id = nextRegId++;
            regId = id;
            account = user;
            int code = SipRelay.get().register(this, user, password);
            if (code != 0) {
                account = null;
            }
            notifyLater(REG, 4096, regXml(id, code == 0 ? 0 : 1, code, code == 0 ? "registered" : "unregistered",
                    "register"));
            return "<reg><ret>0</ret><id>" + id + "</id></reg>";
        }
        case 4: { // unREGISTER
            int id = number(doc, "id", -1);
            if (id != regId) {
                return FAIL;
            }
            if (account != null) {
                SipRelay.get().unregister(this, account);
            }
            account = null;
            regId = -1;
            notifyLater(REG, 4097, regXml(id, 0, 0, "unregistered", "unregister"));
            return ok();
        }
        default:
            return FAIL;
        }
    }

    private String call(int cmd, String doc) {
        switch (cmd) {
        case 1: // call configuration
            return ok();
        case 2: { // new call
            String to = user(text(doc, "to"));
            if (account == null || to == null) {
                return FAIL;
            }
            int callId = nextCallId++;
            int sessionId = nextSessionId++;
            SipRelay.Call relayCall = SipRelay.get().invite(this, account, to);
            calls.put(callId, new LocalCall(callId, sessionId, relayCall, false));
            return "<call><ret>0</ret><id>" + callId + "</id><session-id>" + sessionId + "</session-id></call>";
        }
        case 3: { // answer
            LocalCall c = calls.get(number(doc, "id", -1));
            if (c == null || !c.incoming || c.call.getState() == SipRelay.Call.State.TALKING) {
                return FAIL;
            }
            SipRelay.get().answer(c.call);
            return ok();
        }
        case 4: { // close: CANCEL, BYE, or rejection with the given code
            LocalCall c = calls.remove(number(doc, "id", -1));
            if (c == null) {
                return FAIL;
            }
            stopQuality(c);
            SipRelay.get().hangUp(c.call, this, number(doc, "code", 0));
            return ok();
        }
        case 34: { // remote number
            LocalCall c = calls.get(number(doc, "id", -1));
            if (c == null) {
                return FAIL;
            }
            String remote = c.incoming ? c.call.getFrom() : c.call.getTo();
            return "<call><ret>0</ret><remote-number>" + remote + "</remote-number></call>";
        }
        case 38: { // call state
            LocalCall c = calls.get(number(doc, "id", -1));
            if (c == null) {
                return FAIL;
            }
            return "<call><ret>0</ret><state>" + c.call.getState().name().toLowerCase(Locale.ROOT) + "</state></call>";
        }
        default: // hold, retrieve and the rest are not offered by this stack
            return FAIL;
        }
    }

    private String media(int cmd, String doc) {
        AudioManager audio = (AudioManager) WoYouApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        switch (cmd) {
        case 1: // media configuration
            return ok();
        case 2: { // audio capabilities: the playback devices
            StringBuilder sb = new StringBuilder("<audio-caps><device><playback-list>");
            AudioDeviceInfo[] outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < outputs.length; i++) {
                sb.append("<playback><index>").append(i).append("</index><name>")
                        .append(escape(String.valueOf(outputs[i].getProductName()))).append("</name></playback>");
            }
            return sb.append("</playback-list></device></audio-caps>").toString();
        }
        case 4: { // audio capabilities, or mute of one call
            String dvi = text(doc, "dvi");
            if (dvi != null) {
                micMuted = Boolean.parseBoolean(dvi);
            }
            return ok();
        }
        case 15: // speaker volume
            return "<media><ret>0</ret><volume>" + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                    + "</volume></media>";
        case 16:
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, number(doc, "volume", 0), 0);
            return ok();
        case 17: // microphone volume
            return "<media><ret>0</ret><volume>" + micVolume + "</volume></media>";
        case 18:
            micVolume = number(doc, "volume", micVolume);
            return ok();
        case 40: { // play a file
            String file = text(doc, "filename");
            if (file == null || !new File(file).isFile()) {
                return FAIL;
            }
            int handle = nextHandle++;
            playing.put(handle, file);
            return "<media><ret>0</ret><handle>" + handle + "</handle></media>";
        }
        case 41: // stop a file
            return playing.remove(number(doc, "handle", -1)) != null ? ok() : FAIL;
        default:
            return FAIL;
        }
    }

    boolean isMicMuted() {
        return micMuted;
    }

    // SipRelay.Endpoint: called on the main looper

    @Override
    public synchronized void onInvite(SipRelay.Call call) {
        int callId = nextCallId++;
        int sessionId = nextSessionId++;
        calls.put(callId, new LocalCall(callId, sessionId, call, true));
        notifyNow(CALL, 4102, "<alerting><id>" + callId + "</id><session-id>" + sessionId
                + "</session-id><remote-number>" + call.getFrom() + "</remote-number></alerting>");
        SipRelay.get().ringing(call);
    }

    @Override
    public synchronized void onRinging(SipRelay.Call call) {
        LocalCall c = find(call);
        if (c != null) {
            notifyNow(CALL, 4098, "<call-result><id>" + c.callId + "</id><remote-uri>sip:" + call.getTo() + "@"
                    + domain + "</remote-uri><with-sdp>0</with-sdp></call-result>");
        }
    }

    @Override
    public synchronized void onTalking(SipRelay.Call call) {
        final LocalCall c = find(call);
        if (c == null) {
            return;
        }
        notifyNow(CALL, 4104, "<talking><id>" + c.callId + "</id><session-id>" + c.sessionId
                + "</session-id></talking>");
        c.qualityReport = new Runnable() {
            @Override
            public void run() {
                synchronized (FastStack.this) {
                    if (c.qualityReport != this) {
                        return;
                    }
                    float mos = SipRelay.get().mos(c.call);
                    notifyNow(MEDIA, 4169, String.format(Locale.ROOT,
                            "<media-result><session-id>%d</session-id><send><mos>%.2f</mos></send></media-result>",
                            c.sessionId, mos));
                    SipRelay.get().postDelayed(this, QUALITY_PERIOD_MS);
                }
            }
        };
        SipRelay.get().postDelayed(c.qualityReport, QUALITY_PERIOD_MS);
    }

    @Override
    public synchronized void onClosed(SipRelay.Call call, int rspcode, String reason) {
        LocalCall c = find(call);
        if (c == null) {
            return;
        }
        calls.remove(c.callId);
        stopQuality(c);
        notifyNow(CALL, 4105, "<call-result><id>" + c.callId + "</id><reason>" + reason + "</reason><rspcode>"
                + rspcode + "</rspcode></call-result>");
    }

    private LocalCall find(SipRelay.Call call) {
        for (LocalCall c : calls.values()) {
            if (c.call == call) {
                return c;
            }
        }
        return null;
    }

    private void stopQuality(LocalCall c) {
        c.qualityReport = null;
    }

    private void closeAll() {
        for (LocalCall c : calls.values()) {
            stopQuality(c);
            SipRelay.get().hangUp(c.call, this, 0);
        }
        calls.clear();
        playing.clear();
        if (account != null) {
            SipRelay.get().unregister(this, account);
            account = null;
        }
        regId = -1;
    }

    private static String regXml(int id, int result, int errorcode, String state, String event) {
        return "<reg><id>" + id + "</id><result>" + result + "</result><errorcode>" + errorcode + "</errorcode><state>"
                + state + "</state><event>" + event + "</event><retry-after>0</retry-after></reg>";
    }

    /** Raises a notification from a stack thread: after the command that caused it returned. */
    private void notifyLater(final String guid, final int ntfId, final String xml) {
        if (subscriptions.contains(guid + "#" + ntfId)) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    UniSwitch.getInstance().executeCallback(guid, ntfId, xml);
                }
            });
        }
    }

    private void notifyNow(String guid, int ntfId, String xml) {
        if (subscriptions.contains(guid + "#" + ntfId)) {
            UniSwitch.getInstance().executeCallback(guid, ntfId, xml);
        }
    }

    private Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static String ok() {
        return "<result><ret>0</ret></result>";
    }

    /** The user part of "sip:user@domain". */
    private static String user(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = u.indexOf('@');
        return at > 0 ? u.substring(0, at) : null;
    }

    private static final Pattern ROOT = Pattern.compile("<([A-Za-z][\\w-]*)");

    /** Name of the document element (the first tag that is not a prolog or comment). */
    private static String rootTag(String xml) {
        Matcher m = ROOT.matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Text of the first element with this tag, or null. */
    private static String text(String xml, String tag) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL)
                .matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static int number(String doc, String tag, int dflt) {
        String t = text(doc, tag);
        try {
            return t == null ? dflt : Integer.parseInt(t.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
