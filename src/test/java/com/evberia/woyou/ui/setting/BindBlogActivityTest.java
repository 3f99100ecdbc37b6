package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * Binding a Sina weibo account from the settings: my blog, add, sign in to Sina on the OAuth page
 * the bind screen shows, back; the blog settings then show the account bound.
 */
public class BindBlogActivityTest extends LoginSteps {

    /**
     * Pressing btn_add here works as a bind only because the screen was first seen unbound; on a
     * bound account the same button asks to delete.
     */
    @Test
    public void signingInOnTheOAuthPageBindsTheAccount() throws IOException {
        StandinAccounts.get().create("ivy", "ivy-pwd");
        SinaWeibo.User sina = SinaWeibo.get().createUser("ivy@sina.com", "sina-pwd", "小艾");
        TabHost tabHost = (TabHost) loginToTabs("ivy", "ivy-pwd", false).findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.set_my_blog).performClick();
        host.runUntil(MyBlogActivity.class).findViewById(R.id.blog_bind_account).performClick();
        SetBlogActivity setBlog = host.runUntil(SetBlogActivity.class);
        TextView state = (TextView) setBlog.findViewById(R.id.txt_account);
        host.runUntil("the unbound state", () -> state.getText().toString().equals(setBlog.getString(R.string.add_sina_blog)));

        setBlog.findViewById(R.id.btn_add).performClick();
        BindBlogActivity bind = host.runUntil(BindBlogActivity.class);
        // The host has no browser engine, so the WebView never fetches this URL; the page is
        // fetched and submitted over HTTP by submitSignIn.
        String page = shadowOf((WebView) bind.findViewById(R.id.webView)).getLastLoadedUrl();
        // The sign-in must come before the back press: the bound state is only expected once the
        // bind screen has been left.
        submitSignIn(page, "ivy@sina.com", "sina-pwd");
        bind.findViewById(R.id.left_button).performClick();

        // Both must hold: the bind screen has gone and the same blog settings screen is in front,
        // with the text switched from add to bind.
        host.runUntil("the bound state", () -> host.front() == setBlog
                && state.getText().toString().equals(setBlog.getString(R.string.bind_sina_blog)));
        assertEquals(sina, SinaWeibo.get().boundUser("ivy"));
        assertNotNull(Config.BIND_BLOG);
        // The app's Config.BIND_BLOG list must hold the binding as its first entry, with the Sina
        // user's id.
        assertEquals(sina.getId(), Config.BIND_BLOG.get(0).getWeiboUserId());
    }

    /**
     * What the user does on the page the WebView shows: fills the Sina login into its form and
     * submits it (the WebView's own loading is the browser engine's, which the host lacks).
     */
    private static void submitSignIn(String pageUrl, String login, String password) throws IOException {
        String page = read((HttpURLConnection) new URL(pageUrl).openConnection());
        // Matches only this exact attribute order and quoting; a form written otherwise fails the
        // test, with the whole page in the message.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        Matcher state = Pattern.compile("<input type=\"hidden\" name=\"state\" value=\"([^\"]+)\"").matcher(page);
        if (!form.find() || !state.find()) {
            throw new AssertionError("no sign-in form on " + page);
        }
        // The action is resolved against the page URL, so relative and absolute actions both work.
        HttpURLConnection submit = (HttpURLConnection) new URL(new URL(pageUrl), form.group(1)).openConnection();
        submit.setDoOutput(true);
        submit.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = submit.getOutputStream()) {
            out.write(("state=" + state.group(1) + "&userId=" + URLEncoder.encode(login, StandardCharsets.UTF_8)
                    + "&passwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response makes the post complete before the test goes on; an error status
        // throws from getInputStream and fails the test.
        read(submit);
    }

    /**
     * Reads the whole body as UTF-8 and always closes the stream.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
