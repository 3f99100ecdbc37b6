/*
 * Lets the user forward the blog post named by the WEIBO_ID intent extra and, if they choose, also
 * post the text as a comment to the original author. onCreate binds the views through init and
 * initViews, and onResume closes the screen whenever Config.BIND_BLOG is null. The publish button
 * builds the request in sendRequest under action 105, and the reply comes back through
 * onSucceedResult, which closes the screen on retn "0" or opens the bind screen for two specific
 * codes. The @ button opens AttentionListActivity for a result, and onActivityResult appends the
 * "msg" text it returns to the draft.
 */
package com.evberia.woyou.ui.blog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.HashMap;

/**
 * Description: 微博转发页面
 */
public class BlogForwardActivity extends BasicActivity {

	private final String TAG = "BlogForwardActivity";
	/**
	 * 微博最长输入长度
	 */
	private final int MAX_LENGTH = 280;
	/**
	 * 请求码 ---关注界面
	 */
	private final int TO_ATTENTION = 110;
	/**
	 * 评论标记 ---同时评论给原微博作者
	 */
	private String mIsComment = "1";
	/**
	 * 评论标记 ---不评论给原微博作者
	 */
	private String mNoComment = "0";
	/**
	 * 评论状态
	 */
	private String mCheckClick = "0";
	/**
	 * 是否被选择
	 */
	private boolean misClick = false;

	private Button mBackBtn;
	private Button mPublishBtn;
	private TextView mTitleText;
	/**
	 * Shows the remaining count that the text watcher recomputes after every edit.
	 */
	private TextView mTextCharNum;
	/**
	 * 清除
	 */
	private LinearLayout mClearLL;
	/**
	 * @ 好友
	 */
	private ImageButton mAtBtn;
	/**
	 * 同时作为我的评论
	 */
	private CheckedTextView mChooseCheck;
	/**
	 * 同时作为我的评论
	 */
	private TextView mChooseConentText;
	/**
	 * 发表内容信息
	 */
	private LimitedEditText mContentEdit;
	/**
	 * 微博ID
	 */
	private String mWeiboId;

