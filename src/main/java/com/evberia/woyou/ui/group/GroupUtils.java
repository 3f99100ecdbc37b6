/*
 * Helpers for group screens: ordering groups and group members for display, removing existing
 * members from the user's contact list, looking up category and validation titles from string
 * arrays, and writing a local system message into a group's history. Member ordering chains three
 * steps: sortMember sorts by collated pinyin key, sortGroupMember stamps each member's head letter
 * and moves members without an A–Z letter to the end, then the owner and admins are lifted to the
 * front. The title lists are cached in static fields and loaded on first use from the given
 * Context's resources.
 */
package com.evberia.woyou.ui.group;

import android.content.Context;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.HanziToPinyin;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 群组通用类
 */
public class GroupUtils {
	
	/**
	 * Lazily filled from the group category string array by getCategroyTitles and kept for the
	 * life of the process; getCategroyType reads it directly once it is loaded.
	 */
	private static List<String> categroyTitles = null;
	/**
	 * Lazily filled from the group validation string array on the first getValidate call, with no
	 * lock.
	 */
	private static List<String> validateTitles = null;
	
	/**
	 * 
	 * 群组排序
	 * 自己创建的群组排在前面，各部分按群名拼音升序
	 * @param items
	 */
	public static void sort(List<GroupInfoModel> items){
		// A null list is left as is; otherwise groups whose affiliation is the owner code form the
		// first block and all others the second, each ordered by GroupComparator.
		if(items != null){
			ArrayList<GroupInfoModel> myGroupList = new ArrayList<GroupInfoModel>();
			ArrayList<GroupInfoModel> myOtherGroupList = new ArrayList<GroupInfoModel>();
			for (GroupInfoModel group : items) {
				if(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(group.getAffiliation())){
					myGroupList.add(group);
				} else{
					myOtherGroupList.add(group);
				}
			}
			
			GroupComparator comparator = new GroupComparator(); 
			try {
				 /**  
				 * 按字母排列  
				 */
				Collections.sort(myGroupList, comparator);
				Collections.sort(myOtherGroupList, comparator);
				// The list is cleared only after both sorts succeed, so an exception from the
				// comparator leaves the caller's list unchanged.
				items.clear();
				items.addAll(myGroupList);
				items.addAll(myOtherGroupList);
			} catch (Exception e) {
				e.printStackTrace();
			}    
		}
	}	
	
	/**
	 * 群成员排序
	 * 群主排第一,管理员排在其次,无身份成员移除
	 * 剩余成员按照姓名字母升序排(a-z ,A-Z)，#号放到最后)
	 * @param items
	 */
	public static void sortMember(List<GroupMemberModel> items){
		if(items != null){
			GroupMemberComparator comparator = new GroupMemberComparator();
			try {
				// After this sort and the '#' pass, members are alphabetical with no-letter names
				// last; the loop below only lifts the owner and admins out of that order.
				Collections.sort(items, comparator);
				sortGroupMember(items);
			} catch (Exception e) {
				e.printStackTrace();
			}
			GroupMemberModel firstNode = null;
			List<GroupMemberModel> adminMemberList = new ArrayList<GroupMemberModel>();
			
			// Walking from the end lets remove(i) run without skipping the next unvisited element.
			// Members with the none affiliation are dropped entirely; any other affiliation stays
			// where it is.
			for(int i = items.size()-1; i >= 0; i--){
				GroupMemberModel node = items.get(i);
				if(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(node.getAffiliation())){
					firstNode = node;
					items.remove(i);
				} else if(GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(node.getAffiliation())){
					adminMemberList.add(node);
					items.remove(i);
				} else if(GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(node.getAffiliation())){
					items.remove(i);
				}
			}
			// Resulting shape: owner at index 0, admins from index 1, then everyone else.
			if(firstNode != null){
				items.add(0, firstNode);
			}
			if(firstNode != null && adminMemberList.size() > 0){
				if(adminMemberList != null && adminMemberList.size() > 0){
					items.addAll(1, adminMemberList);
				}
			} else if(adminMemberList.size() > 0){
				// 管理员没有群主，按照英文姓名排序
				Collections.sort(adminMemberList, comparator);
				// With no owner present, the admins are ordered by the same comparator and '#'
				// pass as the full list, then placed at the front.
				sortGroupMember(adminMemberList);
				
				if(adminMemberList != null && adminMemberList.size() > 0){
					items.addAll(0, adminMemberList);
				}
			} 
		}
	}
	
