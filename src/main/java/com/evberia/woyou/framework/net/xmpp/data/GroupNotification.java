package com.evberia.woyou.framework.net.xmpp.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Notifications of the group component {32B8580E-E3D7-4a7a-8919-342A67928489}, parsed by
 * GroupManager, GroupServiceManager and (4130/4131/4138) Messenger. Each has the elements of
 * GroupNotificationBase: {@code <error-code>} (0 = success) and {@code <from>} (the group JID,
 * or GROUPJID/ACCOUNT where a member is meant).
 */
public class GroupNotification {

    /**
     * Elements common to the group notifications; parsed as such for 4139 (join applied).
     */
    @Root(name = "group-ntf", strict = false)
    public static class GroupNotificationBase {

        /**
         * A missing error-code element leaves this int at 0, which reads the same as success.
         * Non-numeric text here fails the parse of the whole notification, not just this field.
         */
        @Element(name = "error-code", required = false)
        private int errorCode;

        /**
         * The shape depends on the notification: a bare group JID, GROUPJID/ACCOUNT for member
         * events, or GROUPJID/SENDER for received messages. It is kept as one string and never
         * split here, so callers separate the resource themselves.
         */
        @Element(name = "from", required = false)
        private String from;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }

    /**
     * 4097: the group I asked for was created; from is its JID:
     * {@code <x><item><affiliation/><groupname/><groupdesc/><grouplabel/><groupnick/><groupsort/>}
     * {@code <grouptype/><maxgroupsize/><reason/></item></x>}.
     */
    @Root(name = "create-ntf", strict = false)
    public static class CreateNtfData extends GroupNotificationBase {

        /**
         * Every level here is optional, so xNtf, and then its item, may each be null. Callers walk
         * the chain with null checks.
         */
        @Element(name = "x", required = false)
        private XNtf xNtf;

        public XNtf getxNtf() {
            return xNtf;
        }

        public void setxNtf(XNtf xNtf) {
            this.xNtf = xNtf;
        }

        /**
         * The x element of the create notification.
         */
        @Root(name = "x", strict = false)
        public static class XNtf {

            @Element(name = "item", required = false)
            private Item item;

            public Item getItem() {
                return item;
            }

            public void setItem(Item item) {
                this.item = item;
            }
        }

        /**
         * The new group's data.
         */
        @Root(name = "item", strict = false)
        public static class Item {

            /**
             * Unknown elements inside item are ignored because the root is non-strict. A new
             * element needs only a new annotated field.
             */
            @Element(name = "affiliation", required = false)
            private String affiliation;

            /**
             * Group values arrive as text elements under item. Empty elements come back as empty
             * strings, and absent ones as null.
             */
            @Element(name = "groupname", required = false)
            private String groupname;

            @Element(name = "groupdesc", required = false)
            private String groupdesc;

            @Element(name = "grouplabel", required = false)
            private String grouplabel;

            @Element(name = "groupnick", required = false)
            private String groupnick;

            @Element(name = "groupsort", required = false)
            private String groupsort;

            @Element(name = "grouptype", required = false)
            private String groupType;

            /**
             * Kept as text, so a non-numeric size never fails the parse. Callers that need a
             * number convert it themselves.
             */
            @Element(name = "maxgroupsize", required = false)
            private String maxgroupsize;

            @Element(name = "reason", required = false)
            private String reason;

            public String getAffiliation() {
                return affiliation;
            }

            public void setAffiliation(String affiliation) {
                this.affiliation = affiliation;
            }

            /**
             * Returns null when groupname was not sent.
             */
            public String getGroupname() {
                return groupname;
            }

            public void setGroupname(String groupname) {
                this.groupname = groupname;
            }

            public String getGroupdesc() {
                return groupdesc;
            }

            public void setGroupdesc(String groupdesc) {
                this.groupdesc = groupdesc;
            }

            public String getGrouplabel() {
                return grouplabel;
            }

            public void setGrouplabel(String grouplabel) {
                this.grouplabel = grouplabel;
            }

            public String getGroupnick() {
                return groupnick;
            }

            public void setGroupnick(String groupnick) {
                this.groupnick = groupnick;
            }

            public String getGroupsort() {
                return groupsort;
            }

            public void setGroupsort(String groupsort) {
                this.groupsort = groupsort;
            }

            public String getGroupType() {
                return groupType;
            }

