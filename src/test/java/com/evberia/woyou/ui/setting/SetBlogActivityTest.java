package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * Unbinding the Sina weibo account from the settings: my blog shows it bound, delete and
 * confirm; the blog server drops the binding and the screen offers to add one again.
 */
public class SetBlogActivityTest extends LoginSteps {

    @Test
    public void confirmedDeleteUnbindsTheAccount() {
        StandinAccounts.get().create("jon", "jon-pwd");
        // The account is bound on the Sina side before login, so the blog settings start in the
        // bound state.
        SinaWeibo.get().bind("jon", SinaWeibo.get().createUser("jon@sina.com", "sina-pwd", "阿乔"));
        TabHost tabHost = (TabHost) loginToTabs("jon", "jon-pwd", false).findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.set_my_blog).performClick();
        host.runUntil(MyBlogActivity.class).findViewById(R.id.blog_bind_account).performClick();
        SetBlogActivity setBlog = host.runUntil(SetBlogActivity.class);
        TextView state = (TextView) setBlog.findViewById(R.id.txt_account);
        // Waiting for the bound text keeps btn_add from being pressed before the binding is read;
        // pressed while unbound it opens the bind screen instead.
        host.runUntil("the bound state", () -> state.getText().toString().equals(setBlog.getString(R.string.bind_sina_blog)));

        setBlog.findViewById(R.id.btn_add).performClick();
        // On a bound account btn_add asks to confirm the delete.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        host.runUntil("the unbound state", () -> state.getText().toString().equals(setBlog.getString(R.string.add_sina_blog)));
        // The binding must be gone on the Sina side, not just on the screen.
        assertNull(SinaWeibo.get().boundUser("jon"));
        // The toast may come after the state change, so it is waited for on its own.
        host.runUntil("the unbind toast", () -> setBlog.getString(R.string.unbind_succeed_weibo).equals(ShadowToast.getTextOfLatestToast()));
    }
}
