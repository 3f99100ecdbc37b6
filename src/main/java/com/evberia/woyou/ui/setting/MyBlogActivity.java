/*
 * Blog settings screen: it sets the title and routes clicks on the back button and the
 * bind-account row through one handler. Back closes the screen; the bind row opens
 * SetBlogActivity.
 */
package com.evberia.woyou.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorremex.R;

public class MyBlogActivity extends Activity implements View.OnClickListener {
    final String TAG = "MyBlogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_my_blog);
        ((TextView) findViewById(R.id.title)).setText(R.string.set_my_blog);
        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.blog_bind_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button:
            this.finish();
            break;
        case R.id.blog_bind_account:
            // Started as a plain intent with no extras; this screen stays on the back stack
            // beneath it.
            Intent intent = new Intent(MyBlogActivity.this, SetBlogActivity.class);
            startActivity(intent);
            break;

        default:
            break;
        }
    }
}
