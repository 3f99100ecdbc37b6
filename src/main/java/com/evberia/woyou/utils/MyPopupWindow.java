package com.evberia.woyou.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorremex.R;

/**
 * 输入框下方的提示气泡，例如"请输入正确的手机号码"。
 * 不取得焦点，输入框仍可继续输入；由调用者关闭。
 */
public class MyPopupWindow extends PopupWindow {

    private final TextView mTextView;

    public MyPopupWindow(Context context) {
        super(context);
        mTextView = new TextView(context);
        mTextView.setBackgroundResource(R.drawable.popup_bg);
        mTextView.setTextColor(context.getResources().getColor(R.color.popupwidow));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The 8 dp padding is converted to pixels for the current screen density.
        int padding = UIUtil.dip2px(context, 8);
        mTextView.setPadding(padding, padding, padding, padding);
        setContentView(mTextView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so the keyboard and input stay with the edit field. Not outside
        // touchable, so touches elsewhere do not dismiss it.
        setFocusable(false);
        setOutsideTouchable(false);
    }

    /**
     * 在anchor下方显示提示文字
     */
    public void show(View anchor, String text) {
        mTextView.setText(text);
        // The bubble is placed below the anchor's bottom-left corner.
        showAsDropDown(anchor);
    }

    /**
     * 是否正在显示
     */
    public boolean isShow() {
        return isShowing();
    }
}
