package com.evberia.woyou.ui.group;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.logic.group.GroupManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.ImServer;

/**
 * The owner of a close group refuses a join request with a listener, which hears the result (its
 * own class: GroupManager keeps its notification registrations for the life of the process).
 */
public class GroupDeclineJoinTest extends GroupSteps {

    private static final String GIL = "20180004";
    private static final String KIM = "20180005";

    @Test
    public void declineJoinAnswersItsListener() {
        accounts(GIL, KIM);
        String groupId = ImServer.get().createGroup(GIL, "close", "棋社");
        GroupData.MemberJoinApplyCmdData join = new GroupData.MemberJoinApplyCmdData();
        join.setReason("想下棋");
        new Client(KIM).command(410, groupId, join);
        loginToTabs(GIL, "pwd", false);
        List<Integer> heard = new CopyOnWriteArrayList<Integer>();
        GroupManager.getInstance().declineJoin(groupId, KIM, "decline join group", (action, flag, obj) -> heard.add(flag));
        host.runUntil("the decline's result heard", () -> heard.contains(0));
    }
}
