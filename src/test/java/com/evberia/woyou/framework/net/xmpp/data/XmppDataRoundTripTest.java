package com.evberia.woyou.framework.net.xmpp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification.GetGroupListNtfData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification.MemberGetMemberListNtfData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification.MemberInfoNtfData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification.GetConfigInfoNtfData;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.BroadcastNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.CommentNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.EmailNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.MessageReceivedNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.MessageSendNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.MessageReportedNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass.CommonMessageData;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;

/**
 * The commands the app builds, read back the way the IM stand-in reads them (strict simple-xml
 * into the same class), and the notifications the stand-in writes with these classes, parsed
 * the way the app parses them (XmlParser).
 */
public class XmppDataRoundTripTest {

    /**
     * JUnit makes a new instance for each test, so this parser never carries state from one test
     * to the next.
     */
    private final XmlParser parser = new XmlParser();

    /**
     * Persister.read with a class is strict. Any element or attribute the command carries that the
     * class does not declare throws, so stray output from makeCmdData fails the test.
     */
    private static <T> T serverReads(Class<T> cls, String xml) throws Exception {
        return new Persister().read(cls, xml);
    }

    private static String serverWrites(Object ntf) throws Exception {
        StringWriter writer = new StringWriter();
        new Persister().write(ntf, writer);
        return writer.toString();
    }

