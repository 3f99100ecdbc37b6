/*
 * Starts one of two screens for sending a message to several people: the bulk-send conversation or
 * the contact picker used for sharing. Both paths pass the shared message, its origin and an
 * SMS-ability flag as intent extras. The flag is always false when reached through the public
 * entry point.
 */
package com.evberia.woyou.logic.im;

import android.content.Context;
import android.content.Intent;

import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.im.ChooseUserActivity;
import com.evberia.woyou.ui.im.TogetherSendChatActivity;
import com.evberia.woyou.utils.Log;

import java.io.Serializable;
import java.util.List;

/**
 * "群发"的服务类
 * <p>此类为一静态类，不用实例化，提供方便的方法跳转至“群发”或“选择联系人”界面。
 *
 */
public class TogetherSendManager {
	
	public static final String EXTRA_KEY_CHAT_TYPE = "ChatType";
	private static final String TAG = "TogetherSendManager";
	
	/**
	 * 根据类型直接跳转至对应界面，短信能力固定为不具备
	 */
	public static void getAbilityAndStartActivity(final BasicActivity activity,
			final int chatType, final List<ContactFriendCommon> filterList,
			MessageModel msg, int sharedFrom) {
		// This is the only public entry, and it passes SMS ability as false on every call.
		startTogetherSendActivity(activity, chatType, false, filterList, msg, sharedFrom);
	}
	
	/**
	 * 根据跳转类型，跳到对应的群发界面
	 */
	private static void startTogetherSendActivity(Context ctx, final int chatType,
			boolean hasSmAbility, final List<ContactFriendCommon> filterList, MessageModel msg, int sharedFrom) {
		// Any chatType other than TYPE_TOGETHER_SEND or TYPE_SHARED starts nothing.
		if (chatType == ConstIM.ChatType.TYPE_TOGETHER_SEND) {// 群发类型
			Intent intent = TogetherSendChatActivity.getConversationIntent(ctx, ConstIM.ChatType.TYPE_TOGETHER_SEND);
			intent.putExtra("hasSmAbility", hasSmAbility);
			intent.putExtra("isNewTogetherSend", true);
			intent.putExtra("sharedMessage", msg);
			intent.putExtra("sharedForm", sharedFrom);
			
			
			// The filter list is attached only when it is non-empty. It is cast to Serializable,
			// so the List implementation passed in must be serializable for the intent to carry
			// it.
			if (filterList != null && filterList.size() > 0) {
				intent.putExtra("extra_filter_list", (Serializable)filterList);
			}
			
			Log.debug(TAG, "=================>> 准备跳转至\"群发\"界面.");
			ctx.startActivity(intent);
		} else if (chatType == ConstIM.ChatType.TYPE_SHARED) {
			Intent intent = new Intent(ctx, ChooseUserActivity.class);
			intent.putExtra("hasSmAbility", hasSmAbility);
			// True only when a message is given and it has a media index; a null message counts as
			// having no media.
			intent.putExtra("extra_has_media",msg!=null ? msg.getMediaIndex()!=null :false);
			intent.putExtra("sharedMessage", msg);
			intent.putExtra("sharedForm", sharedFrom);
			intent.putExtra("ChatType",chatType);
			
			Log.debug(TAG, "=================>> 准备跳转至\"选择联系人\"界面.");
			ctx.startActivity(intent);
		}
	}
	
}
