/*
 * Shows a WebView that loads a server page for binding a weibo account. Its URL is built from
 * Config's blog server, the user account and the token. Caching and form and password saving are
 * turned off, JavaScript is on, every link navigation stays inside the view, and logged URLs have
 * the token masked. Back returns result code 1, and onDestroy tears down the WebView and clears
 * session cookies.
 */
package com.evberia.woyou.ui.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

public class BindBlogActivity extends BasicActivity{
	private WebView weibowebview;
	private TextView title;
	private Button back;
	/**
	 * Format template: the first %s takes the account and the second the token, both filled by
	 * makeUrl. The blog server is read from Config when the instance is created.
	 */
	private String loadUrl = Config.getInstance().getBlogServer()+"servlet/getOauth2urlServlet?uimaccount=%s&uimtoken=%s&weiboid=SINA_WEIBO&terminalid=ANDROID_TERMINAL";
	private final String TAG = "BindBlogActivity";
	public static final int BINDBLOG_RESULTCODE=1;//绑定微博的时候返回码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_blog);
		init();
	}
	
	private void init(){
		Log.debug(TAG, "this.deleteDatabasewebview.db清楚webview缓存");
		
		title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.add_new_accout));
		back = (Button)findViewById(R.id.left_button);
		back.setOnClickListener(click);
		
		weibowebview = (WebView)findViewById(R.id.webView);
		weibowebview.getSettings().setAppCacheEnabled(false);
		weibowebview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		weibowebview.getSettings().setJavaScriptEnabled(true);
		
		weibowebview.getSettings().setSaveFormData(false);
		weibowebview.getSettings().setSavePassword(false);
		weibowebview.getSettings().setSupportZoom(false);
		weibowebview.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.debug(TAG, "shouldOverrideUrlLoading方法的url"+maskToken(url));
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.debug(TAG, "onPageStarted里的url"+maskToken(url));
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.debug(TAG, "url"+maskToken(url));
				super.onPageFinished(view, url);
			}
			
			
			
		});
		weibowebview.loadUrl(makeUrl());
	}
	@Override
	protected void onDestroy() {
		// The WebView is destroyed first. Then CookieSyncManager.createInstance, which getInstance
		// needs, is called so the session cookies can be removed, and a later bind starts without
		// the previous web login.
		weibowebview.destroy();
		weibowebview = null;
		super.onDestroy();
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
	}
	private String makeUrl(){
		String token = Config.getInstance().getToken();
		String uimaccount = Config.getInstance().getUserAccount();
		// With account A and token T, the query becomes uimaccount=A&uimtoken=T. The log line
		// formats the template again with "***" instead of T.
		String url = String.format(loadUrl, uimaccount,token);
		// 日志中不输出token
		Log.debug(TAG, "url="+String.format(loadUrl, uimaccount, "***"));
		return url;
	}
	private String maskToken(String url){
		String token = Config.getInstance().getToken();
		// An empty token must be skipped: replacing "" would insert "***" between every character
		// of the url.
		if (url == null || token == null || token.length() == 0) {
			return url;
		}
		return url.replace(token, "***");
	}
	private View.OnClickListener click=new View.OnClickListener() {
		
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.left_button:
				Intent mIntent = new Intent();
				mIntent.setClass(BindBlogActivity.this, SetBlogActivity.class);
				// Result code 1 is the same value as BINDBLOG_RESULTCODE.
				setResult(1);
				finish();
			}
		}
	};
}
