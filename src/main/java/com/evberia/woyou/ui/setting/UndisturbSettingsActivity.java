/*
 * Shows and saves one of two per-user settings, picked by the "set_type" intent extra: 1 is a
 * broadcast policy checkbox, and 2 is an undisturb on/off flag with a start and an end time. Each
 * mode first reads its values from the local user config store. If they are missing, it asks the
 * server through a manager, and the reply comes back in onResult with a request code. The left
 * button acts as save-and-back: it sends a request only when something changed, and onResult
 * writes the accepted values to the store before closing. Times are shown in local time but stored
 * and sent as UTC in a 33-character "0000-00-00 HH:MM-0000-00-00 HH:MM" string.
 */
package com.evberia.woyou.ui.setting;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.broadcast.BroadcastManager;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registers itself as the click listener for every tappable view in both layouts, so onClick must
 * branch on setType before it switches on the view id.
 */
public class UndisturbSettingsActivity extends BasicActivity implements
		View.OnClickListener {

	private Context context;
	private final String tag = "UndisturbSettingsActivity";
	private final String enabled = "enabled";
	private final String disabled = "disabled";
	/**
	 * Compared with result[0] of each server reply, where "0" marks success.
	 */
	private final String zero = "0";
	/**
	 * Dialog ids passed to showDialog; they are constant finals, so they can serve as case labels
	 * in onCreateDialog and onPrepareDialog.
	 */
	private final int timeDialogOne = 0;
	private final int timeDialogTwo = 1;
	/**
	 * Set when the server reports that no undisturb settings exist yet, so the next save sends
	 * request 24 (add) instead of 21 (update); it is cleared once that request goes out.
	 */
	private boolean mFirst = false;
	/**
	 * True after an odd number of taps on the broadcast checkbox since the screen opened; two taps
	 * bring it back to false, and leaving then sends nothing.
	 */
	private boolean mCheckButtonChanged = false;
	private CheckedTextView mCheckTV;
	private TextView mStart;
	private TextView mEnd;
	private Button rightButton;
	private CheckedTextView mCheckedTV;
	private UserConfigDbAdapter configDbAdapter;
	/**
	 * 1 selects the broadcast screen and 2 the undisturb screen; any other value sets no layout,
	 * and onClick then ignores every click.
	 */
	private int setType;
	/**
	 * Local offset from UTC in minutes. It keeps its initial 100 when no default zone is found,
	 * and localToUtc and utcToLocal then return their input unchanged.
	 */
	private int mTimeZone = 100;
	/**
	 * The three strings hold the status, time and update time between the save click and the
	 * server reply, so onResult stores exactly what was sent.
	 */
	private String undisturbPolicyStatusStr;
	private String undisturbPolicyTimeStr;
	private String undisturbPolicyUpdateTimeStr;

	/**
	 * Stores the picked start time, enables the policy if it changed and
	 * refreshes the display
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
		// The baseline copies are taken when the activity object is built, before setTime runs, so
		// they hold 0; isChangeStatus compares each new pick against that value.
		private int copymHour1 = mHour1;
		private int copymMinute1 = mMinute1;

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour1 = hourOfDay;
			mMinute1 = minute;
			isChangeStatus(copymHour1, mHour1, copymMinute1, mMinute1);
			updateDisplay();
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
		private int copymHour2 = mHour2;
		private int copymMinute2 = mMinute2;

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour2 = hourOfDay;
			mMinute2 = minute;
			isChangeStatus(copymHour2, mHour2, copymMinute2, mMinute2);
			updateDisplay();
		}
	};
    /**
     * Start (1) and end (2) in local 24-hour time, filled by setTime and the picker listeners, and
     * read by the dialogs and updateDisplay.
     */
    private int mHour1;
    private int mMinute1;
    private int mHour2;
    private int mMinute2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = WoYouApp.getContext();
		configDbAdapter = UserConfigDbAdapter.getInstance(context);
	    // A missing extra means the broadcast screen.
	    setType = getIntent().getIntExtra("set_type", 1);
        if ( TimeZone.getDefault() != null ) {
                   // Example: a zone at UTC+05:30 has an offset of 19,800,000 ms, which becomes
                   // 330 minutes.
                   Log.debug(tag,
                                   "TimeZone.getDefault().getRawOffset() = "+ TimeZone.getDefault().getRawOffset());
                   // Offset in minutes at the current instant, so half-hour zones and daylight
                   // saving are both included.
                   mTimeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
           }
        // 1: broadcast policy, 2: undisturb settings
        if ( setType == 1 ){
            setContentView( R.layout.settings_broadcast );
            initBroadcastView();
            // A stored BroadcastPolicy that is not numeric counts as missing, and the value is
            // then fetched from the server.
            UserConfigModel config = UserConfigDbAdapter.getInstance( WoYouApp.getContext() ).queryByKey( Config.getInstance().getUserid(), "BroadcastPolicy" );
            if ( config != null && StringUtil.isNumeric( config.getValue() ) ){
                int rejectFeedOption = Integer.parseInt(config.getValue());
                setBroadcastData(rejectFeedOption);
            } else { 
                Map<String, Object> params = new HashMap<String, Object>();
                params.put( "account", Config.getInstance().getUserAccount() );
                BroadcastManager userManager = new BroadcastManager( UndisturbSettingsActivity.this );
                // Request 17 answers in onResult, which sets the checkbox from result[2].
                userManager.send( this, this, 17, params );
            }
        } else if ( setType == 2 ){
    		setContentView(R.layout.settings_undisturb);
    		initView();
    		Calendar c = Calendar.getInstance();
    		Log.debug( tag, c.toString() );
    		// Starts empty; the save click rebuilds it from the two time labels before comparing.
    		undisturbPolicyTimeStr = "";
        }
	}

    /**
     * 0 checks the box and 1 clears it, the same mapping onClick uses when it turns the checkbox
     * back into 0 or 1.
     */
    private void setBroadcastData(int value) {
        switch (value) {
        case 0:
            mCheckedTV.setChecked(true);
            break;
        case 1:
            mCheckedTV.setChecked(false);
            break;
        default:
            Log.error(tag, "setBroadcastData failed, the value must be 0 or 1, but now is: "+value);
            break;
        }
    }
    private void initBroadcastView(){
        mCheckedTV = (CheckedTextView) findViewById(R.id.settings_broadcast_ctv);
        mCheckedTV.setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(R.string.set_broadcast_policy);
        findViewById(R.id.left_button).setOnClickListener(this);
        // Hidden because the left button already saves when leaving.
        findViewById(R.id.right_button).setVisibility(View.INVISIBLE);
    }
	private void initView() {
		findViewById(R.id.left_button).setOnClickListener(this);
		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setText(R.string.default_save);
		rightButton.setVisibility(View.INVISIBLE);
		mStart = (TextView) findViewById(R.id.undisturb_start);
		mEnd = (TextView) findViewById(R.id.undisturb_end);
		mCheckTV = (CheckedTextView) findViewById(R.id.undisturb_ctv);
		mStart.setOnClickListener(this);
		mEnd.setOnClickListener(this);
		mCheckTV.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.undo);

		UserConfigModel policyStatusModel = UserConfigDbAdapter.getInstance(
				this).queryByKey(Config.getInstance().getUserid(),
				"UndisturbPolicyStatus");
		UserConfigModel policyTimeModel = UserConfigDbAdapter.getInstance(this)
				.queryByKey(Config.getInstance().getUserid(),
						"UndisturbPolicyTime");
		// Both the status and the time must be stored locally. If either is missing, request 20
		// fetches both from the server.
		if ((policyStatusModel != null) && (policyTimeModel != null)) {
			setStatus(policyStatusModel.getValue());
			setTime(policyTimeModel.getValue());
		} else {
			Log.debug(tag, "policyStatusModel = " + policyStatusModel
					+ ", policyTimeModel = " + policyTimeModel);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("UserSysId", Config.getInstance().getUserid());
			UserManager userManager = new UserManager(
					UndisturbSettingsActivity.this);
			userManager.send(this, this,
					20, params);
		}
	}

	private void setTime(String str) {
		// Needs the full 33-character form: the start is at 11..16 and the end at 28..33, e.g.
		// "0000-00-00 21:00-0000-00-00 06:00".
		if ((str == null) || (str.length() < 33)) {
			return;
		}
		String time1 = str.substring(11, 16);
		String time2 = str.substring(28, 33);
		mStart.setText(utcToLocal(time1));
		mEnd.setText(utcToLocal(time2));
		// Parsed back from the label text, so the fields hold local time; substring(3) takes the
		// minutes of "HH:MM".
		mHour1 = Integer.parseInt(mStart.getText().toString().substring(0, 2));
		mMinute1 = Integer.parseInt(mStart.getText().toString().substring(3));
		mHour2 = Integer.parseInt(mEnd.getText().toString().substring(0, 2));
		mMinute2 = Integer.parseInt(mEnd.getText().toString().substring(3));

	}

	private void setStatus(String str) {
		// Any value other than "enabled", null included, clears the checkbox.
		if (enabled.equals(str)) {

			mCheckTV.setChecked(true);
		} else {
			mCheckTV.setChecked(false);
		}
	}

	/**
	 * Overwrites an existing row and is used after update request 21. insertConfig serves add
	 * request 24, and addConfig picks either one.
	 */
	private void updateConfig(String action, String updateStr) {
		UserConfigModel model = new UserConfigModel();
		model.setKey(action);
		model.setValue(updateStr);
		configDbAdapter.updateByKey(Config.getInstance().getUserid(), action,
				model);
	}

	/**
	 * Inserts the config
	 */
	private void insertConfig(String action, String content) {
		UserConfigModel model = new UserConfigModel();
		model.setKey(action);
		model.setValue(content);
		configDbAdapter.insertUserConfig(Config.getInstance().getUserid(), model);
	}

	@Override
	public void onClick(View v) {
	    if ( setType == 1 ) {
	        switch (v.getId()) {
	        case R.id.left_button:
	            // Unchecked sends 1 and checked sends 0, the inverse of setBroadcastData's
	            // mapping.
	            Long rejectFeed = 1L;
	            if ( mCheckedTV.isChecked() ) {
	                rejectFeed = 0L;
	            }
	            if ( mCheckButtonChanged ) {
	                Map<String, Object> params = new HashMap<String, Object>();
	                params.put( "account", Config.getInstance().getUserAccount() );
	                params.put( "BroadcastPolicy", rejectFeed);
	                BroadcastManager userManager = new BroadcastManager( UndisturbSettingsActivity.this );
	                // Request 16; the screen closes in onResult once the reply arrives, not here.
	                userManager.send( this, this, 16, params );
	            } else {
	                finish();
	            }
	            break;
	          case R.id.settings_broadcast_ctv:
                  mCheckedTV.toggle();
                  mCheckButtonChanged = !mCheckButtonChanged?true:false;
                  break;
			default:
				break;
			}
		} else if ( setType == 2 ) {
		    switch (v.getId()) {
            case R.id.left_button:
                if (mCheckTV.isChecked()) {
                    undisturbPolicyStatusStr = enabled;
                } else {
                    undisturbPolicyStatusStr = disabled;
                }
                // Example at offset +60: labels 22:00 and 07:00 give "0000-00-00 21:00-0000-00-00
                // 06:00".
                if ((mStart.getText() != null) && (mEnd.getText() != null)) {
                    undisturbPolicyTimeStr = "0000-00-00 "
                            + localToUtc(mStart.getText().toString())
                            + "-0000-00-00 "
                            + localToUtc(mEnd.getText().toString());
                }
                Map<String, Object> params = new HashMap<String, Object>();
                int num = 0;
                params.put("UserSysId", Config.getInstance().getUserid()
                        .toString());
                UserConfigModel model = UserConfigDbAdapter.getInstance(this)
                        .queryByKey(Config.getInstance().getUserid(),
                                "UndisturbPolicyStatus");
                UserConfigModel model1 = UserConfigDbAdapter.getInstance(this)
                        .queryByKey(Config.getInstance().getUserid(),
                                "UndisturbPolicyTime");
                UserConfigModel model2 = UserConfigDbAdapter.getInstance(this)
                        .queryByKey(Config.getInstance().getUserid(),
                                "UndisturbPolicyID");

                // num counts how many of the status and time differ from the stored values, and a
                // missing row counts as different; zero means nothing changed, so the screen just
                // closes.
                if (model == null) {
                    num++;
                } else if (!undisturbPolicyStatusStr
                        .equals(model.getValue())) {
                    num++;
                }
                if (model1 == null) {
                    num++;
                } else if (!undisturbPolicyTimeStr.equals(model1
                        .getValue())) {
                    num++;
                }
                if (num != 0) {
                    params.put("UndisturbPolicyStatus",
                            undisturbPolicyStatusStr);
                    params.put("UndisturbPolicyTime",
                            undisturbPolicyTimeStr);
                    // The ID exists only after an earlier add has stored it.
                    if (model2 != null) {
                        params.put("UndisturbPolicyID", model2.getValue());
                    }
                    // An add when the server had no settings, otherwise an update; the reply code
                    // tells onResult whether to insert or update rows.
                    if (mFirst) {
                        mFirst = false;
                        UserManager userManager1 = new UserManager(
                                UndisturbSettingsActivity.this);
                        userManager1.send(this,
                                this,
                                24,
                                params);
                    } else {
                        UserManager userManager1 = new UserManager(
                                UndisturbSettingsActivity.this);
                        userManager1.send(this,
                                this,
                                21,
                                params);
                    }
                } else {
                    finish();
                }
                break;
            case R.id.undisturb_ctv:
                mCheckTV.toggle();
                break;
            case R.id.undisturb_start:
                // showDialog builds the picker once per id in onCreateDialog, then calls
                // onPrepareDialog before each showing.
                showDialog(timeDialogOne);
                break;
            case R.id.undisturb_end:
                showDialog(timeDialogTwo);
                break;
            default:
                break;
            }
		}
	}

	/**
	 * onResult when http finish then received the message
	 */
	@Override
	public void onResult(int requestCode, Response response) {
		// Local clock time at reply, as "HH:MM", stored as UndisturbPolicyUpdateTime after a
		// successful save.
		Calendar calender = Calendar.getInstance();
		int hour = calender.get(Calendar.HOUR_OF_DAY);
		int minute = calender.get(Calendar.MINUTE);
		StringBuilder updateTime = new StringBuilder().append(pad(hour))
				.append(":").append(pad(minute));
		if (response.getResponseCode() == Response.ResponseCode.Succeed) {
			// result[0] is the status; request 24 reads result[1], request 20 reads 2 to 4, and
			// request 17 reads 2.
			String result[] = (String[]) response.getObj();
			switch (requestCode) {
			case 21: // set undisturb settings
				if (zero.equals(result[0])) {
					updateConfig("UndisturbPolicyTime",
							undisturbPolicyTimeStr);
					updateConfig(
							"UndisturbPolicyStatus",
							undisturbPolicyStatusStr);
					updateConfig(
							"UndisturbPolicyUpdateTime",
							updateTime.toString());
				} else {
					Toast.makeText(this, R.string.update_failed,
							Toast.LENGTH_SHORT).show();
					// After the toast, the failed reply is also passed to BasicActivity's
					// handling.
					super.onResult(requestCode, response);
				}
				finish();
				break;
			case 24: // add undisturb settings
				if (zero.equals(result[0])) {
					insertConfig("UndisturbPolicyTime",
							undisturbPolicyTimeStr);
					insertConfig(
							"UndisturbPolicyStatus",
							undisturbPolicyStatusStr);
					insertConfig(
							"UndisturbPolicyUpdateTime",
							updateTime.toString());
					// Takes the digits of the first group, e.g. a reply holding id ="42" gives
					// "42".
					String id = RegexUtils.match(result[1], "id =\"(\\d+?)\"",
							1);
					insertConfig("UndisturbPolicyID", id);
				} else {
					Toast.makeText(this, R.string.update_failed,
							Toast.LENGTH_SHORT).show();
					super.onResult(requestCode, response);
				}
				finish();
				break;
			case 20: // get undisturb settings
				if (zero.equals(result[0])) {
					// The stored time is UTC; setTime converts it to local time for the labels.
					undisturbPolicyTimeStr = result[2];
					undisturbPolicyStatusStr = result[3];
					undisturbPolicyUpdateTimeStr = result[4];
					Log.debug(
							tag,
							undisturbPolicyStatusStr + " "
									+ undisturbPolicyTimeStr + " "
									+ undisturbPolicyUpdateTimeStr);
					// All three values must be non-empty to show them. Otherwise the server holds
					// no settings, and mFirst makes the next save an add.
					if (!StringUtil.isNullOrEmpty(undisturbPolicyStatusStr)
							&& !StringUtil
									.isNullOrEmpty(undisturbPolicyTimeStr)
							&& !StringUtil
									.isNullOrEmpty(undisturbPolicyUpdateTimeStr)) {
						setStatus(undisturbPolicyStatusStr);
						setTime(undisturbPolicyTimeStr);
					} else {
						mFirst = true;
						Toast.makeText(this, R.string.have_not_setted,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, R.string.failed_get_from_service,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 16: // set broadcast policy
                if (zero.equals(result[0])) {
                    // Recomputed from the checkbox with the same mapping used when sending.
                    Long rejectFeed = 1L;
                    if ( mCheckedTV.isChecked() ) {
                        rejectFeed = 0L;
                    }
                    // An upsert, because the policy may have come from the server and never been
                    // stored locally.
                    addConfig(Config.getInstance().getUserid(), "BroadcastPolicy", rejectFeed.toString());
                    mCheckButtonChanged = false;
                } else {
                    Toast.makeText(this, R.string.update_failed,
                            Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case 17: // get broadcast policy
                if ( zero.equals(result[0]) ) {
                    // Defaults to 1, an unchecked box, when result[2] is not numeric.
                    int rejectFeedOption = 1;
                    if (StringUtil.isNumeric(result[2])) {
                        rejectFeedOption = Integer.parseInt(result[2]);
                    }
                    setBroadcastData(rejectFeedOption);
                } else {
                    Toast.makeText( UndisturbSettingsActivity.this, R.string.get_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
				break;
			}
		} else {
		    // When the request fails, a save (21, 24, 16) closes the screen, while a fetch (20,
		    // 17) leaves it open with its current form.
		    switch (requestCode) {
		    case 21:
		    case 24:
                Toast.makeText(this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                finish();
                break;
		    case 20:
                Toast.makeText(this, R.string.get_failed, Toast.LENGTH_SHORT).show();
                break;
		    case 17:
                Toast.makeText( UndisturbSettingsActivity.this, R.string.get_failed, Toast.LENGTH_SHORT).show();
                break;
		    case 16:
                Toast.makeText(this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                finish();
                break;
            default:
                break;
            }
		}
	}

	/**
	 * show the time picker dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for an unknown id.
		Dialog dialog = null;

		switch (id) {
		case timeDialogOne:
			dialog = new TimePickerDialog(this, mTimeSetListener1, mHour1,
					mMinute1, true);
			break;
		case timeDialogTwo:
			dialog = new TimePickerDialog(this, mTimeSetListener2, mHour2,
					mMinute2, true);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog runs once per id, so this resets the picker before each showing to the
		// current fields, which setTime or an earlier pick may have changed.
		switch (id) {
		case timeDialogOne:
			((TimePickerDialog) dialog).updateTime(mHour1, mMinute1);
			break;
		case timeDialogTwo:
			((TimePickerDialog) dialog).updateTime(mHour2, mMinute2);
			break;
		default:
			break;
		}
	}

	/**
	 * update the view
	 */
	private void updateDisplay() {

		// Keeps both labels in "HH:MM", the form that setTime and localToUtc parse.
		mStart.setText(new StringBuilder().append(pad(mHour1)).append(":")
				.append(pad(mMinute1)));
		mEnd.setText(new StringBuilder().append(pad(mHour2)).append(":")
				.append(pad(mMinute2)));
	}

	/**
	 * Pads the value to two digits
	 */
	private String pad(int c) {
		// E.g. 7 becomes "07"; three-digit values stay whole.
		return String.format("%02d", c);
	}

	private void addConfig(String userId, String key, String value) {
        UserConfigModel configModel = new UserConfigModel();
        configModel.setKey( key );
        configModel.setValue(value);
        // Fetches the adapter again and stores it in the shared field before use.
        configDbAdapter = UserConfigDbAdapter.getInstance(this);
        if(configDbAdapter.queryByKey(userId, key) == null){
            configDbAdapter.insertUserConfig(userId, configModel);
        } else {
            configDbAdapter.updateByKey(userId, key, configModel);
        }
    }
	/**
	 * Enables the status when the picked time differs from the copied one
	 */
	private void isChangeStatus(int copymHour12, int mHour, int copymMinute12,
			int mMinute) {
		// A change in either the hour or the minute turns the policy on.
		if (copymHour12 != mHour || copymMinute12 != mMinute) {
			setStatus(enabled);
		}
	}

	/**
	 * local time to UTC time
	 */
	private String localToUtc(String localtime) {
		// Pass-through when no zone offset was found.
		if (100 == mTimeZone) {
			return localtime;
		}
		// Minutes since midnight, e.g. "07:45" gives 465; input must be exactly "HH:MM".
		int minutes = Integer.parseInt(localtime.substring(0, 2)) * 60
				+ Integer.parseInt(localtime.substring(3, 5));
		// Wraps around midnight without changing the date, e.g. local 03:15 at offset +8:00
		// gives "19:15".
		int utc = ((minutes - mTimeZone) % (24 * 60) + 24 * 60) % (24 * 60);
		return pad(utc / 60) + ":" + pad(utc % 60);
	}

	/**
	 * UTC time change to local time
	 */
	private String utcToLocal(String utctime) {
		if (100 == mTimeZone) {
			return utctime;
		}
		// Same parsing as localToUtc. Example at offset -300: UTC 22:00 is 1320, plus -300 gives
		// 1020, which is "17:00".
		int minutes = Integer.parseInt(utctime.substring(0, 2)) * 60
				+ Integer.parseInt(utctime.substring(3, 5));
		// Inverse of localToUtc: UTC 19:15 at offset +8:00 gives "03:15".
		int local = ((minutes + mTimeZone) % (24 * 60) + 24 * 60) % (24 * 60);
		return pad(local / 60) + ":" + pad(local % 60);
	}
}
