/*
 * Hosts two tabs, the full blog list and posts mentioning the user, each run as a child activity,
 * together with back and refresh buttons and a full-screen picture overlay. Refresh reads the
 * current tab id, which onTabChanged keeps up to date, and sends BlogManager requests aimed at the
 * current child activity. The overlay is driven by the static showImage and closeImage methods,
 * which share static bitmap, view and handler fields. They therefore act on the views of the most
 * recently created instance and need onCreate to have run first.
 */
package com.evberia.woyou.ui.blog;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.utils.Var;
import com.lorremex.R;

import java.util.HashMap;

public class BlogTabActivity
extends TabActivity 
implements TabHost.OnTabChangeListener{

	/**
	 * Tag of the selected tab; it starts as "blogList" because that tab is added first and TabHost
	 * shows the first tab by default.
	 */
	private String tabId = "blogList";
	private TabHost mTabHost;
	/**
	 * Picture shown in the overlay; static so that the static showImage, closeImage and handler
	 * can reach it.
	 */
	private static Bitmap bmp;
	private static FrameLayout showImgLayout;
	private static ImageView showImage;
	private RelativeLayout layoutBlogList;
	private RelativeLayout layoutMe;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_tab);
		init();
		createTabHost();
	}
	
	private void init(){	
		// Each tab indicator is a separate inflated copy of blog_tab_view, styled differently;
		// only the list tab shows the type icon.
		layoutBlogList = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.blog_tab_view, null);
		layoutBlogList.findViewById(R.id.layout_parent).setBackgroundResource(R.drawable.btn_contact_picture);
		layoutBlogList.findViewById(R.id.type_img).setVisibility(View.VISIBLE);
		layoutBlogList.findViewById(R.id.type_img).setBackgroundResource(R.drawable.icon_sina);
		((TextView)layoutBlogList.findViewById(R.id.tab_btn_view)).setText(R.string.blog_all);

		layoutMe = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.blog_tab_view, null);
		layoutMe.findViewById(R.id.layout_parent).setBackgroundResource(R.drawable.btn_addfriend_picture);
		((TextView)layoutMe.findViewById(R.id.tab_btn_view)).setText(R.string.blog_attention_me);
			
		//返回上级页面
		this.findViewById(R.id.blog_back_button).setOnClickListener(click);	
		this.findViewById(R.id.blog_refresh_button).setOnClickListener(click);
		
		showImgLayout = (FrameLayout) findViewById(R.id.show_pic_layout);
		showImgLayout.setOnClickListener(click);
		showImage = (ImageView) findViewById(R.id.show_pic);
	}
	
    private void createTabHost() {
        mTabHost = getTabHost();
        mTabHost.setup();
      //初始化子标签activity
        Intent intentBlog = new Intent(this, BlogListActivity.class);
        // The tag strings given here are what onTabChanged stores in tabId and what refresh
        // compares against.
        mTabHost.addTab(mTabHost.newTabSpec("blogList")
        		.setIndicator(layoutBlogList)
        		.setContent(intentBlog));
        
        Intent intent = new Intent(this, MentionMeActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("@me")
        		.setIndicator(layoutMe)
        		.setContent(intent));
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Sends requests to the child activity of the selected tab; the casts rely on the
     * tag-to-activity pairing set up in createTabHost.
     */
    private void refresh(){

    	// On the list tab two requests go out: action 111 checks for new posts and has no second
    	// target, while action 103 fetches up to 20 of the newest posts for the list activity.
    	// Both branches send this same pair.
    	if ("blogList".equals(tabId)) {
    		if(!Var.isCurrentLoading){
    			HashMap<String, Object> sendData = new HashMap<String, Object>();
        		String[] weiboIds = {"SINA_WEIBO"}; 
        		sendData.put("weiboIds", weiboIds);
        		sendData.put("with_new_status", "1");
        		sendData.put("since_id",null);
        		//查询是否有最新博客
            	new BlogManager().send((BlogListActivity)getCurrentActivity(),null,111, sendData);
            	
            	HashMap<String, Object> sendData1 = new HashMap<String, Object>();
        		sendData1.put("weiboIds", weiboIds);
        		sendData1.put("MaxId", "");
        		sendData1.put("count", "20");
        		new BlogManager().send((BlogListActivity)getCurrentActivity(),(BlogListActivity)getCurrentActivity(),103, sendData1);
        		
    		}else{
    			HashMap<String, Object> sendData = new HashMap<String, Object>();
        		String[] weiboIds = {"SINA_WEIBO"}; 
        		sendData.put("weiboIds", weiboIds);
        		sendData.put("with_new_status", "1");
        		sendData.put("since_id",null);
        		//查询是否有最新博客
        		new BlogManager().send((BlogListActivity)getCurrentActivity(),null,111, sendData);
        		
        		HashMap<String, Object> sendData1 = new HashMap<String, Object>();
        		sendData1.put("weiboIds", weiboIds);
        		sendData1.put("MaxId", "");
        		sendData1.put("count", "20");
        		//获取最新博客
        		new BlogManager().send((BlogListActivity)getCurrentActivity(),(BlogListActivity)getCurrentActivity(),103, sendData1);
    		}
		}else {
			// On the mention tab action 110 is sent with an empty MaxId, the same request
			// MentionMeActivity makes for its first page.
			HashMap<String, Object> sendData = new HashMap<String, Object>();
    		sendData.put("paramweiboid", "SINA_WEIBO");
    		sendData.put("MaxId", "");
    		new BlogManager().send((MentionMeActivity)getCurrentActivity(),(MentionMeActivity)getCurrentActivity(), 110, sendData);
		}
    }

	private View.OnClickListener click = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
				case R.id.blog_back_button:
					finish();
					break;
				case R.id.blog_refresh_button:
					refresh();
					break;	
				case R.id.show_pic_layout:
					// Tapping the visible overlay hides it and frees the picture, clearing the
					// ImageView first so it never draws a recycled bitmap.
					if(showImgLayout.getVisibility() == View.VISIBLE){
						showImgLayout.setVisibility(View.GONE);
						
						//释放图片
						if(bmp != null && !bmp.isRecycled()){
							showImage.setImageBitmap(null);
							bmp.recycle();
						}
					}
				default:
					break;
			}
		}
	};


	@Override
	public void onTabChanged(String blogTabId) {
		tabId = blogTabId;
	}

	/**
	 * 显示图片
	 */
	
	public static void showImage(final String imgUrl){
		new Thread(new Runnable() { 
			 public void run() { 
				 bmp = WeiBoImageCach.downImage(imgUrl);
				 handler.sendEmptyMessage(0);
			 } 
		 }).start(); 
		showImage.setImageResource(R.drawable.image_symbol);
		showImgLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 关闭图片
	 */
	
	public static boolean closeImage(){
		// Returns true only when it hid a visible overlay, and false means nothing was open.
		boolean flag = false;
		if(showImgLayout.getVisibility() == View.VISIBLE){
			flag = true;
			showImgLayout.setVisibility(View.GONE);
			
			//释放图片
			if(bmp != null && !bmp.isRecycled()){
				showImage.setImageBitmap(null);
				bmp.recycle();
			}	
		}
		return flag;
	}
	
	/**
	 * Runs on the main thread after each download and shows the picture, or the placeholder when
	 * the download returned null or a close has already recycled the bitmap.
	 */
	private static Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(bmp != null && !bmp.isRecycled()){
				showImage.setImageBitmap(bmp);
			}else{
				showImage.setImageResource(R.drawable.image_symbol);
			}
		};
	};
}
