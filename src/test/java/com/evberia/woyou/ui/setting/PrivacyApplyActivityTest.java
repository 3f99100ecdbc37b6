package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.evberia.woyou.logic.adapter.MyAppDbAdapter;
import com.lorremex.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * The apps on the more tab: the hot app opens with my login; two apps added from the catalogue
 * show in my apps, and one of them is deleted again.
 */
public class PrivacyApplyActivityTest extends SettingsSteps {

    @Test
    public void hotAppOpensAndMyAppsAreAddedAndDeleted() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000131", "me-pwd");
        // Only "101" must show in the hot grid (387); the three others are the three catalogue
        // rows (402).
        StandinHttpServer.publishApp("101", "沃友游戏", 3, true);
        StandinHttpServer.publishApp("201", "天气", 2, false);
        StandinHttpServer.publishApp("202", "地图", 2, false);
        StandinHttpServer.publishApp("203", "音乐", 2, false);
        PrivacyApplyActivity apps = openMoreTab(loginToTabs("21000131", "me-pwd", false));
        GridView hot = (GridView) apps.findViewById(R.id.hot_apply);
        host.runUntil("the hot app", () -> hot.getChildCount() == 1 && Host.texts(hot).contains("沃友游戏"));

        hot.performItemClick(hot.getChildAt(0), 0, 0);
        AppWebView page = host.runUntil(AppWebView.class);
        assertTrue(Host.texts(page.getWindow().getDecorView()).contains("沃友游戏"));
        // The app page is loaded with my token as _token, which is how the app gets my login.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl()
                .endsWith("/apps/101/?_token=" + me.getToken()));
        page.findViewById(R.id.left_button).performClick();
        // Leaving the app page asks for confirmation.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        GridView mine = (GridView) apps.findViewById(R.id.my_apply);
        // My apps grid has 12 items before any are added; the first one opens the catalogue.
        host.runUntil("back on the apps", () -> page.isDestroyed() && mine.getChildCount() == 12);
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        AddApplyActivity add = host.runUntil(AddApplyActivity.class);
        ListView catalogue = (ListView) add.findViewById(R.id.add_apply_lv);
        // The first two rows checked are expected to be 天气 and 地图, as checked at 406.
        host.runUntil("the catalogue", () -> catalogue.getChildCount() == 3);
        ((CheckBox) catalogue.getChildAt(0).findViewById(R.id.app_cb)).setChecked(true);
        ((CheckBox) catalogue.getChildAt(1).findViewById(R.id.app_cb)).setChecked(true);
        add.findViewById(R.id.add_apply_add_button).performClick();
        host.runUntil("my two apps", () -> add.isDestroyed() && Host.texts(mine).containsAll(Arrays.asList("天气", "地图")));

        // The first of my apps must be 天气 for the delete to leave only 地图.
        mine.getChildAt(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first menu item is delete; it asks again in a new dialog, told apart from the menu
        // by identity.
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        host.runUntil("the delete asked", () -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.runUntil("one app left", () -> !Host.texts(mine).contains("天气") && Host.texts(mine).contains("地图"));
        // The local table must keep only "202" for my user id.
        List<String> ids = MyAppDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryAllAppIds(me.getUserId());
        assertEquals(Arrays.asList("202"), ids);
    }
}
