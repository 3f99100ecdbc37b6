/*
 * Shows the incoming-call screen. onCreate loads the shared calling layout, wires the answer and
 * refuse buttons through initView and marks the call mode as incoming. Unless the launch is marked
 * IS_FIRST and isChangeName is false, it posts a VoIP notification that reopens this activity.
 * Window flags let the screen appear over the lock screen and wake the device. Clicks go to the
 * shared VoipLogic from the base class: answering switches the bottom panel to the in-call view,
 * while refusing or hanging up clears the first-notify marker, cancels the notification and closes
 * the call with its own status.
 */
package com.evberia.woyou.ui.voip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.media.RingtonePlayer;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.VoipLogic;
import com.lorremex.R;

/**
 * Voip call in Activity
 */
public class CallInActivity extends BaseCallActivity {
    
    final String TAG = "CallInActivity";
    
    private Button mHangBtn;

    private Button mAnswerBtn;

    private ViewSwitcher mViewSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.voip_calling);
        
        initView();
        
        CallModeManager.setCurrentCallMode(CallModeManager.CallMode.MODE_CALL_IN);

        // The intent is kept in the base-class field and given the IS_FIRST extra before being
        // handed to the notification, so a relaunch through the notification carries that marker.
        intent = new Intent(this, CallInActivity.class);
        initCallMenu(isTalking);
        
        Boolean pass = isChangeName();
        // The notification is posted when isChangeName is true or this launch is not marked
        // IS_FIRST. The ringtone starts only in the second case, so a launch marked IS_FIRST never
        // starts it again.
        Boolean executeTask = "IS_FIRST".equals(mFirstNotify);
        if(pass || !executeTask){          
            intent.putExtra("IS_FIRST", "IS_FIRST");
            NotificationUtils.showVoIP(intent, getInfo(), getInfo(), getCallin(), true);
            if (!executeTask){
                if(mRingtonePlayer != null){
                	mRingtonePlayer.start(RingtonePlayer.RingType.RING_CALL_IN, true);//voip响铃
                }
            }
        }
        
        // Shows the screen over the keyguard, dismisses it, turns the display on and keeps it on
        // while this activity is visible.
        Window win = this.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void initView() {
        super.initView();
        
        mHangBtn = (Button) findViewById(R.id.voip_call_refused);
        mAnswerBtn = (Button) findViewById(R.id.voip_call_accept);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.voip_bottom_view_switcher);
        
        mHangBtn.setOnClickListener(this);
        mAnswerBtn.setOnClickListener(this);
        
        // Child 0 of the switcher is the view shown after answering and child 1 the incoming-call
        // view. The choice follows whether VoipLogic already reports a talking call.
        if (VoipLogic.getInstance().isTalking()) {
            mCallStateView.setText(R.string.voip_state_talking);
            mViewSwitcher.setDisplayedChild(0);
        } else {
            mCallStateView.setText(R.string.voip_state_call_in);
            mViewSwitcher.setDisplayedChild(1);
        }
        
        startAnimationInDelayed();
  
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.voip_call_hangup:
            mFirstNotify = "";
            cancelNotify();
            mVoipLogic.closeVoip(false, Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE);
            break;
            
        // The notification stays posted on answer; only the bottom panel and the call menu change
        // to the talking state.
        case R.id.voip_call_accept:
            mVoipLogic.answerVoip();
            mViewSwitcher.setDisplayedChild(0);
            initCallMenu(true);
            break;
            
        // Differs from hangup only in closeVoip's first argument and the REFUSE status. Clearing
        // mFirstNotify makes a later onCreate post the notification and ring again.
        case R.id.voip_call_refused:
            mFirstNotify = "";
            cancelNotify();
            mVoipLogic.closeVoip(true, Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE);
            break;
            
        default:
            super.onClick(v);
            break;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

}
