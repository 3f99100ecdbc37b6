/*
 * Drives the outgoing-call screen. onCreate registers this screen's handlers with the shared
 * VoipLogic, loads the calling layout and marks the call mode as outgoing. Unless the launch is
 * marked IS_FIRST and isChangeName is false, it sends the VoIP request to mAccountTo and posts a
 * notification that reopens this activity. initView picks the state label from the base-class
 * isTalking and isWaitTalking flags. Speaker and mute clicks reach the default branch of onClick
 * and are handled by the base class.
 */
package com.evberia.woyou.ui.voip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evberia.woyou.ui.basic.CheckButton;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.VoipCmdExecutor;
import com.lorremex.R;

/**
 * Voip call out Activity
 */
public class CallOutActivity extends BaseCallActivity implements View.OnClickListener {
    
    final String TAG = "CallingActivity";

    private CheckButton mMuteBtn;

    private CheckButton mSpeakerBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Clearing the list first means only these two handlers receive call status from
        // VoipLogic, and any registered earlier stop getting events.
        mVoipLogic.mHandlerList.clear();
        mVoipLogic.addHandler(woStatusHandler);
        mVoipLogic.addHandler(getHandler());
        
        setContentView(R.layout.voip_calling);
        
        intent = new Intent(this, CallOutActivity.class);
        
        initView();
        CallModeManager.setCurrentCallMode(CallModeManager.CallMode.MODE_CALL_OUT);
        Boolean pass = isChangeName();
        // A relaunch marked IS_FIRST skips this block, so the call request is not sent a second
        // time.
        if(pass || !"IS_FIRST".equals(mFirstNotify)){
            if(mVoipLogic == null){
                return;
            }
            VoipCmdExecutor.getInstance().requestForVoip(mAccountTo);
            intent.putExtra("IS_FIRST", "IS_FIRST");
            NotificationUtils.showVoIP(intent, getInfo(), getInfo(), getConnection(), true);
        }
        
        initCallMenu(isTalking);
    }

    protected void initView() {
        super.initView();
        
        if (isTalking) {
            mCallStateView.setText(R.string.voip_state_talking);
        } else if (isWaitTalking) {
            mCallStateView.setText(R.string.voip_state_calling);
        } else {
            mCallStateView.setText(R.string.voip_state_connection);
        }
        
        mSpeakerBtn = (CheckButton) findViewById(R.id.voip_hands_free);
        mMuteBtn = (CheckButton) findViewById(R.id.voip_mute);
        
        mSpeakerBtn.setOnClickListener(this);
        mMuteBtn.setOnClickListener(this);
        
        startAnimationInDelayed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.voip_call_hangup:
            mFirstNotify = "";
            cancelNotify();
            // A connected call closes with the CLOSE status; one still ringing or connecting
            // closes with CANCEL.
            if (isTalking) {
                mVoipLogic.closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE);
            } else {
                mVoipLogic.closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL);
            }
            break;
            
        default:
            super.onClick(v);
            break;
        }
    }
    
}
