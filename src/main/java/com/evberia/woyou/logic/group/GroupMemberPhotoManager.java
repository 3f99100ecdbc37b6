/*
 * Fetches face images for every member of a group. getGroupMemberPhotos reads member ids from the
 * local group table and sends one contact-info request tagged 20, with this object as listener.
 * onResult then records missing face rows and starts a FaceManager download for each non-system
 * face.
 */
package com.evberia.woyou.logic.group;

import android.content.Context;
import android.database.Cursor;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.SystemFacesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupMemberPhotoManager implements HttpDataListener{

	private static final String TAG = "GroupMemberPhotoManager";
	
	private String mUserSysId;
	
	private GroupMemberDbAdapter mGroupMemberDbAdapter;
	
	private Context mContext;
	
	public GroupMemberPhotoManager(Context c) {
		mContext = c;
		mUserSysId = Config.getInstance().getUserid();
		mGroupMemberDbAdapter = GroupMemberDbAdapter.getInstance(mContext);
	}

	/**
	 * Nothing is sent when the group has no stored members; the member ids go under the "list" key
	 * of the request map.
	 */
	public void getGroupMemberPhotos(String groupId) {
		List<GroupMemberModel> list = 
		mGroupMemberDbAdapter.queryByGroupId(mUserSysId, groupId);
		Log.debug(TAG,"getGroupMemberPhotos"+groupId);
		if ((list == null) || (list.size() <= 0)){
			return;
		} else{
			List<String> ids = new ArrayList<String>();
			for (GroupMemberModel item : list){
				Log.debug(TAG,"id == " +item.getMemberUserId());
				ids.add(item.getMemberUserId());
			}
			if (ids.size()>0){
				HashMap<String,Object> hm = new HashMap<String,Object>();
				hm.put("list", ids);
				new ContactInfoManager(mContext).send(this, null, 20, hm);
			}
		}
	}
	
	@Override
	public void onResult(int id, Response response) {
		// Only responses tagged 20, the id used in getGroupMemberPhotos, are handled.
		if (id == 20){
			@SuppressWarnings("unchecked")
			List<ContactInfoModel> result = (List<ContactInfoModel>) response.getObj();
			if ((result != null) && (result.size() > 0)){
				List<FaceThumbnailModel> faceLst = new ArrayList<FaceThumbnailModel>();
				for (ContactInfoModel ci : result){
					// Contacts without a face URL are skipped; a row is queued only when none
					// exists for the friend id, and the cursor is closed either way.
					if (ci.getFaceUrl() != null) {							
						Cursor mCursor = FaceThumbnailDbAdapter.getInstance(mContext).queryByFaceIdWithCursor(ci.getFriendUserId());
						if (mCursor != null && mCursor.getCount() != 0) {
							// face already stored, nothing to insert
						} else {					
							FaceThumbnailModel faceThumbnail = new FaceThumbnailModel();
							faceThumbnail.setFaceUrl(ci.getFaceUrl());
							faceThumbnail.setFaceId(ci.getFriendUserId());
							faceLst.add(faceThumbnail);
						}
						if (mCursor != null) {
							mCursor.close();
						}
					}
				}
				
				// Rows are inserted before any download starts, so each FaceManager callback with
				// needSaveDB true finds its row and updates it rather than inserting.
				FaceThumbnailDbAdapter.getInstance(mContext).insert(faceLst);
				
				for (ContactInfoModel ci : result){
					if (!SystemFacesUtil.isSystemFaceUrl(ci.getFaceUrl())) {
						// A new FaceManager is created per contact because each instance holds the
						// state of a single request.
						new FaceManager(mContext).getFace(null, 
								ci.getFriendUserId(), 
								ci.getFaceUrl(), true);
					}
				}
			}
		}
	}

}
