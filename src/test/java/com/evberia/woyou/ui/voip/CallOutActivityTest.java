/*
 * The first test makes a free call to a friend: wi-fi is set, the friend's phone on the SIP relay
 * is told how to answer, and the caller opens the friend from the friend list and presses free
 * call. It waits until the call screen shows the talking state, talks for three seconds of the
 * app's clock and hangs up. It then checks that the relay saw a bye and that the chat holds
 * exactly one call record whose text is shown. The second test hides the APN from apps with a
 * provider whose query throws, puts the phone on UMTS, and expects the network checks to still
 * allow free calls.
 */
package com.evberia.woyou.ui.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.friend.FriendTabActivity;
import com.evberia.woyou.ui.im.ChatOneToOneActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.ui.util.Messages;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Host;
import standin.StandinAccounts;
import standin.voip.SimPhone;
import standin.voip.SipRelay;

/** A free call to a friend from his details: he answers, the call talks, the caller hangs up, the call is logged. */
public class CallOutActivityTest extends LoginSteps {

    /** The accounts: WoYou ids are numbers (the call screen loads the photo by the number). */
    private static final String ME = "80000001";

    private static final String FRIEND = "80000002";

    @Test
    public void friendAnswersTalksAndTheCallIsLogged() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "ivy-pwd");
        StandinAccounts.get().create(FRIEND, "joe-pwd");
        me.addFriend(FRIEND);
        onWifi();
        // The friend's answer behaviour is set before the call is placed, so the relay can answer
        // as soon as the invite arrives.
        SimPhone friend = SipRelay.get().phone(FRIEND).answerWith(SimPhone.Answer.ANSWER, 2000);
        TabHost tabs = (TabHost) loginToTabs(ME, "ivy-pwd", false).findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_FRIEND));
        // friendList returns null until the friend tab is in front, and position turns null into
        // -1, so this simply keeps waiting.
        host.runUntil("the friend in the friend list", () -> position(friendList(), FRIEND) >= 0);
        ListView friends = friendList();
        // performItemClick needs no view, only the row's position, which is looked up again on the
        // now current list.
        friends.performItemClick(null, position(friends, FRIEND), 0);

        host.runUntil(ContactDetailsActivity.class).findViewById(R.id.friend_free_call).performClick();
        CallOutActivity call = host.runUntil(CallOutActivity.class);
        // Texts collects trimmed strings, so the expected state is trimmed to match.
        String talking = call.getString(R.string.voip_state_talking).trim();
        host.runUntil("the call talking", () -> Host.texts(call.getWindow().getDecorView()).contains(talking));
        // run(3000) is sixty 50 ms steps of the app's clock, so the call talks for three seconds
        // before hangup.
        host.run(3000);
        call.findViewById(R.id.voip_call_hangup).performClick();

        ChatOneToOneActivity chat = host.runUntil(ChatOneToOneActivity.class);
        assertTrue(call.isFinishing());
        assertTrue(friend.events().toString(), friend.events().contains("closed 0 bye"));
        List<MessageModel> log = MessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(me.getUserId(), FRIEND);
        // Exactly one message in the conversation means the call record, and not a second copy of
        // it.
        assertEquals(1, log.size());
        MessageModel record = log.get(0);
        assertEquals(5, record.getMsgType());
        assertEquals(Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.getCodeValue(), record.getMsgStatus());
        assertTrue(record.getMsgContent(), record.getMsgContent().startsWith(chat.getString(R.string.voip_msg_calltime)));
        // The chat row shows the call label, a space and the record's content, so the test builds
        // that line to look for.
        String shown = chat.getString(R.string.voip_conversation_call) + " " + record.getMsgContent();
        host.runUntil("the call in the chat", () -> Host.texts(chat.getWindow().getDecorView()).contains(shown));
    }

    /** On 3G where the phone keeps its preferred APN from apps, free calls are still allowed. */
    @Test
    public void threeGCountsWhenTheApnIsHidden() {
        // Any query for telephony content throws, as it does when the phone keeps its preferred
        // APN from apps.
        ShadowContentResolver.registerProviderInternal("telephony", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("no APN access"); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active mobile connection of subtype UMTS is what has to count as 3G.
        NetworkInfo umts = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED);
        umts.setSubtype(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
        shadowOf(connectivity).setActiveNetworkInfo(umts);
        // Both checks must hold even though reading the APN failed.
        assertTrue(ConnectionChangedReceiver.isNet() && ConnectionChangedReceiver.is3GOrWifi());
    }

    /** The phone is on Wi-Fi (free calls need 3G or Wi-Fi). */
    private static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi has no subtype, hence 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The list of the friend tab's friends page, when that tab is in front. */
    private static ListView friendList() {
        // Until the friend tab is in front there is no list to read, and returning null lets the
        // callers keep waiting.
        if (!(WoYouApp.getActivityEntry() instanceof FriendTabActivity)) {
            return null;
        }
        TabHost tabs = (TabHost) WoYouApp.getActivityEntry().findViewById(android.R.id.tabhost);
        // The tab content may not exist yet, in which case this returns null.
        return tabs.getCurrentView() == null ? null : (ListView) tabs.getCurrentView().findViewById(R.id.listview);
    }

    /** Where the friend with this account is in the list, -1 when it is not there. */
    private static int position(ListView list, String account) {
        // A null list or adapter makes the loop end at once, so the result is -1.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not ContactInfoModel, such as headers, are skipped, and only the
            // friend's account id is matched.
            if (item instanceof ContactInfoModel && account.equals(((ContactInfoModel) item).getFriendUserId())) {
                return i;
            }
        }
        return -1;
    }
}
