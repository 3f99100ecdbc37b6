/*
 * Clickable span for an account in text. It draws in the app's blue with no underline, and a click
 * opens contact details for that account. Blacklisted contacts get mode 4 and all others get mode
 * 1. writeToParcel writes nothing, so the account is not kept when the span is parcelled.
 */
package com.evberia.woyou.ui.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.lorremex.R;

public class BroadCastSpan extends ClickableSpan implements ParcelableSpan{
	private Context mContext;
	private String  mAccount;
	
	
	public BroadCastSpan(Context context,String account){
		this.mContext = context;
		this.mAccount = account;
	}
	
	@Override
	public int getSpanTypeId() {
		return 100;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	// ParcelableSpan's hidden methods, abstract in the platform this builds against.
	public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }
	public int getSpanTypeIdInternal() { return getSpanTypeId(); }
	
	@Override
    public void updateDrawState(TextPaint ds) {
        // The superclass sets the link style first, and the two lines after it replace its colour
        // and underline.
        super.updateDrawState(ds);
        // The colour comes from the application context, not from mContext.
        ds.setColor(WoYouApp.getContext().getResources().getColor(R.color.http_blue));
        ds.setUnderlineText(false);
    }
	
	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(mContext, ContactDetailsActivity.class); 
		intent.putExtra("friend_woyou_id", mAccount);

		// 黑名单中的联系人与其他联系人使用不同的显示模式
		if(new ContactInfoManager().checkIsBlack(mAccount)){
			// ContactDetailsActivity reads contact_mode to pick how it shows the contact, and 4
			// marks a blacklisted one.
			intent.putExtra("contact_mode", 4);
		} else {
			intent.putExtra("contact_mode", 1);
		}
		mContext.startActivity(intent);
	}

}
