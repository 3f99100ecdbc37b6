package com.evberia.woyou.ui.setting;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import standin.Host;

/** What the settings job tests share: the more tab and the settings screen, and the popups shown. */
public abstract class SettingsSteps extends LoginSteps {

    /** Opens the more tab (the apps screen). */
    protected PrivacyApplyActivity openMoreTab(MainTabActivity tabs) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        // The cast only holds because the wait above has seen PrivacyApplyActivity as WoYouApp's
        // entry.
        return (PrivacyApplyActivity) WoYouApp.getActivityEntry();
    }

    /** Logs in and opens the settings from the more tab. */
    protected SettingsActivity openSettings(String account, String password) {
        // The right button of the apps screen opens the settings.
        openMoreTab(loginToTabs(account, password, false)).findViewById(R.id.right_button).performClick();
        return host.runUntil(SettingsActivity.class);
    }

    /** Logs in and opens my profile from the settings. */
    protected PrivateProfileSettingsActivity openProfile(String account, String password) {
        openSettings(account, password).findViewById(R.id.smain_ib_edit).performClick();
        return host.runUntil(PrivateProfileSettingsActivity.class);
    }

    /** Opens the phone or e-mail binding (the row's) from my profile. */
    protected BindMailAndPhoneActivity openBinding(PrivateProfileSettingsActivity profile, int row) {
        profile.findViewById(row).performClick();
        return host.runUntil(BindMailAndPhoneActivity.class);
    }

    /** Whether a window shown (a popup's, a dialog's or a screen's) has this text. */
    protected static boolean shown(String text) {
        // Looks through all windows, not just the front activity, so a dialog's or popup's text
        // counts; hidden windows don't.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.isShown() && Host.texts(window).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The view with this id in a window shown (a popup menu's), or null. */
    protected static View shownView(int id) {
        // Returns the view from the first shown window that has the id; a hidden window holding it
        // is passed over.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = window.findViewById(id);
            if (window.isShown() && view != null) {
                return view;
            }
        }
        return null;
    }
}