	/**
	 * 返回按钮监听
	 */
	private OnClickListener mBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * 清除按钮点击事件
	 */
	private OnClickListener mClearListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String msgContent = mContentEdit.getText().toString();
			// The confirmation dialog appears only when the editor holds text, so tapping clear on
			// an empty editor does nothing.
			if (!StringUtil.isNullOrEmpty(msgContent)) {
				new AlertDialog.Builder(BlogForwardActivity.this)
						.setTitle(getString(R.string.blog_note))
						.setMessage(getString(R.string.blog_delete_content))
						.setNeutralButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Emptying the editor also fires the text watcher, so the counter
								// refreshes.
								mContentEdit.setText("");
							}
						})
						.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
							// Cancel only dismisses the dialog and keeps the draft.
							public void onClick(DialogInterface dialog,int whichButton) {
							}
						}).show();
			}
		}
	};

	/**
	 * 转发分享按钮监听
	 */
	private OnClickListener mPublishListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendRequest();
		}
	};
	
	/**
	 * 选择框点击事件
	 */
	private OnClickListener mChooseCheckListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// misClick and mCheckClick change together, so the ticked state always matches the
			// isComment value that sendRequest sends, "1" when ticked and "0" otherwise.
			if (misClick == false) {
				mChooseCheck.setChecked(true);
				mCheckClick = mIsComment;
				misClick = true;
			} else {
				mChooseCheck.setChecked(false);
				mCheckClick = mNoComment;
				misClick = false;
			}
		}
	};
	
	/**
	 * @ 好友按钮点击事件
	 */
	private OnClickListener atListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent toAteentionIntent = new Intent(BlogForwardActivity.this,
					AttentionListActivity.class);
			// The current draft and the post id travel with the request, and any text sent back
			// under "msg" is appended to the draft in onActivityResult.
			toAteentionIntent.putExtra("msg", "" + mContentEdit.getText());
			toAteentionIntent.putExtra("from", "forward");
			toAteentionIntent.putExtra("weiboId", mWeiboId);
			// TO_ATTENTION is the request code that onActivityResult matches to handle this
			// screen's result.
			startActivityForResult(toAteentionIntent, TO_ATTENTION);
		}
	};
	
	/**
	 * 文本变化监听器
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		// Holds the text last passed to onTextChanged, which runs before afterTextChanged, so the
		// length check sees the text as it is after the edit.
		private CharSequence temp;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void afterTextChanged(Editable s) {
			// The counter shows half of what is left between MAX_LENGTH and the length that
			// StringUtil.getStringLeng reports; for example, a reported length of 80 gives (280 -
			// 80) / 2 = 100, and a reported length above 280 gives a negative number.
			int number = (MAX_LENGTH - StringUtil.getStringLeng(s.toString())) / 2;
			mTextCharNum.setText(number + "");
			selectionStart = mContentEdit.getSelectionStart();
			selectionEnd = mContentEdit.getSelectionEnd();

			// Past MAX_LENGTH characters, the range from one character before the selection start
			// up to the selection end is deleted; with the cursor at 281 and no selection, index
			// 280 is removed and the cursor is put back at the old start.
			if (temp.length() > MAX_LENGTH) {
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				mContentEdit.setText(s);
				mContentEdit.setSelection(tempSelection);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because initViews looks up its views with
		// findViewById.
		setContentView(R.layout.blog_forward_comment);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume, not only at creation, so the screen also closes when
		// the user returns to it with no blog account bound.
		if (Config.BIND_BLOG == null) {
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		// The id read here is sent as "id" by sendRequest and passed on to the attention list.
		mWeiboId = getIntent().getStringExtra("WEIBO_ID");
		Log.debug(TAG, "mWeiboId==" + mWeiboId);
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(mBackListener);

		mTitleText = (TextView) findViewById(R.id.title);
		mTitleText.setText(getResources().getString(R.string.blog_forward));

		mPublishBtn = (Button) findViewById(R.id.right_button);
		mPublishBtn.setOnClickListener(mPublishListener);
		
		mClearLL = (LinearLayout) findViewById(R.id.clear);
		mClearLL.setOnClickListener(mClearListener);

		mAtBtn = (ImageButton) findViewById(R.id.at);
		mAtBtn.setOnClickListener(atListener);

		mChooseCheck = (CheckedTextView) findViewById(R.id.choose);
		mChooseCheck.setOnClickListener(mChooseCheckListener);

		mChooseConentText = (TextView) findViewById(R.id.choose_content);
		mChooseConentText.setText(getResources().getString(R.string.blog_as_comment_same_time));

		mContentEdit = (LimitedEditText) findViewById(R.id.content);
		mContentEdit.addTextChangedListener(mTextWatcher);
		// The editor gets the same limit as the watcher, so both enforce MAX_LENGTH.
		mContentEdit.setMaxCharLength(MAX_LENGTH);

		mTextCharNum = (TextView) findViewById(R.id.text_char_num);
	}

	@Override
	protected void onSucceedResult(int action, Response response) {
		super.onSucceedResult(action, response);
		
		if (response != null) {
			// Takes group 1, the digits between the retn tags with an optional trailing comma; for
			// example, "<retn>0203,</retn>" yields "0203".
			String retn = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
			// For these two codes the bind screen opens, the action switch is skipped, and this
			// screen stays open beneath it.
			if ("0203".equals(retn) || "0209".equals(retn)) {
				Intent bindIntent = new Intent(this, BindBlogActivity.class);
				startActivity(bindIntent);
				return;
			}
		}
		
		switch (action) {
		case 105:
			// A retn of "0" shows success and closes the screen; any other value shows failure and
			// keeps the draft, so the user can retry.
			Object obj = response.getObj();
			if (obj != null) {
				if ("0".equals(((ResponseResult) obj).getRetn())) {
					showToast(getResources().getString(R.string.blog_forward_success));
					finish();

				} else {
					showToast(getResources().getString(R.string.blog_forward_fail));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 发送请求
	 */
	private void sendRequest() {
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		// The request targets a single identifier, held in a one-element array.
		String[] weiboIDs = { "SINA_WEIBO" };
		sendData.put("id", mWeiboId);
		// "1" when the checkbox is ticked, "0" otherwise, including when the checkbox was never
		// touched.
		sendData.put("isComment", mCheckClick);
		sendData.put("weiboIds", weiboIDs);
		// The draft is run through StringUtil.encodeString before it is put in the request.
		sendData.put("status",
				StringUtil.encodeString(mContentEdit.getText().toString()));
		BlogManager bm = new BlogManager();
		// Action code 105 is the case that onSucceedResult handles.
		bm.send(this, this, 105, sendData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TO_ATTENTION:
			// When data comes back, result code 112 appends any returned "msg" to the draft, and
			// in both branches the cursor moves to the end; any other code is ignored.
			if (data != null) {
				switch (resultCode) {
				case 112:
					String str = data.getStringExtra("msg");
					if (!StringUtil.isNullOrEmpty(str)) {
						mContentEdit.setText(mContentEdit.getText().append(str));
						mContentEdit.setSelection(mContentEdit.getText().length());
					} else {
					    mContentEdit.setSelection(mContentEdit.getText().length());
					}
					break;
				default:
					break;
				}
			} else {
				// When no data comes back, result code 113 closes this screen as well; any other
				// code leaves it open.
				if (resultCode == 113) {
					finish();
				}
			}
			break;

		default:
			break;
		}
	}
}
