package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.model.blog.Mb;
import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.Var;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks weibo users to mention from the people the bound account follows (the attention table).
 * Back returns the picked names as "@name " text (result RESULT_AT, extra "msg") for the caller to
 * append. From a comment or forward screen, send posts the caller's text ("msg") with the names
 * added, as that screen would, and returns RESULT_SENT so the caller closes too; from any other
 * screen send only returns the names.
 */
public class AttentionListActivity extends BasicActivity {

	private static final String TAG = "AttentionListActivity";

	/**
	 * Result carrying the picked "@name " text in the extra "msg".
	 */
	public static final int RESULT_AT = 112;

	/**
	 * Result without data: the comment or forward has been posted from here.
	 */
	public static final int RESULT_SENT = 113;

	public static final String FROM_COMMENT = "comment";

	public static final String FROM_FORWARD = "forward";

	/**
	 * The caller's text: encoded with StringUtil.encodeString from a comment screen, plain from
	 * the others.
	 */
	private String mMsg;

	private String mFrom;

	private String mWeiboId;

	/**
	 * Comment: also post as a new weibo. Forward: also comment on the original.
	 */
	private boolean mIsClick;

	private List<String> mAllNames;

	private List<String> mShownNames = new ArrayList<String>();

	/**
	 * Picked names in the order they were picked.
	 */
	private Set<String> mPicked = new LinkedHashSet<String>();

	private ArrayAdapter<String> mAdapter;

