/*
 * Shows the current user's blacklist, stored as a comma-separated id string under the "Blacklist"
 * user config key, and lets the user remove entries from it. On create, saved ids are looked up in
 * the local contact table, and ids not found there are sent to ContactInfoManager as request 20;
 * onResult appends the returned contacts before the list is drawn. The title-bar buttons switch
 * between browse mode, where tapping a row opens ContactDetailsActivity, and choose mode, where
 * taps tick rows in mChooseMap. Deleting sends the ticked contacts as request 23. On success the
 * remaining ids are written back, local contacts with friend type 3 are reset to 0, and the
 * activity finishes. isMoveOrChoose, mChooseMap and mChooseCount are shared by the activity and
 * its inner adapter.
 */
package com.evberia.woyou.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens for its own button clicks and for PhotoLoader callbacks, so onPhotoLoaded can redraw the
 * list.
 */
public class BlackListActivity extends BasicActivity implements View.OnClickListener,PhotoLoader.ContactPhotoLoaderListener{
	private static final String TAG="BlackListActivity";
	/**
	 * Request code for opening contact details; onActivityResult compares against the literal 100,
	 * which equals this value.
	 */
	public static final int INVITE_REQUEST_CODE = 100;
	private PhotoLoader mFriendPhotoLoader = null;
	
	private Button mBackButton;
	private Button mMoveButton;
	private Button mDeleteButton;
	private TextView mTitle;
	
	private ListView mListView;
	
	/**
	 * Holds the contacts on screen, filled first from the local database and then from the server
	 * reply; getFilterContactList(true) removes chosen entries from it when delete is clicked.
	 */
	private List<ContactInfoModel> mBlackList;
	
	/**
	 * Holds the contacts gathered at the last delete or cancel click; onResult reads it after a
	 * successful removal to reset their friend type.
	 */
	private List<ContactInfoModel> filterList;
	private BlackListAdapter mBlackListAdapter;
	
	private ContactInfoManager mContactInfoManager;
	