            public void setGroupType(String groupType) {
                this.groupType = groupType;
            }

            public String getMaxgroupsize() {
                return maxgroupsize;
            }

            public void setMaxgroupsize(String maxgroupsize) {
                this.maxgroupsize = maxgroupsize;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }
        }
    }

    /**
     * 4117: my groups, {@code <query><item>..</item>*</query>}; error-code 0 with no item means
     * I am in no group.
     */
    @Root(name = "group-list-ntf", strict = false)
    public static class GetGroupListNtfData extends GroupNotificationBase {

        /**
         * Null when the notification carries no query. SearchGroupNtfData inherits this field, so
         * both notifications are read through the same getter.
         */
        @Element(name = "query", required = false)
        private QueryNtf query;

        public QueryNtf getQuery() {
            return query;
        }

        public void setQuery(QueryNtf query) {
            this.query = query;
        }

        /**
         * The list of groups.
         */
        @Root(name = "query", strict = false)
        public static class QueryNtf {

            /**
             * Inline list of the item elements directly under query. With error-code 0 and no item
             * (no groups), this can be null rather than empty, so callers should check both.
             */
            @ElementList(entry = "item", inline = true, required = false)
            private List<GroupListItemNtf> itemList;

            /**
             * Returns the parsed list as is. Changes made through it change this object.
             */
            public List<GroupListItemNtf> getItemList() {
                return itemList;
            }

            public void setItemList(List<GroupListItemNtf> itemList) {
                this.itemList = itemList;
            }
        }

        /**
         * One group: jid, name, desc, label, logo, type (session, open, close, tree, preassign),
         * affiliation (owner, admin, member, none), membercount, self{membertype},
         * owner{nick, jid}, admin{nick}*, sort, mobilepolicy (2 receive, 5 not), nick, pcpolicy,
         * show, status, inviter.
         */
        @Root(name = "item", strict = false)
        public static class GroupListItemNtf {

            @Element(name = "jid", required = false)
            private String jid;

            @Element(name = "name", required = false)
            private String name;

            @Element(name = "desc", required = false)
            private String desc;

            @Element(name = "label", required = false)
            private String label;

            @Element(name = "logo", required = false)
            private String logo;

            @Element(name = "type", required = false)
            private String type;

            @Element(name = "affiliation", required = false)
            private String affiliation;

            /**
             * Parsed as int, so an absent membercount reads as 0 and cannot be told apart from an
             * empty group. Non-numeric text fails the parse.
             */
            @Element(name = "membercount", required = false)
            private int membercount;

            /**
             * Null when self is absent. Callers must check it before reading membertype, because
             * there is no default Self.
             */
            @Element(name = "self", required = false)
            private Self self;

            @Element(name = "owner", required = false)
            private Owner owner;

            /**
             * The admin elements repeat inline inside the item, with no wrapper. The list is null
             * when the group has no admin listed.
             */
            @ElementList(entry = "admin", inline = true, required = false)
            private List<Admin> adminList;

            @Element(name = "sort", required = false)
            private String sort;

            /**
             * Kept as text, so the 2 / 5 values from the class comment are compared as strings,
             * not numbers.
             */
            @Element(name = "mobilepolicy", required = false)
            private String mobilepolicy;

            @Element(name = "nick", required = false)
            private String nick;

            @Element(name = "pcpolicy", required = false)
            private String pcpolicy;

            @Element(name = "show", required = false)
            private String show;

            @Element(name = "status", required = false)
            private String status;

            @Element(name = "inviter", required = false)
            private String inviter;

            public String getJid() {
                return jid;
            }