	private EditText mSearchEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_attention_list);

		Intent intent = getIntent();
		mMsg = intent.getStringExtra("msg");
		mFrom = intent.getStringExtra("from");
		mWeiboId = intent.getStringExtra("weiboId");
		// The extra key is literally "mIsClick".
		mIsClick = intent.getBooleanExtra("mIsClick", false);

		mAllNames = new BlogDaoBean(this).getAttentionNameList(Config.getInstance()
				.getUserAccount());
		// mShownNames backs the adapter and is changed in place by filter, so it must never be
		// replaced by another list.
		mShownNames.addAll(mAllNames);

		ListView listView = (ListView) findViewById(R.id.attention_list);
		mAdapter = new ArrayAdapter<String>(this, R.layout.blog_attention_listitem, R.id.name,
				mShownNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((CheckedTextView) view.findViewById(R.id.name)).setChecked(mPicked
						.contains(getItem(position)));
				return view;
			}
		};
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the filtered names, not all names.
				String name = mShownNames.get(position);
				// remove returns false when the name was not picked, so a tap toggles it. Picks
				// are kept by name, so they survive filtering, and equal names share one pick.
				if (!mPicked.remove(name)) {
					mPicked.add(name);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		mSearchEdit = (EditText) findViewById(R.id.attention_edtxt);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				filter(s.toString().trim());
			}
		});

		findViewById(R.id.blog_attention_btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnPicked();
			}
		});
		Button sendBtn = (Button) findViewById(R.id.blog_attention_btnSend);
		// Other callers get "confirm", which only returns the names.
		if (!isSendFrom()) {
			sendBtn.setText(R.string.confirm);
		}
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSendFrom()) {
					send();
				} else {
					returnPicked();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the screen closes if the binding is gone when it comes back
		// into view.
		if (Config.BIND_BLOG == null) {
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns the picks with RESULT_AT instead of cancelling. With none picked, "msg" is
		// "".
		returnPicked();
	}

	private boolean isSendFrom() {
		return FROM_COMMENT.equals(mFrom) || FROM_FORWARD.equals(mFrom);
	}

	/**
	 * Shows the names containing the search text (all names for an empty text).
	 */
	private void filter(String key) {
		mShownNames.clear();
		for (String name : mAllNames) {
			// The match is case-sensitive; null names are never shown.
			if (name != null && (key.length() == 0 || name.contains(key))) {
				mShownNames.add(name);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * "@a @b " for the picked names a and b.
	 */
	private String getPickedText() {
		StringBuilder builder = new StringBuilder();
		for (String name : mPicked) {
			// Every name is followed by a space, so the text ends in one.
			builder.append('@').append(name).append(' ');
		}
		return builder.toString();
	}

	private void returnPicked() {
		Intent data = new Intent();
		data.putExtra("msg", getPickedText());
		setResult(RESULT_AT, data);
		finish();
	}

	/**
	 * Posts the caller's text plus the picked names: a comment (106, and 104 when it is also a
	 * new weibo) or a forward (105).
	 */
	private void send() {
		String[] weiboIds = { BlogManager.SINA_BLOG };
		if (FROM_COMMENT.equals(mFrom)) {
			// mMsg is already encoded here, so only the names are encoded before being appended
			// directly after it. The trim drops the trailing space.
			String status = (StringUtil.isNullOrEmpty(mMsg) ? "" : mMsg)
					+ StringUtil.encodeString(getPickedText().trim());
			// A comment with neither text nor names is refused and the screen stays.
			if (StringUtil.isNullOrEmpty(status.trim())) {
				showToast(R.string.blog_comment_contet_null);
				return;
			}
			HashMap<String, Object> sendData = new HashMap<String, Object>();
			sendData.put(BlogManager.ID, mWeiboId);
			sendData.put(BlogManager.WEIBO_IDS, weiboIds);
			sendData.put(BlogManager.STATUS, status.trim());
			// This screen is the listener, so the comment's result reaches onSucceedResult. The
			// weibo post below has a null listener, so its result never decides whether the screen
			// closes.
			new BlogManager().send(this, this, BlogManager.COMMENT_BLOG, sendData);
			if (mIsClick) {
				HashMap<String, Object> blogData = new HashMap<String, Object>();
				blogData.put(BlogManager.STATUS, status.trim());
				blogData.put(BlogManager.IN_REPLY_TO_STATUS_ID, mWeiboId);
				blogData.put(BlogManager.LAT, "");
				blogData.put(BlogManager.LONGITUDE, "");
				blogData.put(BlogManager.ANNOTATIONS, "");
				new BlogManager().send(this, null, BlogManager.SEND_NEW_BLOG, blogData);
			}
		} else {
			// For a forward, mMsg is plain, so the whole text is encoded once and its trailing
			// space kept.
			String text = (mMsg == null ? "" : mMsg) + getPickedText();
			HashMap<String, Object> sendData = new HashMap<String, Object>();
			sendData.put(BlogManager.ID, mWeiboId);
			// "1" asks for a comment on the original as well.
			sendData.put(BlogManager.IS_COMMENT, mIsClick ? "1" : "0");
			sendData.put(BlogManager.WEIBO_IDS, weiboIds);
			sendData.put(BlogManager.STATUS, StringUtil.encodeString(text));
			new BlogManager().send(this, this, BlogManager.FORWARD_BLOG, sendData);
		}
	}

	@Override
	protected void onSucceedResult(int action, Response response) {
		super.onSucceedResult(action, response);
		if (action != BlogManager.COMMENT_BLOG && action != BlogManager.FORWARD_BLOG) {
			return;
		}
		// Takes the digits inside <retn>, allowing a trailing comma. The two codes below open
		// BindBlogActivity instead of reporting, and this screen stays open.
		String retn = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
		if ("0203".equals(retn) || "0293".equals(retn)) {
			startActivity(new Intent(this, BindBlogActivity.class));
			return;
		}
		Object obj = response.getObj();
		boolean sent;
		if (action == BlogManager.COMMENT_BLOG) {
			// The result object depends on the action: Mb for a comment, ResponseResult for a
			// forward. A retn of "0" counts as sent.
			sent = obj != null && "0".equals(((Mb) obj).getRetn());
			showToast(sent ? R.string.blog_comment_success : R.string.blog_comment_fail);
			if (sent) {
				// Var.isRefrech is set only after a successful comment.
				Var.isRefrech = true;
			}
		} else {
			sent = obj != null && "0".equals(((ResponseResult) obj).getRetn());
			showToast(sent ? R.string.blog_forward_success : R.string.blog_forward_fail);
		}
		Log.debug(TAG, "action " + action + " sent: " + sent);
		if (sent) {
			// RESULT_SENT tells the caller to close as well. On failure the screen stays open so
			// the user can retry.
			setResult(RESULT_SENT);
			finish();
		}
	}
}
