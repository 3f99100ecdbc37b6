package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;

/**
 * Changing the password from the settings: a wrong old password is refused; with the right one
 * the change is made, and the next login works with the new password and not with the old. An
 * empty old password is asked for.
 */
public class ModifyPasswordActivityTest extends SettingsSteps {

    private static final String ME = "21000021";

    @Test
    public void changedPasswordLogsInAndOldOneFails() {
        StandinAccounts.get().create(ME, "old-pwd");
        TabHost tabs = (TabHost) loginToTabs(ME, "old-pwd", false).findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        // The more tab shows PrivacyApplyActivity; its right button opens the settings.
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        SettingsActivity settings = host.runUntil(SettingsActivity.class);
        settings.findViewById(R.id.set_password).performClick();
        ModifyPasswordActivity modify = host.runUntil(ModifyPasswordActivity.class);

        // A wrong old password first: the refusal is the error_code_209006004 toast and the screen
        // stays open.
        change(modify, "not-my-pwd", "new-pwd-2");
        String wrongOldPassword = modify.getString(R.string.error_code_209006004);
        host.runUntil("the refusal", () -> wrongOldPassword.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(modify.isFinishing());
        // change overwrites both fields on the same screen; success finishes it.
        change(modify, "old-pwd", "new-pwd-2");
        host.runUntil("the password changed", modify::isDestroyed);

        settings.findViewById(R.id.logout).performClick();
        // Logout asks for confirmation first.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = host.runUntil(LoginActivity.class);
        submit(login, ME, "old-pwd", false);
        // The login button is enabled again once the attempt is answered, so the result text can
        // be read.
        host.runUntil("the old password refused", () -> login.findViewById(R.id.login_button).isEnabled());
        // The result must be the text ErrorCodeUtil gives for this code.
        assertEquals(ErrorCodeUtil.getLoginErrorInfo("200049401"),
                ((TextView) login.findViewById(R.id.login_result)).getText().toString());
        submit(login, ME, "new-pwd-2", false);
        host.runUntil(MainTabActivity.class);
    }

    @Test
    public void emptyOldPasswordIsAskedFor() {
        StandinAccounts.get().create("21000022", "old-pwd");
        openSettings("21000022", "old-pwd").findViewById(R.id.set_password).performClick();
        ModifyPasswordActivity modify = host.runUntil(ModifyPasswordActivity.class);

        // An empty old password is asked for in a popup rather than on the screen, hence shown(),
        // which looks at all windows.
        change(modify, "", "new-pwd-2");
        String askOld = modify.getString(R.string.input_old_password_not_null);
        host.runUntil("the old password asked for", () -> shown(askOld));
        assertFalse(modify.isFinishing());
    }

    /**
     * Overwrites both fields, so it can be called again on the same screen.
     */
    private void change(ModifyPasswordActivity modify, String oldPassword, String newPassword) {
        ((EditText) modify.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) modify.findViewById(R.id.new_password)).setText(newPassword);
        modify.findViewById(R.id.right_button).performClick();
    }
}