	/**
	 * 群成员姓名#号放到最后
	 * @param items
	 */
	private static void sortGroupMember(List<GroupMemberModel> items){
		if(items != null){
			List<GroupMemberModel> tempSortMember = new ArrayList<GroupMemberModel>();
			char ch;
			// Every member gets its head letter set here, including those that stay in place, so
			// callers can read getNameHeadLetter for section headers after sorting.
			for(int i = items.size()-1;i >= 0; i--){
				String nameManagement = items.get(i).getMemberNick();
				if(StringUtil.isNullOrEmpty(nameManagement)){
					ch = "#".charAt(0);
				} else{
					String pinyin = HanziToPinyin.getInstance().getSortKey(items.get(i).getMemberNick());
					// The first character of the upper-cased pinyin sort key becomes the head
					// letter; anything outside 'A' to 'Z' becomes '#'. For example, a key starting
					// with '3' falls below 'A', so the member is marked '#' and moved out.
					ch = pinyin.toUpperCase().charAt(0);
					if (ch > 'Z' || ch < 'A') {
						ch = "#".charAt(0);
					}
				}				
				items.get(i).setNameHeadLetter(String.valueOf(ch));
				if("#".equals(items.get(i).getNameHeadLetter())){
					tempSortMember.add(items.get(i));
					items.remove(i);
				}
			}
			// Members collected during the backward walk are appended after all lettered members.
			if(tempSortMember.size() > 0){
				items.addAll(tempSortMember);
			}
		}
	}
	
	/**
	 * 过滤掉列表群成员
	 * @param beforeHadList
	 * @return
	 */
	public static List<ContactInfoModel> filterContact(Context context, List<GroupMemberModel> beforeHadList){
		// Returns null when the query does; otherwise the result is the current user's contacts
		// minus any whose friend id matches the id taken from a member's JID.
		List<ContactInfoModel> clist = ContactInfoDbAdapter.getInstance(context).queryAllWithAZ(Config.getInstance().getUserid());
		if(clist != null && beforeHadList != null){
			//根据传过来的过滤成员列表，删除该成员
				int clistCount = clist.size();
				int beforeHadListCount = beforeHadList.size();
				
				// The backward outer loop keeps indices valid after remove(i), and the break
				// ensures each contact is removed at most once.
				for(int i = clistCount-1 ; i >= 0; i--){
					ContactInfoModel c = clist.get(i);
					for(int j = 0; j < beforeHadListCount; j++){
						GroupMemberModel beforeC = beforeHadList.get(j);
						if(StringUtil.equals(c.getFriendUserId(), UriUtil.getWoYouIdFromJid(beforeC.getMemberUserId()))){
							clist.remove(i);
							break;
						}
					}	
				}
		}
        return clist;
	}
	
	/**
	 * Synchronized so that concurrent first calls load the array only once.
	 */
	public static synchronized List<String> getCategroyTitles(Context context) {
		if(categroyTitles == null){
			categroyTitles = Arrays.asList(context.getResources().getStringArray(R.array.group_catagroy_title));
		}
		return categroyTitles;
	}
	
	/**
	 * 获取群组分类title值
	 * @param type
	 * @return
	 */
	public static String getCategroyType(Context context, int type){
		if(categroyTitles == null){
			getCategroyTitles(context);
		}
		int key = type;
		// Any type outside 0 to 20 maps to entry 20; for example, -1 and 25 both read entry 20, so
		// the resource array needs at least 21 entries.
		if(type < 0 || type >  20){
			key = 20;
		}
		return categroyTitles.get(key);
	}
	
