package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.im.ChatOneToOneActivity;
import com.lorremex.R;

import org.junit.Test;

import standin.ImServer;
import standin.StandinAccounts;

/** The chat background: the second built-in picture, chosen in the settings, shows in a chat. */
public class SystemBackgroundActivityTest extends SettingsSteps {

    @Test
    public void chosenPictureShowsInAChat() {
        StandinAccounts.get().create("21000111", "me-pwd");
        StandinAccounts.get().create("21000112", "friend-pwd");
        SettingsActivity settings = openSettings("21000111", "me-pwd");
        settings.findViewById(R.id.set_imbackground).performClick();
        SettingImbackground background = host.runUntil(SettingImbackground.class);
        background.findViewById(R.id.select_systempic).performClick();
        SystemBackgroundActivity pictures = host.runUntil(SystemBackgroundActivity.class);
        GridView grid = (GridView) pictures.findViewById(R.id.gradview);
        // Position 1 is the second picture; its id is passed as the grid's adapter gives it.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // Back through the pictures, background and settings screens to the main tabs.
        pictures.findViewById(R.id.left_button).performClick();
        host.runUntil(SettingImbackground.class).findViewById(R.id.left_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.left_button).performClick();

        TabHost tabs = (TabHost) host.runUntil(MainTabActivity.class).findViewById(android.R.id.tabhost);
        // The talk tab is made current before the message comes, so the conversation shows there.
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_TALK));
        // A message from the other account makes a conversation to open.
        ImServer.get().deliver("21000112", "21000111", "看看我的新背景");
        openConversationShowing("看看我的新背景");

        ListView history = (ListView) host.runUntil(ChatOneToOneActivity.class).findViewById(R.id.history_list);
        // The second picture must be the drawable named sysytem_background_02, set on the history
        // list.
        assertEquals(R.drawable.sysytem_background_02, shadowOf(history.getBackground()).getCreatedFromResId());
    }
}
