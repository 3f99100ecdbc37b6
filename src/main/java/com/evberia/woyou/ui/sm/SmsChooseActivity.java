/*
 * Lets the user pick contacts for an SMS, either from an A-Z list or from collapsible sections. A
 * horizontal fling switches between the two. Both lists read one shared ContactGroupObserver.
 * refresh registers it on each loaded contact's observable and notifies it once per contact, and
 * later selection and search changes go through the same notifyToChange path before both adapters
 * redraw. A tick flips the contact's chosen flag, then sectionChoose recomputes its section's
 * all-chosen flags and the count and choose-all labels. The two search boxes mirror each other's
 * text and filter both lists together, and the send button passes the chosen contacts to
 * SmsCreatActivity as a serialized list.
 */
package com.evberia.woyou.ui.sm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.logic.contact.observer.ContactGroupObserver;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.SystemPlugin;
import com.evberia.woyou.ui.basic.BaseAdapter;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.QuickBar;
import com.evberia.woyou.ui.basic.SafeViewFlipper;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.android.WoYouAnimationUtils;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SmsChooseActivity extends BasicActivity implements View.OnClickListener,
								   								View.OnTouchListener,
								   								GestureDetector.OnGestureListener,
								   								QuickBar.OnLetterPressListener,
								   								PhotoLoader.ContactPhotoLoaderListener,
								   								TextWatcher,AbsListView.OnScrollListener {
	private String TAG = "SmsChooseActivity";
	
	/**
	 * Intent extra key under which addSms puts the chosen contacts as a Serializable list.
	 */
	public static final String SMS_EXTRA_FILTER_LIST = "SMS_EXTRA_FILTER_LIST";

	/** UI **/
	private ExpandableListView mSmsSection;
	private ListView mListView;
	private TextView mShortCutTv;
	/**
	 * Holds the two pages; onFling and onResume are the places that change which one is shown.
	 */
	private SafeViewFlipper mViewFlipper;
	
	/**
	 * Title-bar right button. choose reads its text, choose_all or dischoose_all, back to decide
	 * which way to toggle.
	 */
	private Button mChooseAllBtn;
	
	/**
	 * Bottom button showing the chosen count; a click sends the selection through addSms.
	 */
	private Button mChooseCountBtn;
	
	/**
	 * Search box in the A-Z list's header row. The activity itself is its TextWatcher, so
	 * afterTextChanged drives the filtering of both lists.
	 */
	private EditText mSearchEditText;
	private ImageView mCancelButton;
	/** The grouped list's search view, kept in step with the A-Z one. */
	private EditText mGroupSearchEditText;
	private ImageView mGroupCancelButton;
	
	/**
	 * True while the A-Z page is shown. onResume loads it from preferences and each accepted fling
	 * flips it, but nothing here writes it back.
	 */
	private boolean mIsShownByAZ = true;
	private ImageView mSwitch;
	
	/**
	 * Letter index beside the A-Z list; updateViewWhenSwitch hides it on the grouped page.
	 */
	private QuickBar mQuickBar;

	/** Adapter **/
	private ContactInfoAdapter mSmsAdapter;
	private SmsGroupAdapter mGroupAdapter;

	private PhotoLoader mPhotoLoader;
	/**
	 * Minimum horizontal travel, in pixels, for onFling to switch pages; the velocity limit below
	 * is in pixels per second, as GestureDetector reports it.
	 */
	private static final int FLING_MIN_DISTANCE = 200;
    private static final int FLING_MIN_VELOCITY = 200;
    
    /** 选择 **/
    private ContactGroupObserver cgObserver = new ContactGroupObserver();
	/**
	 * Widgets and adapters must exist before refresh fills them, and setChooseCount runs last so
	 * the labels reflect the observer's maps once they are loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_choose);
		
		initTitle();
		
		/** init PhotoLoader **/
		mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52, 2, this);
		
		initWidget();
		
		refresh();
		
		setChooseCount();
		
	}
	/**
	 * Wires the title bar: the left button goes back, the right one toggles choose-all, the bottom
	 * one sends, and all three clicks land in onClick.
	 */
	private void initTitle(){
		TextView title = (TextView)findViewById(R.id.title);
		Button mComeBackBtn = (Button)findViewById(R.id.left_button);
		/** 全选 **/
		mChooseAllBtn = (Button)findViewById(R.id.right_button);
		mChooseAllBtn.setVisibility(View.VISIBLE);
		mComeBackBtn.setOnClickListener(this);
		mChooseAllBtn.setOnClickListener(this);
		
		title.setText(R.string.sm_select_contact);
		mChooseAllBtn.setText(R.string.choose_all);
		mChooseCountBtn = (Button) findViewById(R.id.bottom_button);
		mChooseCountBtn.setBackgroundResource(R.drawable.btn_yellow);
		mChooseCountBtn.setOnClickListener(this);
	}
	/**
	 * Builds both pages. Each list gets a search header inflated from the same layout, so both
	 * cancel icons share the id cancel_title_image and onClick handles them in one case. On each
	 * list addHeaderView is called before setAdapter, which older Android releases require.
	 */
	private void initWidget() {
		final String searchText = getResources().getString(R.string.search_quick);
		final String sysPluginText = getResources().getString(R.string.system_tools);
		this.mViewFlipper = (SafeViewFlipper)this.findViewById(R.id.sms_view_flipper);
		mSwitch = (ImageView)this.findViewById(R.id.sms_switch_imageview);
		View searchItem = getLayoutInflater().inflate(R.layout.component_quick_search, null);
		
		mSearchEditText = (EditText)searchItem.findViewById(R.id.search_friend_edittext);
		mCancelButton = (ImageView)searchItem.findViewById(R.id.cancel_title_image);
		mSmsSection = (ExpandableListView)findViewById(R.id.sms_group);
		mSmsSection.setOnChildClickListener(expandableItem);
		mSmsSection.setVerticalScrollBarEnabled(true);
		mListView = (ListView)this.findViewById(R.id.sms_listview);
		mListView.addHeaderView(searchItem);
		mListView.setOnItemClickListener(listViewItem);
		mListView.setOnScrollListener(this);
		
		mQuickBar = (QuickBar)this.findViewById(R.id.sms_fast_scroller);
		mQuickBar.setImageResource(R.drawable.quick_bar_has_search);
		// The first two entries are the localized search and system-tools labels, followed by A to
		// Z and #. onPressDown scrolls to whichever display-list entry equals the pressed label.
		mQuickBar.setLetterArray(new String[]{searchText, sysPluginText, "A", "B", "C", "D", 
				"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
				"T", "U", "V", "W", "X", "Y", "Z", "#"});
		mShortCutTv = (TextView)this.findViewById(R.id.sms_fast_position);
		mQuickBar.setOnLetterPressListener(this);
		
		mSmsAdapter = new ContactInfoAdapter();
		mListView.setAdapter(mSmsAdapter);
		
		mGroupAdapter = new SmsGroupAdapter();
		
		// The grouped list gets its own search view, kept in step with the A-Z one.
		View groupSearchItem = getLayoutInflater().inflate(R.layout.component_quick_search, null);
		mGroupSearchEditText = (EditText)groupSearchItem.findViewById(R.id.search_friend_edittext);
		mGroupCancelButton = (ImageView)groupSearchItem.findViewById(R.id.cancel_title_image);
		mGroupSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Writes back only when the text differs. Each box's watcher sets the other box's
				// text, so without this check the two watchers would keep calling each other.
				if (!s.toString().equals(mSearchEditText.getText().toString())) {
					mSearchEditText.setText(s.toString());
				}
			}
		});
		mGroupCancelButton.setOnClickListener(this);
		mSmsSection.addHeaderView(groupSearchItem);
		mSmsSection.setAdapter(mGroupAdapter);
		
		mSearchEditText.addTextChangedListener(this);
		mCancelButton.setOnClickListener(this);
	}
	
	/**
	 * Registers cgObserver on each SMS contact and notifies it once, so the observer's maps are
	 * filled before either adapter reads them. The group adapter sizes its expansion flags from
	 * the observer's groups. The A-Z adapter gets all contacts through
	 * BaseContactUtil.contactListForDisplay and treats the String entries of that list as letter
	 * headers. Passing false adds no search row inside the adapter, because the ListView's header
	 * view supplies the search box.
	 */
	private void refresh() {
		Log.debug(TAG, "refresh ------------>   刷新界面");
		/** get Data Source **/
		ContactInfoManager cim = new ContactInfoManager(this);
		List<ContactGroup> cgList = cim.getSmsContactGroup();
		for(ContactGroup cg:cgList){
			cg.getObservable().addObserver(cgObserver);
			cg.getObservable().notifyToChange(cg);
		}
		mGroupAdapter.setDataSource();
		mGroupAdapter.notifyDataSetChanged();
		/** 过滤后的数据源进行排序 **/
		List<BaseContactModel> contactList = new ArrayList<BaseContactModel>();
		contactList.addAll(cgObserver.getContactAlls().values());
		List<Object> displayList = BaseContactUtil.contactListForDisplay(contactList);
		mSmsAdapter.setDataSource(this, displayList, false);
		mSmsAdapter.notifyDataSetChanged();
	}
	/**
	 * Stored page choice; it defaults to the A-Z view when the key was never written.
	 */
	private boolean isShownByAZ() {
        return getSharedPreferences().getBoolean("myfriends_is_shown_by_AZ", true);
    }
	/**
	 * Redraws both lists and sets the switch icon and letter bar to match mIsShownByAZ; the letter
	 * bar is visible only on the A-Z page.
	 */
	private void updateViewWhenSwitch() {
        if (mSmsAdapter != null) {
        	mSmsAdapter.notifyDataSetChanged();
        }
        if (mGroupAdapter != null) {
        	mGroupAdapter.notifyDataSetChanged();
        }
        mSwitch.setImageResource(mIsShownByAZ?R.drawable.switch_1:R.drawable.switch_2);
        mQuickBar.setVisibility(mIsShownByAZ?View.VISIBLE:View.GONE);
    }
	
	/**
	 * Sets the bottom button to the chosen count. The title button becomes dischoose_all only when
	 * every contact passing the current search is chosen. Example: with 5 searched contacts and 6
	 * chosen, one of them hidden by the search, all 5 visible ones are ticked and the label
	 * becomes dischoose_all. If only 4 of the 5 visible ones are ticked, it stays choose_all.
	 */
	private void setChooseCount() {
		/** setChooseCount **/
		mChooseCountBtn.setText(this.getResources().getString(R.string.choose_count_add,cgObserver.getContactsChoosed().size()));
		/** setChooseAll **/
		if (cgObserver.getContactsChoosed().size()>=cgObserver.getContactSearched().size()) {
			List<ContactGroup> chooseLst = new ArrayList<ContactGroup>();
			for(ContactGroup temp:cgObserver.getContactSearched().values()){
				if (temp.isChoosed()) {
					chooseLst.add(temp);
				}
			}
			if (chooseLst.size()==cgObserver.getContactSearched().size()) {
				mChooseAllBtn.setText(R.string.dischoose_all);
			}else{
				mChooseAllBtn.setText(R.string.choose_all);
			}
			chooseLst.clear();
		}else{
			mChooseAllBtn.setText(R.string.choose_all);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	/**
	 * Switches pages on a horizontal fling longer than 200 pixels and faster than 200 pixels per
	 * second. A leftward fling, such as from x 400 to x 150 (250 pixels), shows the next page; a
	 * rightward one shows the previous page. Both directions toggle mIsShownByAZ.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean consumed = false;
        // 左右滑动
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // Fling left
            this.mViewFlipper.setInAnimation(WoYouAnimationUtils.getInstance().inFromRightAnimation());
            this.mViewFlipper.setOutAnimation(WoYouAnimationUtils.getInstance().outToLeftAnimation());

            this.mViewFlipper.showNext();

            mIsShownByAZ = !mIsShownByAZ ? true : false;
            updateViewWhenSwitch();
            consumed = true;
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // Fling right
            this.mViewFlipper.setInAnimation(WoYouAnimationUtils.getInstance().inFromLeftAnimation());
            this.mViewFlipper.setOutAnimation(WoYouAnimationUtils.getInstance().outToRightAnimation());

            this.mViewFlipper.showPrevious();

            mIsShownByAZ = !mIsShownByAZ ? true : false;
            updateViewWhenSwitch();
            consumed = true;
        }
        return consumed;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Hides the letter overlay when the finger leaves the QuickBar.
	 */
	@Override
	public void onPressUp() {
		mShortCutTv.setVisibility(View.INVISIBLE);
	}
	/**
	 * Shows the first character of the pressed label in the overlay and jumps the A-Z list to the
	 * matching header. getIndexOfSpecifiedLetter returns -1 when no entry equals the label, for
	 * instance while a search has removed the headers, and the list then stays where it is.
	 */
	@Override
	public void onPressDown(String letter) {
		if (letter !=null && letter.length()>0) {
			mShortCutTv.setText(letter.subSequence(0, 1));
		}else {
			mShortCutTv.setText(letter);
		}
		
		mShortCutTv.setVisibility(View.VISIBLE);
		
		if (mSmsAdapter != null) {
			int index = mSmsAdapter.getIndexOfSpecifiedLetter(letter);
			if(index != -1) {
				mListView.setSelectionFromTop(index, 0);
			}
		}
	}
	@Override
	public void onPhotoLoaded() {
		
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page choice is re-read on every resume, so it replaces any fling made before the
		// activity was paused.
		mIsShownByAZ = isShownByAZ();
        updateViewWhenSwitch();
        // The flipper's first page is A-Z and its second the grouped view; show the page the stored preference names.
        this.mViewFlipper.setDisplayedChild(this.mIsShownByAZ ? 0 : 1);
		// Photo loading restarts on each resume and stops in onDestroy.
		this.mPhotoLoader.resume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhotoLoader.stop();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * Shows both cancel icons whenever the untrimmed text is non-empty and mirrors the text into
	 * the grouped list's box. Both adapters then filter with the trimmed key, so a key of only
	 * spaces shows the cancel icon while both lists filter with an empty key.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mCancelButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
		mGroupCancelButton.setVisibility(mCancelButton.getVisibility());
		if (!s.toString().equals(mGroupSearchEditText.getText().toString())) {
			mGroupSearchEditText.setText(s.toString());
		}
		String searchKey = s.toString().trim();
		mSmsAdapter.search(searchKey);
		mGroupAdapter.search(searchKey);
	}
	/**
	 * Pauses photo loading during a fling and resumes it for any other scroll state. Only the A-Z
	 * list reports here.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {  
            mPhotoLoader.pause();  
        } else {  
            mPhotoLoader.resume();  
        }
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	/**
	 * Both search headers' cancel icons share the id cancel_title_image. Clearing the A-Z box also
	 * clears the grouped one through the text mirroring.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			onBackPressed();
			break;
		case R.id.right_button:
			choose();
			break;
		case R.id.bottom_button:
			addSms();
			break;
		case R.id.cancel_title_image:
			 mSearchEditText.setText("");
			break;
		default:
			break;
		}
	}
	/**
	 * Copies the chosen contacts into a list and starts SmsCreatActivity with it under
	 * SMS_EXTRA_FILTER_LIST; with nothing chosen it only shows a toast. Each ContactGroup goes
	 * into a List<ContactInfoModel>, so ContactGroup is a ContactInfoModel. The list is an
	 * ArrayList, which is what lets the Serializable cast hold.
	 */
	private void addSms() {
		List<ContactInfoModel> contactInfoList = new ArrayList<ContactInfoModel>();
		Map<String, ContactGroup> chooseMap = cgObserver.getContactsChoosed();
		if (chooseMap.size()>0 && chooseMap != null && chooseMap.size()>0) {
			for(ContactGroup cg:chooseMap.values()) {
				contactInfoList.add(cg);
			}
			Intent intent = new Intent(this, SmsCreatActivity.class);
			intent.putExtra(SMS_EXTRA_FILTER_LIST, (Serializable)contactInfoList);
			startActivity(intent);
			// Finishing here means going back from the compose screen does not return to this one.
			SmsChooseActivity.this.finish();
		}else {
			Toast.makeText(this, R.string.together_send_choice_user_alert, Toast.LENGTH_SHORT).show();
		}
		
	}
	/**
	 * Decides the direction from the button label, then ticks or unticks only the contacts passing
	 * the current search; contacts the search hides keep their state.
	 */
	private void choose(){
		if (getString(R.string.choose_all).equals(mChooseAllBtn.getText())) {
			mChooseAllBtn.setText(R.string.dischoose_all);
			chooseAll(true,cgObserver.getContactSearched().values());
		}else {
			mChooseAllBtn.setText(R.string.choose_all);
			chooseAll(false,cgObserver.getContactSearched().values());
		}
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	
	
	/**
	 * Toggles the tapped contact. Because of the header row, a tap at list position 3 reads
	 * mDisplayList entry 2.
	 */
	private AdapterView.OnItemClickListener listViewItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mSmsAdapter != null) {
				// 列表首项是搜索框
				Object obj = mSmsAdapter.getDisplayList().get(position-1);
				if (obj instanceof ContactInfoModel) {
					ContactInfoModel contact = (ContactInfoModel)obj;
					changeItemStaus(view,position,contact);
				}
			}	
		}
		
	};
	/** enpandableItem click Listener **/
	private ExpandableListView.OnChildClickListener expandableItem = new ExpandableListView.OnChildClickListener(){

		// Toggles the tapped child contact of the grouped page. Returning false leaves the click
		// unconsumed by this listener.
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			if (mGroupAdapter != null) {
				ContactGroup contactGroup = mGroupAdapter.getChild(groupPosition, childPosition);
				if (contactGroup instanceof ContactInfoModel) {
					ContactInfoModel contact = (ContactInfoModel)contactGroup;
					changeItemStaus(v,childPosition,contact);
				}
			}
			return false;
		}
		
	};
	/**
	 * Looks the contact up in the observer's map by friend user id, so a tap on either page flips
	 * the same shared object. It then recomputes the section's flags and labels and redraws both
	 * lists. A contact missing from the map is ignored.
	 */
	private void changeItemStaus(View view,int position,ContactInfoModel objItem){
		ContactGroup cg = cgObserver.getContactAlls().get(objItem.getFriendUserId());
		if (cg != null) {
			if (cg.isChoosed()) {
				cg.setChoosed(false);
			}else {
				cg.setChoosed(true);
			}
			// The observable is notified before sectionChoose, so cgObserver receives the new flag
			// before the section's chosen map is read.
			cg.getObservable().notifyToChange(cg);
			sectionChoose(cg);
			
			mSmsAdapter.notifyDataSetChanged();
			mGroupAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Flat adapter for the A-Z page. mOriginalList holds the contacts interleaved with String
	 * letter headers, and mDisplayList is the filtered copy on screen, rebuilt by search. Contact
	 * rows are drawn by the group adapter's getSmsItemView, so both pages share one row layout.
	 */
	class ContactInfoAdapter extends BaseAdapter {
		
		private static final String TAG = "QuickAdapter";
		
		private BasicActivity mBelongedActivity;
		private List<Object> mOriginalList;
		
		/** 显示列表 **/
		private List<Object> mDisplayList;
		
		/**Search Box **/
		private boolean mHasSearch;
		
		/** 搜索状态 **/
		private boolean mInSearch;
		
		/**
		 * View types returned by getItemViewType. getViewTypeCount reports 3, so recycled views
		 * come back only to rows of the same type.
		 */
		private static final int VIEW_TYPE_SEARCH = 0;
		private static final int VIEW_TYPE_SHORTCUT = 1;
		private static final int VIEW_TYPE_MAIN_ITEM = 2;
		private static final int VIEW_TYPE_COUNT = 3;
		
		public List<Object> getDisplayList() {
			return mDisplayList;
		}
		
		public BasicActivity getBelongedActivity() {
			return mBelongedActivity;
		}
		
		/**
		 * 设置数据源
		 */
		public void setDataSource(BasicActivity belongedActivity, List<Object> originalList, boolean hasSearch) {
			// A null list becomes an empty one. With hasSearch, the search_quick label is inserted
			// at index 0 of the caller's own list, and getView renders position 0 as the search
			// box.
			mBelongedActivity = belongedActivity;
			mOriginalList = originalList;
			if (mOriginalList == null) {
				mOriginalList = new ArrayList<Object>();
			}
			mHasSearch = hasSearch;
			if (hasSearch) {
				mOriginalList.add(0, belongedActivity.getResources().getString(R.string.search_quick));
			}
			mDisplayList = new ArrayList<Object>();
			mDisplayList.addAll(mOriginalList);
		}
		
		/***
		 * 获取某一个字母模块开始位置索引
		 * @param letter
		 * @return
		 */
		public int getIndexOfSpecifiedLetter(String letter) {
			// indexOf compares with equals, so it finds the header String equal to the label; it
			// returns -1 when there is no list or no such entry.
			return mDisplayList != null ? mDisplayList.indexOf(letter) : -1;
		}
		/**
		 * Matches contacts on display name, signature, nickname, user id and the three spelling
		 * fields, and system plugins on display name only. Any other object, header strings
		 * included, never matches.
		 */
		public boolean isMatched(Object obj, String key) {
			boolean matched = false;
			if (obj instanceof ContactInfoModel) {
				ContactInfoModel contact = (ContactInfoModel)obj;
				matched = Match.match(key
						, contact.getDisplayName()
						, contact.getSignature()
						, contact.getNickName()
						, contact.getFriendUserId()
						, contact.getSpellName()
						, contact.getInitialName()
						, contact.getDisplaySpellName());
			}else if (obj instanceof SystemPlugin) {
				SystemPlugin sysPlugin = (SystemPlugin)obj;
				matched = Match.match(key, sysPlugin.getDisplayName());
			}
			return matched;
		}
		// 搜索ListView的内容
		public void search(String searchKey) {
			// Rebuilds mDisplayList from mOriginalList. An empty key keeps every entry, headers
			// included, and marks every contact searched. A non-empty key drops every header
			// String and keeps only matching ContactGroup entries, flagging each contact searched
			// or not.
			if(!StringUtil.isNullOrEmpty(searchKey)){
				mInSearch = true;
			}else{
				mInSearch = false;
			}
			Log.debug(TAG, "afterTextChanged() searchKey : " + searchKey);
			if (mDisplayList != null) {
				mDisplayList.clear();
			}
			if (mOriginalList != null) {
				for (Object obj : mOriginalList) {
					// 假如输入框内容为空则显示所有内容
					if (StringUtil.isNullOrEmpty(searchKey)) {
						if (obj instanceof ContactGroup) {
							((ContactGroup)obj).setSerched(true);
						}
						mDisplayList.add(obj);
					} else if (obj instanceof String) {
						
					} else if (isMatched(obj, searchKey)) {
						if (obj instanceof ContactGroup) {
							((ContactGroup)obj).setSerched(true);
							mDisplayList.add(obj);
						}
					}else {
						if (obj instanceof ContactGroup) {
							((ContactGroup)obj).setSerched(false);
						}
					}
						
				}
				// Walks back from the end and removes dangling letter headers: a String in last
				// place is dropped, and of two adjacent Strings the earlier one goes. Example: [A,
				// x, B, C, y, D] becomes [A, x, C, y], since D is dropped as last and B as the
				// header right before C. The i < size check keeps i in range after a removal
				// shortens the list, and index 0 is removed only when a String follows it.
				for (int i = mDisplayList.size()-1; i > 0 && i<mDisplayList.size(); i--) {					
					if(mDisplayList.get(i) instanceof String){
						if (i==mDisplayList.size()-1) {
							mDisplayList.remove(i);
						}else {
							if (mDisplayList.get(i-1) instanceof String) {
								if (i-1 != 0) {
									mDisplayList.remove(i-1);
								}
								if (i-1==0) {
									if (mDisplayList.get(i-1) instanceof String) {
										mDisplayList.remove(i-1);
									}
								}
							}
						}
					}
				}
				Log.debug(TAG, "mDisplayList : " + mDisplayList.size());
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return mDisplayList != null ? mDisplayList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDisplayList != null ? mDisplayList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		public SearchViewHolder holder;
		/**
		 * Position 0 is the search box only when hasSearch was set. Otherwise String entries
		 * become letter headers, and every other entry is cast to ContactGroup and drawn by
		 * getSmsItemView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0 && mHasSearch) {
				if (convertView == null) {
					holder = new SearchViewHolder();
					convertView = LinearLayout.inflate(mBelongedActivity, R.layout.component_quick_search, null);
					holder.mSearch = (EditText)convertView.findViewById(R.id.search_friend_edittext);
					holder.mCancel = (ImageView)convertView.findViewById(R.id.cancel_title_image);

					// The activity also watches this box, so its text drives the same filtering as
					// the list header's box.
					holder.mSearch.addTextChangedListener(SmsChooseActivity.this);
					
					convertView.setTag(holder);
				}else {
					holder = (SearchViewHolder)convertView.getTag();
				}
				
				holder.mSearch.requestFocus();
				holder.mCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.mSearch.setText("");
						mSearchEditText.setText("");
					}
					
				});
				
				// The cancel icon shows only while a non-empty key is active.
				holder.mCancel.setVisibility(this.mInSearch ? View.VISIBLE : View.INVISIBLE);
				
			} else {
				if (!(mDisplayList.get(position) instanceof String)) {
					return mGroupAdapter.getSmsItemView((ContactGroup)this.getDisplayList().get(position), convertView, parent);
				} else {
					TextView initialTV;
					
					if (convertView == null) {
						convertView = LinearLayout.inflate(mBelongedActivity, R.layout.component_contact_initial_letter_item, null);
						initialTV = (TextView)convertView.findViewById(R.id.group);
						convertView.setTag(initialTV);
					} else {
						initialTV = (TextView)convertView.getTag();
					}
					
					initialTV.setText(mDisplayList.get(position).toString());
				
				}
			}
			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * String entries, both letter headers and the search placeholder, cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			return !(mDisplayList.get(position) instanceof String);
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 && mHasSearch ? VIEW_TYPE_SEARCH
											   : (mDisplayList.get(position) instanceof String ? VIEW_TYPE_SHORTCUT
													   										   : VIEW_TYPE_MAIN_ITEM);
		}

		/**
		 * 搜索框、字母分组与联系人三种类型
		 */
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
		
		public class SearchViewHolder {
			public EditText mSearch;
			public ImageView mCancel;
		}
	}

/****************************************************************
 * GroupAdapter
 *
 ****************************************************************/
	
	class SmsGroupAdapter extends BaseExpandableListAdapter{

		/**
		 * Expandable adapter for the grouped page that keeps no list of its own: groups and
		 * children are read from cgObserver.getContactGroups() on every call.
		 */
		private static final String TAG = "SMSGroupAdapter"; 
		
		/**
		 * Expanded state per group, written by onGroupExpanded and onGroupCollapsed. setDataSource
		 * allocates it only when the observer holds at least one group, sized to the group count
		 * at that moment.
		 */
		private boolean[] mIsExpandeds; 
		
		public void setDataSource() {
			if (cgObserver.getContactGroups().size() > 0) {
				mIsExpandeds = new boolean[cgObserver.getContactGroups().size()];			
			}
		}		
		/**
		 * Sets every contact's searched flag: all of them when the key is empty, otherwise by the
		 * same seven fields ContactInfoAdapter matches. Each contact is pushed through its
		 * observable to cgObserver before the redraw, and unlike the A-Z adapter no filtered copy
		 * is kept.
		 */
		public void search(String searchKey) {
			for (ContactGroup contact : cgObserver.getContactAlls().values()) {
				if (searchKey == null || searchKey.length() == 0) {
					contact.setSerched(true);
				} else if (Match.match(searchKey
						, contact.getDisplayName()
						, contact.getSignature()
						, contact.getNickName()
						, contact.getFriendUserId()
						, contact.getSpellName()
						, contact.getInitialName()
						, contact.getDisplaySpellName())) {
					contact.setSerched(true);
				} else {
					contact.setSerched(false);
				}

				contact.getObservable().notifyToChange(contact);
			}

			notifyDataSetChanged();
		}
		@Override
		public ContactGroup getChild(int groupPosition, int childPosition) {
			return cgObserver.getContactGroups().get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView,
								 ViewGroup parent) 
		{
			// Reuses the shared row builder, then sets the checkbox from the child the observer
			// holds at this position.
			View smsItemView = getSmsItemView(getChild(groupPosition, childPosition), convertView, parent);
			
			ImageView mChoose = (ImageView)smsItemView.findViewById(R.id.sms_choose);
			mChoose.setImageResource(cgObserver.getContactGroups().get(groupPosition).get(childPosition).isChoosed()?R.drawable.choose_member_checkbox_selected:R.drawable.choose_member_checkbox_normal);
            
			return smsItemView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return cgObserver.getContactGroups().get(groupPosition).size();
		}

		@Override
		public Collection<ContactGroup> getGroup(int groupPosition) {
			return cgObserver.getContactGroups().get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return cgObserver.getContactGroups().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		/**
		 * Reads the section's name and all-chosen flag from its first contact, so each group must
		 * hold at least one. sectionChoose runs on every draw, which also refreshes the count and
		 * choose-all labels.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			ContactGroup cg = cgObserver.getContactGroups().get(groupPosition).get(0);
			
			sectionChoose(cg);
			SmsGroupViewHolder mSmsGroup;
			if (convertView == null) {
				convertView = RelativeLayout.inflate(SmsChooseActivity.this,R.layout.sms_group_item, null);
				mSmsGroup = new SmsGroupViewHolder();
				mSmsGroup.mIndicator = (ImageView)convertView.findViewById(R.id.sms_indicator);
				mSmsGroup.mName = (TextView)convertView.findViewById(R.id.sms_group_name);
				mSmsGroup.mSmsCount = (TextView)convertView.findViewById(R.id.sms_count);
				mSmsGroup.mAllChoose = (ImageView)convertView.findViewById(R.id.sms_group_choose);
				
				convertView.setTag(R.id.sms_group_name, mSmsGroup);
			}else {
				mSmsGroup = (SmsGroupViewHolder)convertView.getTag(R.id.sms_group_name);
			}
			
			mSmsGroup.mIndicator.setImageResource(isExpanded ? R.drawable.myfriend_group_down_arrow_click : R.drawable.myfriend_group_right_arrow_click);
			mSmsGroup.mName.setText(cg.getName());
			mSmsGroup.mSmsCount.setText(SmsChooseActivity.this.getResources().getString(R.string.count, getChildrenCount(groupPosition)));
			boolean isChoose = cg.isAllChoosed();
			mSmsGroup.mAllChoose.setImageResource(isChoose?R.drawable.choose_member_checkbox_selected:R.drawable.choose_member_checkbox_normal);
			if (this.getChildrenCount(groupPosition)>0) {
				mSmsGroup.mAllChoose.setVisibility(View.VISIBLE);
			}else {
				mSmsGroup.mAllChoose.setVisibility(View.INVISIBLE);
			}
			mSmsGroup.mAllChoose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Toggles the first contact's all-chosen flag, then ticks or unticks every
					// contact of this group through chooseAll.
					if (cg.isAllChoosed()) {
						cg.setAllChoosed(false);
						chooseAll(false,cgObserver.getContactGroups().get(groupPosition));
					}else {
						cg.setAllChoosed(true);
						chooseAll(true,cgObserver.getContactGroups().get(groupPosition));
					}
				}
				
			});
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		

		@Override
		public void onGroupExpanded(int groupPosition) {
			Log.debug(TAG, "onGroupExpanded " + groupPosition);
			
			mIsExpandeds[groupPosition] = true;
			
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			Log.debug(TAG, "onGroupCollapsed " + groupPosition);
			
			mIsExpandeds[groupPosition] = false;
			
			super.onGroupCollapsed(groupPosition);
		}
		
		/**
		 * Shared row builder for both pages. The holder is stored under the R.id.sms_display_name
		 * tag key, apart from the group header's key. The second line shows the signature, or the
		 * primary mobile number when the signature is empty.
		 */
		public View getSmsItemView(ContactGroup cg, View convertView, ViewGroup parent) {
			SmsItemViewHolder mSmsItem;
			if (convertView == null) {
				convertView = RelativeLayout.inflate(SmsChooseActivity.this,R.layout.sms_friend_item, null);
				mSmsItem = new SmsItemViewHolder();
				mSmsItem.mPhoto = (ImageView)convertView.findViewById(R.id.sms_photo);
				mSmsItem.mDisplayName = (TextView)convertView.findViewById(R.id.sms_display_name);
				mSmsItem.mSignature = (TextView)convertView.findViewById(R.id.sms_friend_signature);
				mSmsItem.mChoose = (ImageView)convertView.findViewById(R.id.sms_choose);
				convertView.setTag(R.id.sms_display_name, mSmsItem);
			}else {
				mSmsItem = (SmsItemViewHolder)convertView.getTag(R.id.sms_display_name);
			}
			mSmsItem.mDisplayName.setText(cg.getDisplayName());
			if (!StringUtil.isNullOrEmpty(cg.getSignature())){
				mSmsItem.mSignature.setText(cg.getSignature());
			}else {
				mSmsItem.mSignature.setText(cg.getPrimaryMobile());
			}
			
			
			mSmsItem.mChoose.setImageResource(cg.isChoosed()?R.drawable.choose_member_checkbox_selected:R.drawable.choose_member_checkbox_normal);

		    try {
			    mSmsItem.mPhoto.setTag(2);
			    // Photos load by the friend user id parsed as a long; an id that is not a number
			    // is logged and the load is skipped.
			    mPhotoLoader.loadPhoto(mSmsItem.mPhoto, Long.parseLong(cg.getFriendUserId()));
		    } catch (NumberFormatException e) {
			    e.printStackTrace();
		    }
			
			return convertView;
		}
		
	}
	
	/**
	 * Recomputes the all-chosen flags of cg's section by comparing the chosen contacts in that
	 * section with those passing the search. If at least as many are chosen as searched, every
	 * chosen one is marked all-chosen, unless cg was just unticked while still flagged, which
	 * clears the flag on every searched contact. Otherwise every searched contact is cleared.
	 * Example: 3 searched and 3 chosen sets it on all 3; unticking one leaves 2 of 3, which clears
	 * it. setChooseCount then refreshes the labels.
	 */
	private void sectionChoose(ContactGroup cg){
		String contactSectionId = cg.getContactSectionId();
		Map<String, Map<String, ContactGroup>> searchSectionMap = cgObserver.getContactSearchedGroups();
		Map<String, ContactGroup> searchMap = searchSectionMap.get(contactSectionId);
		
		Map<String, ContactGroup> chooseMap = cgObserver.getContactsChoosed();
		List<ContactGroup> cglst = new ArrayList<ContactGroup>();
		for(ContactGroup cgChoose:chooseMap.values()){
			if (cgChoose.getContactSectionId().equals(contactSectionId)) {
				cglst.add(cgChoose);
			}
		}
		if (cglst.size()>=searchMap.size()) {
			if (!cg.isChoosed()&&cg.isAllChoosed()) {
				for(ContactGroup temp:searchMap.values()){
					temp.setAllChoosed(false);
					temp.getObservable().notifyToChange(temp);
				}
			}else {
				for(ContactGroup temp:cglst){
					temp.setAllChoosed(true);
					temp.getObservable().notifyToChange(temp);
				}
			}
			
		}else {
			for(ContactGroup temp:searchMap.values()){
				temp.setAllChoosed(false);
				temp.getObservable().notifyToChange(temp);
			}
		}
		cglst.clear();
		/** setChooseCount **/
		setChooseCount();
	}
	
	/**
	 * Applies one chosen value to every contact given, notifying each one and running
	 * sectionChoose per contact, then redraws both lists once. Callers pass either the searched
	 * contacts (choose) or one section's contacts (the group checkbox).
	 */
	public void chooseAll(boolean choose,Collection<ContactGroup> contacts) {
		if (contacts.size()>=0) {
			if (choose) {
				for (ContactGroup cg:contacts) {
					cg.setChoosed(true);
					cg.getObservable().notifyToChange(cg);
					sectionChoose(cg);
				}
			}else {
				for (ContactGroup cg:contacts) {
					cg.setChoosed(false);
					cg.getObservable().notifyToChange(cg);
					sectionChoose(cg);
				}
			}
			mSmsAdapter.notifyDataSetChanged();
			mGroupAdapter.notifyDataSetChanged();
		}
		
	}
/**
 * Row holder filled by getSmsItemView for both pages.
 */
public static class SmsItemViewHolder {
		
		public ImageView mPhoto;
		
		public TextView mDisplayName;
		
		public TextView mSignature;
		
		public ImageView mChoose;
		
		
	}
	/**
	 * Holder for group header views, stored under the R.id.sms_group_name tag key.
	 */
	public static class SmsGroupViewHolder {
		
		ImageView mIndicator;
		
		TextView mName;
		
		TextView mSmsCount;
		
		ImageView mAllChoose;
	}

	
}
