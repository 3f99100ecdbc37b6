/*
 * Lets the current user switch notification sounds on or off: one master switch plus the
 * VoiceTips1V1, VoiceTipsBroadcast, VoiceTipsTalk and VoiceTipsGroup switches, each stored as a
 * per-user row through UserConfigDbAdapter. onCreate runs initView before setData because setData
 * and setOtherClickable use the views that initView binds. Taps only change the on-screen state.
 * Nothing is written until finish, which calls saveData to store every switch. A stored "0", or no
 * row at all, means the sound is on, and turning the master off greys the list and locks the other
 * four switches.
 */
package com.evberia.woyou.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

public class VoiceSettingsActivity extends BasicActivity implements View.OnClickListener{
	private static final String TAG = "VoiceSettingsActivity";
	
	/**
	 * allCheck is the master switch; the other four are the per-kind switches it can lock.
	 */
	private CheckedTextView allCheck, chatCheck,
	 broadcastCheck, chatbarCheck, groupCheck;
	
	/**
	 * Container behind the four per-kind switches; its background shows whether they are locked.
	 */
	private View groupListView;
	
	/**
	 * Stored form of each switch: "0" for on and "1" for off. saveData recomputes all of them from
	 * the views before writing.
	 */
	private String allValue;
	
	private String otherValue;
	
	private String broadcastValue;
	
	private String chatbarValue;
	
	private String groupValue;
	
