package com.evberia.woyou.ui.group;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.ui.im.ChatOneToManyActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.ImServer;
import standin.ImSession;
import standin.StandinAccounts;

/**
 * What the group job tests share: the other members' clients on the IM stand-in, and the user's
 * way to a group's screens, from its chat in the conversation list.
 */
public abstract class GroupSteps extends LoginSteps {

    /** The group notifications a client subscribes to. */
    private static final int[] GROUP_NOTIFICATIONS = { 4100, 4101, 4105, 4106, 4107, 4110, 4111, 4112, 4115, 4116,
            4120, 4121, 4122, 4123, 4125, 4126, 4130, 4131, 4135, 4136, 4139, 4140, 4141, 4142, 4143 };

    /** Another account's client, logged on to the IM stand-in; keeps the group notifications it gets. */
    protected final class Client implements ImSession.Sink {

        final String account;

        final ImSession session;

        /**
         * awaits and count iterate this list while deliver may add to it. A copy-on-write list
         * lets both go on without ConcurrentModificationException.
         */
        private final List<Object[]> got = new CopyOnWriteArrayList<Object[]>();

        Client(String account) {
            this.account = account;
            // Subscribes only to the ids in GROUP_NOTIFICATIONS; notifications of other ids are
            // never kept.
            session = ImServer.get().logOn(account, this, ImServer.GROUP, GROUP_NOTIFICATIONS);
        }

        @Override
        public void deliver(String componentId, int notifyId, String xml) {
            // Kept as raw XML with its id and parsed only when awaited, into the type the caller
            // asks for.
            got.add(new Object[] { notifyId, xml });
        }

        /** Waits for a notification of the id that the condition holds for, and returns it. */
        <T> T awaits(int notifyId, Class<T> type, Predicate<T> condition) {
            // A one-element array, because the lambda can only assign into an effectively final
            // variable.
            Object[] found = new Object[1];
            // Notifications that came before the call count too. The first match in arrival order
            // is returned.
            host.runUntil(account + " gets " + notifyId, () -> {
                for (Object[] ntf : got) {
                    T data = parse(type, (String) ntf[1]);
                    if ((Integer) ntf[0] == notifyId && condition.test(data)) {
                        found[0] = data;
                        return true;
                    }
                }
                return false;
            });
            return type.cast(found[0]);
        }

        /** How many notifications of the id came. */
        int count(int notifyId) {
            // Counts what has come so far without waiting; callers run the host first.
            int count = 0;
            for (Object[] ntf : got) {
                if ((Integer) ntf[0] == notifyId) {
                    count++;
                }
            }
            return count;
        }

        /** Sends a command about the group as this client does. */
        void command(int cmdId, String groupId, GroupData.GroupCmdData cmd) {
            // From and to are always set here, over whatever the caller put in the command.
            cmd.setFrom(UriUtil.buildXmppJid(account));
            cmd.setTo(UriUtil.buildXmppGroupJID(groupId));
            session.execute(ImServer.GROUP, cmdId, cmd.makeCmdData());
        }

        /** Says the text in the group. */
        void says(String groupId, String text) {
            MessageCommonClass.CommonMessageData message = new MessageCommonClass.CommonMessageData();
            message.setType(XmppConstant.MessageType.IM_GP_PUBLIC);
            message.setBody(text);
            GroupData.MessageSendCmdData send = new GroupData.MessageSendCmdData();
            send.setMessage(message);
            // A public group message goes out as group command 433 from this client.
            command(433, groupId, send);
        }
    }

    /** Creates the user's account and the others', each with the password "pwd"; returns the user's. */
    protected static StandinAccounts.Account accounts(String me, String... others) {
        // The others are created first, the user's account last, and only the user's is returned.
        for (String other : others) {
            StandinAccounts.get().create(other, "pwd");
        }
        return StandinAccounts.get().create(me, "pwd");
    }

    static <T> T parse(Class<T> type, String xml) {
        try {
            return new XmlParser().parseXmlString(type, xml);
        } catch (Exception e) {
            // Any parse failure fails the test, carrying the XML that came.
            throw new AssertionError(xml, e);
        }
    }

    /** The value of the group config field (group#groupconfig_NAME) the members were sent. */
    static String field(GroupNotification.ConfigInfoNtfData ntf, String name) {
        for (XmppCommonClass.GroupConfigFieldData field : ntf.getX().getFieldList()) {
            // For example, name "name" matches the field whose var is "group#groupconfig_name".
            // Null when no field matches.
            if (("group#groupconfig_" + name).equals(field.getVar())) {
                return field.getValue();
            }
        }
        return null;
    }

    /** Taps the conversation list's row that shows the text, once it shows there. */
    protected void openConversation(String text) {
        openConversationShowing(text);
    }

    /** The conversation list, once the text shows there. */
    protected ListView conversations(String text) {
        return conversationListShowing(text);
    }

    /** Opens the group's chat from the conversation list, once the text shows there. */
    protected ChatOneToManyActivity openChat(String text) {
        openConversation(text);
        return host.runUntil(ChatOneToManyActivity.class);
    }

    /** A member greets the group; the user opens its chat, then its details. */
    protected GroupDetailActivity openDetails(Client member, String groupId) {
        return openDetails(member, groupId, "大家好");
    }

    /** A member says the text in the group; the user opens its chat, then its details. */
    protected GroupDetailActivity openDetails(Client member, String groupId, String text) {
        member.says(groupId, text);
        openChat(text).findViewById(R.id.right_title_image).performClick();
        return host.runUntil(GroupDetailActivity.class);
    }

    /** Taps the row of the list that shows the text. */
    protected void clickRow(AbsListView list, String text) {
        View row = row(list, text);
        // performItemClick wants the adapter position: the first visible position plus the child's
        // index. With the list scrolled to position 5, child 2 is position 7.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        // Lets the host run for 200, so the click's work is done before the next step.
        host.run(200);
    }

    /** The row of the list that shows the text. */
    protected static View row(AbsListView list, String text) {
        // Only the rows laid out are searched; a row off screen fails as not in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("'" + text + "' not in the list: " + Host.texts(list));
    }

    /** Long-presses the conversation list's row that shows the text and picks the menu item. */
    protected void chooseInRowMenu(String text, int title) {
        ListView list = conversations(text);
        row(list, text).performLongClick();
        // title is a string resource id, turned into the item's text.
        chooseInDialog(list.getContext().getString(title));
    }

    /** Types the text in the edit dialog shown and confirms it. */
    protected void enterInDialog(String text) {
        // Runs the host first so that the latest dialog is the one the last click opened.
        host.run(200);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first EditText found in the dialog's views takes the text.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(200);
    }

    /** Picks the item with the text in the list dialog shown. */
    protected void chooseInDialog(String text) {
        host.run(200);
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared by String.valueOf, so an item of any type matches by its text.
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                chooseInDialog(i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Picks the item at the position in the choice dialog shown. */
    protected void chooseInDialog(int position) {
        host.run(200);
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // The child at the index stands for the item at the position, which holds only while the
        // list is not scrolled.
        items.performItemClick(items.getChildAt(position), position, position);
        host.run(200);
    }

    /** The first view of the type under the view. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth first in child order; the view itself is tested before its children. Null when no
        // view of the type is found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts on the screen in front. */
    protected List<String> screen() {
        // Only the front screen's views are read, dialogs aside.
        return Host.texts(host.front().getWindow().getDecorView());
    }
}
