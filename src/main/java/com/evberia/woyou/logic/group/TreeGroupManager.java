package com.evberia.woyou.logic.group;

import android.text.TextUtils;

import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.logic.xml.TreeGroupData;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.xml.parser.XmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 树状群（组织架构群）的HTTP请求，发往OSE服务器的开放接口。
 * <p>
 * 请求体是 &lt;root&gt;，每个发送参数一个子元素，元素名就是参数名（按名字排序）；
 * 值为String[]时每项一个同名元素，跳过空项。返回的XML按动作解析为 {@link TreeGroupData}
 * 的类型：1、2 为 RootGroup，3、4 为 Result，5、6 为 TreeGroupMember。
 */
public class TreeGroupManager extends HttpManager {

    private static final String TAG = "TreeGroupManager";

    /** 按群主账号查询根节点群，参数 accounts:String[] */
    public static final int QUERY_ROOT_GROUP = 1;
    /** 查询某群的下级群，参数 account, groupId, query_relational */
    public static final int QUERY_CHILD_GROUP = 2;
    /** 申请加入树状群，参数 account, groupId, relation_id, memberNick, join_reason */
    public static final int JOIN_GROUP = 3;
    /** 发送群公告，参数 account, accounts(群id), relation_id, memberNick, notice, Announcement2sms */
    public static final int SEND_NOTICE = 4;
    /** 查询群成员（全部） */
    public static final int QUERY_ALL_MEMBER = 5;
    /** 分页查询群成员，参数 account, groupId, relation_id, page_id, page_size */
    public static final int QUERY_MEMBER = 6;

    private static final String URL_TREE_GROUP = "/richlifeApp/openIntf/ITreeGroup/";

    @Override
    public String getUrl() {
        String method = null;
        switch (getAction()) {
        case QUERY_ROOT_GROUP:
            method = "queryRootGroup";
            break;
        case QUERY_CHILD_GROUP:
            method = "queryChildGroup";
            break;
        case JOIN_GROUP:
            method = "joinGroup";
            break;
        case SEND_NOTICE:
            method = "sendAnnouncement";
            break;
        case QUERY_ALL_MEMBER:
        case QUERY_MEMBER:
            method = "queryGroupMember";
            break;
        default:
            // An unknown action gives a null url.
            return null;
        }
        // QUERY_ALL_MEMBER and QUERY_MEMBER share queryGroupMember; only the paging parameters
        // sent differ.
        return Config.getInstance().getOseSrvUrl() + URL_TREE_GROUP + method;
    }

    @Override
    public String getBody() {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<root>");
        Map<String, Object> data = getSendData();
        if (data != null) {
            // TreeMap sorts keys by String order, so uppercase sorts first: "Announcement2sms"
            // precedes "account", which precedes "groupId".
            for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(data).entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String[]) {
                    // accounts {"a","b"} gives <accounts>a</accounts><accounts>b</accounts>; null
                    // items are skipped and an empty array writes nothing.
                    for (String item : (String[]) value) {
                        if (item != null) {
                            appendElement(body, entry.getKey(), item);
                        }
                    }
                } else if (value != null) {
                    // Other values are written through String.valueOf, e.g. the number 20 as "20".
                    appendElement(body, entry.getKey(), String.valueOf(value));
                }
            }
        }
        body.append("</root>");
        Log.debug(TAG, "action " + getAction() + " body: " + body);
        return body.toString();
    }

    private static void appendElement(StringBuilder body, String name, String value) {
        body.append('<').append(name).append('>');
        // Values are escaped with htmlEncode; keys are written as they are, so each must be a
        // valid XML element name.
        body.append(TextUtils.htmlEncode(value));
        body.append("</").append(name).append('>');
    }

    @Override
    public Request.ContentType getContentType() {
        return Request.ContentType.XML;
    }

    @Override
    public List<NameValuePair> getRequestProperties() {
        List<NameValuePair> properties = new ArrayList<NameValuePair>();
        // The Authorization value is read from Config on every request.
        properties.add(new BasicNameValuePair("Authorization", Config.getInstance().getStrOseAuthReq()));
        return properties;
    }

    @Override
    public Object handleData(String data) {
        Log.debug(TAG, "action " + getAction() + " reply: " + data);
        switch (getAction()) {
        case QUERY_ROOT_GROUP:
        case QUERY_CHILD_GROUP:
            // Actions 1 and 2 share the RootGroup reply type.
            return new XmlParser(data).pullerT(TreeGroupData.RootGroup.class);
        case JOIN_GROUP:
        case SEND_NOTICE:
            return new XmlParser(data).pullerT(TreeGroupData.Result.class);
        case QUERY_ALL_MEMBER:
        case QUERY_MEMBER:
            return new XmlParser(data).pullerT(TreeGroupData.TreeGroupMember.class);
        default:
            // An unknown action yields no result.
            return null;
        }
    }
}
