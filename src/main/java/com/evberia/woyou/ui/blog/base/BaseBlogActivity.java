/*
 * Base for blog screens: each time one resumes without a bound blog in Config.BIND_BLOG, it shows
 * a toast and closes.
 */
package com.evberia.woyou.ui.blog.base;

import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

/**
 * 微博界面的基类，未绑定新浪微博时提示并关闭界面
 *
 */
public abstract class BaseBlogActivity extends BasicActivity {
    @Override
    protected void onResume() {
        super.onResume();
        if (Config.BIND_BLOG == null) {
        	showToast(R.string.not_bind_sina_weibo);
            finish();
        }
    }
}
