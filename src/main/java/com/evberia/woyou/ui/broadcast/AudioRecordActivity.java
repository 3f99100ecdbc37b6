/*
 * Screen for recording audio. The recording state and button come from MediaAbilityActivity. After
 * recording, it hands the file path and the length in whole seconds back to the calling screen
 * through setResult and closes.
 */
package com.evberia.woyou.ui.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.ui.basic.MediaAbilityActivity;
import com.evberia.woyou.ui.im.MyRecordInfoListener;
import com.lorremex.R;

/**
 * 功能描述：录音界面
 */
public class AudioRecordActivity extends MediaAbilityActivity implements
		View.OnClickListener {

	/**
	 * 文件路径key
	 */
	public static final String FILE_PATH_KEY = "file_path";

	/**
	 * 录音时长key
	 */
	public static final String RECORD_TIME_KEY = "play_time";

	private Button backBtn;
	private TextView titleTxt;

	private MyRecordInfoListener mRecordInfoListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_record);

		initView();
	}

	// Activity暂停时，录音被停止
	@Override
	protected void onPause() {
		// This flag is set before the recording stops, so onActivityResult ignores any result that
		// arrives once the screen is paused.
		isPaused = true;
		if (isRecord) {
			mAudioRecordButton.finishRecordProcess(true);
		}

		super.onPause();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.left_button);
		titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getResources().getString(R.string.audio_record));

		backBtn.setOnClickListener(this);
	}

	/**
	 * 录音错误信息回调
	 */
	@Override
	public void onRecordInfo(Context context, int what, int extra) {
		// Recording info goes to one MyRecordInfoListener, which is created on first use and then
		// reused.
		getRecordInfoListener().onRecordInfo(context, what, extra);
	}

	private MyRecordInfoListener getRecordInfoListener() {
		if (mRecordInfoListener == null) {
			mRecordInfoListener = new MyRecordInfoListener(this);
		}
		return mRecordInfoListener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isPaused) {
			String audioRecordPath = data
					.getStringExtra("audioFilePath");
			// The integer division by 1000 truncates: 999 gives 0 and shows the "too short" toast,
			// and 1500 gives 1.
			long playTime = getAudioRecordTime() / 1000;
			if (playTime <= 0) {
				Toast.makeText(
						AudioRecordActivity.this,
						getResources().getString(
								R.string.audio_record_time_too_short),
						Toast.LENGTH_SHORT).show();
			} else {
				// Here the intent only carries the extras back to the caller, because setResult
				// does not start ReleaseBroadcastActivity.
				Intent intent = new Intent(AudioRecordActivity.this,
						ReleaseBroadcastActivity.class);

				intent.putExtra(FILE_PATH_KEY, audioRecordPath);
				intent.putExtra(RECORD_TIME_KEY, playTime);

				setResult(RESULT_OK, intent);
				finish();
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		default:
			break;
		}
	}

}
