/*
 * Base for blog card screens that supplies the current user's stored profile and finds card
 * background drawables by number.
 */
package com.evberia.woyou.ui.blog.base;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;

/**
 * 微博名片界面的基类
 *
 */
public abstract class BaseBlogCardActivity extends BasicActivity {
	private ContactInfoModel model = null;
	
	/**
	 * Queries again on every call; if the database adapter is missing, it returns the last model
	 * loaded, or null.
	 */
	public ContactInfoModel getUserInfo() {
		if (ContactInfoDbAdapter.getInstance(this)!=null){			
			model = ContactInfoDbAdapter.getInstance(this).queryMyProfile(Config.getInstance().getUserid());		
		}
		return model;
	}
	
	protected int getCardBgResid(int index){
		// Index 3 looks up drawable blog_card_3; getIdentifier returns 0 when there is none.
		int id = this.getResources().getIdentifier("blog_card_" + index,"drawable", this.getPackageName());
		return id;
	}
}
