/*
 * Runs the user's settings screen. It loads the user's own profile from the local contact
 * database, or asks the server for it when none is stored, and shows the name, signature, ID and
 * avatar. Clicks on each entry open other settings screens or handle signature editing, clearing
 * data, logout and version checks here. Server replies arrive in onResult, keyed by the same
 * action number that was passed to send (5, 9 or 16). mUser and mContactInfo hold the profile
 * shared between these steps, and SharedPreferences flags decide whether the update and blog-card
 * "new" markers are visible.
 */
package com.evberia.woyou.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.login.LoginLogic;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.model.CheckUpdateInfoModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.setting.UpdateManager;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.ui.basic.PhotoActivity;
import com.evberia.woyou.ui.blog.BlogCardGridActivity;
import com.evberia.woyou.ui.friend.BlackListActivity;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.evberia.woyou.utils.WoJiaConfig;
import com.huawei.basic.android.im.logic.voip.VoipLogic;
import com.lorremex.R;

import java.util.HashMap;

/**
 * 设置页面
 */
public class SettingsActivity extends BasicActivity {
	private ImageView personImageView;
	private TextView idTextView;
	private TextView nameTextView;
	private TextView signatureTvContext;
	private ImageView updateimageview;
	private ImageView blogcardImageView;
	/**
	 * Log tag used by every log call in this activity.
	 */
	private final String tag = "SettingsActivity";
	/**
	 * Intent extra keys under which the avatar bytes and URL are passed to PhotoActivity.
	 */
	private static final String photoLarge = "photo_large";
	private static final String photoLargeUrl = "photo_large_url";
	/**
	 * Request code for the profile editor; onActivityResult only reacts to this code.
	 */
	private static final int setProfile = 0;
	/**
	 * SharedPreferences key for the blog-card "new" marker; a missing key counts as true, so the
	 * marker stays visible until the entry is first opened.
	 */
	private String showblognew = "ShowBlogNew";

	/**
	 * Status codes returned by the version check; handleCheckUpdate switches on these values, and
	 * any other value falls to its default toast.
	 */
	private final int updateSuccessful = 0;
	private final int noneUpdate = 1;
	private final int serverBusy = 2;
	private final int updateForce = 3;
	private final int systemError = -1;

