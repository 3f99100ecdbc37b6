package com.evberia.woyou.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.lorremex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandinHttpServer;

/**
 * What the login job tests share: the app started on the stand-ins as its user starts it, and the
 * user's steps on the login screen. Each job's test is a class of its own, so that it runs in a
 * fresh process (surefire's reuseForks=false), as the app does on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginSteps {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        // A new host for every test, so nothing is carried between tests.
        host = new Host();
    }

    @After
    public void stopServers() {
        // Runs after every test, passed or failed.
        StandinHttpServer.stop();
    }

    protected LoginActivity openLogin() {
        host.launch();
        return host.runUntil(LoginActivity.class);
    }

    protected void submit(LoginActivity login, String account, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.login_username)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.check_remember)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in from the launcher, passes the first login's welcome, and waits for the tabs. */
    protected MainTabActivity loginToTabs(String account, String password, boolean remember) {
        submit(openLogin(), account, password, remember);
        // Leaves the first login's welcome with back, which leads to the tabs.
        host.runUntil(FeaturesActivity.class).onBackPressed();
        return host.runUntil(MainTabActivity.class);
    }

    protected void finishAll() {
        // Finishes whatever is in front, then runs 100 ms so the next activity comes forward;
        // stops when none is left.
        for (Activity activity; (activity = host.front()) != null; host.run(100)) {
            activity.finish();
        }
    }

    protected void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Gives the click's effects time to run.
        host.run(500);
    }

    /**
     * The conversation list in front, once one of its rows shows the text (a new account's tip
     * rows come first, and a row may be below the fold), with that row scrolled into view.
     */
    protected ListView conversationListShowing(String text) {
        // Rows are checked through the adapter, so a row below the fold counts too.
        host.runUntil("'" + text + "' in the conversation list", () -> WoYouApp.getActivityEntry() instanceof ConversationListActivity
                && rowShowing(conversationList(), text) >= 0);
        ListView list = conversationList();
        // Scrolls the row into view; the 100 ms run lets the list lay it out.
        list.setSelection(rowShowing(list, text));
        host.run(100);
        return list;
    }

    /** Taps the conversation list's row that shows the text, once it shows there. */
    protected void openConversationShowing(String text) {
        ListView list = conversationListShowing(text);
        int position = rowShowing(list, text);
        // Child views count from the first visible row, so the position is offset by
        // getFirstVisiblePosition.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        host.run(200);
    }

    private static ListView conversationList() {
        return (ListView) WoYouApp.getActivityEntry().findViewById(R.id.conversation_list);
    }

    /** The position of the list's row that shows the text, -1 when none does. */
    private static int rowShowing(ListView list, String text) {
        // No adapter yet means no row, and the result is -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row afresh, including rows off screen.
            if (Host.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    protected static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.lorremex.woyou", 0);
    }
}
