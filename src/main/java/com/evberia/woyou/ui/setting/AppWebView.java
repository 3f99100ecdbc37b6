/*
 * Shows the page given by the "app_url" extra in a WebView, with the "app_name" extra as its
 * title. MyWebViewClient handles links: URLs ending in a known video or audio extension go to an
 * external player through a typed VIEW intent, and all other URLs load in the same WebView. The
 * back key steps back through WebView history first. Once no history is left, the back key asks
 * for confirmation before finishing, as the left button does.
 */
package com.evberia.woyou.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

/**
 * display the info of application within web
 */
public class AppWebView extends Activity {
	private final String tag = "AppWebView";

	/**
	 * MIME wildcards paired with a media URL so that the VIEW intent reaches a player app.
	 */
	private final String video = "video/*";
	private final String audio = "audio/*";

	/**
	 * Suffixes are tested case-sensitively with endsWith, so a URL with a query string or an
	 * upper-case extension is treated as a page.
	 */
	private final String mpFour = ".mp4";
	private final String threeGp = ".3gp";
	private final String mov = ".mov";
	private final String avi = ".avi";

	private final String mpThree = ".mp3";
	private final String wma = ".wma";
	private final String wav = ".wav";
	private final String amr = ".amr";

	private WebView mWebView = null;
	private String mUrl;
	private String mName;
	private Button leftButton;
	private Button rightButton;

	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_list);

		mUrl = getIntent().getStringExtra("app_url");
		mName = getIntent().getStringExtra("app_name");
		initView();
		setData();
	}

	private void setData() {
		try {
			// Any exception from loadUrl is printed and ignored.
			mWebView.loadUrl(mUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.debug(tag, "AppWebView onResume.......");
		// onResume also runs after onCreate, so the first showing loads the URL twice, and each
		// return to the activity reloads the start URL.
		if(mWebView != null && mUrl != null) {
			Log.debug(tag, "url != null.......");
			mWebView.loadUrl(mUrl);
		}
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.webview);

		// to enable Javascript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// JavaScript is on while file access is off, so pages can run scripts but cannot read
		// local files through file URLs.
		webSettings.setAllowFileAccess(false);
		webSettings.setBuiltInZoomControls(true);
        webSettings.setAppCacheEnabled(true);

		mWebView.requestFocus();
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebViewClient(new MyWebViewClient());

		leftButton = (Button) findViewById(R.id.left_button);
		leftButton.setText(R.string.back_to_list);
		leftButton.setVisibility(View.VISIBLE);
		mTitle = ((TextView) findViewById(R.id.title));
		mTitle.setText(mName);
		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setText(R.string.setting);
		// INVISIBLE keeps the labelled button's layout space while hiding it.
		rightButton.setVisibility(View.INVISIBLE);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(R.string.verify_quit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return true, so the key is consumed; the activity then finishes only
		// through the dialog's confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
			    showDialog(R.string.verify_quit, new DialogInterface.OnClickListener() {

			    	@Override
			    	public void onClick(DialogInterface dialog, int which) {
			    		finish();
			    	}
			    });
			    return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirm runs the given listener; cancel has a null listener, so it only dismisses the
	 * dialog.
	 */
	private void showDialog(int id, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(id).setPositiveButton(R.string.confirm, listener)
        .setNegativeButton(R.string.cancel, null).show();
    }

	@Override
	protected void onDestroy() {
		// The WebView is hidden and destroyed before super.onDestroy; mWebView is assumed
		// non-null, as set in initView.
		mWebView.setVisibility(View.GONE);
		mWebView.destroy();
		super.onDestroy();
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(isVideo(url)) {
            	playVideo(url);
            } else if(isAudio(url)) {
            	playAudio(url);
            } else {
			    view.loadUrl(url);
            }
			return true;
		}
		
		private void playVideo(String url) {
		    Uri uri = Uri.parse(url);
		    Intent inte = new Intent("android.intent.action.VIEW");
		    inte.setDataAndType(uri, video);
		    // If no app accepts the video intent, or starting it fails in any other way, a short
		    // toast is shown instead.
		    try {
		        startActivity(inte);
		    } catch(Exception e) {
		        Toast.makeText(AppWebView.this, WoYouApp.getContext().getResources().getString(R.string.setting_cannot_support_this_video), Toast.LENGTH_SHORT).show();
		    }
		}
		
        private void playAudio(String url) {
            Uri uri = Uri.parse(url);
            Intent inte = new Intent("android.intent.action.VIEW");
            inte.setDataAndType(uri, audio);
            // Same handling as for video, using the audio MIME type and its own toast text.
            try {
                startActivity(inte);
            } catch(Exception e) {
                Toast.makeText(AppWebView.this, WoYouApp.getContext().getResources().getString(R.string.setting_cannot_support_this_voice), Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	private boolean isVideo(String url) {
	    return url.endsWith(mpFour) || url.endsWith(threeGp) || url.endsWith(mov) || url.endsWith(avi);
	}
	
    private boolean isAudio(String url) {
        return url.endsWith(mpThree) || url.endsWith(wma) || url.endsWith(wav) || url.endsWith(amr);
    }
}
