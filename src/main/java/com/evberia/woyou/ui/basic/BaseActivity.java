/*
 * Base activity for screens with a title bar. loadLayout sets the content view and shows, hides or
 * restyles the left title button according to a TitleButton value. onClick closes the activity
 * when that button is clicked. Subclasses call loadLayout before mBtnLeft is set.
 */
package com.evberia.woyou.ui.basic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorremex.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

    protected Button mBtnLeft;


    protected TextView mTitle;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each constant can carry button text and a background resource, where "" and -1 mean none.
     * Only BACK carries text.
     */
    protected enum TitleButton {
        /**
         * 标题背景不可见
         */
        INVISIBLE,

        /**
         * 标题背景可见且有文本内容
         */
        VISIBLE,

        /**
         * 标题背景不可见
         */
        GONE,

        /**
         * 后退按钮
         */
        BACK("后退");

        String text = "";
        int resid = -1;

        TitleButton() {
        }

        TitleButton(String text) {
            this.text = text;
        }

        TitleButton(int resid) {
            this.resid = resid;
        }

        TitleButton(String text, int resid) {
            this.text = text;
            this.resid = resid;
        }
    }

    /**
     * mBtnLeft stays null when the layout has no left_button. GONE hides the button. VISIBLE would
     * apply its text and background, but it carries neither. Any other value leaves the button as
     * the layout defines it.
     */
    public void loadLayout(int layoutResid, TitleButton leftTitleBtn, String title,
            TitleButton rightTitleBtn) {
        setContentView(layoutResid);

        mBtnLeft = (Button) findViewById(R.id.left_button);




        if (leftTitleBtn == TitleButton.GONE && mBtnLeft != null) {
            mBtnLeft.setVisibility(View.GONE);
        }
        if (leftTitleBtn == TitleButton.VISIBLE && mBtnLeft != null) {
            if (leftTitleBtn.resid != -1) {
                mBtnLeft.setBackgroundResource(leftTitleBtn.resid);
            }
            if (!"".equals(leftTitleBtn.text.toString())) {
                mBtnLeft.setText(leftTitleBtn.text.toString());
            }
        }


    }


    /**
     * loadLayout does not register this listener on the button, so the activity only finishes
     * where a subclass has set it as the button's listener.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnLeft) {
            finish();
        }

    }

}
