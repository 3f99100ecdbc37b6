/*
 * Empty abstract base for group detail screens over BasicActivity.
 */
package com.evberia.woyou.ui.group.base;

import com.evberia.woyou.ui.basic.BasicActivity;

public abstract class BaseGroupDetailActivity extends BasicActivity {

}
