/*
 * Base activity for group list screens: it shows rows that are either header strings or groups,
 * using one of two row layouts chosen by the "MODEL_GROUP" intent extra. In tree mode the rows are
 * local GroupInfoModel records, and their member counts are read from the database once in
 * setData. Otherwise the rows are TreeGroupData.GroupInfo items whose logos are fetched over HTTP
 * and cached on the item. Clicking a tree row's detail icon updates the relation-id fields from
 * mAllTreeGroup and opens GroupDetailActivity. Network action 5 opens the member chooser, and
 * onActivityResult passes the chosen list back to the caller.
 */
package com.evberia.woyou.ui.group.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.xml.TreeGroupData;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.group.GroupDetailActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群Activity基类，抽取共性代码
 *
 */
public abstract class BaseGroupActivity extends BasicActivity implements View.OnClickListener {
	
	/**
	 * When this equals CHATBAR_MODEL, tree rows show the add-member image on their detail icon.
	 * This class reads it but never assigns it, so subclasses set it.
	 */
	protected int mHandleModel; //群处理动作:申请加入
	public static final int CHATBAR_MODEL = 1; //从cathbar列表跳入的群
	public static final int TREE_MODEL = 0;    //从普通群列表跳入的群
	
    protected Context mContext;
    protected BaseGroupActivity.GroupListAdapter mGroupListAdapter;
    protected GroupMemberDbAdapter mGroupMemberDbAdapter;
    protected GroupInfoDbAdapter mGroupInfoDbAdapter;
    /**
     * Tested with String.contains against clicked groups' relation ids. A relation id that
     * contains this value makes the detail screen's "is_sender" extra true.
     */
    protected String mRelationId = null; //修改后包含本人的群组relationid
    /**
     * Tested with String.contains in the same way as mRelationId; it feeds the
     * "join_no_need_reason" extra. It is reset to null when none of the user's group ids appear in
     * it.
     */
    protected String mMemberRelationId = null; //修改后包含群成员的群组relationid
    
    /**
     * 显示该群组需要的群头数据
     */
    protected String[] mGroupIds;
    
