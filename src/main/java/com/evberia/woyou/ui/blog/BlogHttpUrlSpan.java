/*
 * Makes a run of text clickable so that it opens either a web link or a user profile, depending on
 * the flag given to the constructor. With the flag set, onClick sends an ACTION_VIEW intent for
 * the link to the browser component named in the code, and shows a toast if starting it throws.
 * Otherwise the link text is URL-encoded as a screen name, and BlogPersonalProfileActivity is
 * started from the application context. The parcel methods write nothing and report span type 0.
 */
package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BlogHttpUrlSpan extends ClickableSpan implements ParcelableSpan {

    private String linkAddress;
    private boolean isHttpUrl;

    private final String TAG = "BlogHttpUrlSpan";

    public BlogHttpUrlSpan(String link, boolean isURL) {
        linkAddress = link;
        isHttpUrl = isURL;

    }

    @Override
    public void onClick(View widget) {
        if (isHttpUrl) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse(linkAddress));
            // Pinning the intent to this one component means startActivity throws when that
            // component is absent, and the catch below turns this into a toast.
            it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            try {
                Log.debug(TAG, "--调用系统的浏览器查看超链接---");
                widget.getContext().startActivity(it);
            } catch (Exception e) {
                Log.debug(TAG, "--调用系统的浏览器查看超链接出错---");
                // 系统浏览器无法启动
                Toast.makeText(widget.getContext(), R.string.can_not_open_the_url, Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent toInfoIntent = new Intent(WoYouApp.getContext(), BlogPersonalProfileActivity.class);
            try {
                // If UTF-8 encoding throws, the screen-name extra is never set, but the profile
                // screen still starts.
                toInfoIntent.putExtra("WEIBO_SCREEN_NAME", URLEncoder.encode(linkAddress, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            toInfoIntent.putExtra("isSearch", true);
            // The intent is started from the application context rather than an Activity, so
            // Android requires FLAG_ACTIVITY_NEW_TASK.
            toInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.debug(TAG, "--查看用户的详细资料---");

            WoYouApp.getContext().startActivity(toInfoIntent);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int getSpanTypeId() {
        return 0;
    }

    // ParcelableSpan's hidden methods, abstract in the platform this builds against.
    public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }
    /**
     * Both hidden variants delegate to the public methods, so each path gives the same result.
     */
    public int getSpanTypeIdInternal() { return getSpanTypeId(); }

}