	public boolean isMoveOrChoose = true; //当前状态是 移动或是选择 
	/**
	 * Keys are the contact model objects themselves, so lookups use their equals and hashCode;
	 * unticking stores false rather than removing the key.
	 */
	private Map<Object,Boolean> mChooseMap = new HashMap<Object,Boolean>();
	/**
	 * Count shown on the delete button, kept in step by changeItem and chooseAll and reset to zero
	 * when changeView returns to browse mode.
	 */
	private int mChooseCount =0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blacklist_list);
		initView();
		mContactInfoManager = new ContactInfoManager(this);
        mFriendPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52, 2, this);
        mBlackListAdapter = new BlackListAdapter();
        mListView.setAdapter(mBlackListAdapter);
        // Runs after the adapter is attached, so updateView can push data straight into it.
        getDataFromDB();
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Photo loading pauses during a fling and resumes on idle or touch scrolling, so
				// images are not fetched for rows that are flying past.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
	            	mFriendPhotoLoader.pause();
	            }else{
	            	mFriendPhotoLoader.resume();
	            }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		 // In choose mode a tap toggles the row, and the checkbox image is set in place
        		 // from changeItem's returned state without redrawing the whole list.
        		 if(!isMoveOrChoose){
        			 boolean bStatus = mBlackListAdapter.changeItem(position);
        			 ImageView mChoose = (ImageView) view.findViewById(R.id.friend_choose);
        			 mChoose.setImageResource(bStatus ? R.drawable.choose_member_checkbox_selected : R.drawable.choose_member_checkbox_normal);
        		 }else{
        			 // In browse mode the row's contact is opened; a RESULT_OK reply carrying
        			 // friend_woyou_id removes that contact in onActivityResult.
        			 Object obj = mBlackListAdapter.getDataSrc().get(position);
             		if (obj instanceof ContactInfoModel) {
             			String mCurrentActivity = "BlackListActivity";
             			ContactInfoModel contactInfo = (ContactInfoModel) obj;
             			Intent mIntent = new Intent(BlackListActivity.this,ContactDetailsActivity.class);
             			int mode = 4;
             			mIntent.putExtra("friend_woyou_id", contactInfo.getFriendUserId());
                 		mIntent.putExtra("contact_mode", mode);
                 		mIntent.putExtra("current_activity", mCurrentActivity);
         				startActivityForResult(mIntent, INVITE_REQUEST_CODE);
         				
             		}
        		 }
        	}

		});
	}

	@Override
	public void onResult(int action, Response response) {
		// Only replies to request 20 (fetch of ids missing locally) and request 23 (removal) are
		// handled; other actions are ignored.
		if(action == 20 || action == 23) {
			// Returned contacts are appended only when the result code is 0, but the list is
			// redrawn whenever it holds anything, even for a nonzero result code.
			if(action == 20 && response.getResponseCode() == Response.ResponseCode.Succeed) {
				if(response.getResultCode() == 0) {
					@SuppressWarnings("unchecked")
					List<ContactInfoModel> mOtherBlackList = (List<ContactInfoModel>)response.getObj();		
					if(mOtherBlackList != null && mOtherBlackList.size() > 0) {
						mBlackList.addAll(mOtherBlackList);
					}
				}
				if(mBlackList.size() > 0) {
					updateView();
				}
			} else {
				// The removal reply is XML; a missing or "0" retCode counts as success.
				String retCode = RegexUtils.match(response.getData(), "<retCode>(\\d+?)</retCode>", 1);
				if(action == 23 && response.getResponseCode() == Response.ResponseCode.Succeed
						&& (StringUtil.isNullOrEmpty(retCode) || "0".equals(retCode))) {
					mDeleteButton.setEnabled(true);
					showToast(R.string.remove_success);	
					// Rebuilds the saved id string from mBlackList, which no longer holds the
					// chosen contacts. For example, ids 11,12,13 with 13 removed save "11,12", and
					// an empty list saves "".
					String mSaveBlackUserId = "";
					StringBuffer mUserId = new StringBuffer();
					for(ContactInfoModel mContactInfoModel : mBlackList){
						mUserId.append(mContactInfoModel.getFriendUserId());
						mUserId.append(",");
					}
					if(mUserId.length()>0){
						mSaveBlackUserId = mUserId.substring(0, mUserId.length()-1);
						mUserId.setLength(0);
					}
					setDataToDB(mSaveBlackUserId);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("friendtype", 0);
					// Each contact just removed from the blacklist has its local friend type set
					// to 0, but only when its current type is 3.
					for(ContactInfoModel mContactInfoModel : filterList){
						ContactInfoModel cim = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdNoUnion(Config.getInstance().getUserid(), mContactInfoModel.getFriendUserId());
						if(cim != null && cim.getFriendType()==3)
							ContactInfoDbAdapter.getInstance(this).updateFriendType(Config.getInstance().getUserid(), mContactInfoModel.getFriendUserId(), params);
					}
					MyFriendsActivity.setNeedFreshFromDb(true);
					finish(); 
					return;
				}
				// Reached for any failed reply: a failed fetch shows the error toast but still
				// draws the contacts found locally, and a failed removal re-enables the delete
				// button.
				switch(action) {
				case 20:
					GlobalErrorShowerUtil.getInstance().showToast(this, response, GlobalErrorShowerUtil.ErrorToastAction.GET_FRIENDPROFILE);
					if(mBlackList.size() > 0) {
						updateView();
					}
					break;
				case 23:
					mDeleteButton.setEnabled(true);
					showToast(R.string.remove_failed);
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // The literal 100 matches INVITE_REQUEST_CODE.
		  if(requestCode==100 && resultCode==RESULT_OK){
			  String mUserId = data.getStringExtra("friend_woyou_id");
			  Log.info(TAG, "返回的id"+mUserId);
			  StringBuffer mUserIdSB = new StringBuffer();
			  String mSaveBlackUserId="";
			  // Drops every entry whose id equals the returned one and joins the rest with commas.
			  // For example, returning "12" from list 11,12,13 saves "11,13".
			  Iterator<ContactInfoModel> iter = mBlackList.iterator();
			  while(iter.hasNext()){
				  ContactInfoModel mContactInfoModel = iter.next();
				  if(mUserId.equals(mContactInfoModel.getFriendUserId())){
					  	iter.remove();
				  }else{
					  	mUserIdSB.append(mContactInfoModel.getFriendUserId());
					  	mUserIdSB.append(",");
				  }
			  }
			  if(mUserIdSB.length()>0){
				  mSaveBlackUserId = mUserIdSB.substring(0, mUserIdSB.length()-1);
				  mUserIdSB.setLength(0);
				  setDataToDB(mSaveBlackUserId);
				  updateView();
			  }else{
				  setDataToDB(mSaveBlackUserId);
				  finish();
			  }
		  }
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	/**
	 * Overwrites the current user's "Blacklist" config value with the given comma-separated ids;
	 * an empty string leaves no saved ids.
	 */
	private void setDataToDB(String mSaveBlackUserId){
		UserConfigModel userconfig = new UserConfigModel();
		String mUserId = Config.getInstance().getUserid();
		userconfig.setKey("Blacklist");
		userconfig.setValue(mSaveBlackUserId);
		Log.info(TAG, mSaveBlackUserId);
		UserConfigDbAdapter.getInstance(this).updateByKey(mUserId, "Blacklist", userconfig);    
	}
	
	/**
	 * Splits the saved ids on commas and looks each one up locally. Found contacts go into
	 * mBlackList, and the rest are requested from the server; otherwise the list is drawn at once.
	 * For example, "11,12,13" with only 12 stored locally adds 12 and requests [11,13].
	 */
	private void getDataFromDB(){
		Log.verbose(TAG, "获取数据");
    	UserConfigModel mUserConfigModel =  UserConfigDbAdapter.getInstance(this).queryByKey(Config.getInstance().getUserid(), "Blacklist");
    	if(mUserConfigModel != null && !StringUtil.isNullOrEmpty(mUserConfigModel.getValue())) {
    		List<String> mWoYouId = StringUtil.parseStringToList(mUserConfigModel.getValue(), ",");
    		if(mWoYouId != null && mWoYouId.size() > 0) {
    			List<String> mFriendWoIdList = new ArrayList<String>();
    			for(String id : mWoYouId){
    				ContactInfoModel mContactInfoModel = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdWithPrivate(Config.getInstance().getUserid(), id);
    				if(mContactInfoModel != null){
    					mBlackList.add(mContactInfoModel);
    					mFriendWoIdList.add(id);
    				}
    			}
    			mWoYouId.removeAll(mFriendWoIdList);
    			if(mWoYouId != null && mWoYouId.size()>0){
    				loadMoreData(mWoYouId);
    			}else{
    				updateView();
    			}
    		}
    	}else{
    		showToast(R.string.no_blacklist);
    	}
    }
	
	/**
	 * Sends request 20 with the unresolved ids, passing this activity as the callback, so the
	 * reply arrives in onResult.
	 */
	private void loadMoreData(List<String> mWoYouId) {
		HashMap<String,Object> sendData = new HashMap<String,Object>();
		sendData.put("list", mWoYouId);
		mContactInfoManager.send(this, this, 20, sendData, false);
	}
	
	/**
	 * mBlackList goes through contactListForDisplay before the adapter receives it; the move
	 * button becomes clickable only once data has been drawn.
	 */
	private void updateView() {
		BaseContactUtil.contactListForDisplay(mBlackList);
		mBlackListAdapter.setData(mBlackList);
		mBlackListAdapter.notifyDataSetChanged();
		mMoveButton.setClickable(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFriendPhotoLoader.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFriendPhotoLoader.resume();
	}



	/**
	 * setClickable(false) comes after setOnClickListener, so the move button stays unclickable
	 * until updateView. mBlackList is created here, before getDataFromDB fills it.
	 */
	private void initView() {
		mBackButton = (Button)findViewById(R.id.left_button);
		mMoveButton = (Button)findViewById(R.id.right_button);
		mDeleteButton = (Button)findViewById(R.id.delete_blacklist);
		
		mMoveButton.setVisibility(View.VISIBLE);
		mMoveButton.setText(R.string.remove_blacklist);
		
		mBackButton.setOnClickListener(this);
		mMoveButton.setOnClickListener(this);
		mDeleteButton.setEnabled(true);
		mDeleteButton.setOnClickListener(this);
		mMoveButton.setClickable(false);
		
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(R.string.enter_blacklist);
		
		mListView = (ListView)findViewById(R.id.group_list);
		
		mBlackList = new  ArrayList<ContactInfoModel>();
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.left_button:
			// In choose mode, the left button unticks all rows if any are ticked and stays in
			// choose mode; a press with nothing ticked returns to browse mode. Passing false keeps
			// mBlackList intact.
			if(!isMoveOrChoose) {
				filterList = getFilterContactList(false);
				if(filterList != null && filterList.size() >0) {
					mBlackListAdapter.chooseAll(false);
				} else {
					mChooseMap.clear();
					isMoveOrChoose = true;
					changeView();
					mBlackListAdapter.notifyDataSetChanged();
				}		
			} else 
				finish();
			break;
		case R.id.right_button:
			// In browse mode the right button enters choose mode; in choose mode it ticks every
			// row.
			if(isMoveOrChoose) {
				mBlackListAdapter.isMoveOrChoose();
				changeView();
				mBlackListAdapter.notifyDataSetChanged();
			} else {
				mBlackListAdapter.chooseAll(true);
			}
			break;
		case R.id.delete_blacklist:
			// Ticked contacts leave mBlackList here, before the server replies. The delete button
			// stays disabled until onResult handles request 23, and nothing is sent when no row is
			// ticked.
			filterList = getFilterContactList(true);
			if(filterList != null && filterList.size() >0) {
				Log.info(TAG, "确定从黑名单删除?"+filterList.size());
				HashMap<String, Object> sendData = new HashMap<String, Object>();
				sendData.put("list",  filterList);
				sendData.put("oprType", 3);
				mContactInfoManager.send(this, null, 23, sendData);
				mDeleteButton.setEnabled(false);
			}
			break;
		}
	}
	
	/**
	 * Returns the contacts whose map value is true, skipping keys stored as false; when mDelete is
	 * true it also removes them from mBlackList.
	 */
	private List<ContactInfoModel> getFilterContactList(boolean mDelete) {
		List<ContactInfoModel> contactList = new ArrayList<ContactInfoModel>();
		Iterator<Object> iterator = mChooseMap.keySet().iterator();
		while (iterator.hasNext()) {
			ContactInfoModel mContactInfoModel = (ContactInfoModel) iterator
					.next();
			Log.info(TAG, mContactInfoModel.toString() + "\n========boolean========="	+ mChooseMap.get(mContactInfoModel));
			if (mChooseMap.get(mContactInfoModel)) {
				contactList.add(mContactInfoModel);
				if (mDelete)
					mBlackList.remove(mContactInfoModel);
			}
		}
		return contactList;
	}
	
	/**
	 * Sets labels, title and delete button to match isMoveOrChoose; callers clear mChooseMap
	 * themselves when returning to browse mode.
	 */
	private void changeView() {
		if(isMoveOrChoose) {
			mMoveButton.setText(R.string.remove_blacklist);
			mBackButton.setText(R.string.sm_back);
			mTitle.setText(R.string.enter_blacklist);
			mDeleteButton.setVisibility(View.GONE);
			mChooseCount = 0;
		} else {
			mMoveButton.setText(R.string.choose_all);
			mBackButton.setText(R.string.cancel);
			mTitle.setText(R.string.delete_blacklist);
			changeDeleteButtonView();
		}
	}
	
	private void changeDeleteButtonView() {
		mDeleteButton.setVisibility(View.VISIBLE);
		// The label is formatted with the current count; for example, three ticked rows pass 3 to
		// choose_count_remove.
		mDeleteButton.setText(getString(R.string.choose_count_remove, mChooseCount));
	}

	private class BlackListAdapter extends BaseListAdapter {
		/**
		 * Flips the activity's mode flag; the caller then runs changeView and redraws the list.
		 */
		public void isMoveOrChoose(){
			isMoveOrChoose = !isMoveOrChoose;
			
		}
		
		/**
		 * Flips the row's ticked state in mChooseMap, moves mChooseCount by one in the matching
		 * direction, refreshes the delete label and returns the new state.
		 */
		public boolean changeItem(int iItemIndex)
		{
			ContactInfoModel mContactInfoModel = (ContactInfoModel)getDataSrc().get(iItemIndex);
			boolean chooseStatus;
			if (isChoosed(mContactInfoModel)){
				chooseStatus = false;
			}else{
				chooseStatus = true;
			}
			mChooseMap.put(mContactInfoModel, chooseStatus);
			mChooseCount = chooseStatus ? mChooseCount + 1 : mChooseCount - 1;
			changeDeleteButtonView();
			return isChoosed(mContactInfoModel);
		}
		
		public boolean isChoosed(ContactInfoModel contact)
		{
			// containsKey is checked first because unboxing the null returned for a missing key
			// would throw.
			return mChooseMap.containsKey(contact) && mChooseMap.get(contact);
		}
		
		/**
		 * Stores the same state for every displayed row, so the count becomes the row count or
		 * zero. For example, five rows with choose true give 5.
		 */
		public void chooseAll(boolean choose)
		{
			mChooseCount = 0;
			List<ContactInfoModel> displayList = (List<ContactInfoModel>)getDataSrc();
			if (displayList != null )
			{
				for (ContactInfoModel obj : displayList)
				{
					if(choose)
						mChooseCount ++;
					mChooseMap.put(obj, choose);
				}
			}
			changeDeleteButtonView();
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Rows are recycled, and their child views are cached in the ViewHolder tag.
			if(convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LinearLayout.inflate(BlackListActivity.this, R.layout.myfriend_friend_items, null);
				mViewHolder.headImage = (ImageView) convertView.findViewById(R.id.photo);
				mViewHolder.name = (TextView) convertView.findViewById(R.id.display_name);
				mViewHolder.mSignature = (TextView) convertView.findViewById(R.id.friend_signature);
				mViewHolder.sms = (ImageView) convertView.findViewById(R.id.sms);
				mViewHolder.isChoose = (ImageView) convertView.findViewById(R.id.friend_choose);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			ContactInfoModel mContactInfoModel = (ContactInfoModel) getDataSrc().get(position);
			Log.verbose(TAG, mContactInfoModel.getFriendUserId());
			// Friend user ids must be numeric strings, since Long.parseLong throws
			// NumberFormatException otherwise.
			mFriendPhotoLoader.loadPhoto(mViewHolder.headImage,Long.parseLong(mContactInfoModel.getFriendUserId()));
			mViewHolder.name.setText(mContactInfoModel.getDisplayName());
			mViewHolder.mSignature.setText(mContactInfoModel.getSignature());
			mViewHolder.sms.setVisibility(View.GONE);
			// The checkbox is shown only in choose mode, with its image taken from mChooseMap.
			if(!isMoveOrChoose) {
				mViewHolder.isChoose.setVisibility(View.VISIBLE);
				mViewHolder.isChoose.setImageResource( isChoosed(mContactInfoModel) ? R.drawable.choose_member_checkbox_selected : R.drawable.choose_member_checkbox_normal);
			} else {
				mViewHolder.isChoose.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views so getView does not look them up again on recycled rows.
	 */
	private static class ViewHolder {
		private ImageView headImage;
		private TextView name;
		private TextView mSignature;
		private ImageView sms;
		private ImageView isChoose;
	}


	@Override
	public void onPhotoLoaded() {
		mBlackListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back in browse mode gets default handling. Any other key, or Back in choose mode, clears
		// all choices, returns to browse mode and reports the key as unhandled.
		if(keyCode == KeyEvent.KEYCODE_BACK && isMoveOrChoose)
		{
			return super.onKeyDown(keyCode, event);
		}
		else
		{
			mChooseMap.clear();
			isMoveOrChoose = true;
			changeView();
			mBlackListAdapter.notifyDataSetChanged();
		}
		return false;
	}
}
