/*
 * Screen for entering the Sina blog: while Config.BIND_BLOG is null, it sends action 102 through
 * BlogManager on create and on each resume, and onResult handles the reply. Tapping the Sina row
 * opens BlogTabActivity when an account is bound, or BindBlogActivity once a reply has arrived.
 * Flags shared by the click listener and onResult record whether a reply came, a tap is waiting on
 * it, or a resume asked for it.
 */
package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

public class SelectBlogActivity extends BasicActivity {

	private final String TAG = "SelectBlogActivity";
	/**
	 * Set once any 102 reply arrives; before that a tap cannot tell bound from unbound.
	 */
	private  boolean blogCheck = false;
	/**
	 * Marks a tap made before the reply so onResult finishes that navigation.
	 */
	private  boolean onItemClick =false;
	private  boolean onResumeFlag=false;
	 
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_select);
		init();
	}

	private void init() {
		findViewById(R.id.blog_detail_back_button)
				.setOnClickListener(onButtonClick);
		findViewById(R.id.sina_layout).setOnClickListener(onButtonClick);

		// 102: query the bound blog account
		if (Config.BIND_BLOG == null) {
			new BlogManager().send(this, null, 102, null);
 		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		 if(Config.BIND_BLOG==null){
			new BlogManager().send(this, null, 102, null);
			// Lets onResult open the blog tab by itself if this resume's query finds an account.
			onResumeFlag=true;
 		} 
	}
	
	

	private View.OnClickListener onButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.blog_detail_back_button:
				finish();
				break;
			case R.id.sina_layout:
				if (Config.BIND_BLOG==null) {
					if(blogCheck){
						startBindBlog();
					}else{
						onItemClick=true;
						showToast(getString(R.string.blog_checking_account));
						 
					}
				}
				else {
					startBlogTab();
				}
				break;

			}

		}
	};
	
	private void startBindBlog() {
		try {
 			Intent toBindIntent = new Intent(SelectBlogActivity.this, BindBlogActivity.class);
			toBindIntent.putExtra("from_friend", true);
			Log.info(TAG, "------跳转到微博账号的绑定界面-----");
			startActivity(toBindIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void startBlogTab() {
		try {
			Intent toBlogIntent =new Intent(this, BlogTabActivity.class);
			Log.info(TAG, "-----跳转到微博的主界面------");
			startActivity(toBlogIntent);
 		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		switch (action) {
		  case 102:
			 blogCheck=true;
			 // A waiting tap wins over the resume flag; each reply clears only the flag it
			 // handled.
			 if(onItemClick){
			 	  if(Config.BIND_BLOG !=null){
						startBlogTab();
					} else{
						startBindBlog();
					}
			 	   onItemClick =false;
			 }else if(onResumeFlag){
				if(Config.BIND_BLOG !=null){
					startBlogTab();
				} 
				onResumeFlag =false;
			 }
			 break;
		}
	}

 
	 
}
