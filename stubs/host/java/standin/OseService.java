/*
 * Stands in for the OSE server (richlifeApp under ose): the XML interfaces the app calls after
 * login, each with the Basic authorization of the account's AAS login ("account:token"; ILog
 * comes with the CAB form "userid:token"), 401 without it. Common settings (queryComCnfg,
 * setComCnfg) are answered with the app's StrangerResult, the black list (getBlackList,
 * setBlackList) in the form BlackListDataXml reads; the notification parameters (IMSGSetting) and
 * the traffic log (ILog) are checked and acknowledged. Settings and black list are kept per
 * account (StandinAccounts.Account). The tree group interface (ITreeGroup) goes to
 * TreeGroupService.
 */
package standin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.evberia.woyou.logic.model.StrangerResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class OseService implements HttpHandler {

    /** setBlackList: add the names. */
    static final String OPR_ADD = "1";

    /** setBlackList: remove the names. */
    static final String OPR_REMOVE = "3";

    private final StandinAccounts accounts;

    OseService(StandinAccounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        Element request = StandinHttpServer.xml(StandinHttpServer.body(exchange));
        String reply;
        switch (StandinHttpServer.path(exchange)) {
        case "richlifeApp/openIntf/IXMPPMgt/queryComCnfg":
            reply = request == null ? null : queryComCnfg(account, request);
            break;
        case "richlifeApp/openIntf/IXMPPMgt/setComCnfg":
            reply = request == null ? null : setComCnfg(account, request);
            break;
        case "richlifeApp/openIntf/ISubExt/getBlackList":
            reply = request == null ? null : getBlackList(account);
            break;
        case "richlifeApp/openIntf/ISubExt/setBlackList":
            reply = request == null ? null : setBlackList(account, request);
            break;
        case "richlifeApp/devapp/IMSGSetting":
            reply = request == null || !"setNotificationParam".equals(request.getTagName())
                    ? null : result(account.getUserId().equals(text(request, "userID")) ? 0 : 1);
            break;
        case "richlifeApp/devapp/ILog":
            reply = request == null || !"recordOprLogEx".equals(request.getTagName()) ? null : result(0);
            break;
        default:
            String path = StandinHttpServer.path(exchange);
            if (!path.startsWith(TreeGroupService.PATH)) {
                StandinHttpServer.replyStatus(exchange, 404);
                return;
            }
            reply = request == null ? null
                    : TreeGroupService.get().handle(account, path.substring(TreeGroupService.PATH.length()), request);
            break;
        }
        if (reply == null) {
            StandinHttpServer.replyStatus(exchange, 400);
        } else {
            StandinHttpServer.replyXml(exchange, reply);
        }
    }

    /** The settings of the names asked for that the account has set. */
    private String queryComCnfg(StandinAccounts.Account account, Element request) {
        List<StrangerResult.Setting> settings = new ArrayList<StrangerResult.Setting>();
        synchronized (account) {
            for (String name : StandinHttpServer.xmlTexts(request, "name")) {
                String value = account.commonSettings.get(name);
                if (value != null) {
                    StrangerResult.Setting setting = new StrangerResult.Setting();
                    setting.setName(name);
                    setting.setValue(value);
                    settings.add(setting);
                }
            }
        }
        return strangerResult(settings);
    }

    /** Stores each setting (name, value) of CommonSetting. */
    private String setComCnfg(StandinAccounts.Account account, Element request) {
        NodeList settings = request.getElementsByTagName("setting");
        synchronized (account) {
            for (int i = 0; i < settings.getLength(); i++) {
                Element setting = (Element) settings.item(i);
                account.commonSettings.put(text(setting, "name"), text(setting, "value"));
            }
        }
        return strangerResult(null);
    }

    /** The whole black list (the app asks from startNum -1). */
    private String getBlackList(StandinAccounts.Account account) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><blackList>"
                + "<retcode>0</retcode><retdesc>success</retdesc>");
        synchronized (account) {
            for (String name : account.blackList) {
                xml.append("<ns2:BlackList><name>").append(escape(name)).append("</name></ns2:BlackList>");
            }
        }
        return xml.append("</blackList>").toString();
    }

    /** Adds (oprType 1) or removes (3) the names of the BlackList items. */
    private String setBlackList(StandinAccounts.Account account, Element request) {
        String operation = text(request, "oprType");
        if (!OPR_ADD.equals(operation) && !OPR_REMOVE.equals(operation)) {
            return null;
        }
        NodeList items = request.getElementsByTagName("BlackList");
        synchronized (account) {
            for (int i = 0; i < items.getLength(); i++) {
                String name = text((Element) items.item(i), "name");
                if (OPR_ADD.equals(operation)) {
                    account.blackList.add(name);
                } else {
                    account.blackList.remove(name);
                }
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><retCode>0</retCode></result>";
    }

    /** A StrangerResult with resultCode 0 and the settings, written as the app reads it. */
    private static String strangerResult(List<StrangerResult.Setting> settings) {
        StrangerResult result = new StrangerResult();
        result.setResultCode(0);
        result.setSettings(settings);
        StringWriter writer = new StringWriter();
        try {
            new Persister().write(result, writer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    /** A plain result with a resultCode. */
    private static String result(int code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><resultCode>" + code + "</resultCode></result>";
    }

    /** The text of the first element under parent with this tag name, null when there is none. */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
