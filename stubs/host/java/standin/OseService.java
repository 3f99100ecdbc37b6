/*
 * Stands in for the OSE server (richlifeApp under ose): the XML interfaces the app calls after
 * login, each with the Basic authorization of the account's AAS login ("account:token"; ILog
 * comes with the CAB form "userid:token"), 401 without it. Common settings (queryComCnfg,
 * setComCnfg) are answered with the app's StrangerResult, the black list (getBlackList,
 * setBlackList) in the form BlackListDataXml reads; the notification parameters (IMSGSetting) and
 * the traffic log (ILog) are checked and acknowledged. The broadcast tips policy (IXMPPMgt
 * queryConfig, setConfig) is the common setting rejectFeed. The do-not-disturb rules (IRichMsgMgt
 * queryUserServiceInfo, notifyModUserServiceInfo: service 100006, property filter_rule) are
 * queried, added and modified in the services document of xmlServiceInfo, and answered with
 * <retCode> and, in <retInfo>, the services document escaped, each rule as <property ... id ="N">
 * with its settings and updatetime. Settings, rules and black list are kept per account
 * (StandinAccounts.Account).
 */
package standin;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.evberia.woyou.logic.model.StrangerResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class OseService implements HttpHandler {

    /** setBlackList: add the names. */
    static final String OPR_ADD = "1";

    /** setBlackList: remove the names. */
    static final String OPR_REMOVE = "3";

    /** IRichMsgMgt: the do-not-disturb service and its rule property. */
    static final String SVC_UNDISTURB = "100006";
    static final String FILTER_RULE = "filter_rule";

    /** rejectFeed: the account gets tips of its friends' broadcasts (what it has until it sets 1). */
    static final String RECEIVE_FEED_TIPS = "0";

    private final StandinAccounts accounts;

    /** The id of the next do-not-disturb rule added. */
    private int nextRuleId = 1;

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
        case "richlifeApp/openIntf/IXMPPMgt/queryConfig":
        case "richlifeApp/openIntf/IXMPPMgt/setConfig":
            reply = request == null ? null : config(account, request);
            break;
        case "richlifeApp/openIntf/IRichMsgMgt/queryUserServiceInfo":
        case "richlifeApp/openIntf/IRichMsgMgt/notifyModUserServiceInfo":
            reply = request == null ? null : serviceInfo(account, request);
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
            StandinHttpServer.replyStatus(exchange, 404);
            return;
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

    /**
     * The account's rejectFeed (0, tips of friends' broadcasts, until it sets 1), after setting
     * it when the request carries one (setConfig); its account must be the login's.
     */
    private String config(StandinAccounts.Account account, Element request) {
        if (!account.getName().equals(text(request, "account"))) {
            return result(1);
        }
        String rejectFeed = text(request, "rejectFeed");
        synchronized (account) {
            if (rejectFeed != null) {
                account.commonSettings.put("rejectFeed", rejectFeed);
            }
            rejectFeed = account.commonSettings.getOrDefault("rejectFeed", RECEIVE_FEED_TIPS);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><resultCode>0</resultCode><resultDesc>success"
                + "</resultDesc><rejectFeed>" + escape(rejectFeed) + "</rejectFeed></result>";
    }

    /**
     * Runs the do-not-disturb action of the services document (query, add, modify) for the
     * login's account (strSCCUserName, its system id); retInfo is the rules after it.
     */
    private synchronized String serviceInfo(StandinAccounts.Account account, Element request) {
        Element services = StandinHttpServer.xml(String.valueOf(text(request, "xmlServiceInfo")));
        NodeList properties = services == null ? null : services.getElementsByTagName("property");
        if (properties == null || properties.getLength() == 0 || !account.getUserId().equals(text(request, "strSCCUserName"))
                || !SVC_UNDISTURB.equals(text(services, "svcId"))) {
            return serviceResult("1", "");
        }
        Element property = (Element) properties.item(0);
        String action = text(services, "action");
        synchronized (account) {
            Map<String, String> rule;
            if ("add".equals(action)) {
                rule = new LinkedHashMap<String, String>();
                account.filterRules.put(String.valueOf(nextRuleId++), rule);
            } else if ("modify".equals(action)) {
                rule = account.filterRules.get(property.getAttribute("id"));
                if (rule == null) {
                    return serviceResult("1", "");
                }
            } else if ("query".equals(action)) {
                rule = null;
            } else {
                return serviceResult("1", "");
            }
            if (rule != null) {
                for (Node child = property.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        rule.put(child.getNodeName(), child.getTextContent());
                    }
                }
                rule.put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
            StringBuilder info = new StringBuilder("<services><serviceItem><svcId>" + SVC_UNDISTURB + "</svcId>");
            for (Map.Entry<String, Map<String, String>> each : account.filterRules.entrySet()) {
                info.append("<property name=\"" + FILTER_RULE + "\" id =\"").append(each.getKey()).append("\">");
                for (Map.Entry<String, String> setting : each.getValue().entrySet()) {
                    info.append('<').append(setting.getKey()).append('>').append(escape(setting.getValue()))
                            .append("</").append(setting.getKey()).append('>');
                }
                info.append("</property>");
            }
            return serviceResult("0", info.append("</serviceItem></services>").toString());
        }
    }

    /** A reply of IRichMsgMgt: the retCode, and the retInfo document escaped. */
    private static String serviceResult(String retCode, String retInfo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><retCode>" + retCode + "</retCode><retInfo>"
                + escape(retInfo) + "</retInfo></root>";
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

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