    /**
     * Must be set before a detail icon is clicked, because the click handler loops over it
     * directly.
     */
    protected List<GroupInfoModel> mAllTreeGroup; //该人的所有群列表
    /**
     * Passed to the member chooser as the contacts who are already in the chatbar.
     */
    protected List<ContactInfoModel> mChatbarData; //该人已经加入的chatbar的成员
    protected static final int TREEGROUP_REQUESTCODE = 12;
	protected ListView mListView;
	/**
	 * Read once in onCreate. It picks the row layout and decides whether setData queries member
	 * counts.
	 */
	private int mModel;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter can be built before mModel is read because it only reads mModel later, in
		// setData and getView.
		mGroupListAdapter = new BaseGroupActivity.GroupListAdapter();
		mGroupMemberDbAdapter = GroupMemberDbAdapter.getInstance(this);
		mGroupInfoDbAdapter = GroupInfoDbAdapter.getInstance(this);
		mContext = this;
		// Defaults to TREE_MODEL when the launching intent has no such extra.
		mModel = getIntent().getIntExtra("MODEL_GROUP",TREE_MODEL);//从哪里进群来
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
	}
	
	
	/**
	 * Needs a content view that contains up_level_bar, so call it after setContentView.
	 */
	protected void showUpBar(boolean show){
		if(show){
			findViewById(R.id.up_level_bar).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.up_level_bar).setVisibility(View.GONE);
		}
	}
    
	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		switch (action) {
		case 5 :
		{
			// Only a zero result code with a non-null object is handled; any other response is
			// silently ignored.
			if (response.getResultCode() == 0 && response.getObj() != null){
				TreeGroupData.TreeGroupMember treeGroup = (TreeGroupData.TreeGroupMember)response.getObj();
				List<TreeGroupData.TreeMemberInfo> treeMembers = treeGroup.getGroupList().getGpMemItemList();
				if(treeMembers != null){
					List<ContactInfoModel> real = new ArrayList<ContactInfoModel>();
					for(TreeGroupData.TreeMemberInfo tree : treeMembers){
						ContactInfoModel cinInfoModel = new ContactInfoModel();
						cinInfoModel.setFriendUserId(tree.getMemberId());
						// The nickname is taken from the member's second info item, so each member
						// must have at least two items.
						cinInfoModel.setNickName(tree.getMemberInfiItem().get(1).getGpMemInfoItemVal());
						real.add(cinInfoModel);
					}
					// 取到成员之后进入选人界面
					ChooseMemberActivity.startChooseMemberActivity(this,null,null,real,ChooseMemberActivity.TYPE_CONVERSATION_CREATE_CHATBAR, true, 1,0,false,mChatbarData,0);
				}
			}
			break;
		}
		default :
			break;
		}
	}

	/**
	 * 群头view适配器
	 *
	 *
	 */
	public class GroupListAdapter extends BaseListAdapter {

		/**
		 * Rows holding a String are headers and every other row is content. The two types let
		 * ListView recycle header and content views separately.
		 */
		private static final int TYPE_HEAD = 0;
		private static final int TYPE_CONTENT = 1;
		private static final int VIEW_TYPE_COUNT = 2;
		/**
		 * Keyed by the group id parsed as an int, so group ids must be numeric strings.
		 */
		private SparseArray<Integer> memberCounts = new SparseArray<Integer>();

		@Override
		public int getItemViewType(int position) {
			return getDataSrc().get(position) instanceof String ? TYPE_HEAD : TYPE_CONTENT;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so they cannot be clicked or selected.
			return !(getDataSrc().get(position) instanceof String);
		}

		@Override
		public void setData(List<?> data) {
			super.setData(data);
			// Counts are gathered only in tree mode; in the other mode the count comes from each
			// model's own member number.
			if(mModel == TREE_MODEL){
				if (data != null && data.size() > 0) {
					getGroupMemberCount(data);
				}
			}
		}

		/**
		 * Makes one database query per group row on the calling thread and skips headers. For
		 * example, ["A", g1, g2] gives two queries.
		 */
		private void getGroupMemberCount(List<? extends Object> data) {
			for (Object obj:data) {
				if (!(obj instanceof String)) {
					GroupInfoModel model = (GroupInfoModel) obj;
					int memberNum = mGroupMemberDbAdapter.queryMemberCountByGroupId(
							Config.getInstance().getUserid(), model.getGroupId());
					// A repeated group id overwrites its earlier count. Counts for groups no
					// longer in the list stay in the map.
					memberCounts.put(Integer.valueOf(model.getGroupId()), memberNum);
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(mModel == TREE_MODEL){
				if (getDataSrc().get(position) instanceof String) {
					TextView text = null;
					if (convertView == null) {
						convertView = LinearLayout.inflate(mContext,R.layout.component_contact_initial_letter_item, null);
						text = (TextView) convertView.findViewById(R.id.group);
						convertView.setTag( text );
					} else {
						text = (TextView) convertView.getTag();
					}
					text.setText((String)getDataSrc().get(position));
				} else {
					ViewHolder viewHolder;
					if (convertView == null) {
						convertView = LinearLayout.inflate(mContext, R.layout.group_list_row, null);
						viewHolder = new ViewHolder();
						viewHolder.headImage = (ImageView)convertView.findViewById(R.id.group_head);
						viewHolder.name = (TextView)convertView.findViewById(R.id.group_name);
						viewHolder.memberNumber = (TextView)convertView.findViewById(R.id.group_member_number);
						viewHolder.description = (TextView)convertView.findViewById(R.id.group_description);
						viewHolder.vipShow = (TextView)convertView.findViewById(R.id.vip_show);
						
						viewHolder.detailView = (ImageView)convertView.findViewById(R.id.tree_detail_View);
						convertView.setTag(viewHolder);
					}else{
						viewHolder = (ViewHolder)convertView.getTag();
					}
					GroupInfoModel group = (GroupInfoModel) getDataSrc().get(position);
					viewHolder.name.setText(group.getGroupName());
					// The VIP label appears only for system and tree groups.
					if(group.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue 
							|| group.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue){
						viewHolder.vipShow.setVisibility(View.VISIBLE);
					}else{
						viewHolder.vipShow.setVisibility(View.GONE);
					}
					
					viewHolder.description.setText(group.getGroupDesc());
					int membersCount = memberCounts.get(Integer.valueOf(group.getGroupId()));
					// A count of zero or less hides the label instead of showing "0".
					if (membersCount > 0) {
						viewHolder.memberNumber.setVisibility(View.VISIBLE);
						viewHolder.memberNumber.setText(String.format(getResources().getString(R.string.count), membersCount));
					} else {
						viewHolder.memberNumber.setVisibility(View.GONE);
					}
					// The cache key includes the face URL, so a new URL gives a new key. For
					// example, group 42 with URL u gives "group_42_u".
					String id = "group_"+group.getGroupId()+"_"+group.getFaceUrl();
					new ImageLoader(viewHolder.headImage, mListView).load(BaseGroupActivity.this, group, Cache.TYPE.GROUP_ACTIVITY, id, ImageLoader.TYPE.DEFAULT);
				}
			}else {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = LinearLayout.inflate(mContext, R.layout.tree_group_list_row, null);
					viewHolder = new ViewHolder();
					
					viewHolder.headImage = (ImageView)convertView.findViewById(R.id.tree_group_img);
					viewHolder.name = (TextView)convertView.findViewById(R.id.group_name);
					viewHolder.memberNumber = (TextView)convertView.findViewById(R.id.group_member_number);
					viewHolder.detailView = (ImageView)convertView.findViewById(R.id.tree_detail_View);
					viewHolder.logoView = (ImageView)convertView.findViewById(R.id.tree_group_head);
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				if(mHandleModel == CHATBAR_MODEL){
					viewHolder.detailView.setImageResource(R.drawable.add_tree_member);
				}
				final ImageView logoView = viewHolder.logoView;	
				final TreeGroupData.GroupInfo model = (TreeGroupData.GroupInfo)getDataSrc().get(position);
				// Tags the logo view with this row's model, so the async callback can tell whether
				// the view has since been recycled for another row.
				logoView.setTag(model);
				// Resets to the default icon first, so a recycled view does not show the previous
				// row's logo while the new one loads.
				logoView.setImageResource(R.drawable.default_contact_icon);
				if(!StringUtil.isNullOrEmpty(model.getGroupLogo())){
					// Bytes saved on the model by an earlier fetch are reused, so each logo is
					// downloaded until it succeeds once.
					if(model.getByteData() != null){
						FaceManager.showResultFace(logoView, null, model.getByteData(), R.drawable.default_contact_icon, 46, 34);
					}else{
						FaceManager mFaceManager = new FaceManager(mContext);
						mFaceManager.getFace(new HttpDataListener(){

							@Override
							public void onResult(int action, Response response) {
								if(response.getResponseCode() == Response.ResponseCode.Succeed){
									byte[] bytes = response.getByteData();
									model.setByteData(bytes);
									// The identity check drops a result when the view now belongs
									// to a different row.
									if(logoView.getTag() == model){
										FaceManager.showResultFace(logoView, null, bytes, R.drawable.default_contact_icon, 46, 34);
									}
								}
							}		
						}, null, model.getGroupLogo(), false);
					}
				}
				viewHolder.name.setText(model.getGroupName());
				viewHolder.detailView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The first loop walks the user's groups. Owner or admin groups update
						// mRelationId, and other non-NONE groups update mMemberRelationId, but
						// only for the group whose id matches the clicked one.
						boolean needTodetail = false;
						boolean needTomember = false;
						String grouprelationId = model.getGrouprelationId();
						for(com.evberia.woyou.logic.model.GroupInfoModel groupInfo : mAllTreeGroup){
							if(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(groupInfo.getAffiliation()) 
									|| GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(groupInfo.getAffiliation())
									){ 
								// An empty field takes the clicked group's relation id.
								if(StringUtil.isNullOrEmpty(mRelationId)){
									if(groupInfo.getGroupId().equals(model.getGroupId())){
										mRelationId = grouprelationId;
									}
								}
								// A stored value the clicked relation id does not contain is
								// replaced. For example, stored "a/b" with clicked "a/c" becomes
								// "a/c", while clicked "a/b/c" keeps "a/b".
								if(mRelationId != null){
									if(!grouprelationId.contains(mRelationId)){
										if(groupInfo.getGroupId().equals(model.getGroupId())){
											mRelationId = grouprelationId;
										}
									}
								}
							}
							else if(GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(groupInfo.getAffiliation()) == false ){
								if(StringUtil.isNullOrEmpty(mMemberRelationId)){
									if(groupInfo.getGroupId().equals(model.getGroupId())){
										mMemberRelationId = grouprelationId;
									}
								}
								if(mMemberRelationId != null){
									if(!grouprelationId.contains(mMemberRelationId)){
										if(groupInfo.getGroupId().equals(model.getGroupId())){
											mMemberRelationId = grouprelationId;
										}
									}
								}
							}
						}
						
						//判断是否应该跳转到群详情界面,而不是加入的界面
						for(GroupInfoModel groupIn : mAllTreeGroup){
							if(mMemberRelationId != null){
								if(mMemberRelationId.contains(groupIn.getGroupId())){ //先在自己加入的群里找这个群
									needTomember = true;
								}
							}
							if(groupIn.getGroupId().equals(model.getGroupId())){
								needTodetail = true;
								
								Intent intent = new Intent(mContext,GroupDetailActivity.class);
								// The group id is converted with UriUtil before it is passed as
								// the "group_id" extra.
								String uid = UriUtil.getWoYouIdFromJid(model.getGroupId());
								intent.putExtra("group_id", uid);
								startActivityForResult(intent, TREEGROUP_REQUESTCODE);
								break;
							}
						}
						if(needTomember == false){
							mMemberRelationId = null;
						}
						// The clicked group is not one of the user's groups, so the detail screen
						// is opened with the tree model and "group_from" 1. Each flag extra is
						// added only when its relation id is non-empty.
						if(!needTodetail){
							Intent intent = new Intent(mContext,GroupDetailActivity.class);
							intent.putExtra("group_from", 1);
							intent.putExtra("tree_group_model", model);
							if(!StringUtil.isNullOrEmpty(mRelationId)){
								intent.putExtra("is_sender", grouprelationId.contains(mRelationId));
							}
							if(!StringUtil.isNullOrEmpty(mMemberRelationId)){
								intent.putExtra("join_no_need_reason", grouprelationId.contains(mMemberRelationId));
							}
							startActivity(intent);
						}
					}
				});
				viewHolder.memberNumber.setVisibility(View.VISIBLE);
				// The shown count is the model's member number minus one, so "5" displays 4. The
				// number must be a numeric string.
				viewHolder.memberNumber.setText(String.format(getResources().getString(R.string.count), Integer.valueOf(model.getMembernumer())-1));
			}
			return convertView;
		}
	}
	
    /**
     * Shared by both row layouts. Tree-mode rows leave logoView null, and the other layout leaves
     * description and vipShow null.
     */
    private class ViewHolder {
    	private TextView name;
    	private ImageView headImage;
    	private TextView memberNumber;
    	private TextView description;
    	private TextView vipShow;
    	
    	private ImageView detailView;
    	private ImageView logoView;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Reacts to request code 1 with non-null data, whatever the result code is. It returns the
    	// "EXTRA_FILTER_LIST" contacts as this activity's result and finishes.
    	if(requestCode == CHATBAR_MODEL){
    		if(data != null){
    			Bundle extra = data.getExtras();
    			List<ContactInfoModel> memberList = (List<ContactInfoModel>) extra.getSerializable("EXTRA_FILTER_LIST");
    			Intent intent = new Intent(BaseGroupActivity.this,ConversationListActivity.class);
    			intent.putExtra("EXTRA_FILTER_LIST", (Serializable)memberList);
    			this.setResult(RESULT_OK, intent);
    			BaseGroupActivity.this.finish();
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