	private String voipValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_setting);
		initView();
		setData();
		
	}
	/**
	 * Reads the five keys for the current user and copies them into the switches. Any value other
	 * than "0" unchecks a switch. A missing row (null) counts as on, so a user with no saved rows
	 * sees every sound enabled.
	 */
	private void setData(){
		String userId = Config.getInstance().getUserid();
		UserConfigModel temp = new UserConfigModel();
		UserConfigDbAdapter userConfigDbAdapter = UserConfigDbAdapter.getInstance(this);
		//设置全部声音
		temp = userConfigDbAdapter.queryByKey(userId, "VoiceTips");
		// Example: VoiceTips stored as "1" leaves allCheck unchecked and calls
		// setOtherClickable(false), so the children are locked as soon as the screen opens.
		if(temp != null && !"0".equals(temp.getValue())){
			allCheck.setChecked(false);
			setOtherClickable(false);
		} else {
			// When the master is on, nothing unlocks the children here; they stay clickable
			// because initView gave them click listeners.
			allCheck.setChecked(true);
			allValue = "0";
		}
		//设置私聊声音
		temp = userConfigDbAdapter.queryByKey(userId, "VoiceTips1V1");
		if(temp != null && !"0".equals(temp.getValue())){
			chatCheck.setChecked(false);
		} else {
			chatCheck.setChecked(true);
			otherValue = "0";
		}
		//设置广播声音
		temp = userConfigDbAdapter.queryByKey(userId, "VoiceTipsBroadcast");
		if(temp != null && !"0".equals(temp.getValue())){
			broadcastCheck.setChecked(false);
		} else {
			broadcastCheck.setChecked(true);
			broadcastValue = "0";
		}
		//设置个人圈子声音
		temp = userConfigDbAdapter.queryByKey(userId, "VoiceTipsTalk");
		if(temp != null && !"0".equals(temp.getValue())){
			chatbarCheck.setChecked(false);
		}
		else{
			chatbarCheck.setChecked(true);
			chatbarValue = "0";
		}
		//设置群聊声音
		temp = userConfigDbAdapter.queryByKey(userId, "VoiceTipsGroup");
		if(temp != null && !"0".equals(temp.getValue())){
			groupCheck.setChecked(false);
		}
		else{
			groupCheck.setChecked(true);
			groupValue = "0";
		}
			
	}
	/**
	 * 设置其它声音是否可以点击
	 * 
	 * */
	private void setOtherClickable(boolean clickable){
		// Only clickability changes. Each child keeps its checked state, and saveData still stores
		// it.
		chatCheck.setClickable(clickable);
		broadcastCheck.setClickable(clickable);
		chatbarCheck.setClickable(clickable);
		groupCheck.setClickable(clickable);
		//设置背景颜色
		if(clickable == false) {
			// The locked look uses a plain colour, and unlocking restores the drawable background.
			groupListView.setBackgroundColor(getResources().getColor(R.color.setting_voice_disable));
		} else{
			groupListView.setBackgroundResource(R.drawable.commonusewhite);
		}
		
	}
	private void initView(){
		allCheck = (CheckedTextView) findViewById(R.id.set_all);
		allCheck.setOnClickListener(this);
		
		chatCheck = (CheckedTextView) findViewById(R.id.set_chat);
		chatCheck.setOnClickListener(this);
		
		broadcastCheck = (CheckedTextView) findViewById(R.id.set_broadcast);
		broadcastCheck.setOnClickListener(this);
		
		chatbarCheck = (CheckedTextView) findViewById(R.id.set_chatbar);
		chatbarCheck.setOnClickListener(this);
		
		groupCheck = (CheckedTextView) findViewById(R.id.set_group);
		groupCheck.setOnClickListener(this);
		
		// left_button closes the screen through finish, so leaving this way also saves.
		findViewById(R.id.left_button).setOnClickListener(this);
		
		
		groupListView = findViewById(R.id.set_groupList);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button: {
			finish();
			break;
		}
		case R.id.set_all: {
			// Toggle first, then lock or unlock the children from the new state: an unchecked
			// master locks them and a checked master frees them.
			allCheck.toggle();
			if(!allCheck.isChecked()) {
				setOtherClickable(false);
			}
			else{
				setOtherClickable(true);
			}
			break;
		}
		case R.id.set_chat: {
			// Child taps only flip the view; the new value is stored when finish runs.
			chatCheck.toggle();
			break;
		}
		case R.id.set_chatbar: {
			chatbarCheck.toggle();
			break;
		}
		case R.id.set_broadcast: {
			broadcastCheck.toggle();
			break;
		}
		case R.id.set_group: {
			groupCheck.toggle();
			break;
		}

		}
		
	}
	@Override
	public void finish() {
		// Saving is tied to finish, so every exit that goes through finish writes the switches
		// before the screen closes.
		saveData();
		super.finish();
	}
	
	/**
	 * 保存声音设置的值
	 * **/
	private void saveData(){
		// For each key, saveData reads the row. If the row is absent, it inserts one with the
		// current value. Otherwise it updates only when the stored value differs, so unchanged
		// switches cause no write.
		String userId = Config.getInstance().getUserid();
		UserConfigDbAdapter userConfigDbAdapter = UserConfigDbAdapter.getInstance(this);
		
		// Checked maps to "0" and unchecked to "1", the same rule setData uses when reading back.
		allValue = allCheck.isChecked() ? "0" : "1";
		otherValue = chatCheck.isChecked() ? "0" : "1";
		broadcastValue = broadcastCheck.isChecked() ? "0" : "1";
		chatbarValue = chatbarCheck.isChecked() ? "0" : "1";
		groupValue = groupCheck.isChecked() ? "0" : "1";
		//allValue
		UserConfigModel temp = userConfigDbAdapter.queryByKey(userId, 
				"VoiceTips");
		if(temp == null){
			temp = new UserConfigModel();
			temp.setKey("VoiceTips");
			temp.setValue(allValue);
			userConfigDbAdapter.insertUserConfig(userId, temp);
		} else {
			// Example: VoiceTips stored as "0" while allCheck is unchecked gives allValue "1". The
			// values differ, so updateByKey runs and logs.
			if(!allValue.equals(temp.getValue())){
				temp.setValue(allValue);
				userConfigDbAdapter.updateByKey(userId, 
						"VoiceTips", temp);
				Log.info(TAG, "updateByKey___allValue");
			}
		}
		
		//otherValue
		temp = userConfigDbAdapter.queryByKey(userId, 
				"VoiceTips1V1");
		if(temp == null){
			temp = new UserConfigModel();
			temp.setKey("VoiceTips1V1");
			temp.setValue(otherValue);
			userConfigDbAdapter.insertUserConfig(userId, temp);
		} else {
			if(!otherValue.equals(temp.getValue())){
				temp.setValue(otherValue);
				userConfigDbAdapter.updateByKey(userId, 
						"VoiceTips1V1", temp);
				Log.info(TAG, "updateByKey___otherValue");
			}
		}
		//broadcastValue
		temp = userConfigDbAdapter.queryByKey(userId, 
				"VoiceTipsBroadcast");
		if(temp == null){
			temp = new UserConfigModel();
			temp.setKey("VoiceTipsBroadcast");
			temp.setValue(broadcastValue);
			userConfigDbAdapter.insertUserConfig(userId, temp);
		} else {
			if(!broadcastValue.equals(temp.getValue())){
				temp.setValue(broadcastValue);
				userConfigDbAdapter.updateByKey(userId, 
						"VoiceTipsBroadcast", temp);
				Log.info(TAG, "updateByKey___broadcastValue");
			}
		}
		//chatbarValue
		temp = userConfigDbAdapter.queryByKey(userId, 
				"VoiceTipsTalk");
		if(temp == null){
			temp = new UserConfigModel();
			temp.setKey("VoiceTipsTalk");
			temp.setValue(chatbarValue);
			userConfigDbAdapter.insertUserConfig(userId, temp);
		} else {
			if(!chatbarValue.equals(temp.getValue())){
				temp.setValue(chatbarValue);
				userConfigDbAdapter.updateByKey(userId, 
						"VoiceTipsTalk", temp);
				Log.info(TAG, "updateByKey___chatbarValue");
			}
		}
		//groupValue
		temp = userConfigDbAdapter.queryByKey(userId, 
				"VoiceTipsGroup");
		if(temp == null){
			temp = new UserConfigModel();
			temp.setKey("VoiceTipsGroup");
			temp.setValue(groupValue);
			userConfigDbAdapter.insertUserConfig(userId, temp);
		} else {
			if(!groupValue.equals(temp.getValue())){
				temp.setValue(groupValue);
				userConfigDbAdapter.updateByKey(userId, 
						"VoiceTipsGroup", temp);
				Log.info(TAG, "updateByKey___groupValue");
			}
		}

	}
	
}