	/**
	 * 获取群组验证方式title值
	 * @param type
	 * @return
	 */
	public static String getValidate(Context context, int type){
		if(validateTitles == null){
			validateTitles = Arrays.asList(context.getResources().getStringArray(R.array.group_validate_title));
		}
		// Type is one-based: type 1 reads entry 0, and a type of 0 or less throws
		// IndexOutOfBoundsException.
		return validateTitles.get(type-1);
	}
	
	/**
	 * Builds a message with a fresh id, the current time in TIMESTAMP_DF format, fixed direction
	 * and type codes, and the given content and user, then stores it under ownId through the group
	 * message adapter.
	 */
	public static void insertSystemMsg(Context context, String ownId, String groupId, String userId, String content) {
		GroupMessageModel msg = new GroupMessageModel();
		msg.setMsgId(MessageUtils.generateMsgId());
		msg.setGroupId(groupId);
		msg.setMsgSendOrRecv(2);
		msg.setMsgTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
		msg.setMsgType(3);
		msg.setMsgContent(content);
		msg.setMemberUserId(userId);
		GroupMessageDbAdapter.getInstance(context).insertGroupMsg(ownId, 2, msg);
	}
	
    /**
     * Orders groups by comparing their group pinyin sort keys with a Chinese-locale collator,
     * treating a null name as an empty key. A new collator is fetched on every comparison, and
     * each name is logged together with its key.
     */
    public static class GroupComparator implements Comparator<GroupInfoModel>, Serializable {
    	private static final long serialVersionUID = 1L;
        @Override
        public int compare(GroupInfoModel groupOne, GroupInfoModel groupTwo) {
            Collator cmp = Collator.getInstance(Locale.CHINA);
            String groupNameFrontOne = groupOne.getGroupName() == null ? "" : HanziToPinyin.getInstance().getGroupSortKey(groupOne.getGroupName());
            Log.info("GroupUtils", groupOne.getGroupName()+"___"+ groupNameFrontOne);
            String groupNameFrontTwo = groupTwo.getGroupName() == null ? "" :  HanziToPinyin.getInstance().getGroupSortKey(groupTwo.getGroupName());
            Log.info("GroupUtils", groupTwo.getGroupName()+"___"+ groupNameFrontTwo);
            CollationKey one = (CollationKey) (cmp.getCollationKey(groupNameFrontOne) == null ? "" : cmp.getCollationKey(groupNameFrontOne));
            CollationKey two = (CollationKey) (cmp.getCollationKey(groupNameFrontTwo) == null ? "" : cmp.getCollationKey(groupNameFrontTwo));
            // The collation keys serve only to recover their source strings, so the result is the
            // collator's comparison of the two sort keys.
            return cmp.compare(one.getSourceString(), two.getSourceString());
        }
    }
    
    /**
     * Same ordering as GroupComparator, but applied to member nicknames and without logging.
     */
    public static class GroupMemberComparator implements Comparator<GroupMemberModel>, Serializable {
    	private static final long serialVersionUID = 1L;
        @Override
        public int compare(GroupMemberModel groupOne, GroupMemberModel groupTwo) {
            Collator cmp = Collator.getInstance(Locale.CHINA);
            String groupMemberNameOne = groupOne.getMemberNick() == null ? "" : HanziToPinyin.getInstance().getGroupSortKey(groupOne.getMemberNick());
            String groupMemberNameTwo = groupTwo.getMemberNick() == null ? "" :  HanziToPinyin.getInstance().getGroupSortKey(groupTwo.getMemberNick());
            CollationKey one = (CollationKey) (cmp.getCollationKey(groupMemberNameOne) == null ? "" : cmp.getCollationKey(groupMemberNameOne));
            CollationKey two = (CollationKey) (cmp.getCollationKey(groupMemberNameTwo) == null ? "" : cmp.getCollationKey(groupMemberNameTwo));
            return cmp.compare(one.getSourceString(), two.getSourceString());
        }
    }
}
