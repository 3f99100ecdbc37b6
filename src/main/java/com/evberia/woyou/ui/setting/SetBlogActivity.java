/*
 * Shows whether the current user has a bound Sina Weibo account and lets them bind or unbind it.
 * On creation, refresh sends request 102 through BlogManager, and onResult switches the single
 * button between add and delete modes according to the returned list, storing the outcome in
 * isBind. In delete mode a click asks for confirmation and sends request 101 with the unbind flag.
 * In add mode it opens BindBlogActivity and refreshes when that screen returns result code 1. A
 * successful unbind clears the local Weibo binding and attention-tag cache for a non-empty
 * logged-in account, then refreshes.
 */
package com.evberia.woyou.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.logic.model.blog.ThirdWeibo;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;
import java.util.List;

/**=============================
 *模块名：1.微博管理->1.1.我的微博
 *功能描述：实现绑定微博(目前只实现绑定新浪微博)
 *=============================
 */
public class SetBlogActivity extends BasicActivity{
	
	private TextView title;
	private Button   backBtn,addBtn;
	private TextView infoTxt;
	/**
	 * Set only by the response to request 102; it decides whether the add button starts an unbind
	 * or opens the bind screen.
	 */
	private boolean  isBind=false;
	private final    String TAG="SetBlogActivity";
	/**
	 * Request code for BindBlogActivity, matched in onActivityResult.
	 */
	private final  int SETBLOG_REQUESTCODE=100;
	/**
	 * Sent as the mbBindstat value of the unbind request 101.
	 */
	private final  String unbind="2";//解除绑定状态标记
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_blog_account);
		// init runs first because onResult writes to infoTxt and addBtn, which init looks up.
		init();
		refresh();
	}

	private void init() {
		title=(TextView) findViewById(R.id.title);
		title.setText(getString(R.string.set_blog_bind));
		backBtn=(Button) findViewById(R.id.left_button);
		backBtn.setOnClickListener(click);
		addBtn=(Button) findViewById(R.id.btn_add);
		addBtn.setOnClickListener(click);
		infoTxt=(TextView) findViewById(R.id.txt_account);
	}

	/**
	 * 请求功能处理
	 */
	@Override
	public void onResult(int action, final Response response) {

		// Action codes match those passed to BlogManager.send: 102 from refresh, 101 from the
		// unbind dialog; any other code is ignored.
		switch (action) {
		case 102:
			/**绑定微博状态获取*/
			List<ThirdWeibo> bindWeibolist=(List<ThirdWeibo>) response.getObj();
			// Only the first entry is read; a null or empty list means no binding and switches the
			// button back to add mode.
			if(bindWeibolist!=null&&bindWeibolist.size()>0){
				// These fields are only logged; the displayed text does not depend on them.
				String id=bindWeibolist.get(0).getWeiboname();
				String weiid=bindWeibolist.get(0).getWeiboid();
				String weitype=bindWeibolist.get(0).getType();
				Log.debug(TAG, "weiid=="+weiid);
				Log.debug(TAG, "weitype=="+weitype);
				Log.debug(TAG, "weiboname=="+id);
				String weibouserid=bindWeibolist.get(0).getWeiboUserId();		
				Log.debug(TAG, "weibouserid=="+weibouserid);
				infoTxt.setText(getString(R.string.bind_sina_blog));
				addBtn.setText(getString(R.string.broadcast_delete));
				addBtn.setBackgroundResource(R.drawable.blog_del);
				isBind=true;
			}else {
				infoTxt.setText(getString(R.string.add_sina_blog));
				addBtn.setText(getString(R.string.default_add));
				addBtn.setBackgroundResource(R.drawable.blog_add);
				isBind=false;
			}
			break;
			
		case 101:
			/**解除绑定请求返回结果*/
			ResponseResult rsp=(ResponseResult) response.getObj();
			// A null result shows the failure toast, while a non-null result whose retn is not "0"
			// shows nothing and leaves the screen as it is.
			if(rsp!=null){
				if("0".equals(rsp.getRetn())){
					showToast(R.string.unbind_succeed_weibo);
					BlogDaoBean blogDaoBean=new BlogDaoBean(this);
					String useraccount=Config.getInstance().getUserAccount();
					// Local cleanup is skipped when no account is stored, but the refresh below
					// still runs.
					if(!StringUtil.isNullOrEmpty(useraccount)){
						blogDaoBean.deleteWeibo(useraccount);//清除本地（绑定状态）新浪微博
						blogDaoBean.deleteAttention(useraccount);//清除本地我的关注检索标签缓存
					}
					//返回绑定状态
					refresh();
				}
			}else {
				showToast(R.string.unbind_faild);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 按钮点击事件
	 */
	private   View.OnClickListener  click= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:/**左侧按钮*/
				finish();
				break;
			case R.id.btn_add:
				Intent intent=new Intent();
				// In bound mode the button unbinds only after confirmation; the cancel button has
				// no listener and just closes the dialog.
				if (isBind) {
					new AlertDialog.Builder(SetBlogActivity.this)
							.setTitle(R.string.confirm_logout_remove)
							/**设置响应监听器*/
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										/**按确认按钮*/
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											HashMap<String, Object> sendData = new HashMap<String, Object>();
											// Account and password go as null entries; only the
											// Weibo type and the unbind flag carry values.
											sendData.put("weiboId",
													"SINA_WEIBO");
											sendData.put("mbAccount",
													null);
											sendData.put("mbPasswrd",
													null);
											sendData.put("mbBindstat",
													unbind);
											/**请求解除绑定请求*/
											  new BlogManager().send(
													SetBlogActivity.this,
													SetBlogActivity.this,
													101,
													sendData);
										}

									}).setNegativeButton(R.string.cancel, null)
							.show();
				} else {
					intent.setClass(SetBlogActivity.this, BindBlogActivity.class);
					startActivityForResult(intent,
							SETBLOG_REQUESTCODE);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, or any result code other than 1, leave the displayed state
		// unchanged.
		if(requestCode==SETBLOG_REQUESTCODE){
			if(resultCode==1){
					refresh();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 请求获取“绑定微博”状态
	 */
	private void refresh(){
		  // Passes null data with action 102; the answer comes back through onResult, which
		  // updates the button and isBind.
		  new BlogManager().send(this,
		  this,102, null);
	}
}