            public void setJid(String jid) {
                this.jid = jid;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getDesc() {
                return desc;
            }

            public void setDesc(String desc) {
                this.desc = desc;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public String getLogo() {
                return logo;
            }

            public void setLogo(String logo) {
                this.logo = logo;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getAffiliation() {
                return affiliation;
            }

            public void setAffiliation(String affiliation) {
                this.affiliation = affiliation;
            }

            public int getMembercount() {
                return membercount;
            }

            public void setMembercount(int membercount) {
                this.membercount = membercount;
            }

            public Self getSelf() {
                return self;
            }

            public void setSelf(Self self) {
                this.self = self;
            }

            public Owner getOwner() {
                return owner;
            }

            public void setOwner(Owner owner) {
                this.owner = owner;
            }

            /**
             * Returns the parsed list as is, which may be null.
             */
            public List<Admin> getAdminList() {
                return adminList;
            }

            public void setAdminList(List<Admin> adminList) {
                this.adminList = adminList;
            }

            public String getSort() {
                return sort;
            }

            public void setSort(String sort) {
                this.sort = sort;
            }

            public String getMobilepolicy() {
                return mobilepolicy;
            }

            public void setMobilepolicy(String mobilepolicy) {
                this.mobilepolicy = mobilepolicy;
            }

            public String getNick() {
                return nick;
            }

            public void setNick(String nick) {
                this.nick = nick;
            }

            public String getPcpolicy() {
                return pcpolicy;
            }

            public void setPcpolicy(String pcpolicy) {
                this.pcpolicy = pcpolicy;
            }

            public String getShow() {
                return show;
            }

            public void setShow(String show) {
                this.show = show;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public String getInviter() {
                return inviter;
            }

            public void setInviter(String inviter) {
                this.inviter = inviter;
            }
        }

        /**
         * My membership in the group.
         */
        @Root(name = "self", strict = false)
        public static class Self {

            /**
             * An absent membertype reads as 0.
             */
            @Element(name = "membertype", required = false)
            private int membertype;

            public int getMembertype() {
                return membertype;
            }

            public void setMembertype(int membertype) {
                this.membertype = membertype;
            }
        }

        /**
         * The group's owner.
         */
        @Root(name = "owner", strict = false)
        public static class Owner {

            @Element(name = "nick", required = false)
            private String nick;

            @Element(name = "jid", required = false)
            private String jid;

            public String getNick() {
                return nick;
            }

            public void setNick(String nick) {
                this.nick = nick;
            }

            public String getJid() {
                return jid;
            }

            public void setJid(String jid) {
                this.jid = jid;
            }
        }

        /**
         * One admin of the group.
         */
        @Root(name = "admin", strict = false)
        public static class Admin {

            @Element(name = "nick", required = false)
            private String nick;

            public String getNick() {
                return nick;
            }

            public void setNick(String nick) {
                this.nick = nick;
            }
        }
    }

    /**
     * 4118: groups found, in the form of 4117; also read for 4121 (affiliation set).
     */
    @Root(name = "search-group-ntf", strict = false)
    public static class SearchGroupNtfData extends GetGroupListNtfData {
    }

    /**
     * 4115: result of my group deletion (404: the group is gone already).
     */
    @Root(name = "destroy-ntf", strict = false)
    public static class DestroyNtfData extends GroupNotificationBase {
    }

    /**
     * 4116: a group I am in was deleted: {@code <x><destroy><reason/></destroy></x>}.
     */
    @Root(name = "destroyed-ntf", strict = false)
    public static class DestroyedNtfData extends GroupNotificationBase {

        /**
         * Null when x is absent, and the destroy element inside it is optional too. So the reason
         * may be missing at either level.
         */
        @Element(name = "x", required = false)
        private XNtf x;

        public XNtf getX() {
            return x;
        }

        public void setX(XNtf x) {
            this.x = x;
        }

        /**
         * The x element of the destroyed notification.
         */
        @Root(name = "x", strict = false)
        public static class XNtf {

            /**
             * Maps the destroy element. The field and accessor names are used as they stand.
             */
            @Element(name = "destroy", required = false)
            private DestroyNtf destory;

            public DestroyNtf getDestory() {
                return destory;
            }

            public void setDestory(DestroyNtf destory) {
                this.destory = destory;
            }
        }

        /**
         * Why the group was deleted.
         */
        @Root(name = "destroy", strict = false)
        public static class DestroyNtf {

            @Element(name = "reason", required = false)
            private String reason;

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }
        }
    }

    /**
     * 4111: result of my member removal.
     */
    @Root(name = "member-remove-ntf", strict = false)
    public static class MemberRemoveNtfData extends GroupNotificationBase {
    }

    /**
     * 4126: result of my member info change.
     */
    @Root(name = "member-info-change-ntf", strict = false)
    public static class MemberChangeInfoNtfData extends GroupNotificationBase {
    }

    /**
     * 4123: result of my config change.
     */
    @Root(name = "submit-config-ntf", strict = false)
    public static class SubmitConfigInfoNtfData extends GroupNotificationBase {
    }

    /**
     * 4127: result of my member presence query.
     */
    @Root(name = "member-presence-ntf", strict = false)
    public static class MemberGetPresenceNtfData extends GroupNotificationBase {
    }

    /**
     * 4125: result of my nick change.
     */
    @Root(name = "change-nick-ntf", strict = false)
    public static class MemberChangeNickNtfData extends GroupNotificationBase {
    }

    /**
     * 4140: result of my invitation.
     */
    @Root(name = "invite-ntf", strict = false)
    public static class MemberInviteNtfData extends GroupNotificationBase {
    }

    /**
     * 4141: result of my accepting an invitation.
     */
    @Root(name = "invite-accept-ntf", strict = false)
    public static class MemberInviteAcceptNtfData extends GroupNotificationBase {
    }

    /**
     * 4142: result of my refusing an invitation.
     */
    @Root(name = "invite-decline-ntf", strict = false)
    public static class MemberInviteDeclineNtfData extends GroupNotificationBase {
    }

    /**
     * 4107: my join request was accepted.
     */
    @Root(name = "join-accept-ntf", strict = false)
    public static class MemberJoinAcceptNtfData extends GroupNotificationBase {
    }

    /**
     * 4110: a member left the group; from is GROUPJID/ACCOUNT of the one who left.
     */
    @Root(name = "member-removed-ntf", strict = false)
    public static class MemberRemovedNtfData extends GroupNotificationBase {
    }

    /**
     * 4120: the full member list:
     * {@code <query><item><jid/><memberjid/><groupnick/><affiliation/></item>*</query>}.
     */
    @Root(name = "member-list-ntf", strict = false)
    public static class MemberGetMemberListNtfData extends GroupNotificationBase {

        /**
         * Null when no query element was sent.
         */
        @Element(name = "query", required = false)
        private QueryNtf query;

        public QueryNtf getQuery() {
            return query;
        }

        public void setQuery(QueryNtf query) {
            this.query = query;
        }

        /**
         * The list of members.
         */
        @Root(name = "query", strict = false)
        public static class QueryNtf {

            /**
             * Inline list of member items. It can be null when the group reports no members.
             */
            @ElementList(entry = "item", inline = true, required = false)
            private List<MemberItemNtf> itemList;

            /**
             * Returns the parsed list as is. Callers that change it change this object.
             */
            public List<MemberItemNtf> getItemList() {
                return itemList;
            }

            public void setItemList(List<MemberItemNtf> itemList) {
                this.itemList = itemList;
            }
        }

        /**
         * One member: jid (user JID), memberjid (GROUPJID/ACCOUNT), groupnick, affiliation.
         */
        @Root(name = "item", strict = false)
        public static class MemberItemNtf {

            @Element(name = "jid", required = false)
            private String jid;

            /**
             * memberjid is the member's address inside the group (GROUPJID/ACCOUNT). jid is the
             * user's own JID. Matching against the from of a member event needs memberjid.
             */
            @Element(name = "memberjid", required = false)
            private String memberJid;

            @Element(name = "groupnick", required = false)
            private String groupNick;

            @Element(name = "affiliation", required = false)
            private String affiliation;

            public String getJid() {
                return jid;
            }

            public void setJid(String jid) {
                this.jid = jid;
            }

            public String getMemberJid() {
                return memberJid;
            }

            public void setMemberJid(String memberJid) {
                this.memberJid = memberJid;
            }

            public String getGroupNick() {
                return groupNick;
            }

            public void setGroupNick(String groupNick) {
                this.groupNick = groupNick;
            }

            public String getAffiliation() {
                return affiliation;
            }

            public void setAffiliation(String affiliation) {
                this.affiliation = affiliation;
            }
        }
    }

    /**
     * 4122: the group's config form, {@code <query><x><field var=""><value/></field>*</x></query>}.
     */
    @Root(name = "get-config-ntf", strict = false)
    public static class GetConfigInfoNtfData extends GroupNotificationBase {

        /**
         * Null when no query was sent. The form is then reached through query, then x, then field,
         * each of which may be absent.
         */
        @Element(name = "query", required = false)
        private QueryNtf query;

        public QueryNtf getQuery() {
            return query;
        }

        public void setQuery(QueryNtf query) {
            this.query = query;
        }

        /**
         * The query element of the config notification.
         */
        @Root(name = "query", strict = false)
        public static class QueryNtf {

            /**
             * Null when the query holds no x element.
             */
            @Element(name = "x", required = false)
            private ElementX elementX;

            public ElementX getElementX() {
                return elementX;
            }

            public void setElementX(ElementX elementX) {
                this.elementX = elementX;
            }
        }

        /**
         * The form.
         */
        @Root(name = "x", strict = false)
        public static class ElementX {

            /**
             * The same field type is used by ConfigInfoNtfData, so config fields parse alike
             * whether requested or pushed. The list is inline and can be null when the form has no
             * field.
             */
            @ElementList(entry = "field", inline = true, required = false)
            private List<XmppCommonClass.GroupConfigFieldData> field;

            /**
             * Returns the parsed list as is, which may be null.
             */
            public List<XmppCommonClass.GroupConfigFieldData> getField() {
                return field;
            }

            public void setField(List<XmppCommonClass.GroupConfigFieldData> field) {
                this.field = field;
            }
        }
    }

    /**
     * 4136: a group's config changed, {@code <x><field var=""><value/></field>*</x>}; the
     * group#groupconfig_groupid field holds the bare group id.
     */
    @Root(name = "config-ntf", strict = false)
    public static class ConfigInfoNtfData extends GroupNotificationBase {

        /**
         * Null when x is absent.
         */
        @Element(name = "x", required = false)
        private XNtf x;

        public XNtf getX() {
            return x;
        }

        public void setX(XNtf x) {
            this.x = x;
        }

        /**
         * The changed form.
         */
        @Root(name = "x", strict = false)
        public static class XNtf {

            /**
             * Inline list of the changed fields. It can be null when none are sent. The group id
             * has to be taken from its field here, because this class has no element of its own
             * for it.
             */
            @ElementList(entry = "field", inline = true, required = false)
            private List<XmppCommonClass.GroupConfigFieldData> fieldList;

            /**
             * Returns the parsed list as is, which may be null.
             */
            public List<XmppCommonClass.GroupConfigFieldData> getFieldList() {
                return fieldList;
            }

            public void setFieldList(List<XmppCommonClass.GroupConfigFieldData> fieldList) {
                this.fieldList = fieldList;
            }
        }
    }

    /**
     * 4100: I am invited into the group from:
     * {@code <invite><from/><reason/><groupname/><groupdesc/><grouplogo/><grouptype/>}
     * {@code <person/></invite>}.
     */
    @Root(name = "inviting-ntf", strict = false)
    public static class MemberInvitingNtfData extends GroupNotificationBase {

        /**
         * Null when the invite element is absent. Every value inside it is optional as well.
         */
        @Element(name = "invite", required = false)
        private InviteNtf invite;

        public InviteNtf getInvite() {
            return invite;
        }

        public void setInvite(InviteNtf invite) {
            this.invite = invite;
        }

        /**
         * The invitation; from is the inviter's JID, person the owner's card.
         */
        @Root(name = "invite", strict = false)
        public static class InviteNtf {

            /**
             * This from is the inviter's JID. It is separate from the base from, which names the
             * group being joined.
             */
            @Element(name = "from", required = false)
            private String from;

            @Element(name = "reason", required = false)
            private String reason;

            @Element(name = "groupname", required = false)
            private String groupname;

            @Element(name = "groupdesc", required = false)
            private String groupdesc;

            @Element(name = "grouplogo", required = false)
            private String grouplogo;

            @Element(name = "grouptype", required = false)
            private String grouptype;

            /**
             * Parsed by XmppCommonClass.Person, so the owner's card has the same structure as
             * elsewhere in the protocol.
             */
            @Element(name = "person", required = false)
            private XmppCommonClass.Person person;

            /**
             * Returns null when invite carried no from.
             */
            public String getFrom() {
                return from;
            }

            public void setFrom(String from) {
                this.from = from;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }

            public String getGroupname() {
                return groupname;
            }

            public void setGroupname(String groupname) {
                this.groupname = groupname;
            }

            public String getGroupdesc() {
                return groupdesc;
            }

            public void setGroupdesc(String groupdesc) {
                this.groupdesc = groupdesc;
            }

            public String getGrouplogo() {
                return grouplogo;
            }

            public void setGrouplogo(String grouplogo) {
                this.grouplogo = grouplogo;
            }

            public String getGrouptype() {
                return grouptype;
            }

            public void setGrouptype(String grouptype) {
                this.grouptype = grouptype;
            }

            public XmppCommonClass.Person getPerson() {
                return person;
            }

            public void setPerson(XmppCommonClass.Person person) {
                this.person = person;
            }
        }
    }

    /**
     * 4105: someone asks to join my group: {@code <apply><from/><nick/><reason/></apply>}.
     */
    @Root(name = "join-applying-ntf", strict = false)
    public static class MemberJoinApplingNtfData extends GroupNotificationBase {

        /**
         * Null when the apply element is absent.
         */
        @Element(name = "apply", required = false)
        private ApplyNtf apply;

        public ApplyNtf getApply() {
            return apply;
        }

        public void setApply(ApplyNtf apply) {
            this.apply = apply;
        }

        /**
         * The request; from is the applicant's JID.
         */
        @Root(name = "apply", strict = false)
        public static class ApplyNtf {

            /**
             * The applicant's JID. The base from names the group that was asked.
             */
            @Element(name = "from", required = false)
            private String from;

            @Element(name = "nick", required = false)
            private String nick;

            @Element(name = "reason", required = false)
            private String reason;

            /**
             * Returns null when apply carried no from.
             */
            public String getFrom() {
                return from;
            }

            public void setFrom(String from) {
                this.from = from;
            }

            public String getNick() {
                return nick;
            }

            public void setNick(String nick) {
                this.nick = nick;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }
        }
    }

    /**
     * 4112: I was removed from the group: {@code <item><actorjid/><reason/></item>}.
     */
    @Root(name = "kicked-ntf", strict = false)
    public static class MemberKickedNtfData extends GroupNotificationBase {

        /**
         * Null when the item element is absent, so who removed me and why may both be unknown.
         */
        @Element(name = "item", required = false)
        private ItemNtf item;

        public ItemNtf getItem() {
            return item;
        }

        public void setItem(ItemNtf item) {
            this.item = item;
        }

        /**
         * Who removed me and why.
         */
        @Root(name = "item", strict = false)
        public static class ItemNtf {

            @Element(name = "actorjid", required = false)
            private String actorJid;

            @Element(name = "reason", required = false)
            private String reason;

            /**
             * Returns null when the item carried no actorjid.
             */
            public String getActorJid() {
                return actorJid;
            }

            public void setActorJid(String actorJid) {
                this.actorJid = actorJid;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }
        }
    }

    /**
     * 4106: my join request was refused; 4101: my invitation was refused by
     * {@code <decline><from/></decline>}.
     */
    @Root(name = "join-declined-ntf", strict = false)
    public static class MemberJoinDeclinedNtfData extends GroupNotificationBase {

        /**
         * This class is read for both 4106 and 4101. For a refused join request the decline
         * element may be absent, so this can be null.
         */
        @Element(name = "decline", required = false)
        private DeclineNtf decline;

        public DeclineNtf getDecline() {
            return decline;
        }

        public void setDecline(DeclineNtf decline) {
            this.decline = decline;
        }

        /**
         * Who refused.
         */
        @Root(name = "decline", strict = false)
        public static class DeclineNtf {

            /**
             * The JID of the one who refused. The base from names the group.
             */
            @Element(name = "from", required = false)
            private String from;

            /**
             * Returns null when decline carried no from.
             */
            public String getFrom() {
                return from;
            }

            public void setFrom(String from) {
                this.from = from;
            }
        }
    }

    /**
     * 4135: members joined or changed; from is GROUPJID/ACCOUNT:
     * {@code <x><item><jid/><groupnick/><affiliation/><grouptype/><groupname/><logo/><desc/>}
     * {@code </item>*<groupnick/><statuscode/></x>} (statuscode 303 = nick change).
     */
    @Root(name = "member-info-ntf", strict = false)
    public static class MemberInfoNtfData extends GroupNotificationBase {

        /**
         * Null when x is absent. A member event can then arrive with only from and error-code.
         */
        @Element(name = "x", required = false)
        private XNtf x;

        public XNtf getX() {
            return x;
        }

        public void setX(XNtf x) {
            this.x = x;
        }

        /**
         * The members' data.
         */
        @Root(name = "x", strict = false)
        public static class XNtf {

            /**
             * Inline, so the item elements sit directly under x, next to groupnick and statuscode,
             * with no wrapper. When no item is sent the list can be null, and getItem covers that
             * case.
             */
            @ElementList(entry = "item", inline = true, required = false)
            private List<ItemNtf> itemList;

            /**
             * This groupnick belongs to x itself and is separate from the groupnick inside each
             * item. Mixing the two up reads the wrong nick when a change has several items.
             */
            @Element(name = "groupnick", required = false)
            private String groupNick;

            /**
             * A missing statuscode reads as 0, so only an explicit 303 marks a nick change. Text
             * that is not a number fails the whole parse.
             */
            @Element(name = "statuscode", required = false)
            private int statusCode;

            /**
             * @return the first item, or null when there is none
             */
            public ItemNtf getItem() {
                // Guards against both an absent list and an empty one, so a caller reading one
                // member change gets null instead of an exception. Only the first item comes back
                // this way; any further items are reachable only through getItemList.
                if (itemList == null || itemList.isEmpty()) {
                    return null;
                }
                return itemList.get(0);
            }

            /**
             * Returns the parsed list as is. getItem reads the same list.
             */
            public List<ItemNtf> getItemList() {
                return itemList;
            }

            public void setItemList(List<ItemNtf> itemList) {
                this.itemList = itemList;
            }

            public String getGroupNick() {
                return groupNick;
            }

            public void setGroupNick(String groupNick) {
                this.groupNick = groupNick;
            }

            public int getStatusCode() {
                return statusCode;
            }

            public void setStatusCode(int statusCode) {
                this.statusCode = statusCode;
            }
        }

        /**
         * One member; jid is the user JID, absent when only from's card changed.
         */
        @Root(name = "item", strict = false)
        public static class ItemNtf {

            /**
             * Also null when the item element itself carries no jid. In that case the change
             * applies to the member named by the base from.
             */
            @Element(name = "jid", required = false)
            private String jid;

            @Element(name = "groupnick", required = false)
            private String groupnick;

            @Element(name = "affiliation", required = false)
            private String affiliation;

            @Element(name = "grouptype", required = false)
            private String groupType;

            @Element(name = "groupname", required = false)
            private String groupName;

            @Element(name = "logo", required = false)
            private String logo;

            @Element(name = "desc", required = false)
            private String desc;

            public String getJid() {
                return jid;
            }

            public void setJid(String jid) {
                this.jid = jid;
            }

            public String getGroupnick() {
                return groupnick;
            }

            public void setGroupnick(String groupnick) {
                this.groupnick = groupnick;
            }

            public String getAffiliation() {
                return affiliation;
            }

            public void setAffiliation(String affiliation) {
                this.affiliation = affiliation;
            }

            public String getGroupType() {
                return groupType;
            }

            public void setGroupType(String groupType) {
                this.groupType = groupType;
            }

            public String getGroupName() {
                return groupName;
            }

            public void setGroupName(String groupName) {
                this.groupName = groupName;
            }

            public String getLogo() {
                return logo;
            }

            public void setLogo(String logo) {
                this.logo = logo;
            }

            public String getDesc() {
                return desc;
            }

            public void setDesc(String desc) {
                this.desc = desc;
            }
        }
    }

    /**
     * 4130 / 4138: result of a group message I sent; id is the sequence the 433 return gave.
     */
    @Root(name = "message-send-ntf", strict = false)
    public static class MessageSendNtfData extends GroupNotificationBase {

        /**
         * Kept as text, so it is matched as a string against the sequence returned with 433.
         * Leading zeros and non-numeric ids survive unchanged.
         */
        @Element(name = "id", required = false)
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * 4131: a group message arrived; from is GROUPJID/SENDER.
     */
    @Root(name = "message-ntf", strict = false)
    public static class MessageReceivedNtfData extends GroupNotificationBase {

        /**
         * Kept as text, like the id of MessageSendNtfData.
         */
        @Element(name = "id", required = false)
        private String id;

        /**
         * Parsed by MessageCommonClass.CommonMessageData, the same body type used elsewhere. It is
         * null when the message element is absent.
         */
        @Element(name = "message", required = false)
        private MessageCommonClass.CommonMessageData message;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public MessageCommonClass.CommonMessageData getMessage() {
            return message;
        }

        public void setMessage(MessageCommonClass.CommonMessageData message) {
            this.message = message;
        }
    }
}
