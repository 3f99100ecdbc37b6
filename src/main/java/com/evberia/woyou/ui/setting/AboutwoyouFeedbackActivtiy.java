package com.evberia.woyou.ui.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

public class AboutwoyouFeedbackActivtiy extends BasicActivity {
	private final String tag = "AboutwoyouFeedbackActivtiy";

	/**
	 * Extra key and the single value that selects the about mode; every other value of the extra
	 * falls through to the feedback mode.
	 */
	private final String type = "type";
	private final String aboutwoyou = "aboutwoyou";
	
	private TextView title;
	private Button returnBtn; 
	private TextView indexPhoneTv;
	private TextView blogEmailTv;
	private ImageView indexPhoneImg;
	private ImageView blogEmailImg;
	private RelativeLayout woyouindexPhone;
	private RelativeLayout woyoublogEmail;
	private TextView versionTv;
	private TextView copyrightTv;
	
	/**
	 * Uri strings for the feedback mode: the tel: scheme feeds an ACTION_CALL intent and the
	 * mailto: scheme feeds an ACTION_SENDTO intent.
	 */
	private final String tel = "tel:01055501234";
	private final String email = "mailto:feedback@company.example";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Null when the starting intent carries no such extra; the null check below sends that
		// case to the feedback mode.
		final String typeStr = getIntent().getStringExtra(type);
		Log.verbose(tag, "typeStr = "+typeStr);
		setContentView(R.layout.settings_aboutwoyou_feedback);
		
		initView();
		if(typeStr!=null && typeStr.equals(aboutwoyou)) {
			title.setText(R.string.settings_aboutwoyou_title);
			indexPhoneTv.setText(R.string.settings_aboutwoyou_indextext);
			blogEmailTv.setText(R.string.settings_aboutwoyou_blogtext);
			// The version label is the resource prefix followed directly by the version name, with
			// no separator added here.
			versionTv.setText(getString(R.string.about_woyou_version)+StringUtil.getAppVersionName());
			indexPhoneImg.setImageResource(R.drawable.icon_index);
			blogEmailImg.setImageResource(R.drawable.icon_sina);
			//大众首页
			woyouindexPhone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String woyouIndex="http://portal.example/webportal/";
				    Intent intent=new Intent();        
				    intent.setAction("android.intent.action.VIEW");
				    Uri contentUrl = Uri.parse(woyouIndex);
				    intent.setData(contentUrl);
				    // startActivity throws when no app can handle the VIEW intent; any exception
				    // is logged and shown as a short toast instead of ending the activity.
				    try{
				    	startActivity(intent);
				    }catch(Exception e){
				    	Log.debug(tag, "--调用系统的浏览器查看超链接出错---");
				    	Toast.makeText(AboutwoyouFeedbackActivtiy.this,
				    			R.string.can_not_open_the_url,
				    			Toast.LENGTH_SHORT).show();
				    }
				}
			});
			//大众博客
			woyoublogEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String woyouIndex="http://www.weibo.com/sampleaccount";
				    Intent intent=new Intent();        
				    intent.setAction("android.intent.action.VIEW");
				    Uri contentUrl = Uri.parse(woyouIndex);
				    intent.setData(contentUrl);
				    try{
				    	startActivity(intent);
				    }catch(Exception e){
				    	Log.debug(tag, "--调用系统的浏览器查看超链接出错---");
				    	Toast.makeText(AboutwoyouFeedbackActivtiy.this,
				    			 R.string.can_not_open_the_url,
				    			 Toast.LENGTH_SHORT).show();
				    }
				}
			});
		}else {
			versionTv.setVisibility(View.GONE);
			copyrightTv.setVisibility(View.GONE);
			woyouindexPhone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(tel);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					// Any exception from starting the call is only logged, so the user sees no
					// message, unlike the email row, which shows a toast.
					try {
						startActivity(intent);
					}catch(Exception e) {
						Log.debug(tag, "调用打电话系统失败 "+e.toString());
					}
				}
			});
			
			woyoublogEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri emailToUri = Uri.parse(email);
					Intent intent = new Intent(Intent.ACTION_SENDTO, emailToUri);
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(AboutwoyouFeedbackActivtiy.this, R.string.settings_feedback_no_email_client, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.verbose(tag, "finish AboutwoyouFeedbackActivtiy!");
				AboutwoyouFeedbackActivtiy.this.finish();
			}
		});
	}
	private void initView() {
		title = (TextView)findViewById(R.id.title);
		// Default title for the feedback mode; onCreate replaces it with the about title when that
		// mode is chosen.
		title.setText(R.string.settings_feedback_title);
		indexPhoneTv = (TextView)findViewById(R.id.index_phone_tv);
		blogEmailTv = (TextView)findViewById(R.id.blog_email_tv);
		
		returnBtn = (Button)findViewById(R.id.left_button);
		indexPhoneImg = (ImageView)findViewById(R.id.index_phone_img);
		blogEmailImg = (ImageView)findViewById(R.id.blog_email_img);
		woyouindexPhone = (RelativeLayout)findViewById(R.id.woyouindex_phone);
		woyoublogEmail = (RelativeLayout)findViewById(R.id.woyoublog_email);
		versionTv = (TextView)findViewById(R.id.version_tv);
		copyrightTv = (TextView)findViewById(R.id.copyright_tv);
	}
}