    /** The type WoYouService routes a message-component notification by (WoYouService:285). */
    private static String serviceRouteType(String xml) {
        // "." does not match line breaks, so the type must appear on the same line as the text
        // "message". The match is reluctant, so it takes the first such type after the first
        // "message". With no match it returns null.
        Matcher m = Pattern.compile("message.+?type=\"(.+?)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The type Messenger.notifyCallback dispatches by: the first type="..." (Messenger:446). */
    private static String messengerType(String xml) {
        // This takes the first type attribute in the whole document, from whatever element comes
        // first. Element order in the written XML therefore decides the result.
        Matcher m = Pattern.compile("type=\"(.+?)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void registerAndPresence_commandsReachTheServer_andItsAnswersParse() throws Exception {
        RegisterData.RegisterCmdData rd = new RegisterData.RegisterCmdData();
        rd.setClientType(RegisterData.RegisterCmdData.ClientType.MOBILE);
        rd.setJid("alice@im.example/woclient");
        rd.setMaxHeartbeatCount("3");
        rd.setServerIp("127.0.0.1");
        rd.setServerPort("5222");
        // The ampersand checks that makeCmdData escapes text, so the strict read returns "t&1" and
        // not a broken document.
        rd.setAuthToken("t&1");
        rd.setUseTls(false);
        rd.setUseZlib(false);
        RegisterData.RegisterCmdData reg = serverReads(RegisterData.RegisterCmdData.class, rd.makeCmdData());
        // The client type is set as an enum constant and read back as its lowercase text form.
        assertEquals("mobile", reg.getClientType());
        assertEquals("alice@im.example/woclient", reg.getJid());
        assertEquals("127.0.0.1", reg.getServerIp());
        assertEquals("5222", reg.getServerPort());
        assertEquals("t&1", reg.getAuthToken());
        assertFalse(reg.isUseTls());

        RegisterData.DeregisterCmdData dcd = new RegisterData.DeregisterCmdData();
        dcd.setJid("alice@im.example/woclient");
        assertEquals("alice@im.example/woclient",
                serverReads(RegisterData.DeregisterCmdData.class, dcd.makeCmdData()).getJid());
        BaseRetData.Register deregRet = new BaseRetData.Register();
        deregRet.setRet(1104);
        assertEquals(1104, parser.parseXmlString(BaseRetData.Register.class,
                serverWrites(deregRet)).getRet());

        // publish as RegisterServiceManager does after a successful 4096
        PresenceData.PublishCmdData pd = new PresenceData.PublishCmdData();
        PresenceCommonClass.DeviceData device = new PresenceCommonClass.DeviceData();
        device.setType(PresenceCommonClass.DeviceData.Type.ANDROID.getValue());
        device.setAudio("no");
        device.setVideo("no");
        pd.setShow(PresenceCommonClass.Show.ONLINE);
        pd.setStatus("");
        pd.setPriority("0");
        pd.setFrom("alice@im.example/sm");
        pd.setDevice(device);
        PresenceData.PublishCmdData pub = serverReads(PresenceData.PublishCmdData.class, pd.makeCmdData());
        assertEquals("online", pub.getShow());
        assertEquals("alice@im.example/sm", pub.getFrom());
        assertEquals("android", pub.getDevice().getType());
        assertEquals("no", pub.getDevice().getVideo());

        // friend request answered (WoYouApp.doAuth): the server reads the answer, doAuth reads ret
        PresenceData.FriendAddingConfirmCmdData auth = new PresenceData.FriendAddingConfirmCmdData();
        auth.setTo("bob@im.example/woclient");
        auth.setType(PresenceData.FriendAddingConfirmCmdData.Type.UNSUBSCRIBED);
        assertEquals("unsubscribed",
                serverReads(PresenceData.FriendAddingConfirmCmdData.class, auth.makeCmdData()).getType());
        BaseRetData.Presence presenceRet = new BaseRetData.Presence();
        presenceRet.setRet(2);
        assertEquals(2, parser.parseXmlString(BaseRetData.Presence.class,
                serverWrites(presenceRet)).getRet());

        // 4099 as the stand-in writes it after bob's 203
        PresenceNotification.FriendAddingNtf adding = new PresenceNotification.FriendAddingNtf();
        adding.setFrom("bob@im.example/woclient");
        PresenceNotification.PresenceInfo info = new PresenceNotification.PresenceInfo();
        // Non-ASCII text checks that characters survive both the write and XmlParser unchanged.
        info.setReason("我是鲍勃");
        XmppCommonClass.Person bob = new XmppCommonClass.Person();
        bob.setNick("Bob");
        bob.setLogo("http://127.0.0.1/bob.png");
        info.setPerson(bob);
        MessageCommonClass.Delay delay = new MessageCommonClass.Delay();
        delay.setStamp("2012-05-01T08:00:00");
        info.setDelay(delay);
        adding.setPresence(info);
        PresenceNotification.FriendAddingNtf pn = parser.parseXmlString(
                PresenceNotification.FriendAddingNtf.class, serverWrites(adding));
        assertEquals("bob@im.example/woclient", pn.getFrom());
        assertEquals("我是鲍勃", pn.getPresence().getReason());
        assertEquals("Bob", pn.getPresence().getPerson().getNick());
        assertEquals("http://127.0.0.1/bob.png", pn.getPresence().getPerson().getLogo());
        assertEquals("2012-05-01T08:00:00", pn.getPresence().getDelay().getStamp());
    }

    @Test
    public void chatMessage_sendStatusDeliveryAndReport_roundTrip() throws Exception {
        // 312 as XmppCmdDataProducer builds a 1:1 image message
        CommonMessageData message = new CommonMessageData();
        MessageCommonClass.Image image = new MessageCommonClass.Image();
        image.setSrc("http://127.0.0.1/a.jpg");
        image.setSize("2048");
        message.setImage(image);
        // The angle brackets and ampersand must be escaped in the command and restored on reading.
        // The same body is checked again after the 4106 leg.
        message.setBody("看 <这个> & 那个");
        message.setType(XmppConstant.MessageType.IM_CHAT);
        MessageData.MessageSendCmdData mscd = new MessageData.MessageSendCmdData();
        mscd.setTo("bob@im.example/woclient");
        mscd.setMessage(message);
        mscd.setReport("all");
        MessageData.MessageSendCmdData sent =
                serverReads(MessageData.MessageSendCmdData.class, mscd.makeCmdData());
        assertEquals("bob@im.example/woclient", sent.getTo());
        assertEquals("all", sent.getReport());
        assertEquals("chat", sent.getMessage().getType());

        BaseRetData.MessageSend sendRet = new BaseRetData.MessageSend();
        sendRet.setId("SEQ7");
        BaseRetData.MessageSend ret =
                parser.parseXmlString(BaseRetData.MessageSend.class, serverWrites(sendRet));
        // ret is never set, so the field's default of 0 must be written and parsed back as 0.
        assertEquals(0, ret.getRet());
        assertEquals("SEQ7", ret.getId());

        // 4111: no message element, so it is routed to Messenger with no type
        MessageSendNtf status = new MessageSendNtf();
        status.setId("SEQ7");
        status.setFrom("bob@im.example/woclient");
        status.setErrorCode(503);
        String statusXml = serverWrites(status);
        assertNull(serviceRouteType(statusXml));
        MessageSendNtf sendNtf = parser.parseXmlString(MessageSendNtf.class, statusXml);
        assertEquals("SEQ7", sendNtf.getId());
        assertEquals(503, sendNtf.getErrorCode());

        // 4106 at bob: the message the server read, with the report request and an offline stamp
        CommonMessageData delivered = sent.getMessage();
        delivered.setFrom("alice@im.example");
        MessageCommonClass.Request request = new MessageCommonClass.Request();
        // The request element also has a type attribute ("all"). The message's own type must be
        // written before it, or messengerType would return "all" instead of "chat".
        request.setType("all");
        delivered.setRequest(request);
        MessageCommonClass.Delay delay = new MessageCommonClass.Delay();
        delay.setStamp("2012-05-01T08:00:00");
        delivered.setDelay(delay);
        MessageReceivedNtf received = new MessageReceivedNtf();
        received.setId("SEQ7");
        received.setFrom("alice@im.example/woclient");
        received.setMessage(delivered);
        String receivedXml = serverWrites(received);
        assertEquals("chat", serviceRouteType(receivedXml));
        assertEquals("chat", messengerType(receivedXml));
        MessageReceivedNtf in = parser.parseXmlString(MessageReceivedNtf.class, receivedXml);
        assertEquals("SEQ7", in.getId());
        assertEquals("alice@im.example/woclient", in.getFrom());
        assertEquals("看 <这个> & 那个", in.getMessage().getBody());
        assertEquals("http://127.0.0.1/a.jpg", in.getMessage().getImage().getSrc());
        assertEquals("2048", in.getMessage().getImage().getSize());
        assertEquals("all", in.getMessage().getRequest().getType());
        assertEquals("2012-05-01T08:00:00", in.getMessage().getDelay().getStamp());
        // Audio was never set and comes back null. Absent optional elements parse to null, not to
        // empty objects.
        assertNull(in.getMessage().getAudio());

        // bob's read report (313) and what alice gets (4107)
        MessageData.MessageReportCmdData report = new MessageData.MessageReportCmdData();
        report.setId("SEQ7");
        report.setTo("alice@im.example/woclient");
        report.setReport("recvandread");
        MessageData.MessageReportCmdData rpt =
                serverReads(MessageData.MessageReportCmdData.class, report.makeCmdData());
        assertEquals("SEQ7", rpt.getId());
        assertEquals("alice@im.example/woclient", rpt.getTo());
        MessageReportedNtf reported = new MessageReportedNtf();
        // The notification is built from what the server read, so id and report pass through both
        // legs unchanged.
        reported.setId(rpt.getId());
        reported.setFrom("bob@im.example/woclient");
        reported.setReport(rpt.getReport());
        MessageReportedNtf back = parser.parseXmlString(
                MessageReportedNtf.class, serverWrites(reported));
        assertEquals("SEQ7", back.getId());
        assertEquals("recvandread", back.getReport());
        assertEquals("bob@im.example/woclient", back.getFrom());

        // together-send: the server reads every recipient
        CommonMessageData together = new CommonMessageData();
        together.setType(XmppConstant.MessageType.IM_SM_SEND);
        List<MessageCommonClass.Address> addresses = new ArrayList<MessageCommonClass.Address>();
        // Two recipients are used, and the check reads index 1, so both order and more than one
        // entry are proven to survive.
        for (String jid : Arrays.asList("+8613800000000@im.example", "+8613900000000@im.example")) {
            MessageCommonClass.Address address = new MessageCommonClass.Address();
            address.setType("to");
            address.setJid(jid);
            addresses.add(address);
        }
        together.setAddresses(addresses);
        MessageData.MessageSendCmdData batch = new MessageData.MessageSendCmdData();
        batch.setMessage(together);
        List<MessageCommonClass.Address> read = serverReads(MessageData.MessageSendCmdData.class,
                batch.makeCmdData()).getMessage().getAddresses();
        assertEquals(2, read.size());
        assertEquals("+8613900000000@im.example", read.get(1).getJid());
        // IM_SM_SEND must serialize as "sm".
        assertEquals("sm", serverReads(MessageData.MessageSendCmdData.class,
                batch.makeCmdData()).getMessage().getType());
    }

    @Test
    public void groupCreateListAndMembers_roundTrip() throws Exception {
        // 402 as GroupManager.createGroupXml builds it
        GroupData.CreateCmdData create = new GroupData.CreateCmdData();
        create.setFrom("alice@im.example/woclient");
        create.setTo("group.im.example");
        create.setGroupName("聊吧");
        create.setGroupNick("Alice");
        // The sort is an int in the command but a String in the 4097 item. String.valueOf bridges
        // the two, so 3 comes back as "3".
        create.setGroupSort(3);
        create.setGroupType("session");
        GroupData.CreateCmdData cc = serverReads(GroupData.CreateCmdData.class, create.makeCmdData());
        assertEquals("group.im.example", cc.getTo());
        assertEquals("聊吧", cc.getGroupName());
        assertEquals(3, cc.getGroupSort());
        assertEquals("session", cc.getGroupType());

        // 4097
        GroupNotification.CreateNtfData created = new GroupNotification.CreateNtfData();
        created.setFrom("1001@group.im.example");
        GroupNotification.CreateNtfData.XNtf x = new GroupNotification.CreateNtfData.XNtf();
        GroupNotification.CreateNtfData.Item item = new GroupNotification.CreateNtfData.Item();
        item.setGroupname(cc.getGroupName());
        item.setGroupType(cc.getGroupType());
        item.setGroupsort(String.valueOf(cc.getGroupSort()));
        item.setMaxgroupsize("50");
        item.setAffiliation("owner");
        x.setItem(item);
        created.setxNtf(x);
        GroupNotification.CreateNtfData cn =
                parser.parseXmlString(GroupNotification.CreateNtfData.class, serverWrites(created));
        assertEquals("1001@group.im.example", cn.getFrom());
        assertEquals("聊吧", cn.getxNtf().getItem().getGroupname());
        assertEquals("session", cn.getxNtf().getItem().getGroupType());
        assertEquals("3", cn.getxNtf().getItem().getGroupsort());
        assertEquals("50", cn.getxNtf().getItem().getMaxgroupsize());

        // 4117, read as the list and (same form) as a search result
        GetGroupListNtfData.GroupListItemNtf group = new GetGroupListNtfData.GroupListItemNtf();
        group.setJid("1001@group.im.example");
        group.setName("聊吧");
        group.setType("session");
        group.setMembercount(2);
        group.setMobilepolicy("2");
        GetGroupListNtfData.Self self = new GetGroupListNtfData.Self();
        self.setMembertype(1);
        group.setSelf(self);
        GetGroupListNtfData.Owner owner = new GetGroupListNtfData.Owner();
        owner.setNick("Alice");
        owner.setJid("alice@im.example");
        group.setOwner(owner);
        List<GetGroupListNtfData.Admin> admins = new ArrayList<GetGroupListNtfData.Admin>();
        for (String nick : Arrays.asList("A", "B")) {
            GetGroupListNtfData.Admin admin = new GetGroupListNtfData.Admin();
            admin.setNick(nick);
            admins.add(admin);
        }
        group.setAdminList(admins);
        GetGroupListNtfData.QueryNtf query = new GetGroupListNtfData.QueryNtf();
        query.setItemList(Arrays.asList(group));
        GetGroupListNtfData list = new GetGroupListNtfData();
        list.setQuery(query);
        String listXml = serverWrites(list);
        // The for-each type requires SearchGroupNtfData to be assignable to GetGroupListNtfData.
        // The same XML must parse identically as both.
        for (GetGroupListNtfData ntf : Arrays.asList(
                parser.parseXmlString(GetGroupListNtfData.class, listXml),
                parser.parseXmlString(GroupNotification.SearchGroupNtfData.class, listXml))) {
            GetGroupListNtfData.GroupListItemNtf g = ntf.getQuery().getItemList().get(0);
            assertEquals("1001@group.im.example", g.getJid());
            assertEquals(2, g.getMembercount());
            assertEquals(1, g.getSelf().getMembertype());
            assertEquals("alice@im.example", g.getOwner().getJid());
            assertEquals("B", g.getAdminList().get(1).getNick());
            assertEquals("2", g.getMobilepolicy());
        }
        // A query with no items comes back with a null item list, not an empty one. Callers must
        // check for null before iterating.
        GetGroupListNtfData none = new GetGroupListNtfData();
        none.setQuery(new GetGroupListNtfData.QueryNtf());
        assertNull(parser.parseXmlString(GetGroupListNtfData.class, serverWrites(none))
                .getQuery().getItemList());

        // 423 and 4120
        GroupData.MemberGetMemberListCmdData members = new GroupData.MemberGetMemberListCmdData();
        members.setTo("1001@group.im.example");
        members.setPageID(1);
        members.setPageSize(25);
        GroupData.MemberGetMemberListCmdData mc =
                serverReads(GroupData.MemberGetMemberListCmdData.class, members.makeCmdData());
        assertEquals(25, mc.getPageSize());
        List<MemberGetMemberListNtfData.MemberItemNtf> memberItems =
                new ArrayList<MemberGetMemberListNtfData.MemberItemNtf>();
        for (String account : Arrays.asList("alice", "bob")) {
            MemberGetMemberListNtfData.MemberItemNtf m = new MemberGetMemberListNtfData.MemberItemNtf();
            m.setJid(account + "@im.example");
            m.setMemberJid("1001@group.im.example/" + account);
            m.setGroupNick(account.toUpperCase());
            m.setAffiliation("alice".equals(account) ? "owner" : "member");
            memberItems.add(m);
        }
        MemberGetMemberListNtfData.QueryNtf mq = new MemberGetMemberListNtfData.QueryNtf();
        mq.setItemList(memberItems);
        MemberGetMemberListNtfData memberList = new MemberGetMemberListNtfData();
        memberList.setFrom(mc.getTo());
        memberList.setQuery(mq);
        MemberGetMemberListNtfData ml = parser.parseXmlString(
                MemberGetMemberListNtfData.class, serverWrites(memberList));
        assertEquals(2, ml.getQuery().getItemList().size());
        MemberGetMemberListNtfData.MemberItemNtf bobItem = ml.getQuery().getItemList().get(1);
        assertEquals("bob@im.example", bobItem.getJid());
        assertEquals("1001@group.im.example/bob", bobItem.getMemberJid());
        assertEquals("BOB", bobItem.getGroupNick());
        assertEquals("member", bobItem.getAffiliation());

        // 405 invite: the server reads each invitee; 4135 members joined, first item first
        GroupData.MemberInviteCmdData invite = new GroupData.MemberInviteCmdData();
        // Each invitee is a {jid, name} pair. Index 0 becomes the jid and index 1 the name, as the
        // reads of carl's entry show.
        invite.setPerson("Alice", "http://127.0.0.1/a.png");
        invite.addItem(Arrays.asList(new String[] {"bob@im.example", "Bob"},
                new String[] {"carl@im.example", "Carl"}));
        GroupData.MemberInviteCmdData ic =
                serverReads(GroupData.MemberInviteCmdData.class, invite.makeCmdData());
        assertEquals("Alice", ic.getPerson().getNick());
        assertEquals("carl@im.example", ic.getItems().get(1).getJid());
        assertEquals("Carl", ic.getItems().get(1).getName());
        MemberInfoNtfData joined = new MemberInfoNtfData();
        MemberInfoNtfData.XNtf mx = new MemberInfoNtfData.XNtf();
        List<MemberInfoNtfData.ItemNtf> infoItems = new ArrayList<MemberInfoNtfData.ItemNtf>();
        for (GroupData.MemberInviteCmdData.Item invitee : ic.getItems()) {
            MemberInfoNtfData.ItemNtf m = new MemberInfoNtfData.ItemNtf();
            m.setJid(invitee.getJid());
            m.setGroupnick(invitee.getName());
            infoItems.add(m);
        }
        mx.setItemList(infoItems);
        mx.setStatusCode(303);
        joined.setX(mx);
        MemberInfoNtfData mi = parser.parseXmlString(MemberInfoNtfData.class, serverWrites(joined));
        // getItem() yields the first entry of the item list. Bob was added first, so his jid is
        // expected here.
        assertEquals("bob@im.example", mi.getX().getItem().getJid());
        assertEquals("Carl", mi.getX().getItemList().get(1).getGroupnick());
        assertEquals(303, mi.getX().getStatusCode());
    }

    @Test
    public void groupMessageAndConfigForm_roundTrip() throws Exception {
        // 433 as XmppCmdDataProducer builds a group location message
        CommonMessageData message = new CommonMessageData();
        MessageCommonClass.Location location = new MessageCommonClass.Location();
        location.setLongitude("116.39");
        location.setLatitude("39.9");
        location.setDesc("北京");
        message.setLocation(location);
        message.setBody("");
        message.setType(XmppConstant.MessageType.IM_GP_LOCSHARE);
        GroupData.MessageSendCmdData send = new GroupData.MessageSendCmdData();
        send.setTo("1001@group.im.example");
        send.setFrom("alice@im.example/woclient");
        send.setMessage(message);
        GroupData.MessageSendCmdData sc = serverReads(GroupData.MessageSendCmdData.class, send.makeCmdData());
        assertEquals("1001@group.im.example", sc.getTo());
        // IM_GP_LOCSHARE must serialize as "im-gp-locshare" in the command the server reads.
        assertEquals("im-gp-locshare", sc.getMessage().getType());

        // 4131 at bob
        CommonMessageData relayed = sc.getMessage();
        relayed.setFgnick("Alice");
        GroupNotification.MessageReceivedNtfData received = new GroupNotification.MessageReceivedNtfData();
        received.setFrom("1001@group.im.example/alice");
        received.setId("G5");
        received.setMessage(relayed);
        String receivedXml = serverWrites(received);
        // For group messages, dispatch goes through the first type attribute. The message type
        // must come before any other typed element in the output.
        assertEquals("im-gp-locshare", messengerType(receivedXml));
        GroupNotification.MessageReceivedNtfData in = parser.parseXmlString(
                GroupNotification.MessageReceivedNtfData.class, receivedXml);
        assertEquals("1001@group.im.example/alice", in.getFrom());
        assertEquals("G5", in.getId());
        assertEquals("Alice", in.getMessage().getFgnick());
        assertEquals("39.9", in.getMessage().getLocation().getLatitude());
        assertEquals("北京", in.getMessage().getLocation().getDesc());

        // 4130 at alice
        GroupNotification.MessageSendNtfData status = new GroupNotification.MessageSendNtfData();
        status.setId("G5");
        status.setFrom("1001@group.im.example");
        GroupNotification.MessageSendNtfData st =
                parser.parseXmlString(GroupNotification.MessageSendNtfData.class, serverWrites(status));
        assertEquals("G5", st.getId());
        // errorCode is never set, so the default of 0 must survive the write and the parse.
        assertEquals(0, st.getErrorCode());

        // 426 and the form read back as 4122 and 4136
        GroupData.SubmitConfigInfoCmdData submit = new GroupData.SubmitConfigInfoCmdData();
        submit.addField(new XmppCommonClass.GroupConfigFieldData("FORM_TYPE",
                "http://jabber.org/protocol/group#groupconfig"));
        // A field with a null value must still be written as a field. The list then stays at 3
        // entries, and the next assertions find the group name at index 2.
        submit.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_groupbulletin", null));
        submit.addField(new XmppCommonClass.GroupConfigFieldData("group#groupconfig_groupname", "新名字"));
        List<XmppCommonClass.GroupConfigFieldData> fields =
                serverReads(GroupData.SubmitConfigInfoCmdData.class, submit.makeCmdData()).getFields();
        assertEquals(3, fields.size());
        assertNull(fields.get(1).getValue());
        assertEquals("group#groupconfig_groupname", fields.get(2).getVar());
        assertEquals("新名字", fields.get(2).getValue());
        GetConfigInfoNtfData.ElementX form = new GetConfigInfoNtfData.ElementX();
        // The same field list feeds both the 4122 form and the 4136 push, so both shapes are
        // checked against identical input.
        form.setField(fields);
        GetConfigInfoNtfData.QueryNtf configQuery = new GetConfigInfoNtfData.QueryNtf();
        configQuery.setElementX(form);
        GetConfigInfoNtfData config = new GetConfigInfoNtfData();
        config.setQuery(configQuery);
        assertEquals("新名字", parser.parseXmlString(GetConfigInfoNtfData.class, serverWrites(config))
                .getQuery().getElementX().getField().get(2).getValue());
        GroupNotification.ConfigInfoNtfData.XNtf changed = new GroupNotification.ConfigInfoNtfData.XNtf();
        changed.setFieldList(fields);
        GroupNotification.ConfigInfoNtfData pushed = new GroupNotification.ConfigInfoNtfData();
        pushed.setX(changed);
        assertEquals("group#groupconfig_groupname",
                parser.parseXmlString(GroupNotification.ConfigInfoNtfData.class,
                serverWrites(pushed)).getX().getFieldList().get(2).getVar());
    }

    @Test
    public void feedAndMailPushes_areRoutedByTheirMessageType_andParse() throws Exception {
        BroadcastNtf.BroadcastEvent feedEvent = new BroadcastNtf.BroadcastEvent();
        MessageCommonClass.BroadcastItem feed = new MessageCommonClass.BroadcastItem();
        feed.setId("F1");
        feedEvent.setItems(Arrays.asList(feed));
        BroadcastNtf.BroadcastMessage feedMessage = new BroadcastNtf.BroadcastMessage();
        feedMessage.setType(XmppConstant.MessageType.IM_FNDBRDCST);
        feedMessage.setEvent(feedEvent);
        BroadcastNtf broadcast = new BroadcastNtf();
        broadcast.setMessage(feedMessage);
        String broadcastXml = serverWrites(broadcast);
        // The service routes by the message element's type, so each push type must appear on that
        // element's line.
        assertEquals("im-fndbrdcst", serviceRouteType(broadcastXml));
        assertEquals("F1", parser.parseXmlString(BroadcastNtf.class, broadcastXml)
                .getMessage().getEvent().getItems().get(0).getId());

        MessageCommonClass.CommentItem.Cmnt cmnt = new MessageCommonClass.CommentItem.Cmnt();
        cmnt.setFeedID("F1");
        MessageCommonClass.CommentItem comment = new MessageCommonClass.CommentItem();
        comment.setCmnt(cmnt);
        CommentNtf.CommentEvent commentEvent = new CommentNtf.CommentEvent();
        // The second comment item is empty. It must still read back as its own entry, with a null
        // cmnt, without shifting or dropping the first.
        commentEvent.setItems(Arrays.asList(comment, new MessageCommonClass.CommentItem()));
        CommentNtf.CommentMessage commentMessage = new CommentNtf.CommentMessage();
        commentMessage.setType(XmppConstant.MessageType.IM_FNDCMNT);
        commentMessage.setEvent(commentEvent);
        CommentNtf commentNtf = new CommentNtf();
        commentNtf.setMessage(commentMessage);
        String commentXml = serverWrites(commentNtf);
        assertEquals("im-fndcmnt", serviceRouteType(commentXml));
        List<MessageCommonClass.CommentItem> items = parser.parseXmlString(CommentNtf.class, commentXml)
                .getMessage().getEvent().getItems();
        assertEquals("F1", items.get(0).getCmnt().getFeedID());
        assertNull(items.get(1).getCmnt());

        EmailNtf.EmailMessage mail = new EmailNtf.EmailMessage();
        mail.setType(XmppConstant.MessageType.IM_EM);
        // In Java source "\\," is a single backslash before a comma. The value is comma-separated,
        // and this escaped comma must come back byte for byte, not unescaped or split.
        mail.setEmailBody("0,a@x.cn,b@x.cn,主题,正文\\,续,0,M1");
        EmailNtf emailNtf = new EmailNtf();
        emailNtf.setMessage(mail);
        String mailXml = serverWrites(emailNtf);
        assertEquals("im-em", serviceRouteType(mailXml));
        assertEquals("0,a@x.cn,b@x.cn,主题,正文\\,续,0,M1",
                parser.parseXmlString(EmailNtf.class, mailXml).getMessage().getEmailBody());
    }
}
