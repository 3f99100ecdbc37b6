package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.friend.FriendTabActivity;
import com.evberia.woyou.ui.login.FeaturesActivity;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandinAccounts;

/**
 * Editing my profile from the settings: the new nickname is saved on CAB and kept locally, the
 * settings card shows it, and a friend's client gets it with my profile.
 */
public class PrivateProfileSettingsActivityTest extends LoginSteps {

    private static final String ME = "21000011";

    private static final String FRIEND = "21000012";

    private static final String NICKNAME = "小明";

    @Test
    public void newNicknameIsSavedAndSeenByAFriend() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        // The friendship is added on both accounts, so each side has the other as a friend.
        StandinAccounts.get().create(FRIEND, "friend-pwd").addFriend(ME);
        me.addFriend(FRIEND);
        SettingsActivity settings = openSettings(loginToTabs(ME, "me-pwd", false));

        settings.findViewById(R.id.smain_ib_edit).performClick();
        PrivateProfileSettingsActivity profile = host.runUntil(PrivateProfileSettingsActivity.class);
        profile.findViewById(R.id.profile_nickname_layout).performClick();
        // The nickname dialog's view is the EditText itself.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(NICKNAME);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits on my profile row in ContactInfoDbAdapter, not on the screen, to know the nickname
        // was kept locally.
        host.runUntil("the profile saved", () -> NICKNAME.equals(ContactInfoDbAdapter
                .getInstance(RuntimeEnvironment.getApplication()).queryMyProfile(me.getUserId()).getNickName()));
        profile.findViewById(R.id.left_button).performClick();
        // The same settings instance must show the new nickname without being reopened.
        host.runUntil("back on the settings", () -> profile.isDestroyed() && host.front() == settings);
        assertEquals(NICKNAME, ((TextView) settings.findViewById(R.id.smain_tv_name)).getText().toString());

        settings.findViewById(R.id.logout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The friend logs in on the same client after my logout.
        submit(host.runUntil(LoginActivity.class), FRIEND, "friend-pwd", false);
        // This login lands on the features screen; back skips it to the main tabs.
        host.runUntil(FeaturesActivity.class).onBackPressed();
        TabHost tabs = (TabHost) host.runUntil(MainTabActivity.class).findViewById(android.R.id.tabhost);
        // The friends tab is chosen by index here, where the more tab is chosen by tag.
        tabs.getTabWidget().getChildTabViewAt(Constants.TAB_FRIEND).performClick();
        host.runUntil("the friends tab", () -> WoYouApp.getActivityEntry() instanceof FriendTabActivity);
        TabHost friendTabs = (TabHost) WoYouApp.getActivityEntry().findViewById(android.R.id.tabhost);
        ListView friends = (ListView) friendTabs.getCurrentView().findViewById(R.id.listview);
        // Goes through every adapter row, building each view with getView, so a row not laid out
        // on screen is still found.
        host.runUntil("my new nickname in the friend's list", () -> {
            for (int i = 0; i < friends.getCount(); i++) {
                if (Host.texts(friends.getAdapter().getView(i, null, friends)).contains(NICKNAME)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Opens the settings from the more tab. */
    private SettingsActivity openSettings(MainTabActivity tabs) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        return host.runUntil(SettingsActivity.class);
    }
}
