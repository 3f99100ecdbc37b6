/*
 * Stands in for the OSE server's tree (organisation) group interface, richlifeApp/openIntf/ITreeGroup
 * (OseService hands it those paths): the organisation's tree of groups, each with its
 * administrator and the notices sent to it. Each is a group of type tree of the IM stand-in
 * (ImGroupComponent), which keeps its members, the administrator as owner. The app posts a <root>
 * with one element per parameter (TreeGroupManager) and reads the replies as TreeGroupData:
 * - queryRootGroup (accounts*: the administrators whose top groups are asked for; none: all top
 *   groups) and queryChildGroup (groupId, query_relational 0: the groups right below it):
 *   <rootGroup> with retcode and a groupInfo per group (groupId, groupName, groupdesc, adminnick,
 *   ownerId = the administrator's user id, grouprelationId = the path of ids "/top/.../id/", so a
 *   group's holds its ancestors', ifHasSon 1/0, fatherId, empty for a top group, membernumer);
 * - joinGroup (account, groupId, memberNick, join_reason): <result>, retcode 0 when the account
 *   joins at once (it is in a group above: the members get 4135), APPLIED when its request waits
 *   for the administrator (4105), who accepts or declines it as for any group;
 * - queryGroupMember (groupId, page_id from 1, page_size): <treeGroupMember> with the page of
 *   members, each a gpMemItem (memberId = account; memberconfig_affiliation, then memberconfig_nick);
 * - sendAnnouncement (account, accounts = the group's id, memberNick, notice, Announcement2sms):
 *   <result>; only the group's administrator, or that of a group above it, may send. The notice
 *   reaches the members as a group message of type headline (from GROUPJID/SENDER, fgnick the
 *   sender's nick), and with Announcement2sms 1 the members offline get it by SMS at the phone
 *   number bound to their account (smsSentTo).
 * A test sets up the tree as the organisation's administrator does, with addGroup, and sends a
 * notice as the administrator's client does, with sendNotice.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class TreeGroupService {

    /** The paths under the OSE server that come here. */
    static final String PATH = "richlifeApp/openIntf/ITreeGroup/";

    /** joinGroup: the application waits for the administrator. */
    static final int APPLIED = 209020005;

    /** There is no such group. */
    static final int NO_GROUP = 209020001;

    /** The account may not do this (send a notice to a group it does not administer). */
    static final int NOT_ALLOWED = 209020003;

    private static final TreeGroupService INSTANCE = new TreeGroupService();

    /** One group of the tree. */
    private static final class Node {
        final String id;
        final String name;
        final String desc;
        final Node parent;
        final String relationId;
        final String admin;
        final List<Node> children = new ArrayList<Node>();
        /** The notices sent to the group, oldest first. */
        final List<String> notices = new ArrayList<String>();

        Node(String id, String name, String desc, Node parent, String admin) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.parent = parent;
            this.admin = admin;
            relationId = (parent == null ? "/" : parent.relationId) + id + "/";
        }
    }

    /** The groups by id, in the order they were made. */
    private final Map<String, Node> groups = new LinkedHashMap<String, Node>();

    /** The texts sent by SMS, by phone number. */
    private final Map<String, List<String>> sms = new LinkedHashMap<String, List<String>>();

    private TreeGroupService() {
    }

    public static TreeGroupService get() {
        return INSTANCE;
    }

    /**
     * Adds a group below the parent (null: a top group of the organisation) with the account admin
     * as its administrator and the members in it, as the organisation's administrator sets up its
     * tree; returns the group's id.
     */
    public synchronized String addGroup(String parentId, String name, String desc, String admin, String... members) {
        Node parent = parentId == null ? null : groups.get(parentId);
        Node node = new Node(ImServer.get().createGroup(admin, "tree", name, members), name, desc, parent, admin);
        if (parent != null) {
            parent.children.add(node);
        }
        groups.put(node.id, node);
        return node.id;
    }

    /** The texts sent by SMS to this phone number, oldest first. */
    public synchronized List<String> smsSentTo(String number) {
        List<String> texts = sms.get(StandinAccounts.address(number));
        return texts == null ? new ArrayList<String>() : new ArrayList<String>(texts);
    }

    /** The reply to the request for this method (the path below PATH), null for a bad request. */
    synchronized String handle(StandinAccounts.Account account, String method, Element request) {
        switch (method) {
        case "queryRootGroup":
            return roots(StandinHttpServer.xmlTexts(request, "accounts"));
        case "queryChildGroup":
            Node group = groups.get(text(request, "groupId"));
            return !"0".equals(text(request, "query_relational")) ? null
                    : group == null ? result("rootGroup", NO_GROUP) : groupList(group.children);
        case "queryGroupMember":
            return members(text(request, "groupId"), text(request, "page_id"), text(request, "page_size"));
        case "joinGroup":
            return !account.getName().equals(text(request, "account")) ? null
                    : join(account.getName(), groups.get(text(request, "groupId")), text(request, "memberNick"),
                            text(request, "join_reason"));
        case "sendAnnouncement":
            return !account.getName().equals(text(request, "account")) ? null
                    : result("result", sendNotice(account.getName(), text(request, "accounts"),
                            text(request, "memberNick"), text(request, "notice"),
                            "1".equals(text(request, "Announcement2sms"))));
        default:
            return null;
        }
    }

    /**
     * The account joins at once when it is a member of a group above (the app then asks it no
     * reason), else its application waits for the administrator.
     */
    private String join(String account, Node group, String nick, String reason) {
        if (group == null) {
            return result("result", NO_GROUP);
        }
        boolean admitted = false;
        for (Node above = group.parent; above != null; above = above.parent) {
            admitted |= members(above).containsKey(account);
        }
        try {
            ImServer.get().groups().treeJoin(group.id, account, nick == null ? account : nick, reason, admitted);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result("result", admitted ? 0 : APPLIED);
    }

    /**
     * Sends the notice of the group's administrator, or of one above it, with the sender's nick,
     * to the group's members, as the sender's client does; by SMS too to those offline when bySms.
     *
     * @return the retcode, 0 when sent
     */
    public synchronized int sendNotice(String sender, String groupId, String nick, String text, boolean bySms) {
        Node group = groups.get(groupId);
        Node managed = group;
        while (managed != null && !managed.admin.equals(sender)) {
            managed = managed.parent;
        }
        if (managed == null) {
            return group == null ? NO_GROUP : NOT_ALLOWED;
        }
        group.notices.add(text);
        for (String offline : ImServer.get().groups().notice(groupId, sender, nick, text)) {
            StandinAccounts.Account member = StandinAccounts.get().find(offline);
            if (bySms && member != null && member.mobile != null) {
                sms.computeIfAbsent(member.mobile, number -> new ArrayList<String>()).add(text);
            }
        }
        return 0;
    }

    /** The top groups, of the administrators named (account or user id) or all. */
    private String roots(List<String> admins) {
        List<Node> roots = new ArrayList<Node>();
        for (Node node : groups.values()) {
            StandinAccounts.Account admin = StandinAccounts.get().find(node.admin);
            if (node.parent == null && (admins.isEmpty() || admins.contains(node.admin)
                    || admin != null && admins.contains(admin.getUserId()))) {
                roots.add(node);
            }
        }
        return groupList(roots);
    }

    private String groupList(List<Node> nodes) {
        StringBuilder xml = open("rootGroup", 0);
        for (Node node : nodes) {
            StandinAccounts.Account admin = StandinAccounts.get().find(node.admin);
            xml.append("<groupInfo>");
            element(xml, "groupId", node.id);
            element(xml, "groupName", node.name);
            element(xml, "groupdesc", node.desc);
            element(xml, "adminnick", members(node).get(node.admin).nick);
            element(xml, "ownerId", admin == null ? node.admin : admin.getUserId());
            element(xml, "grouprelationId", node.relationId);
            element(xml, "ifHasSon", node.children.isEmpty() ? "0" : "1");
            element(xml, "fatherId", node.parent == null ? "" : node.parent.id);
            element(xml, "membernumer", String.valueOf(members(node).size()));
            xml.append("</groupInfo>");
        }
        return xml.append("</rootGroup>").toString();
    }

    /** The page of the group's members, pages counted from 1. */
    private String members(String groupId, String pageId, String pageSize) {
        Node group = groups.get(groupId);
        if (group == null) {
            return result("treeGroupMember", NO_GROUP);
        }
        int size;
        int from;
        try {
            size = Integer.parseInt(pageSize);
            from = (Integer.parseInt(pageId) - 1) * size;
        } catch (NumberFormatException e) {
            return null;
        }
        Map<String, ImGroupComponent.Member> members = members(group);
        List<String> accounts = new ArrayList<String>(members.keySet());
        StringBuilder xml = open("treeGroupMember", 0).append("<groupList>");
        for (String member : accounts.subList(Math.min(Math.max(from, 0), accounts.size()),
                Math.min(Math.max(from + size, 0), accounts.size()))) {
            xml.append("<gpMemItem>");
            element(xml, "memberId", member);
            item(xml, "memberconfig_affiliation", members.get(member).affiliation);
            item(xml, "memberconfig_nick", members.get(member).nick);
            xml.append("</gpMemItem>");
        }
        return xml.append("</groupList></treeGroupMember>").toString();
    }

    private static Map<String, ImGroupComponent.Member> members(Node group) {
        return ImServer.get().groups().members(group.id);
    }

    private static void item(StringBuilder xml, String name, String value) {
        xml.append("<memberInfoItem>");
        element(xml, "memberInfoItemName", name);
        element(xml, "gpMemInfoItemVal", value);
        xml.append("</memberInfoItem>");
    }

    private static StringBuilder open(String root, int retcode) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root).append("><retcode>")
                .append(retcode).append("</retcode><retdesc>").append(retcode == 0 ? "success" : "failed")
                .append("</retdesc>");
    }

    /** A reply with only its retcode. */
    private static String result(String root, int retcode) {
        return open(root, retcode).append("</").append(root).append('>').toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(value == null ? "" : OseService.escape(value))
                .append("</").append(name).append('>');
    }

    private static String text(Element request, String tag) {
        List<String> texts = StandinHttpServer.xmlTexts(request, tag);
        return texts.isEmpty() ? null : texts.get(0);
    }
}
