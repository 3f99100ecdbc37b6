package com.evberia.woyou.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.utils.DecodeUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/** "Remember password": the account is kept, and the next start goes straight to the tabs. */
public class AutoLoginTest extends LoginSteps {

    @Test
    public void rememberedAccountStartsStraightIntoTheTabs() {
        StandinAccounts.get().create("cat", "cat-pwd");
        loginToTabs("cat", "cat-pwd", true);
        AccountModel stored = AccountDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryByLoginAccount("cat");
        // 1 records that "remember password" was ticked.
        assertEquals(1, stored.getAutoLogin());
        // The password is stored encrypted; decrypting it with the login name gives it back.
        assertEquals("cat-pwd", DecodeUtil.decrypt("cat", stored.getPassword()));
        finishAll();

        // A fresh start with nothing open must skip the login screen.
        host.launch();
        host.runUntil(MainTabActivity.class);
        // A session on the server shows the automatic login really took place.
        assertNotNull(ImServer.get().session("cat"));
    }
}
