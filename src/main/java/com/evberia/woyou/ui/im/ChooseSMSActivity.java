/*
 * Lets the user pick contacts from the local database and passes the chosen ones to the SMS
 * compose screen. onCreate loads the current user's contacts into mContactInfoList. It builds the
 * views only when that list is non-empty, then registers a content observer that reloads the list
 * on every change and builds the views if they do not exist yet. Selection lives in the adapter's
 * map keyed by contact, and mChooseCount tracks how many are chosen. The bottom button collects
 * the chosen contacts in list order and sends them as an extra; onDestroy removes the observer.
 */
package com.evberia.woyou.ui.im;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.QuickActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.ui.friend.MyFriendsActivity;
import com.evberia.woyou.ui.sm.SmsCreatActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity ---- Choose contact
 */
@Deprecated
public class ChooseSMSActivity extends QuickActivity implements View.OnClickListener {
	private final String TAG = "ChooseSMSActivity";

	/**
	 * Intent extra key under which the chosen contacts reach SmsCreatActivity.
	 */
	public static final String EXTRA_FILTER_LIST = "EXTRA_FILTER_LIST";
	private Button mTitleRightBtn;

	private ContactInfoAdapter mAdapter;
	/**
	 * Number of chosen contacts: changeItem moves it up or down by one, chooseAll recounts it from
	 * the map, and the bottom button must see it above zero to proceed.
	 */
	private int mChooseCount;
	private Button mChooseCountTV;
	/**
	 * Filled from the values of a map, so row order follows that map's iteration order.
	 */
	private List<ContactInfoModel> mContactInfoList = new ArrayList<ContactInfoModel>();
	private ContentObserver contactInfoObserver = null;
	private PhotoLoader mSMSPhotoLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.debug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Created before any view exists because getItemView loads every row's photo through it.
		mSMSPhotoLoader = new PhotoLoader(ChooseSMSActivity.this, R.drawable.default_contact_icon, 52, 52, 2, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myfriend_add_member_to_section);
		Map<String, ContactInfoModel> map = ContactInfoDbAdapter.getInstance(ChooseSMSActivity.this).queryLocalContactInfoMap(Config.getInstance().getUserid());
		mContactInfoList.addAll(map.values());
		// With no contacts the screen is left unbuilt and mAdapter stays null, so getQuickAdapter
		// returns null until the observer finds contacts.
		if (mContactInfoList != null && mContactInfoList.size() > 0) {
			initView();
			updateView(mContactInfoList);
		} else {
			showToast(R.string.sm_local_no_user);
		}
		// Registered in both branches, so a later database change can still fill a screen that
		// started empty.
		registerObserver();
	}

	private void initView(){
		TextView title = (TextView)findViewById(R.id.title);
		Button titleLeftBtn = (Button) findViewById(R.id.left_button);
		mTitleRightBtn = (Button) findViewById(R.id.right_button);
		mChooseCountTV = (Button) findViewById(R.id.bottom_button);

		mListView = (ListView)findViewById(R.id.listview);

		mAdapter = new ContactInfoAdapter();
		mTitleRightBtn.setVisibility(View.VISIBLE);
		mChooseCountTV.setBackgroundResource(R.drawable.btn_yellow);

		title.setText(R.string.sm_select_contact);
		mTitleRightBtn.setText(R.string.choose_all);
		setChooseCountButtonText();

		titleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mChooseCountTV.setOnClickListener(this);
		// The tapped row's checkbox image is set directly from changeItem's result instead of
		// redrawing the whole list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> vParent, View vItem, int iItemIndex, long lItemId) {
				if (mAdapter != null) {
					boolean bStatus = mAdapter.changeItem(iItemIndex);
					ImageView mChoose = (ImageView)vItem.findViewById(R.id.friend_choose);
					mChoose.setImageResource(bStatus ? R.drawable.choose_member_checkbox_selected : R.drawable.choose_member_checkbox_normal);
				}
			}
		});
	}

	/**
	 * Puts the current mChooseCount into the choose_count_add format string, for example 3 chosen
	 * gives that text with 3 filled in.
	 */
	private void setChooseCountButtonText() {
		mChooseCountTV.setText(getResources().getString(R.string.choose_count_add, mChooseCount));
	}

	@Override
	protected QuickAdapter getQuickAdapter() {
		return mAdapter;
	}

	@Override
	protected List<Object> generateDisplayList(List<? extends BaseContactModel> contactList) {
		return BaseContactUtil.contactListForDisplay(contactList);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left_button) {
			onBackPressed();
		} else if (v.getId() == R.id.bottom_button) {// 添加联系人
			// Built before the count check but only used when at least one contact is chosen.
			List<ContactInfoModel> filterList = getFilterContactInfoList(mContactInfoList);
			if (mChooseCount > 0) {
				Intent intent = new Intent(this, SmsCreatActivity.class);
				// The list from getFilterContactInfoList is an ArrayList, which implements
				// Serializable, so the cast holds.
				intent.putExtra(EXTRA_FILTER_LIST, (Serializable)filterList);
				startActivity(intent);
				// This screen closes once the compose screen has been started.
				this.finish();
			} else {
				Toast.makeText(this, R.string.together_send_choice_user_alert, Toast.LENGTH_SHORT).show();
			}

		} else if (v.getId() == R.id.right_button) {
			// The toggle state is read back from the button label: if it shows the choose_all
			// text, everything is selected and the label flips to dischoose_all, otherwise the
			// reverse.
			if (this.getString(R.string.choose_all).equals(mTitleRightBtn.getText())) {
				mTitleRightBtn.setText(R.string.dischoose_all);
				mAdapter.chooseAll(true);
			} else {
				mTitleRightBtn.setText(R.string.choose_all);
				mAdapter.chooseAll(false);
			}
		}
	}

	/**
	 * Returns the chosen contacts in mContactInfoList order, an empty list if none is chosen, and
	 * null only when the input is null.
	 */
	private List<ContactInfoModel> getFilterContactInfoList(List<ContactInfoModel> allContactInfoList){
		List<ContactInfoModel> contactInfoList = null;
		if(allContactInfoList != null){
			contactInfoList = new ArrayList<ContactInfoModel>();
			for (ContactInfoModel contactInfo : allContactInfoList) {
				if(mAdapter.isChoosed(contactInfo)){
					contactInfoList.add(contactInfo);
				}
			}
			return contactInfoList;
		}
		return contactInfoList;
	}

	private class ContactInfoAdapter extends QuickAdapter{
		/**
		 * Keyed by the contact object itself, so ContactInfoModel's equals and hashCode decide
		 * whether a reloaded contact keeps its selection.
		 */
		private final Map<Object, Boolean> mChooseMap=new HashMap<Object, Boolean>();

		public boolean changeItem(int iItemIndex) {
			boolean bChoose;

			// mAdapter is the enclosing activity's reference to this same adapter.
			ContactInfoModel objItem = (ContactInfoModel)mAdapter.getDisplayList().get(iItemIndex);
			// Selection is blocked once the count is above 1000, while deselecting still works. At
			// 1000 a tap still selects and the count becomes 1001; at 1001 a tap on an unchosen
			// row shows the toast and returns false.
			if (mChooseCount > 1000 && !(isChoosed(objItem)))
			{
				showToast(R.string.chatbar_number_full);
				bChoose=isChoosed(objItem);
				return bChoose;
			}
			bChoose = !isChoosed(objItem);
			mChooseMap.put(objItem, bChoose);

			// The count moves by exactly one per toggle, in step with the map entry just written.
			mChooseCount = bChoose ? mChooseCount + 1 : mChooseCount - 1;
			setChooseCountButtonText();

			return bChoose;
        }

		public boolean isChoosed(ContactInfoModel contactInfo){
			// Contacts missing from the map count as unchosen; the containsKey check runs first,
			// so get never unboxes a null.
			return mChooseMap.containsKey(contactInfo) && mChooseMap.get(contactInfo);
		}

		public void chooseAll(boolean choose) {
			// Only ContactInfoModel entries of the current display list are marked; other display
			// entries are skipped. The count is then rebuilt from the whole map, so selections
			// outside a filtered view are still counted.
			List<Object> displayList = getDisplayList();
			if(displayList != null){
				for (Object obj : displayList) {
					if(obj instanceof ContactInfoModel){
						mChooseMap.put(obj, choose);
					}
				}
			}
			mChooseCount = 0;
			for (Boolean chosen : mChooseMap.values()) {
				if(chosen) mChooseCount++;
			}
			setChooseCountButtonText();
			notifyDataSetChanged();
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			ContactInfoModel contactInfo = (ContactInfoModel)getDisplayList().get(position);
			MyFriendsActivity.ContactInfoViewHolder holder = null;
			if(convertView == null) {
				convertView = LinearLayout.inflate(getBelongedActivity(), R.layout.myfriend_friend_items, null);

				// The friend_item view is also hidden on every bind below, so recycled rows stay
				// hidden too.
				convertView.findViewById(R.id.friend_item).setVisibility(View.GONE);

				holder = new MyFriendsActivity.ContactInfoViewHolder();
				holder.mItemView = convertView.findViewById(R.id.item);
				holder.mPhoto = (ImageView) convertView.findViewById(R.id.photo);
				holder.mDisplayName = (TextView) convertView.findViewById(R.id.display_name);
				holder.mSignature = (TextView) convertView.findViewById(R.id.friend_signature);
				holder.mChoose = (ImageView)convertView.findViewById(R.id.friend_choose);
				holder.mIdItemView=convertView.findViewById(R.id.friend_item);
				convertView.setTag(holder);
			} else {
				holder = (MyFriendsActivity.ContactInfoViewHolder) convertView.getTag();
			}

			// Falls back to the primary mobile number when the signature is null or empty.
			holder.mDisplayName.setText(contactInfo.getDisplayName());
			if (!StringUtil.isNullOrEmpty(contactInfo.getSignature())) {
				holder.mSignature.setText(contactInfo.getSignature());
			} else {
				holder.mSignature.setText(contactInfo.getPrimaryMobile());
			}
			holder.mIdItemView.setVisibility(View.GONE);
			holder.mChoose.setVisibility(View.VISIBLE);
			holder.mChoose.setImageResource(isChoosed(contactInfo) ? R.drawable.choose_member_checkbox_selected : R.drawable.choose_member_checkbox_normal);
			// The friend user id is parsed as a long to key the photo; Long.parseLong throws
			// NumberFormatException on a non-numeric id.
			mSMSPhotoLoader.loadPhoto(holder.mPhoto, Long.parseLong(contactInfo.getFriendUserId()));
			return convertView;
		}

		@Override
		public boolean isMatched(Object obj, String key) {
			if(obj instanceof ContactInfoModel){
				ContactInfoModel contactInfo = (ContactInfoModel)obj;
				return Match.match(key,
						contactInfo.getDisplayName(),
						contactInfo.getSignature(),
						contactInfo.getNickName(),
						contactInfo.getFriendUserId());
			}else{
				return false;
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Nulled after unregistering so a second call does nothing.
		if (contactInfoObserver != null) {
			this.getContentResolver().unregisterContentObserver(contactInfoObserver);
			contactInfoObserver = null;
		}
		super.onDestroy();
	}

	protected void registerObserver(){
		// The Handler is bound to the thread that calls this method, the main thread from
		// onCreate, so onChange runs there and can touch views.
		contactInfoObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.debug(TAG, "ContactInfo----->registerObserver onChange");
				// Reloads the full list. If the reload comes back empty, the list is cleared but
				// the displayed rows are not updated.
				mContactInfoList.clear();
				mContactInfoList.addAll(ContactInfoDbAdapter.getInstance(ChooseSMSActivity.this).
						queryLocalContactInfoMap(Config.getInstance().getUserid()).values());
				if (mContactInfoList != null && mContactInfoList.size() > 0) {
					// The first time contacts appear after an empty start, the views and adapter
					// are built here.
					if (mAdapter == null) {
						initView();
					}
					updateView(mContactInfoList);
				}
			}
		};
		Uri contactInfoUri = URIField.CONTACTINFO_URI;
		// With notifyForDescendants false, only changes reported on this exact URI trigger
		// onChange.
		this.getContentResolver().registerContentObserver(contactInfoUri, false, contactInfoObserver);
	}

}
