package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandinAccounts;

/**
 * Editing a friend's memo from their profile: a bad e-mail address is pointed out and nothing is
 * saved; corrected, the memo is saved on the server and the profile shows it. A memo with only a
 * name (number and address left empty) is saved and shown too.
 */
public class EditFriendActivityTest extends FriendSteps {

    private static final String ME = "31000001";

    private static final String FRIEND = "31000002";

    @Test
    public void memoIsSavedAndShownAfterABadAddressIsCorrected() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.get().create(FRIEND, "friend-pwd").addFriend(ME);
        me.addFriend(FRIEND);
        MyFriendsActivity friends = openMyFriends(ME, "me-pwd");
        // The friend's row shows the account id, which is what it is found by.
        tapRow(friendList(friends), FRIEND);
        ContactDetailsActivity profile = host.runUntil(ContactDetailsActivity.class);
        profile.findViewById(R.id.edit_friend_layout).performClick();

        EditFriendActivity edit = host.runUntil(EditFriendActivity.class);
        ((EditText) edit.findViewById(R.id.friend_memo_name)).setText("老金");
        ((EditText) edit.findViewById(R.id.friend_memo_phone)).setText("13800000002");
        ((EditText) edit.findViewById(R.id.friend_memo_email)).setText("jin@");
        // An address with nothing after the @ must be refused on saving.
        edit.findViewById(R.id.right_button).performClick();
        host.run(500);
        // The hint is shown in a window over the edit page, not in its views, so every window's
        // texts are searched; the failure message lists the texts found.
        assertTrue(popupTexts().toString(), popupTexts().contains("请输入正确的邮箱地址"));
        // The edit page still being in front shows that saving stopped and the page stayed open.
        assertEquals(edit, host.front());

        ((EditText) edit.findViewById(R.id.friend_memo_email)).setText("jin@example.com");
        edit.findViewById(R.id.right_button).performClick();
        // Saving closes the edit page and returns to the same profile instance.
        host.runUntil("back on the profile", () -> host.front() == profile);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The profile updates only after saving, so the address is waited on before the other
        // fields are read.
        host.runUntil("the memo shown", () -> "jin@example.com".equals(text(profile, R.id.friend_memoemail)));
        assertEquals("13800000002", text(profile, R.id.friend_memophone));
        assertEquals("老金", text(profile, R.id.backup_name));
        // Beside the profile, the stored contact must hold the memo name.
        ContactInfoModel stored = ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(me.getUserId(), FRIEND);
        assertEquals("老金", stored.getMemoName());
    }

    @Test
    public void nameOnlyMemoIsSavedAndShown() {
        // Ids apart from the first test's, so the two tests' friendships never mix.
        StandinAccounts.Account me = StandinAccounts.get().create("31000003", "me-pwd");
        StandinAccounts.get().create("31000004", "friend-pwd").addFriend("31000003");
        me.addFriend("31000004");
        tapRow(friendList(openMyFriends("31000003", "me-pwd")), "31000004");
        ContactDetailsActivity profile = host.runUntil(ContactDetailsActivity.class);
        profile.findViewById(R.id.edit_friend_layout).performClick();

        EditFriendActivity edit = host.runUntil(EditFriendActivity.class);
        ((EditText) edit.findViewById(R.id.friend_memo_name)).setText("Bobby");
        edit.findViewById(R.id.right_button).performClick();
        host.runUntil("back on the profile", () -> host.front() == profile);
        host.runUntil("the memo shown", () -> "Bobby".equals(text(profile, R.id.backup_name)));
        // With number and address empty, the memo block stays hidden while the name still shows.
        assertEquals(View.GONE, profile.findViewById(R.id.memo_layout).getVisibility());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    /** The texts of the windows shown over the screens (the hint below a field). */
    private static List<String> popupTexts() {
        List<String> texts = new ArrayList<String>();
        // Every window is read, the activities' own included.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            texts.addAll(Host.texts(window));
        }
        return texts;
    }

    private static String text(ContactDetailsActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }
}
