/*
 * Settings screen that routes to message-tip sub-screens. On creation it binds the back button and
 * three rows to one click handler, then reads the current user's "VoiceTips" config entry.
 * Clicking a row opens either UndisturbSettingsActivity, with a set_type extra choosing its mode,
 * or GroupMessagePolicy.
 */
package com.evberia.woyou.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

public class MessageTipsSettingsActivity extends BasicActivity implements
		View.OnClickListener {

	private final String tag = MessageTipsSettingsActivity.class.getName();
	private TextView setBroadcast;
	private TextView setUndisturb;
	private TextView setGroupMessage;
	private String voiceResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_message_tips);
		findView();
		setData();
	}

	private void setData() {
		UserConfigModel model = UserConfigDbAdapter.getInstance(
				WoYouApp.getContext()).queryByKey(
				Config.getInstance().getUserid(),
				"VoiceTips");
		if (model != null) {
			Log.debug(tag, model.getValue());
		}
		// With no stored row for this user the value falls back to "0", so checked is true only
		// when the stored value is exactly "1".
		voiceResult = model != null ? model.getValue() : "0";
		boolean checked = "1".equals(voiceResult);

	}

	public void findView() {
		setBroadcast = (TextView) findViewById(R.id.button_layout1);
		setUndisturb = (TextView) findViewById(R.id.button_layout2);
		setGroupMessage = (TextView) findViewById(R.id.button_layout3);
		findViewById(R.id.left_button).setOnClickListener(this);
		setBroadcast.setOnClickListener(this);
		setUndisturb.setOnClickListener(this);
		setGroupMessage.setOnClickListener(this);
		((TextView) findViewById(R.id.title))
				.setText(R.string.set_messagetips);
	}

	/**
	 * Intent extra key that carries the mode to UndisturbSettingsActivity.
	 */
	private final String setType = "set_type";

	/**
	 * Mode value sent by the first row; the second row sends undisturbSettings (2).
	 */
	private final int broadcasTtips = 1;

	private final int undisturbSettings = 2;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		// The first two rows open the same activity and differ only in the set_type value, 1 or 2.
		case R.id.button_layout1:
			intent.setClass(MessageTipsSettingsActivity.this,
					UndisturbSettingsActivity.class);
			intent.putExtra(setType, broadcasTtips);
			this.startActivity(intent);
			break;
		case R.id.button_layout2:
			intent.setClass(MessageTipsSettingsActivity.this,
					UndisturbSettingsActivity.class);
			intent.putExtra(setType, undisturbSettings);
			this.startActivity(intent);
			break;
		// The group message row starts its screen with no extras.
		case R.id.button_layout3:
			intent.setClass(MessageTipsSettingsActivity.this,
					GroupMessagePolicy.class);
			this.startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void finish() {
		super.finish();
	}

}
