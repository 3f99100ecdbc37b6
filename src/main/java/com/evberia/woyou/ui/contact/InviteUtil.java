package com.evberia.woyou.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 短信邀请手机联系人使用沃友: a dialog (friend_phone_invite) names the person and the numbers to
 * invite; on confirm the portal's inviteUserServlet is asked through UserManager
 * (PHONE_INVITE_USER, 40) to send the invitation. The calling activity gets the result of action
 * 40 as HttpDataListener and shows the progress as ProgressListener.
 */
public class InviteUtil {

	private static final String TAG = "InviteUtil";

	/** 对话框中最多列出的号码个数 */
	private static final int MAX_SHOWN_NUMBERS = 5;

	/** 多个号码之间的分隔符 (destUser) */
	private static final String NUMBER_SPLIT = ",";

	private static final int[] NUMBER_VIEW_IDS = { R.id.invite_number_show1, R.id.invite_number_show2,
			R.id.invite_number_show3, R.id.invite_number_show4, R.id.invite_number_show5 };

	/**
	 * 邀请一个号码
	 * @param act 发起邀请的界面, receives action 40
	 * @param displayName 被邀请人的名字, may be null
	 * @param number 被邀请的号码
	 * @param showName whether the dialog names the invitee
	 */
	public void invite(BasicActivity act, String displayName, String number, boolean showName) {
		// One number never offers a choice, so chooseNumber is false and the dialog lists it as
		// text.
		List<String> numbers = new ArrayList<String>();
		numbers.add(number);
		invite(act, displayName, numbers, showName, false);
	}

	/**
	 * 邀请一个联系人
	 * @param act 发起邀请的界面, receives action 40
	 * @param displayName 被邀请人的名字, may be null or empty
	 * @param numbers 联系人的号码
	 * @param showName whether the dialog names the invitee
	 * @param chooseNumber with several numbers, let the user tick the ones to invite (at most the
	 *        first five are listed, the first one ticked); otherwise all numbers are invited
	 */
	public void invite(final BasicActivity act, String displayName, final List<String> numbers,
			boolean showName, boolean chooseNumber) {
		// Without numbers no dialog is shown and nothing is sent.
		if (numbers == null || numbers.isEmpty()) {
			Log.warn(TAG, "no number to invite");
			return;
		}
		// A tab's child activity cannot own a window, so the dialog belongs to its parent.
		Context context = act.getParent() != null ? act.getParent() : act;
		final Dialog dialog = new Dialog(context, R.style.dialog_inviteblog);
		View view = LayoutInflater.from(context).inflate(R.layout.friend_phone_invite, null);

		TextView nameView = (TextView) view.findViewById(R.id.invite_displayName);
		if (showName && !StringUtil.isNullOrEmpty(displayName)) {
			nameView.setText(act.getString(R.string.invite_friend_name, displayName));
		} else {
			nameView.setText(R.string.invite_friend_prompt);
		}

		// Check boxes appear only when there is something to choose. A single number is shown as
		// text even if chooseNumber is set.
		final boolean choose = chooseNumber && numbers.size() > 1;
		TextView numberView = (TextView) view.findViewById(R.id.friend_invite_number);
		final List<CheckBox> numberChecks = new ArrayList<CheckBox>();
		for (int i = 0; i < NUMBER_VIEW_IDS.length; i++) {
			CheckBox check = (CheckBox) view.findViewById(NUMBER_VIEW_IDS[i]);
			// Only the first five numbers get a box: with seven numbers, the sixth and seventh can
			// be neither seen nor chosen. numberChecks holds just the visible boxes, in list
			// order.
			if (choose && i < numbers.size()) {
				check.setText(numbers.get(i));
				// The first number starts ticked, so confirming at once invites that one number.
				check.setChecked(i == 0);
				check.setVisibility(View.VISIBLE);
				numberChecks.add(check);
			} else {
				check.setVisibility(View.GONE);
			}
		}
		if (choose) {
			numberView.setVisibility(View.GONE);
		} else {
			// All numbers are listed and all are invited, e.g. "a", "b" shows "a,b".
			numberView.setText(join(numbers));
			numberView.setVisibility(View.VISIBLE);
		}

		Button confirm = (Button) view.findViewById(R.id.dialog_button_confirm);
		Button cancel = (Button) view.findViewById(R.id.dialog_button_cancel);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<String> chosen = new ArrayList<String>();
				if (choose) {
					for (CheckBox check : numberChecks) {
						if (check.isChecked()) {
							chosen.add(check.getText().toString());
						}
					}
				} else {
					chosen.addAll(numbers);
				}
				// With every box unticked the dialog stays open with a prompt, and nothing is
				// sent.
				if (chosen.isEmpty()) {
					act.showToast(R.string.invite_choose_number);
					return;
				}
				// The dialog is dismissed before the request starts; the activity shows the
				// progress.
				dialog.dismiss();
				sendInvite(act, join(chosen));
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 发送邀请. The invitation is signed with my nickname; without one UserManager signs it with my
	 * account.
	 */
	private void sendInvite(BasicActivity act, String numbers) {
		String userSysId = Config.getInstance().getUserid();
		ContactInfoModel myProfile = ContactInfoDbAdapter.getInstance(act).queryMyProfile(userSysId);
		// A missing profile or an empty nickname leaves the name null.
		String myName = null;
		if (myProfile != null && !StringUtil.isNullOrEmpty(myProfile.getNickName())) {
			myName = myProfile.getNickName();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(UserManager.PHONE_NUMBER, numbers);
		params.put(UserManager.INVITE_DISPLAYNAME, myName);
		Log.debug(TAG, "invite " + numbers);
		new UserManager().send(act, act, UserManager.PHONE_INVITE_USER, params);
	}

	/**
	 * Puts NUMBER_SPLIT only between items: "a", "b" gives "a,b", and an empty list gives an empty
	 * string.
	 */
	private static String join(List<String> numbers) {
		StringBuilder sb = new StringBuilder();
		for (String number : numbers) {
			if (sb.length() > 0) {
				sb.append(NUMBER_SPLIT);
			}
			sb.append(number);
		}
		return sb.toString();
	}
}