	/**
	 * mUser is the working profile that is shown and edited; mContactInfo is the copy last read
	 * from the database and decides between update and insert in updateUser.
	 */
	private ContactInfoModel mUser;
	private ContactInfoModel mContactInfo;
	private String mUserSysId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.info(tag, "settings activity onCreate!");
		setContentView(R.layout.settings);
		findView();
		mUserSysId = Config.getInstance().getUserid();
		// The user's own profile is read by the system ID from Config, which is also used as the
		// key for later updates.
		mUser = ContactInfoDbAdapter.getInstance(this).queryMyProfile(mUserSysId);  // 从数据库中得到自己的contactinfo信息
		if (mUser == null) {
			// 为了避免空指针，如果在数据库里还没有得到自己的资料，就去创建一个空的用户模型
			mUser = new ContactInfoModel();
			// Action 9 asks the server for the profile; onResult case 9 fills mUser and refreshes
			// the screen, so nothing else is drawn here.
			new UserManager(this).send(this, this, 9, null);
			Log.info(tag, "settings activity usermodel is null !");
		} else {
			setData();
			Log.debug(tag, "SettingsActivity onCreate get faceurl:" + mUser.getFaceUrl()); // 如果数据库里的用户模型从数据库里获取到了
			// Stored avatar bytes are drawn first; otherwise a built-in system face is tried, and
			// only when none matches is the image downloaded.
			if (mUser.getFaceBytes() != null) {
				ImageUtil.drawRoundCorner(mUser.getFaceBytes(), 100, 100, 10,
						personImageView);
			} else {
				if (!setSystemFace()) {
					//下载头像
					new UserIconDownloadTask().execute();
				}
			}
			// Marker visibility is only set on this branch, after a profile has been found
			// locally.
			isShowNew();
		}	
	}

	/**
	 * Sets the update and blog-card markers from SharedPreferences; the blog marker is evaluated
	 * in two steps, so the account check can show it again after the flag hid it.
	 */
	private void isShowNew() {
		// 检测更新显示新标志，存在SharedPreference中
		Boolean versionisshow = getSharedPreferences().getBoolean(
				"update_show_new", false);
		if (versionisshow) {
			updateimageview.setVisibility(View.VISIBLE);
		}

		// 发送新卡片标志是否显示
		Boolean blogisshow = getSharedPreferences().getBoolean(showblognew, true);
		if (blogisshow == false) {
			blogcardImageView.setVisibility(View.GONE);
		}

		// 当前的帐号
		String carduser = getSharedPreferences().getString("card_user", null);
		String curaccount = null;
		if (WoYouApp.getAccount() != null) {
			curaccount = WoYouApp.getAccount().getLoginAccount(); 
		}
		// With no stored list or no logged-in account, the marker is always shown.
		if (carduser == null || curaccount == null) {
			//如果两项未存在，显示查看新卡片入口
			blogcardImageView.setVisibility(View.VISIBLE);
		} else {
			Boolean boo = true;
			// Each entry is trimmed before comparing: for "a, b" and current account "b", the
			// entry " b" becomes "b", boo turns false, and the visibility left by the earlier step
			// stays.
			if (carduser.contains(",")) {
				String[] usersarr = carduser.split(",");
				for (int i = 0; i < usersarr.length; i++) {
					if (curaccount.equals(usersarr[i].trim())) {
						boo = false;
					}
				}
			} else {
				if (curaccount.equals(carduser.trim())) {
					boo = false;
				}
			}
			// Shown when the current account is in no entry; for example, a list "a,b" with
			// account "c" makes it visible even if the flag hid it above.
			if (boo) {
				blogcardImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 设置个人资料内容值
	 */
	private void setData() {
		setText(nameTextView, mUser.getNickName());
		setText(signatureTvContext, mUser.getSignature());
	}

	/**
	 * Empty or null content is replaced by the "not filled in" string, so a field never shows
	 * blank.
	 */
	private void setText(TextView text, String content) {
		if (!StringUtil.isNullOrEmpty(content)) {
			text.setText(content);
		} else {
			text.setText(R.string.not_fill_in);
		}
	}

	/**
	 * 下载自己的头像并显示、保存缩略图
	 */
	private class UserIconDownloadTask extends AsyncTask<Void, Void, byte[]> {
		@Override
		protected byte[] doInBackground(Void... params) {
			byte[] bytes = null;
			// With an empty face URL no request is made and null is returned, so onPostExecute
			// does nothing.
			if (!StringUtil.isNullOrEmpty(mUser.getFaceUrl())) {
				Log.debug(tag, "download face!");
				String tempUrl = mUser.getFaceUrl();
				// getMediaSync blocks, which is allowed here because doInBackground runs on a
				// worker thread.
				bytes = WoYouDownloader.getInstance(SettingsActivity.this)
						.getMediaSync(tempUrl,
								WoYouDownloader.MediaSpec.ORIGIN);
			}
			return bytes;
		}

		@Override
		protected void onPostExecute(byte[] faceBytes) {
			// A failed download (null) leaves the current image and the stored thumbnail
			// untouched.
			if (faceBytes != null) {
				mUser.setFaceBytes(faceBytes);
				ImageUtil.drawRoundCorner(mUser.getFaceBytes(), 100, 100, 10,
						personImageView);
				// Stored under the user account so freshUserFace can draw it later without
				// downloading again.
				updateFaceThumbnail();
			}
		}
	}

	/**
	 * Binds the views and points most entries at the shared click listener, which picks the action
	 * by view ID.
	 */
	private void findView() {
		personImageView = (ImageView) findViewById(R.id.smain_iv_person);
		idTextView = (TextView) findViewById(R.id.smain_tv_id);
		nameTextView = (TextView) findViewById(R.id.smain_tv_name);
		signatureTvContext = (TextView) findViewById(R.id.smain_signature_content);
		updateimageview = (ImageView) findViewById(R.id.setting_new_update);
		findViewById(R.id.smain_ib_edit).setOnClickListener(view);
		findViewById(R.id.set_privacy).setOnClickListener(view);
		findViewById(R.id.set_messagetips).setOnClickListener(view);
		findViewById(R.id.setting_voice_ctv).setOnClickListener(view);
		findViewById(R.id.set_imbackground).setOnClickListener(view);
		findViewById(R.id.set_my_blog).setOnClickListener(view);
		findViewById(R.id.enter_blacklist).setOnClickListener(view);
		findViewById(R.id.set_password).setOnClickListener(view);
		findViewById(R.id.check_update_layout).setOnClickListener(view);
		findViewById(R.id.feedback).setOnClickListener(view);
		findViewById(R.id.aboutwoyou).setOnClickListener(view);
		findViewById(R.id.blog_card_show_layout).setOnClickListener(view);

		blogcardImageView = (ImageView) findViewById(R.id.blog_card_show_new);
		blogcardImageView.setOnClickListener(view);
		findViewById(R.id.logout).setOnClickListener(view);
		findViewById(R.id.left_button).setOnClickListener(view);
		((TextView) findViewById(R.id.title)).setText(R.string.setting);
		findViewById(R.id.smain_signature).setOnClickListener(view);
		findViewById(R.id.clear_data).setOnClickListener(view);

		personImageView.setOnClickListener(view);

		// The ID line uses the account from Config; when that is empty it falls back to the
		// account record found by the "passport" preference and shows that record's user ID.
		String userAccount = Config.getInstance().getUserAccount();
		if (StringUtil.isNullOrEmpty(userAccount)) {
			AccountModel account = AccountDbAdapter.getInstance(this)
					.queryByLoginAccount(getSharedPreferences().getString("passport", null));
			if (account != null) {
				userAccount = account.getUserId();
			}
		}
		setText(idTextView, "沃友ID:" + userAccount);
		//如果是从沃家跳入，增加返回沃家的按钮
		if (WoJiaConfig.getInstance().isFromWoJia()) {
			Button btn = (Button)findViewById(R.id.return_to_wojia);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ins =getPackageManager()
							.getLaunchIntentForPackage("com.unicom.united");
					startActivity(ins);
				}
			});
		}
	}

	/**
	 * One listener serves every entry; a fresh Intent is built for each click and filled per case.
	 */
	private View.OnClickListener view = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.left_button: //返回按钮
				finish();
				break;
			case R.id.smain_iv_person:
				// Opens the full-size avatar, passing both the bytes and the URL, so the viewer
				// has whichever is set.
				if (mUser != null) { //打开查看头像大图
					intent.setClass(SettingsActivity.this, PhotoActivity.class);
					intent.putExtra(photoLarge, mUser.getFaceBytes());
					intent.putExtra(photoLargeUrl, mUser.getFaceUrl());
					startActivity(intent);
				}
				break;
			case R.id.aboutwoyou: //关于沃友
				// About and feedback share AboutwoyouFeedbackActivtiy; the "type" extra picks the
				// mode.
				intent.putExtra("type", "aboutwoyou");
				intent.setClass(SettingsActivity.this,
						AboutwoyouFeedbackActivtiy.class);
				startActivity(intent);
				break;
			case R.id.smain_signature:
				inputSignature(mUser.getSignature());
				break;
			case R.id.feedback:
				intent.putExtra("type", "feedback");
				intent.setClass(SettingsActivity.this,
						AboutwoyouFeedbackActivtiy.class);
				startActivity(intent);
				break;
			case R.id.check_update_layout: // 检测更新
				// The screen size is sent as strings with the check request; a 720 by 1280 display
				// gives "720" and "1280". The reply comes back to onResult as action 5.
				HashMap<String, Object> map = new HashMap<String, Object>();
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				String width = String.valueOf(dm.widthPixels);
				String height = String.valueOf(dm.heightPixels);
				map.put("width", width);
				map.put("height", height);
				Log.error("SettingsActivity", width + "--" + height);
				new UpdateManager().send(SettingsActivity.this, SettingsActivity.this,
						5, map);
				break;
			case R.id.set_my_blog:
				intent.setClass(SettingsActivity.this, MyBlogActivity.class);
				startActivity(intent);
				break;
			case R.id.blog_card_show_layout:
				// Opening blog cards clears the flag for good and hides the marker before leaving.
				getSharedPreferences().edit().putBoolean(showblognew,false).commit();
				blogcardImageView.setVisibility(View.GONE);
				intent = new Intent(SettingsActivity.this,BlogCardGridActivity.class);
				startActivity(intent);
				break;
			case R.id.enter_blacklist:
				intent.setClass(SettingsActivity.this, BlackListActivity.class);
				startActivity(intent);
				break;
			case R.id.clear_data:
				// Conversation data for this user is deleted only after the user confirms the
				// dialog.
				showConfirmDialog(R.string.clear_data_alert, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConversationDbAdapter.getInstance(SettingsActivity.this).clearAllData(mUserSysId);
					}
				});
				break;
			case R.id.set_password:
				intent.setClass(SettingsActivity.this, ModifyPasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_voice_ctv:
				intent.setClass(SettingsActivity.this, VoiceSettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.set_imbackground:
				intent.setClass(SettingsActivity.this, SettingImbackground.class);
				startActivity(intent);
				break;
			case R.id.set_privacy:
				intent.setClass(SettingsActivity.this, PrivacySettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.set_messagetips:
				intent.setClass(SettingsActivity.this, MessageTipsSettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.smain_ib_edit:
				intent.setClass(SettingsActivity.this, PrivateProfileSettingsActivity.class);
				// from_set and the current profile go to the editor; its returned profile is read
				// in onActivityResult.
				intent.putExtra("from_set", true);
				intent.putExtra("user_profile", mUser);
				startActivityForResult(intent, setProfile);  //返回结果在onActivityResult中处理
				break;
			case R.id.logout:
				new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(R.string.confirm_logout) //Title
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Logout order: cancel the call notification, log out, hang up any
							// call, and clear the stored password so the account needs a fresh
							// login. It then deletes the per-user TogetherSendSmAbility config,
							// which still reads Config's user ID, and finally returns to the login
							// screen.
							NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_VOIP);

							LoginLogic.getInstance().doLogout();
							VoipLogic.getInstance().doHangUpIfNeeded();
							AccountModel account = WoYouApp.getAccount();
							if (account != null) {
								account.setPassword(null);
								AccountDbAdapter.getInstance(SettingsActivity.this).updateByUserId(
										account.getUserId(), account);
							}
							
							// close together sending short message
							UserConfigDbAdapter.getInstance(SettingsActivity.this).deleteByKey(Config.getInstance().getUserid(), 
				    				"TogetherSendSmAbility");
							backToLoginActivity();
							return;
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows a dialog for editing the signature, pre-filled with the given text and fully selected
	 * so typing replaces it.
	 */
	private void inputSignature(String signature) {
		// The profile is read again from the database; when no row exists, nothing is shown,
		// because an update needs a stored profile to compare against.
		mContactInfo = ContactInfoDbAdapter.getInstance(SettingsActivity.this)
				.queryMyProfile(mUserSysId);
		
		if (mContactInfo == null) { return; } //不存在，什么也不干
		final LimitedEditText editText = new LimitedEditText(this);
		editText.setMaxCharLength(100);
		editText.setText(signature);
		editText.selectAll();
		new AlertDialog.Builder(this)
			.setTitle(R.string.set_signature) //Title
			.setView(editText)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String text = editText.getText() != null ? editText
							.getText().toString() : "";
					// 超过最大长度输入
					if (StringUtil.count2BytesChar(text) > 100) {
						final String tooLongText = text;
						new AlertDialog.Builder(SettingsActivity.this)
							.setTitle(R.string.prompt)
							.setMessage(R.string.signature_too_long)
							.setNeutralButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											inputSignature(tooLongText);
										}
									}).show();
						return;
					}
					// The update is sent only when the text differs from the stored signature or
					// is empty; keeping "hi" as "hi" sends nothing, while clearing the field
					// always sends.
					if ((mContactInfo != null && !text.equals(mContactInfo.getSignature())) || "".equals(text)) {
						// The screen is updated right away; action 16 saves the profile on the
						// server, and onResult writes the returned update time to the database.
						mUser.setSignature(text);
						setText(signatureTvContext, mUser.getSignature());
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("contactInfoModel", mUser);
						new UserManager(SettingsActivity.this).send(SettingsActivity.this, SettingsActivity.this, 16, params);
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code and non-null data are checked; resultCode is not, so any returned
		// Intent replaces mUser.
		if (requestCode == setProfile && data != null) {
			// 得到了返回页面数据, get user profile
			mUser = (ContactInfoModel) data.getSerializableExtra("user_profile");
			Log.debug(tag, "onActivityResult set profile!");
			// A null extra leaves mUser null; the avatar and text are refreshed only when a
			// profile came back.
			if (mUser != null) {
				updateUserFace(); 					//更新头像
				setData();					//刷新信息
			}
		}
	}

	/**
	 * Updates the stored profile when one was read before, and otherwise inserts it. It then reads
	 * the profile back so mUser and mContactInfo hold the same stored copy, and the next call
	 * updates instead of inserting.
	 */
	private void updateUser() {
		if (mContactInfo != null) {
			ContactInfoDbAdapter.getInstance(SettingsActivity.this)
					.updateByFriendSysId(Config.getInstance().getUserid(), mUserSysId, mUser);
		} else {
			ContactInfoDbAdapter.getInstance(SettingsActivity.this)
					.insertContactInfo(mUserSysId, mUser);
		}
		mUser = ContactInfoDbAdapter.getInstance(this).queryMyProfile(mUserSysId);
		mContactInfo = mUser;
	}

	@Override
	public void onResult(int action, Response response) {
		// Only successful responses reach the data branches; failures only show messages, and the
		// error text for actions 9 and 16 comes from GlobalErrorShowerUtil.
		if (response.getResponseCode() == Response.ResponseCode.Succeed) { //如果执行成功
			switch (action) {
			case 9:			//自己的信息
				ContactInfoModel model = (ContactInfoModel) response.getObj(); //返回的模型
				if (model != null) {
					mUser = model;
					setData(); //显示姓名和签名
					Log.debug(tag, "model is not null!");
					freshUserFace();
					mContactInfo = ContactInfoDbAdapter.getInstance(this).queryMyProfile(mUserSysId);
					// The database is written only when the fetched profile differs from the
					// stored one, as judged by profileEquals.
					if (!mUser.profileEquals(mContactInfo)) {  //资料有变化时更新数据库
						updateUser();
					}
				}
				// The user_profile flag is cleared after every successful fetch, even when the
				// returned model is null.
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean("user_profile", false);
				editor.commit();
				break;
				
			case 16:
				String lastUpdate = (String)response.getObj(); //更新的返回时间结果
				// An empty update time means nothing is saved locally, although the screen already
				// shows the new signature.
				if (!StringUtil.isNullOrEmpty(lastUpdate)) {	//返回了更新时间时，保存到数据库
					mUser.setLastUpdate(lastUpdate);
					updateUser();
				}
				break;
			case 5:
				handleCheckUpdate(response);
				break;
			default:
				break;
			}
		} else {
			switch (action) {
			case 5:
				Toast.makeText(this, "联网失败", Toast.LENGTH_LONG)
					.show();
				break;
			case 9:
				GlobalErrorShowerUtil.getInstance().showToast(this,
						response,
						GlobalErrorShowerUtil.ErrorToastAction.GET_MYPROFILE);
				break;
			case 16:
				GlobalErrorShowerUtil.getInstance().showToast(this,
						response,
						GlobalErrorShowerUtil.ErrorToastAction.UPDATE_MYPROFILE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns the version-check reply into markers and dialogs. A reply object of any other type is
	 * reported as a failed check.
	 */
	private void handleCheckUpdate(Response response) {
		if (!(response.getObj() instanceof CheckUpdateInfoModel)) {
			Toast.makeText(SettingsActivity.this, "检测新版本失败，请稍后重试！",
					Toast.LENGTH_LONG).show();
		} else {
			final CheckUpdateInfoModel checkUpdateModel = (CheckUpdateInfoModel) response
					.getObj();
			int status = checkUpdateModel.getStatus();

			// 保存标志在SharedPreference，key为update_show_new，0或3时才显示新标志
			if (status == 0 || status == 3) {
				SharedPreferences.Editor editor = getSharedPreferences()
						.edit();
				editor.putBoolean("update_show_new", true);
				editor.commit();
			} else if (status == 1) {
				SharedPreferences.Editor editor = getSharedPreferences()
						.edit();
				editor.putBoolean("update_show_new", false);
				editor.commit();
			}

			switch (status) {
			case updateSuccessful:
				updateimageview.setVisibility(View.VISIBLE);
				CheckUpdateInfoModel.Component component = checkUpdateModel
						.getComponent();
				if (component == null) {
					Toast.makeText(SettingsActivity.this, "检测新版本失败，请稍后重试！",
							Toast.LENGTH_LONG).show();
				} else {
					final int forceUpdate = component.getForceUpdate();
					// The file-list URL is posted to first; the path taken from that reply builds
					// the real download URL, so the dialogs can only appear after the request
					// finishes.
					final String checkfileUrl = component.getFilelistUrl();
					// 此处采取Post请求，在后台线程发出，结果回到界面线程再提示
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							return HttpUtil.sendHttpRequest(checkfileUrl, "POST", null);
						}

						@Override
						protected void onPostExecute(String sResult) {
							String spath = StringUtil.getSpathValue(sResult);
							final String downloadUrl = component.getUrl(spath); // 保存下载URL
							Log.debug(tag,
									"handleCheckUpdate----->returned forceUpdate="
											+ forceUpdate + ", downloadUrl ="
											+ downloadUrl);
							// forceUpdate 0 means the user may cancel: cancelling stores
							// VERSION_UPDATE_REQUIRED_TO_CHECK false and update_status 0.
							if (forceUpdate == 0) {
								String msg = component.getDescription();
								if (StringUtil.isNullOrEmpty(msg)) {
									 msg = getString(R.string.version_zero);
								}
								showConfirmDialog(msg, 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(downloadUrl));
												startActivity(intent);
											}
										}, new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												SharedPreferences.Editor editor = getSharedPreferences().edit();
												editor.putBoolean("VERSION_UPDATE_REQUIRED_TO_CHECK", false);
												editor.putInt("update_status", 0);
												editor.commit();
											}
										},
										R.string.prompt, R.string.update_confirm, R.string.cancel, false);
							} else {
								// Otherwise the update is forced, and both buttons log out and
								// quit. Choosing exit also stores VERSION_UPDATE_REQUIRED_TO_CHECK
								// true and update_status 2.
								String msg =component.getDescription();
								if (StringUtil.isNullOrEmpty(msg)) {
									msg = getString(R.string.update_info_force);
								}						
						
								showConfirmDialog(
										msg,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(downloadUrl));
												startActivity(intent);
												LoginLogic.getInstance().doLogout(); // 强制更新退出
												quit(false);
											}
										},
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												SharedPreferences.Editor editor = getSharedPreferences()
														.edit();
												editor.putBoolean(
														"VERSION_UPDATE_REQUIRED_TO_CHECK",
														true);
												editor.putInt(
														"update_status",
														2);
												editor.commit();
												LoginLogic.getInstance().doLogout(); // 强制更新退出
												quit(false);
											}
										}, R.string.update_title,
										R.string.update_confirm, R.string.update_exit,
										false);
							}
						}
					}.execute();
				}
				break;
			case noneUpdate:
				// The marker is hidden on screen as well as in the flag stored above.
				updateimageview.setVisibility(View.INVISIBLE);
				showPromptDialog(getString(R.string.version_one), null, true);
				break;
			case serverBusy:
				showPromptDialog(getString(R.string.version_two), null, true);
				break;
			case updateForce:
				updateimageview.setVisibility(View.VISIBLE);
				showPromptDialog(getString(R.string.version_three), null, false);
				break;
			case systemError:
				showPromptDialog(getString(R.string.system_error), null, true);
				break;
			default:
				Toast.makeText(SettingsActivity.this, "返回类型异常",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * Returns false, leaving the image view as it is, when the returned profile has no face URL.
	 * Otherwise it shows a matching system face, or draws the profile's bytes when no system face
	 * matches and bytes exist, and returns true.
	 */
	private boolean updateUserFace() {
		Log.debug(tag, "onActivityResult updateUserFace!");
		if (!StringUtil.isNullOrEmpty(mUser.getFaceUrl())) {
			if (!setSystemFace() && mUser.getFaceBytes() != null) {
				ImageUtil.drawRoundCorner(mUser.getFaceBytes(), 100, 100, 10,
						personImageView);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the avatar source after a server fetch. A face URL containing "PortraitID" shows a
	 * system face; otherwise the thumbnail stored under the user account is drawn when it has
	 * bytes, and any other case downloads the image.
	 */
	private void freshUserFace() {
		FaceThumbnailModel ft = FaceThumbnailDbAdapter.getInstance(this)
				.queryByFaceId(Config.getInstance().getUserAccount());
		if (mUser.getFaceUrl() != null && mUser.getFaceUrl().contains("PortraitID")) {
			Log.debug(tag, "refersh systemFace!");
			setSystemFace();
		} else if (ft != null) {
			// 数据库中有用户的缩略图信息
			if (ft.getFaceBytes() != null && ft.getFaceBytes().length > 0) {
				Log.debug(tag, "refersh UserFace!");
				ImageUtil.drawRoundCorner(ft.getFaceBytes(), 100, 100, 10,
						personImageView);
			} else {
				// 不是系统头像且没有自定义图片时才下载
				if (!ft.getFaceUrl().contains("PortraitID") && ft.getFaceBytes() == null) {
					new UserIconDownloadTask().execute();
				}
			}
		} else {
			new UserIconDownloadTask().execute();
		}
	}

	/**
	 * 自定义显示dialog，不可取消
	 * 
	 */
	@Override
	public void showProgressDialog(ProgressDialog proDialog) {
		// Every progress dialog shown from this screen is made non-cancelable before the base
		// class shows it.
		proDialog.setCancelable(false);
		super.showProgressDialog(proDialog);
	}

	/**
	 * Returns true and sets the built-in image when SystemFacesUtil maps the face URL to a
	 * resource; -1 means no match, and the view is left as it is.
	 */
	private boolean setSystemFace() {
		boolean flag = false;
		int resId = SystemFacesUtil
				.getFaceImageResourceIdByFaceUrl(mUser.getFaceUrl());
		if (resId != -1) {
			personImageView.setImageResource(resId);
			flag = true;
		}
		return flag;
	}

	/**
	 * 保存自己的头像缩略图
     */
	private void updateFaceThumbnail() {
		FaceThumbnailModel ft = new FaceThumbnailModel();
		ft.setFaceBytes(mUser.getFaceBytes());
		ft.setFaceUrl(mUser.getFaceUrl());
		ft.setFaceId(Config.getInstance().getUserAccount());
		if (FaceThumbnailDbAdapter.getInstance(this).queryByFaceId(
				Config.getInstance().getUserAccount()) == null) {
			// 没找到任何的缩略图记录
			FaceThumbnailDbAdapter.getInstance(this).insertFaceThumbnail(ft);
		} else {
			FaceThumbnailDbAdapter.getInstance(this).updateByFaceId(
					ft.getFaceId(), ft);
		}
	}
}
