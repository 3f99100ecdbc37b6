package com.evberia.woyou.logic.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.utils.HanziToPinyin;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人(好友、陌生人、黑名单及自己的资料)数据库操作. Rows of table ContactInfo, one per friendSysId of
 * a user; the face is kept in FaceThumbnail under faceId = friendUserId.
 * The columns displayName, displaySpellName, spellName and initialName are derived on every
 * write from memoName, nickName and friendUserId (the first one that is set), so that lists sort
 * and search by the name the user sees.
 */
public class ContactInfoDbAdapter {

	private static final String TAG = "ContactInfoDbAdapter";
	private ContentResolver cr;
	private Context context;
	private static ContactInfoDbAdapter instance;
	private FaceThumbnailDbAdapter faceAdapter;

	private ContactInfoDbAdapter(Context context) {
		this.cr = context.getContentResolver();
		this.context = context;
	}

	/**
	 * The first caller's context is kept for the process lifetime, and later contexts are ignored.
	 */
	public synchronized static ContactInfoDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new ContactInfoDbAdapter(context);
			// The face adapter is set right after construction, inside the same lock, so no caller
			// gets an instance without it.
			instance.faceAdapter = FaceThumbnailDbAdapter.getInstance(context);
		}
		return instance;
	}

	/**
	 * 插入一个联系人
	 * 
	 * @param userSysId 当前用户系统ID
	 * @param info 联系人
	 * @return 插入的记录ID, -1为插入失败
	 */
	public long insertContactInfo(String userSysId, ContactInfoModel info) {
		long result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && info != null) {
				Uri resultUri = cr.insert(URIField.CONTACTINFO_URI, setValues(userSysId, info));
				if (resultUri != null) {
					result = ContentUris.parseId(resultUri);
					// The face is stored only after the row is in, keyed by friendUserId. A failed
					// insert leaves the faces untouched.
					FaceManager.updateFace(context, info.getFriendUserId(), info.getFaceUrl());
				}
				Log.debug(TAG, "insertContactInfo, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 批量插入联系人 (one transaction; the faces are stored by the caller)
	 * 
	 * @return 插入的记录数, -1为失败
	 */
	public long insert(String userSysId, List<ContactInfoModel> list) {
		long result = -1;
		if (!StringUtil.isNullOrEmpty(userSysId) && list != null && list.size() > 0) {
			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			for (ContactInfoModel info : list) {
				// Every item must be non-null. setValues runs outside any try here, so a null item
				// throws to the caller.
				cpoLst.add(ContentProviderOperation.newInsert(URIField.CONTACTINFO_URI)
						.withValues(setValues(userSysId, info)).build());
			}
			result = applyBatch(cpoLst);
		}
		Log.info(TAG, "insert:批处理联系人_result:" + result);
		return result;
	}

	/**
	 * 批量更新联系人, matched by friendSysId. Only the fields the friend list carries are written
	 * (nick name, signature, memo, home location, friend type, section), so the details stored
	 * from a profile request are kept.
	 * 
	 * @return 更新操作的结果数, -1为失败
	 */
	public long update(String userSysId, List<ContactInfoModel> list) {
		long result = -1;
		if (!StringUtil.isNullOrEmpty(userSysId) && list != null && list.size() > 0) {
			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			for (ContactInfoModel info : list) {
				// The update is matched by friendSysId, so a model without one could match no row.
				// It is left out, and the result then counts fewer operations than the list holds.
				if (StringUtil.isNullOrEmpty(info.getFriendSysId())) {
					continue;
				}
				ContentValues cv = new ContentValues();
				cv.put("friendUserId", info.getFriendUserId());
				cv.put("nickName", info.getNickName());
				cv.put("signature", info.getSignature());
				cv.put("memoName", info.getMemoName());
				cv.put("memoPhone", StringUtil.parseListToString(info.getMemoPhones(), null));
				cv.put("memoEmail", StringUtil.parseListToString(info.getMemoEmails(), null));
				cv.put("homeLocation", info.getHomeLocation());
				cv.put("friendType", info.getFriendType());
				// A null section keeps the stored one instead of clearing it.
				if (info.getContactSectionId() != null) {
					cv.put("contactSectionId", info.getContactSectionId());
				}
				// memoName, nickName and friendUserId are all in cv, so the display columns agree
				// with what this row will hold.
				putDisplayNames(cv, info.getMemoName(), info.getNickName(), info.getFriendUserId());
				cpoLst.add(ContentProviderOperation.newUpdate(URIField.CONTACTINFO_URI)
						.withValues(cv)
						.withSelection("userSysId=? AND friendSysId=?",
								new String[] { userSysId, info.getFriendSysId() })
						.build());
			}
			result = applyBatch(cpoLst);
		}
		Log.info(TAG, "update:批处理联系人_result:" + result);
		return result;
	}

	/**
	 * 根据好友用户ID删除联系人, together with its face (unless used elsewhere) and the
	 * conversation with it and its messages.
	 * 
	 * @return 删除的记录数, -1为失败
	 */
	public int deleteByFriendUserId(String userSysId, String friendUserId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(friendUserId)) {
				// All rows of the user with this friendUserId are deleted, and the count is
				// returned.
				result = cr.delete(URIField.CONTACTINFO_URI, "userSysId=? AND friendUserId=?",
						new String[] { userSysId, friendUserId });
				if (result > 0) {
					// The face and the conversation are removed only when a contact row was
					// deleted. The conversation's id is the friendUserId, and its type is read
					// first because the delete needs it.
					faceAdapter.deleteByFaceId(friendUserId);
					ConversationDbAdapter conversationAdapter = ConversationDbAdapter.getInstance(context);
					ConversationModel conversation = conversationAdapter.queryByConversationId(userSysId,
							friendUserId);
					if (conversation != null) {
						conversationAdapter.deleteByConversationId(userSysId, friendUserId,
								conversation.getConversationType());
					}
				}
				Log.debug(TAG, "deleteByFriendUserId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据好友系统ID更新联系人 (all the model's fields)
	 * 
	 * @return 影响的记录数, -1为失败
	 */
	public int updateByFriendSysId(String userSysId, String friendSysId, ContactInfoModel info) {
		return updateBy(userSysId, "friendSysId", friendSysId, info);
	}

	/**
	 * 根据好友系统ID更新联系人
	 * 
	 * @param params 包含一个或多个 列名/值 对
	 * @return 影响的记录数, -1为失败
	 */
	public int updateByFriendSysId(String userSysId, String friendSysId, Map<String, Object> params) {
		return updateBy(userSysId, "friendSysId", friendSysId, params);
	}

	/**
	 * 根据好友用户ID更新联系人 (all the model's fields)
	 */
	public int updateByFriendUserId(String userSysId, String friendUserId, ContactInfoModel info) {
		return updateBy(userSysId, "friendUserId", friendUserId, info);
	}

	/**
	 * 根据好友用户ID更新联系人
	 */
	public int updateByFriendUserId(String userSysId, String friendUserId, Map<String, Object> params) {
		return updateBy(userSysId, "friendUserId", friendUserId, params);
	}

	/**
	 * 更新好友类型 (0 好友, 2 陌生人, 3 黑名单)
	 */
	public int updateFriendType(String userSysId, String friendUserId, Map<String, Object> params) {
		return updateBy(userSysId, "friendUserId", friendUserId, params);
	}

	/**
	 * 对方是否为非好友: a row exists for the user and its friend type is not 0.
	 */
	public static boolean contactNoFriend(Context context, String userSysId, String friendUserId) {
		ContactInfoModel info = getInstance(context).queryByFriendUserIdNoUnion(userSysId, friendUserId);
		// A user with no row at all is not reported as a non-friend.
		return info != null && info.getFriendType() != 0;
	}

	/**
	 * 查询自己的资料 (the row whose friendSysId is the user's own), with face and section.
	 */
	public ContactInfoModel queryMyProfile(String userSysId) {
		// The user's own profile is stored as a contact row whose friendSysId equals userSysId.
		return queryByFriendSysIdWithPrivate(userSysId, userSysId);
	}

	/**
	 * 根据好友系统ID查询联系人, with its face and the name of its section.
	 */
	public ContactInfoModel queryByFriendSysIdWithPrivate(String userSysId, String friendSysId) {
		ContactInfoModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(friendSysId)) {
				// The provider splits the last segment at "|": userSysId|friendSysId.
				Uri uri = Uri.withAppendedPath(URIField.CONTACTINFO_QUERY_BY_FRIENDSYSID_URI,
						userSysId + "|" + friendSysId);
				cursor = cr.query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToContactInfo(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * 根据好友用户ID查询联系人, with its face and the name of its section. A row without a
	 * friendSysId is returned without them.
	 */
	public ContactInfoModel queryByFriendUserIdWithPrivate(String userSysId, String friendUserId) {
		ContactInfoModel info = queryByFriendUserIdNoUnion(userSysId, friendUserId);
		if (info != null && !StringUtil.isNullOrEmpty(info.getFriendSysId())) {
			ContactInfoModel joined = queryByFriendSysIdWithPrivate(userSysId, info.getFriendSysId());
			// When the joined query finds nothing, the plain row is returned without face and
			// section.
			if (joined != null) {
				info = joined;
			}
		}
		return info;
	}

	/**
	 * 根据好友系统ID查询联系人 (不带头像信息)
	 */
	public ContactInfoModel queryByFriendSysIdNoUnion(String userSysId, String friendSysId) {
		return queryOne("userSysId=? AND friendSysId=?", userSysId, friendSysId);
	}

	/**
	 * 根据好友用户ID查询联系人 (不带头像信息)
	 */
	public ContactInfoModel queryByFriendUserIdNoUnion(String userSysId, String friendUserId) {
		return queryOne("userSysId=? AND friendUserId=?", userSysId, friendUserId);
	}

	/**
	 * 查询所有好友 (friendType 0, the user's own row left out), ordered by displaySpellName.
	 */
	public Cursor queryAllWithAZCursor(String userSysId) {
		// The caller owns the returned cursor and must close it. It is null when userSysId is
		// empty or the query throws.
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				cursor = cr.query(Uri.withAppendedPath(URIField.CONTACTINFO_QUERY_WITH_AZ_URI, userSysId),
						null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 查询所有好友, ordered by displaySpellName.
	 * 
	 * @return 好友列表, null when there is none
	 */
	public List<ContactInfoModel> queryAllWithAZ(String userSysId) {
		return parseCursorToList(queryAllWithAZCursor(userSysId));
	}

	/**
	 * 查询本地(homeLocation 1)的好友
	 * 
	 * @return friendUserId -> 联系人, in displaySpellName order; null when there is none
	 */
	public Map<String, ContactInfoModel> queryLocalContactInfoMap(String userSysId) {
		Map<String, ContactInfoModel> map = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				cursor = cr.query(Uri.withAppendedPath(URIField.CONTACTINFO_LOCAL_URI, userSysId),
						null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					map = new LinkedHashMap<String, ContactInfoModel>();
					while (!cursor.isAfterLast()) {
						ContactInfoModel info = parseCursorToContactInfo(cursor);
						// A LinkedHashMap keeps the cursor's displaySpellName order. A repeated
						// friendUserId replaces the earlier model but keeps its position.
						map.put(info.getFriendUserId(), info);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return map;
	}

	/**
	 * 查询某个分组中的联系人
	 * 
	 * @return 联系人列表, null when there is none
	 */
	public List<ContactInfoModel> queryByContactSectionId(String userSysId, String contactSectionId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(contactSectionId)) {
				cursor = cr.query(URIField.CONTACTINFO_QUERY_URI, null,
						"userSysId=? AND contactSectionId=?",
						new String[] { userSysId, contactSectionId }, "displaySpellName");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		// A null cursor, from empty arguments or a failed query, gives null just as an empty
		// result does.
		return parseCursorToList(cursor);
	}

	/**
	 * 好友数量 (the same rows as queryAllWithAZ)
	 */
	public int queryCount(String userSysId) {
		int count = 0;
		Cursor cursor = null;
		try {
			// This counts the same rows as queryAllWithAZ, and gives 0 on empty userSysId or
			// failure.
			cursor = queryAllWithAZCursor(userSysId);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return count;
	}

	private int updateBy(String userSysId, String keyColumn, String keyValue, ContactInfoModel info) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(keyValue)
					&& info != null) {
				ContentValues cv = setValues(userSysId, info);
				// The row is located by the arguments; the key columns are not rewritten.
				cv.remove("userSysId");
				cv.remove(keyColumn);
				result = cr.update(URIField.CONTACTINFO_URI, cv, "userSysId=? AND " + keyColumn + "=?",
						new String[] { userSysId, keyValue });
				if (result > 0) {
					// The face is keyed by the model's friendUserId, not by keyValue. With the
					// friendSysId key these come from different columns, and friendUserId is still
					// written from the model.
					FaceManager.updateFace(context, info.getFriendUserId(), info.getFaceUrl());
				}
				Log.debug(TAG, "update by " + keyColumn + ", result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	private int updateBy(String userSysId, String keyColumn, String keyValue, Map<String, Object> params) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(keyValue)
					&& params != null && params.size() > 0) {
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				// A change of a name the display name is made of derives the display columns again,
				// from the new values and the stored ones.
				if (params.containsKey("memoName") || params.containsKey("nickName")
						|| params.containsKey("friendUserId")) {
					// The stored row is read before the update, so a name missing from params
					// keeps its stored value when the display columns are derived again. When no
					// row matches, the display columns are left out and the update touches no row.
					ContactInfoModel stored = queryOne("userSysId=? AND " + keyColumn + "=?", userSysId,
							keyValue);
					if (stored != null) {
						// A value for memoName, nickName or friendUserId that is not a String
						// throws here. The exception is caught below and -1 is returned without
						// any write.
						putDisplayNames(cv,
								params.containsKey("memoName") ? (String) params.get("memoName") : stored.getMemoName(),
								params.containsKey("nickName") ? (String) params.get("nickName") : stored.getNickName(),
								params.containsKey("friendUserId") ? (String) params.get("friendUserId")
										: stored.getFriendUserId());
					}
				}
				result = cr.update(URIField.CONTACTINFO_URI, cv, "userSysId=? AND " + keyColumn + "=?",
						new String[] { userSysId, keyValue });
				Log.debug(TAG, "update by " + keyColumn + ", result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	private ContactInfoModel queryOne(String selection, String userSysId, String keyValue) {
		ContactInfoModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(keyValue)) {
				cursor = cr.query(URIField.CONTACTINFO_QUERY_URI, null, selection,
						new String[] { userSysId, keyValue }, null);
				// Only the first matching row is read. Both arguments must be non-empty, or null
				// is returned without a query.
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToContactInfo(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	private long applyBatch(ArrayList<ContentProviderOperation> cpoLst) {
		long result = -1;
		try {
			// One transaction: if an operation fails, the provider rolls all back and gives null.
			ContentProviderResult[] cpResult = cr.applyBatch(URIField.AUTHORITY, cpoLst);
			// The length is the number of operations applied, not of rows changed. An update that
			// matches no row still counts as one.
			result = cpResult != null ? cpResult.length : -1;
		} catch (Exception e) {
			Log.error(TAG, "applyBatch:批处理联系人_error:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Reads all rows and closes the cursor; null when there is no row.
	 */
	private List<ContactInfoModel> parseCursorToList(Cursor cursor) {
		List<ContactInfoModel> list = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<ContactInfoModel>();
				while (!cursor.isAfterLast()) {
					list.add(parseCursorToContactInfo(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * Derives the display columns: the name is memoName, else nickName, else friendUserId;
	 * displaySpellName is its pinyin by syllable ("zhang san"), spellName the same joined
	 * ("zhangsan") and initialName the first letters ("zs").
	 */
	private void putDisplayNames(ContentValues cv, String memoName, String nickName, String friendUserId) {
		// With memoName and nickName both empty, the display name is friendUserId as it is, even
		// when that is empty too.
		String displayName = friendUserId;
		if (!StringUtil.isNullOrEmpty(memoName)) {
			displayName = memoName;
		} else if (!StringUtil.isNullOrEmpty(nickName)) {
			displayName = nickName;
		}
		HanziToPinyin pinyin = HanziToPinyin.getInstance();
		StringBuilder initials = new StringBuilder();
		String[] syllables = pinyin.getStringArray(displayName);
		// When getStringArray gives null, initialName is stored as an empty string.
		if (syllables != null) {
			for (String syllable : syllables) {
				// An empty syllable has no first letter, and skipping it keeps charAt(0) from
				// throwing.
				if (syllable.length() > 0) {
					initials.append(syllable.charAt(0));
				}
			}
		}
		cv.put("displayName", displayName);
		cv.put("displaySpellName", pinyin.getSortKey(displayName));
		cv.put("spellName", pinyin.getGroupSortKey(displayName));
		cv.put("initialName", initials.toString());
	}

	/**
	 * 设置ContentValues属性. contactSectionId and country are left out when not set, so that the
	 * table's defaults ('0' and '中国') apply to a new row.
	 */
	private ContentValues setValues(String userSysId, ContactInfoModel info) {
		ContentValues cv = new ContentValues();
		cv.put("userSysId", userSysId);
		cv.put("friendSysId", info.getFriendSysId());
		cv.put("friendUserId", info.getFriendUserId());
		cv.put("friendType", info.getFriendType());
		cv.put("middleName", info.getMiddleName());
		cv.put("lastName", info.getLastName());
		cv.put("nickName", info.getNickName());
		cv.put("bindedMobile", info.getPrimaryMobile());
		cv.put("bindedEmail", info.getPrimaryEmail());
		cv.put("signature", info.getSignature());
		cv.put("description", info.getDescription());
		cv.put("memoName", info.getMemoName());
		cv.put("memoPhone", StringUtil.parseListToString(info.getMemoPhones(), null));
		cv.put("memoEmail", StringUtil.parseListToString(info.getMemoEmails(), null));
		cv.put("toBeBindPrimaryMobile", info.getToBeBindPrimaryMobile());
		cv.put("toBeBindEmail", info.getToBeBindPrimaryEmail());
		cv.put("level", info.getLevel());
		cv.put("birthday", info.getBirthday());
		cv.put("gender", info.getGender());
		cv.put("marriageStatus", info.getMarriageStatus());
		cv.put("age", info.getAge());
		cv.put("zodiac", info.getZodiac());
		cv.put("astro", info.getAstro());
		cv.put("blood", info.getBlood());
		cv.put("hobby", info.getHobby());
		cv.put("company", info.getCompany());
		cv.put("department", info.getDeparment());
		cv.put("title", info.getTitle());
		cv.put("school", info.getSchool());
		cv.put("course", info.getCourse());
		cv.put("batch", info.getBatch());
		// Left out on updateBy as well, so there a null country keeps the stored value instead of
		// clearing it.
		if (info.getCountry() != null) {
			cv.put("country", info.getCountry());
		}
		cv.put("province", info.getProvince());
		cv.put("city", info.getCity());
		cv.put("street", info.getStreet());
		cv.put("address", info.getAddress());
		cv.put("postalCode", info.getPostalCode());
		cv.put("building", info.getBuilding());
		cv.put("lastUpdate", info.getLastUpdate());
		cv.put("homeLocation", info.getHomeLocation());
		// As with country, a null section takes the table default on insert and keeps the stored
		// one on update.
		if (info.getContactSectionId() != null) {
			cv.put("contactSectionId", info.getContactSectionId());
		}
		putDisplayNames(cv, info.getMemoName(), info.getNickName(), info.getFriendUserId());
		return cv;
	}

	/**
	 * 解析一个游标到一个联系人. The face columns and the section name (alias groupName) exist only
	 * in the joined query, so they are read only when present.
	 */
	private ContactInfoModel parseCursorToContactInfo(Cursor cursor) {
		ContactInfoModel info = new ContactInfoModel();
		// These columns are read without a presence check, so every query parsed here must return
		// them. A missing one makes getColumnIndex give -1 and the read fail, and the callers
		// catch that.
		info.setFriendSysId(cursor.getString(cursor.getColumnIndex("friendSysId")));
		info.setFriendUserId(cursor.getString(cursor.getColumnIndex("friendUserId")));
		info.setFriendType(cursor.getInt(cursor.getColumnIndex("friendType")));
		info.setMiddleName(cursor.getString(cursor.getColumnIndex("middleName")));
		info.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
		info.setNickName(cursor.getString(cursor.getColumnIndex("nickName")));
		info.setPrimaryMobile(cursor.getString(cursor.getColumnIndex("bindedMobile")));
		info.setPrimaryEmail(cursor.getString(cursor.getColumnIndex("bindedEmail")));
		info.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
		info.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		info.setMemoName(cursor.getString(cursor.getColumnIndex("memoName")));
		info.setMemoPhones(StringUtil.parseStringToList(cursor.getString(cursor.getColumnIndex("memoPhone")), null));
		info.setMemoEmails(StringUtil.parseStringToList(cursor.getString(cursor.getColumnIndex("memoEmail")), null));
		info.setToBeBindPrimaryMobile(cursor.getString(cursor.getColumnIndex("toBeBindPrimaryMobile")));
		info.setToBeBindPrimaryEmail(cursor.getString(cursor.getColumnIndex("toBeBindEmail")));
		info.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
		info.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
		info.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
		info.setMarriageStatus(cursor.getInt(cursor.getColumnIndex("marriageStatus")));
		info.setAge(cursor.getInt(cursor.getColumnIndex("age")));
		info.setZodiac(cursor.getInt(cursor.getColumnIndex("zodiac")));
		info.setAstro(cursor.getInt(cursor.getColumnIndex("astro")));
		info.setBlood(cursor.getInt(cursor.getColumnIndex("blood")));
		info.setHobby(cursor.getString(cursor.getColumnIndex("hobby")));
		info.setCompany(cursor.getString(cursor.getColumnIndex("company")));
		info.setDeparment(cursor.getString(cursor.getColumnIndex("department")));
		info.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		info.setSchool(cursor.getString(cursor.getColumnIndex("school")));
		info.setCourse(cursor.getString(cursor.getColumnIndex("course")));
		info.setBatch(cursor.getString(cursor.getColumnIndex("batch")));
		info.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		info.setProvince(cursor.getString(cursor.getColumnIndex("province")));
		info.setCity(cursor.getString(cursor.getColumnIndex("city")));
		info.setStreet(cursor.getString(cursor.getColumnIndex("street")));
		info.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		info.setPostalCode(cursor.getString(cursor.getColumnIndex("postalCode")));
		info.setBuilding(cursor.getString(cursor.getColumnIndex("building")));
		info.setLastUpdate(cursor.getString(cursor.getColumnIndex("lastUpdate")));
		info.setDisplayName(cursor.getString(cursor.getColumnIndex("displayName")));
		info.setDisplaySpellName(cursor.getString(cursor.getColumnIndex("displaySpellName")));
		info.setSpellName(cursor.getString(cursor.getColumnIndex("spellName")));
		info.setInitialName(cursor.getString(cursor.getColumnIndex("initialName")));
		info.setHomeLocation(cursor.getInt(cursor.getColumnIndex("homeLocation")));
		info.setContactSectionId(cursor.getString(cursor.getColumnIndex("contactSectionId")));
		int index = cursor.getColumnIndex("faceUrl");
		if (index != -1) {
			info.setFaceUrl(cursor.getString(index));
		}
		index = cursor.getColumnIndex("faceBytes");
		if (index != -1) {
			info.setFaceBytes(cursor.getBlob(index));
		}
		index = cursor.getColumnIndex("groupName");
		if (index != -1) {
			info.setContactSectionName(cursor.getString(index));
		}
		return info;
	}
}
