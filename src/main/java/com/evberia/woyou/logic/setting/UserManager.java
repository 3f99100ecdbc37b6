/*
 * Builds and reads the HTTP exchanges for account, binding, password, profile, privacy,
 * do-not-disturb, invitation and app-list operations, all through one HttpManager subclass driven
 * by an integer action code. For the current getAction(), the overridden getUrl, getBody,
 * getContentType, getRequestMethod and getRequestProperties together describe one request, and
 * handleData interprets the response text for that same action, so a new action needs a case in
 * each switch. Request bodies are mostly hand-built XML strings made from the map returned by
 * getSendData(), with JSON for the profile actions. Responses are read by cutting text between
 * tags, or as JSON for the profile and app-list actions, and several are also written to the local
 * user-config, contact, app and icon stores through the adapters that the Context constructor
 * sets, keyed by the user id captured in mUserSysId.
 */
package com.evberia.woyou.logic.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.SysAppIconDbAdapter;
import com.evberia.woyou.logic.adapter.SysAppInfoAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.StrangerResult;
import com.evberia.woyou.logic.model.SysAppIconModel;
import com.evberia.woyou.logic.model.SysAppInfoModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.utils.Base64;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.DecodeUtil;
import com.evberia.woyou.utils.JSONUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

/**
 * Every request-shaping and response-parsing override below switches on getAction(), so one
 * instance describes one operation at a time, and its send data is read back from getSendData()
 * both when the body is built and when the reply is parsed.
 */
public class UserManager extends HttpManager {
    public static final String TAG = "UserManager";
    private UserConfigDbAdapter configDbAdapter;
    private ContactInfoDbAdapter contactDbAdapter;
    private SysAppInfoAdapter sysAppInfoAdapter;
    /**
     * Read once from Config when the object is built, so an instance keeps the user id that was
     * current at construction. Every addConfig, contact and app-store write in this class is keyed
     * by this value, not by a fresh Config lookup.
     */
    private String mUserSysId = Config.getInstance().getUserid();
    public static final int PHONE_INVITE_STYLE = 0;
    public static final int EMAIL_INVITE_STYLE = 1;
    
    /**
     * Leaves contactDbAdapter, configDbAdapter, sysAppInfoAdapter and mSysAppIconDbAdapter unset.
     * Response paths that write to local stores, such as GET_IM_TO_MANAGER, GET_BROADCAST,
     * GET_UNDISTURB, the profile actions and GET_ACHIEVE_APP, need an instance made with the
     * Context constructor.
     */
    public UserManager(){
        super();
    }
    /**
     * Hands the action code to the base class, but, like the no-argument constructor, sets none of
     * the database adapters.
     */
    public UserManager(int action) {
        super(action);
    }
    /**
     * The only constructor that sets all four database adapters, taken from their
     * getInstance(context) singletons. It calls no super constructor explicitly, so the base
     * class's no-argument constructor runs and no action code is passed here.
     */
    public UserManager(Context context){
        contactDbAdapter = ContactInfoDbAdapter.getInstance(context);
        configDbAdapter = UserConfigDbAdapter.getInstance(context);
        sysAppInfoAdapter = SysAppInfoAdapter.getInstance(context);
        mSysAppIconDbAdapter = SysAppIconDbAdapter.getInstance(context);
    }
	/**
	 * Action codes tested by every switch in this class. The values are not contiguous (9 jumps to
	 * 16, 25 to 32), and CHECK_EMAIL_BIND (35) is declared out of order further down. Each value
	 * must stay unique, because a repeated constant in one switch is a compile-time duplicate-case
	 * error.
	 */
	public static final int REGISTE_ACCOUNT = 1;
	public static final int BIND_PHONE = 2;
	public static final int BIND_EMAIL = 3;
	public static final int UNBIND = 4;
	public static final int GET_MSISDN_VERIFY_CODE = 5;
	public static final int RESET_PASSWORD = 6;
	public static final int MODIFY_PASSWORD = 7;
	public static final int GET_MYPROFILE = 9;
	public static final int UPDATE_MYPROFILE = 16;
	public static final int GET_INVITE_USER_LINK = 17;
	public static final int GET_IM_TO_MANAGER = 18;
	public static final int UPDATE_IM_TO_MANAGER = 19;
	public static final int GET_UNDISTURB = 20;
	public static final int MODIFY_UNDISTURB = 21;
	public static final int NONUSE_UNDISTURB = 22;
	public static final int CHECK_MOBILE_BIND = 23;
	public static final int ADD_UNDISTURB = 24;
	public static final int GET_ACHIEVE_APP = 25;
	public static final int GET_BROADCAST = 32;
	public static final int SET_BROADCAST = 33;
    public static final int GET_TOGETHER_SEND_SM_ABILITY = 34;
    /*被叫输入的短信验证码*/
    public static final int CHECK_VERIFY_CODE = 36;
    /*application requests the Portal to delete the old pictures not used*/
    public static final int DEL_OLDPIC = 37;
    /*获取邮箱验证码*/
    public static final int GET_EMAIL_VERIFY_CODE = 38;
    /*检查邮箱验证码*/
    public static final int CHECK_EMAIL_VERIFY_CODE = 39;
    public static final int PHONE_INVITE_USER = 40;
    public static final int SET_COMCNFG = 41;
    public static final int QUERY_COMCNFG = 48;
    public static final int SET_CLIENT_APNS = 49;
    public static final int CHECK_EMAIL_BIND = 35;
    /*上传流量信息*/
    public static final int UPLOADING_TRAFFIC = 50;
   
	/**
	 * Keys for the map returned by getSendData(). A few double as wire names: AUTO_CONFIM,
	 * REGICT_FEED and ACCETP_STRANGER_IM are written as setting names by setComcnfgRequest and
	 * getComcnfgRequest, so changing their text changes what the server receives.
	 */
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "passWord";
	public static final String PHONE_NUMBER = "phone_number"; // 绑定手机号 or 验证码
	public static final String EMAIL = "email";
	public static final String KEY = "key";
	public static final String OTHER = "other";
	public static final String OWNER = "owner";
	public static final String UID = "uid";
	public static final String TIME = "time";
	public static final String OPRSTARTTIME = "oprStartTime";
	public static final String TRAFFIC_LENGTH ="length";
	public static final String REGICT_FEED = "rejectFeed";
	public static final String ACCETP_STRANGER_IM = "acceptStrangerIM";
	public static final String AUTO_CONFIM = "autoConfirm";
	public static final String USER_TYPE = "user_type";
	public static final String USER_INFO = "user_info";
	public static final String VERIFY_CODE = "verifyCode";
	public static final String RET_CODE = "ret_code";
	public static final String OPER_TYPE = "oper_type";
	public static final String NEW_PASSWORD = "new_password";
	public static final String CRED = "cred";
	public static final String NICKNAME = "nickName"; // 绑定邮箱添加
	public static final String INVITE_CODE = "inviteCode";
	public static final String INVITE_DISPLAYNAME = "displayName";
	public static final String TIME_STAMP = "time_stamp";
	public static final String APPURL = "app_url";
	public static final String APPNAME = "app_name";
	public static final String DEVTYPE="devType";
    public static final String DEVMODEL="devModel";
    //删除旧图的参数
    public static final String OLDPIC_CATALOGIDS = "catalogIDs";
    public static final String OLDPIC_CONTENTIDS = "contentIDs";
     
	/**
	 * 邀请用户加入的链接获取
	 * @param phoneNum_Email 被邀请者的号码
	 */
	public void getInviteUserLink(HttpDataListener dataListener,Request.ProgressListener progressListener, int oper_type,String phoneNum_Email){
	    // Builds the parameter map that getBody's GET_INVITE_USER_LINK case turns into XML with
	    // StringUtil.generateXml, so the keys here become element names: account, displayName and
	    // destMSISDN.
	    Map<String, Object> params = new HashMap<String, Object>();
        // A single space is sent as the display name when no row for the current user id exists in
        // the contact store. When a row exists, its display name replaces the space even if that
        // value is null.
        String displayName = " ";
        String account = Config.getInstance().getUserAccount();
        ContactInfoModel myProfile = contactDbAdapter.queryMyProfile(Config.getInstance().getUserid());
        if (myProfile != null) {
            displayName = myProfile.getDisplayName();
        }
        params.put(ACCOUNT, account);
        params.put(INVITE_DISPLAYNAME, displayName);
        params.put("destMSISDN",phoneNum_Email);
        send(dataListener, progressListener, oper_type, params);
	}
	/**
	 * Every field is optional. The profile becomes a nested PrivateProfile object, and each
	 * privacy flag is added only when it is non-empty, so unchanged settings are left out of the
	 * PUT body. For example, a null profile with privacy "1" and the other flags empty yields
	 * {"Privacy":"1"}.
	 */
	public String getUpdateMyProfileParamaterStr(ContactInfoModel myProfile,
			String friendPrivacy, String privacy,
			String autoConfirmFriend, String pcGetContactFlag) {
		JSONObject request = new JSONObject();
		if (myProfile != null) {
			JSONObject profileJson = switchToPrivateProfileObj(myProfile);
			if (profileJson != null) {
				JSONUtil.putPairIntoJSONObject(request, "PrivateProfile",
						profileJson);
			}
		}
		if (!StringUtil.isNullOrEmpty(friendPrivacy)) {
			JSONUtil.putPairIntoJSONObject(request, "FriendPrivacy",
					friendPrivacy);
		}
		if (!StringUtil.isNullOrEmpty(privacy)) {
			JSONUtil.putPairIntoJSONObject(request, "Privacy", privacy);
		}
		if (!StringUtil.isNullOrEmpty(autoConfirmFriend)) {
			JSONUtil.putPairIntoJSONObject(request, "AutoConfirmFriend", autoConfirmFriend);
		}
		if (!StringUtil.isNullOrEmpty(pcGetContactFlag)) {
			JSONUtil.putPairIntoJSONObject(request, "PCGetContactFlag", pcGetContactFlag);
		}
		
		return request.toString();
	}

	/** 将PrivateProfile 字段的信息加入JSONObject中 **/
	private JSONObject switchToPrivateProfileObj(
			ContactInfoModel myProfile) {
		// Returns null only for a null profile; otherwise it returns an object, possibly with few
		// keys. Plain string fields go through putStringIntoJson and are dropped when null or
		// empty, and int fields go through putIntIntoJson and are dropped when negative, so -1
		// means unset. For example, Gender -1 is omitted while Gender 0 is sent.
		JSONObject privateProfile = null;
		if (myProfile == null)
			return privateProfile;

		privateProfile = new JSONObject();
		putStringIntoJson(privateProfile, "Birthday", myProfile.getBirthday());
		putIntIntoJson(privateProfile, "Gender", myProfile.getGender());

		putIntIntoJson(privateProfile, "MarriageStatus",
				myProfile.getMarriageStatus());

		JSONObject addressObj = new JSONObject();
		putStringIntoJson(addressObj, "Postalcode", myProfile.getPostalCode());
		putStringIntoJson(addressObj, "Building", myProfile.getBuilding());
		putStringIntoJson(addressObj, "Street", myProfile.getStreet());
		putStringIntoJson(addressObj, "AddressLine1", myProfile.getAddress());
		// City, Province and Country are written whenever they are non-null, so an empty string is
		// still sent for them. The other address parts are skipped when empty.
		if (myProfile.getCity() != null){
			JSONUtil.putPairIntoJSONObject(addressObj, "City", myProfile.getCity());
		}
		if (myProfile.getProvince() != null){
			JSONUtil.putPairIntoJSONObject(addressObj, "Province", myProfile.getProvince());
		}
		if (myProfile.getCountry() != null) {
			Log.debug(TAG, "-------------->>>>>>>>>info.getCountry()不为null");
			JSONUtil.putPairIntoJSONObject(addressObj, "Country", myProfile.getCountry());
		}
		// Address is attached only when at least one part was set, so a profile with no address
		// data sends no Address key at all.
		if (addressObj.length() > 0) {
			JSONUtil.putPairIntoJSONObject(privateProfile, "Address",
					addressObj);
		}

		putStringIntoJson(privateProfile, "PrimaryMobile",
				myProfile.getPrimaryMobile());
		putStringIntoJson(privateProfile, "Email", myProfile.getPrimaryEmail());

		// At most one work entry is built. WorkInfo is always attached, though, so with no
		// company, department or title the server receives an empty array. The same holds for
		// SchoolInfo below. parsePrivateProfileObj reads back only index 0 of each array.
		JSONArray workInfoArray = new JSONArray();
		JSONObject workInfoObj = new JSONObject();
		putStringIntoJson(workInfoObj, "Company", myProfile.getCompany());
		putStringIntoJson(workInfoObj, "Department", myProfile.getDeparment());
		putStringIntoJson(workInfoObj, "Title", myProfile.getTitle());
		if (workInfoObj.length() > 0) {
			workInfoArray.put(workInfoObj);
		}
		JSONUtil
				.putPairIntoJSONObject(privateProfile, "WorkInfo", workInfoArray);

		JSONArray schoolInfoArray = new JSONArray();
		JSONObject schoolInfoObj = new JSONObject();
		putStringIntoJson(schoolInfoObj, "School", myProfile.getSchool());
		putStringIntoJson(schoolInfoObj, "Course", myProfile.getCourse());
		putStringIntoJson(schoolInfoObj, "Batch", myProfile.getBatch());
		if (schoolInfoObj.length() > 0) {
			schoolInfoArray.put(schoolInfoObj);
		}
		JSONUtil.putPairIntoJSONObject(privateProfile, "SchoolInfo",
				schoolInfoArray);

		// PhotoURL is sent only when StringUtil.isSipCabFaceUrl rejects it. It is also dropped
		// when empty, through putStringIntoJson.
		if (!StringUtil.isSipCabFaceUrl(myProfile.getFaceUrl())) {
			putStringIntoJson(privateProfile, "PhotoURL", myProfile.getFaceUrl());
		}
		if (myProfile.getSignature() != null){
			JSONUtil.putPairIntoJSONObject(privateProfile, "Notes", myProfile.getSignature());
		}
		if (myProfile.getDescription() != null){
			JSONUtil.putPairIntoJSONObject(privateProfile, "Introduction", myProfile.getDescription());
		}

		putIntIntoJson(privateProfile, "Age", myProfile.getAge());
		putIntIntoJson(privateProfile, "Zodiac", myProfile.getZodiac());
		putIntIntoJson(privateProfile, "Astro", myProfile.getAstro());
		putIntIntoJson(privateProfile, "Blood", myProfile.getBlood());
		putStringIntoJson(privateProfile, "Account", myProfile.getFriendUserId());
		// Supplies a fallback LastUpdate built from the current time in this pattern, used only
		// when the profile's own value is null. An empty, non-null value is sent as it is, because
		// putStringIntoJsonWithDefault checks only for null.
		SimpleDateFormat df2 = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		putStringIntoJsonWithDefault(privateProfile, "LastUpdate",
				myProfile.getLastUpdate(), df2.format(new Date()));
		if (myProfile.getNickName() != null){
			JSONUtil.putPairIntoJSONObject(privateProfile, "DisplayName", myProfile.getNickName());
		}
		if (myProfile.getHobby() != null){
			JSONUtil.putPairIntoJSONObject(privateProfile, "Hobby", myProfile.getHobby());
		}
		
		return privateProfile;
	}

	/**
	 * Skips both null and "", so an empty field never appears in the JSON. This differs from the
	 * direct JSONUtil calls above, which skip only null.
	 */
	private void putStringIntoJson(JSONObject obj, String name, String value) {
		if (StringUtil.isNullOrEmpty(value)) {
			return;
		}
		JSONUtil.putPairIntoJSONObject(obj, name, value);
	}

	/**
	 * Replaces only a null value with the default. An empty string is written unchanged.
	 */
	private void putStringIntoJsonWithDefault(JSONObject obj, String name,
			String value, String defaultvalue) {
		if (value == null) {
			value = defaultvalue;
		}

		JSONUtil.putPairIntoJSONObject(obj, name, value);
	}

	/**
	 * Negative numbers are treated as unset and omitted. Zero and positive values are written.
	 */
	private void putIntIntoJson(JSONObject obj, String name, int value) {
		if (value < 0) {
			return;
		}

		JSONUtil.putPairIntoJSONObject(obj, name, value);
	}

	/**
	 * Upserts one (userSysId, Key) row in the user-config store: it queries first, then inserts
	 * when nothing is found and updates otherwise, so repeated calls with the same key keep a
	 * single row. For example, calling it twice with "Privacy" leaves one row holding the second
	 * value.
	 */
	private void addConfig(String userSysId, String Key, String valueS) {
		UserConfigModel config = new UserConfigModel();
		config.setKey(Key);
		config.setValue(valueS);
		if (configDbAdapter.queryByKey(userSysId, Key) == null) {
			configDbAdapter.insertUserConfig(userSysId, config);
		} else {
			configDbAdapter.updateByKey(userSysId, Key, config);
		}
	}
	
	/**
	 * 解析数据
	 */
	@Override
	public Object handleData(String s) {
		// The return type depends on the action, and callers must cast to match. Possible results
		// are a String, a Map with RET_CODE and other keys, a String[] with a fixed order, a
		// ContactInfoModel, a StrangerResult or an Integer, and null when nothing matched. Every
		// tag value is cut from s between the first "<tag>" and the first "</tag>". For example,
		// "<r><retCode>0</retCode></r>" gives "0".
		Log.debug(TAG, "-------->>>handleData()");
		// Every field starts as "", not null, so the String[] results below hold "" for tags
		// missing from the reply.
		String retCode = "", timeslots="",id="", updatetime="",status="",retInfo="", pcReceivingPolicy = "",resultCode = "",resultDesc = "", rejectFeed = "";
		Map<String, Object> result = null;
		switch (getAction()) {
        // Returns the bare retCode string. With no <retCode> tag it breaks out and the method
        // returns null.
        case GET_TOGETHER_SEND_SM_ABILITY:
            if (s.contains("<retCode>")) {
                retCode = s.substring(s.indexOf("<retCode>") + "<retCode>".length(), s.indexOf("</retCode>"));
                return retCode;
            }
            break;
		// Returns null when there is no retCode. Otherwise it returns a map with RET_CODE and,
		// only when the reply carries it, ACCOUNT.
		case REGISTE_ACCOUNT:
			if (s.contains("<retCode>")) {
				result = new HashMap<String, Object>();
				retCode = s.substring(s.indexOf("<retCode>")
						+ "<retCode>".length(), s.indexOf("</retCode>"));
				result.put(RET_CODE, retCode);
				
				if(s.contains("<account>")) {
				
				    String account = s.substring(s.indexOf("<account>") + "<account>".length(), s.indexOf("</account>"));
					
					result.put(ACCOUNT, account);
				}

				return result;
			}			
			break;
		// 绑定手机
		case BIND_PHONE:
		// 绑定邮箱
		case BIND_EMAIL:
		// 解绑
		case UNBIND:
			 // Unlike REGISTE_ACCOUNT, these three always return a map, and the map is empty when
			 // the reply has no <retCode>.
			 result = new HashMap<String, Object>();
             if (s.contains("<retCode>")) {
                  retCode = s.substring(s.indexOf("<retCode>") + "<retCode>".length(),
                         s.indexOf("</retCode>"));
                  
                  result.put(RET_CODE, retCode);
             }

             // 解析数据
             return result;
		// 获取验证码
		case GET_MSISDN_VERIFY_CODE:
		// Shared by the phone and email code requests. The code the server puts in <stcode> is
		// exposed under VERIFY_CODE, beside RET_CODE, and each key is present only when its tag
		// is.
		case GET_EMAIL_VERIFY_CODE:
            result = new HashMap<String, Object>();
            if (s.contains("<retCode>")) {
                String ret_code = s.substring(s.indexOf("<retCode>")
                        + "<retCode>".length(), s.indexOf("</retCode>"));
                result.put(RET_CODE, ret_code);

            }

            if (s.contains("<stcode>")) {
                String regVerifyCode = s.substring(s.indexOf("<stcode>")
                        + "<stcode>".length(), s.indexOf("</stcode>"));
                result.put(VERIFY_CODE, regVerifyCode);

            }

            // 解析数据
            return result;
		// 重置密码
		case RESET_PASSWORD:
			// Like MODIFY_PASSWORD below, this returns the bare retCode string, or null through
			// the final return when the tag is absent.
			if (s.contains("<retCode>")) {
                retCode = s.substring(s.indexOf("<retCode>")
                        + "<retCode>".length(), s.indexOf("</retCode>"));
                return retCode;
            }       		
			break;
		// 修改密码
		case MODIFY_PASSWORD:
			if (s.contains("<retCode>")) {
                retCode = s.substring(s.indexOf("<retCode>")
                        + "<retCode>".length(), s.indexOf("</retCode>"));
                return retCode;
            }
			break;
		// 由cookie获取个人信息
		case GET_MYPROFILE:
		// Both profile actions expect JSON. Text that does not parse gives null; otherwise
		// parseJSONResult picks the return value by action.
		case UPDATE_MYPROFILE:			
			JSONObject jsonObj = JSONUtil.newJSONObject(s);
			result = new HashMap<String, Object>();
			if (jsonObj == null) {
				return null;
			}
			return parseJSONResult(result, jsonObj);
		// Always returns a two-element array {resultCode, resultDesc}, with "" for any missing
		// tag.
		case SET_BROADCAST:
		    if (s.contains("<resultCode>")) {
                resultCode = s.substring(s.indexOf("<resultCode>") + "<resultCode>".length(), s.indexOf("</resultCode>"));
		    }
		    if (s.contains("<resultDesc>")) {
                resultDesc = s.substring(s.indexOf("<resultDesc>") + "<resultDesc>".length(), s.indexOf("</resultDesc>"));
            }

            // 解析数据
            return new String[] { resultCode, resultDesc};
		case GET_INVITE_USER_LINK:
		    // Like the other cases, retCode is read only when its tag is present and stays empty
		    // otherwise. retDesc and inviteLink stay null when their tags are absent.
		    if (s.contains("<retCode>")) {
		        retCode = s.substring(s.indexOf("<retCode>")
                        + "<retCode>".length(), s.indexOf("</retCode>"));
		    }
		    String retDesc = null;
		    if(s.contains("<retDesc>")) {
		        retDesc = s.substring(s.indexOf("<retDesc>")
	                    + "<retDesc>".length(), s.indexOf("</retDesc>"));
		    }
		    String inviteLink = null;
		    if(s.contains("<inviteLink>")) {
		        inviteLink = s.substring(s.indexOf("<inviteLink>")
                        + "<inviteLink>".length(), s.indexOf("</inviteLink>"));
		    }
		    
		               
            return new String[] { retCode, retDesc, inviteLink};
            
		// The policy is saved to the config store under "PcReceivingPolicy" only when the tag is
		// present. The one-element result array holds "" otherwise.
		case GET_IM_TO_MANAGER:
			
			if(s.contains("<pc_receiving_policy>")){
				pcReceivingPolicy = s.substring(s.indexOf("<pc_receiving_policy>") + "<pc_receiving_policy>".length(), s.indexOf("</pc_receiving_policy>"));
				//成功更新数据库
				addConfig(mUserSysId, "PcReceivingPolicy", pcReceivingPolicy);	
			}

			return new String[] {pcReceivingPolicy};
		// Returns {resultCode, resultDesc, rejectFeed}, and saves rejectFeed under
		// "BroadcastPolicy" only when the reply carries it.
		case GET_BROADCAST:
		    if (s.contains("<resultCode>")) {
		        resultCode = s.substring(s.indexOf("<resultCode>") + "<resultCode>".length(), s.indexOf("</resultCode>"));
            }
		    if (s.contains("<resultDesc>")) {
                resultDesc = s.substring(s.indexOf("<resultDesc>") + "<resultDesc>".length(), s.indexOf("</resultDesc>"));
            }
		    if (s.contains("<rejectFeed>")) {
                rejectFeed = s.substring(s.indexOf("<rejectFeed>") + "<rejectFeed>".length(), s.indexOf("</rejectFeed>"));
                
                addConfig(mUserSysId, "BroadcastPolicy", rejectFeed);
            }

            // 解析数据
            return new String[] { resultCode, resultDesc, rejectFeed};
            
		// All three write actions return {retCode, retInfo}, each "" when its tag is absent.
		case UPDATE_IM_TO_MANAGER:
		case MODIFY_UNDISTURB:
		case ADD_UNDISTURB:
			if (s.contains("<retCode>")) {
				retCode = s.substring(s.indexOf("<retCode>") + "<retCode>".length(), s.indexOf("</retCode>"));
			}
			
			if(s.contains("<retInfo>")){
				retInfo = s.substring(s.indexOf("<retInfo>") + "<retInfo>".length(), s.indexOf("</retInfo>"));
			}
			
			return new String[] { retCode , retInfo};
			
		// The user id used as the config key is mUserSysId, taken at construction, whatever
		// account the request body named.
		case GET_UNDISTURB:
			String account = mUserSysId;
			
			if (s.contains("<retCode>")) {
				retCode = s.substring(s.indexOf("<retCode>") + "<retCode>".length(), s.indexOf("</retCode>"));
			}
			
			if(s.contains("<retInfo>")){
				retInfo = s.substring(s.indexOf("<retInfo>") + "<retInfo>".length(), s.indexOf("</retInfo>"));
			}
			//返回为html转义后的内容，需要把它还原为xml
            String retInfo2 = Html.fromHtml(retInfo).toString();
			Log.error("retInfo", retInfo2);
			// retInfo arrives HTML-escaped, and Html.fromHtml above turns entities back into
			// markup before searching. The id is read after the literal 'id ="', whose five
			// characters give the +5 offset, up to the first '">'. For example, '<property
			// name="filter_rule" id ="7">' yields "7". Each piece found is also stored under its
			// UndisturbPolicy key.
			if(retInfo2.contains("id =\"")){
			    Log.debug(TAG, (retInfo2.indexOf("id =\"")+5) +", "+ retInfo2.indexOf("\">"));
				id = retInfo2.substring(retInfo2.indexOf("id =\"") + 5, retInfo2.indexOf("\">"));
				Log.debug(TAG, "免打扰查询到的 ID = " + id);
				//把ID放到数据库中
				addConfig(account, "UndisturbPolicyID", id);
			}
			if(retInfo2.contains("<timeslots>")){
			    
				timeslots = retInfo2.substring(retInfo2.indexOf("<timeslots>") + "<timeslots>".length(), retInfo2.indexOf("</timeslots>"));
				Log.error("timeslots",timeslots);
                //成功更新数据库
                addConfig(account, "UndisturbPolicyTime", timeslots);
			}
			if(retInfo2.contains("<status>")){
                
				status = retInfo2.substring(retInfo2.indexOf("<status>") + "<status>".length(), retInfo2.indexOf("</status>"));
				Log.error("status", status);
                //成功更新数据库
                addConfig(account, "UndisturbPolicyStatus", status);
			}
			if(retInfo2.contains("<updatetime>")){
				updatetime = retInfo2.substring(retInfo2.indexOf("<updatetime>") + "<updatetime>".length(), retInfo2.indexOf("</updatetime>"));
				Log.error("updatetime",updatetime);
                //成功更新数据库
                addConfig(account, "UndisturbPolicyUpdateTime", updatetime);
			}
			
			// Fixed order callers rely on: retCode, rule id, timeslots, status, updatetime, each
			// "" when not found.
			return new String[]{retCode, id, timeslots, status, updatetime};
		case CHECK_MOBILE_BIND:
		case CHECK_EMAIL_BIND:
		    // Same contract as the bind actions: the map is always returned and holds RET_CODE
		    // only when the tag exists.
		    result = new HashMap<String, Object>();
		    if (s.contains("<retCode>")) {
		        retCode = s.substring(s.indexOf("<retCode>")
                    + "<retCode>".length(), s.indexOf("</retCode>"));
		        result.put(RET_CODE, retCode);
		    }
	    return result;
		case GET_ACHIEVE_APP:
            // parseAppJSONResult writes the apps into the app and icon stores and returns null, so
            // this case yields null whether or not the JSON parsed. The parsed data reaches the
            // local stores, not the return value.
            JSONObject resultObj1 = JSONUtil.newJSONObject(s);
            if (resultObj1 != null) {
                ArrayList<SysAppInfoModel> appList = null;
                appList = parseAppJSONResult(resultObj1);
                Log.debug("MY", "(null == appList) = "+(null == appList));
                return appList;
            } else {
                Log.debug("MY", "resultObjApp == null !!!!");
            }
            return null;
            
		case CHECK_VERIFY_CODE:
		case CHECK_EMAIL_VERIFY_CODE:
	          // Both credential tags map to the single CRED key. When a reply carries both <cred>
	          // and <eCred>, the <cred> value is used.
	          result = new HashMap<String, Object>();
	          if (s.contains("<retCode>")) {
	              retCode = s.substring(s.indexOf("<retCode>") + "<retCode>".length(),s.indexOf("</retCode>"));
	              result.put(RET_CODE, retCode);
	          }
	          
	          if (s.contains("<cred>")) {
	              String cred = s.substring(s.indexOf("<cred>") + "<cred>".length(),s.indexOf("</cred>"));
	              result.put(CRED, cred);
	          } else if (s.contains("<eCred>")) {
	              String cred = s.substring(s.indexOf("<eCred>") + "<eCred>".length(),s.indexOf("</eCred>"));
	              result.put(CRED, cred);
	          }

	          // 解析数据
	          return result;
		// The XML is bound into a StrangerResult by the Simple XML Persister. Empty text, or any
		// parse exception, which is swallowed, gives null.
		case QUERY_COMCNFG:
            Log.debug(TAG, "data is get :"+s);
            
            StrangerResult rs2 = null;
            if (!StringUtil.isNullOrEmpty(s)) {
                try {
                    rs2 = new Persister().read(StrangerResult.class, s); 
                } catch (Exception e) {
                }
            }      
            return rs2;
        // Yields the parsed result code, or Integer -1 when the reply was empty or could not be
        // bound, so callers always get a number back.
        case SET_COMCNFG:
            Log.debug(TAG, "data is set :"+s);
            
            StrangerResult rs4 = null;
            if (!StringUtil.isNullOrEmpty(s)) {
                try {
                    rs4 = new Persister().read(StrangerResult.class, s); 
                } catch (Exception e) {
                }
            }
            
            if (null != rs4) {
                return rs4.getResultCode();
            } else {
                return Integer.valueOf(-1);
            }
        // No parsing is done: the raw reply, possibly null or empty, is returned as the result.
        case SET_CLIENT_APNS:
            if (!StringUtil.isNullOrEmpty(s)) {
                Log.info(TAG, "data is set APNS :"+s);
            } else {
                Log.info(TAG, "data is set APNS is null");
            }
            return s;
        // DEL_OLDPIC and any action not listed fall to the final null.
        case DEL_OLDPIC:
		default:
			break;
		}

		return null;
	}

    @Override
    public String getBody() {
        Log.debug(TAG, "-------->>>getBody()");
        // Values are cast to String by key, so callers must put Strings under these keys. Any
        // other type throws ClassCastException here. DEL_OLDPIC is the exception, because it
        // expects String[] values.
        Map<String, Object> sendParams = getSendData();
        String sendData = null;
        String xmlServiceInfo;
        switch (getAction()) {
        // The value stored under CRED is passed in the verifyCode position of
        // getRegisterParameterStr, which writes it as <cred> for phone sign-up and <eCred> for
        // email sign-up.
        case REGISTE_ACCOUNT:
        {
            String inviteCode = (String)sendParams.get(INVITE_CODE);
            String phoneNumber = (String)sendParams.get(PHONE_NUMBER);
            String cred = (String)sendParams.get(CRED);
            String password = (String)sendParams.get(PASSWORD);
            String nickName = (String)sendParams.get(NICKNAME);
            String email = (String)sendParams.get(EMAIL);
            sendData = getRegisterParameterStr(nickName, password, phoneNumber, cred, inviteCode, email);
        }
            break;
        case BIND_PHONE:
        {
            String phoneNumber = (String)sendParams.get(PHONE_NUMBER);
            String verifyCode = (String)sendParams.get(VERIFY_CODE);
            //00开头的国际号码换成+开头
            if (phoneNumber != null && phoneNumber.startsWith("00")) {
                phoneNumber = "+" + phoneNumber.substring(2);
                Log.debug(TAG, "getBody-------->phoneNumber = " + phoneNumber);
            }
            sendData = getBindPhoneParameterStr(phoneNumber, verifyCode);
        }
            break;
        case BIND_EMAIL:
        {
            String emailAdd = (String)sendParams.get(EMAIL);
            String nickName = (String)sendParams.get(NICKNAME);
            sendData = getBindEmailParameterStr(nickName, emailAdd);
        }
            break;
        case UNBIND:
        {
            String operType = (String)sendParams.get(OPER_TYPE);
            String verifyCode = (String)sendParams.get(VERIFY_CODE);
            sendData = getUnBindParameterStr(operType, verifyCode);
        }
            break;
        case GET_MSISDN_VERIFY_CODE:
        {
            String phoneNumber = (String)sendParams.get(PHONE_NUMBER);
            String operType = (String)sendParams.get(OPER_TYPE);
            sendData = getMSISDNVerifyCodeParameterStr(phoneNumber, operType);
        }
            break;
        case RESET_PASSWORD:
        {
            String userInfo = (String)sendParams.get(USER_INFO);
            String userType = (String)sendParams.get(USER_TYPE);
            String verifyCode = (String)sendParams.get(VERIFY_CODE);
            String newPassword = (String)sendParams.get(NEW_PASSWORD);
            sendData = getResetParamaterStr(userInfo, userType, verifyCode, newPassword);
        }
            break;
        case MODIFY_PASSWORD:
        {
            String password = (String)sendParams.get(PASSWORD);
            String newPassword = (String)sendParams.get(NEW_PASSWORD);
            sendData = getModifyparameter(password, newPassword);
        }
            break;
        // The profile fetch is a GET (see getRequestMethod), so it carries no body. Its only
        // parameter, the timestamp, goes into the URL in getUrl.
        case GET_MYPROFILE:
            sendData = null;
            break;
        case UPDATE_MYPROFILE:
        {
            ContactInfoModel contactInfo = (ContactInfoModel)sendParams.get("contactInfoModel");
            String friendPrivacy = (String)sendParams.get("FriendPrivacy");
            String privacy = (String)sendParams.get("Privacy");
            String autoConfirm = (String)sendParams.get("AutoConfirmFriend");
            String pcGetContactFlag = (String)sendParams.get("PCGetContactFlag");
            sendData = getUpdateMyProfileParamaterStr(contactInfo, friendPrivacy, privacy, autoConfirm, pcGetContactFlag);
            Log.debug(TAG, "sendData==" + sendData);
        }
            break;
        // The whole send map is serialized generically, so the keys chosen in getInviteUserLink
        // become the element names.
        case GET_INVITE_USER_LINK:
            sendData = StringUtil.generateXml(getSendData());
            break;
        // The IM and do-not-disturb actions all share one shape: an inner services document built
        // by a helper, wrapped with the "UserSysId" value by getUndisturbAndIMParamsStr.
        case GET_IM_TO_MANAGER:
        {
            String strSCCUserName = (String)sendParams.get("UserSysId");
            xmlServiceInfo = getOfflineMessageParameterStr();
            sendData = getUndisturbAndIMParamsStr(strSCCUserName, xmlServiceInfo);
        }
            break;
        case UPDATE_IM_TO_MANAGER:
        {
            Log.debug("IM_TO_MANAGER", "!!!!!");
            String pcReceivePolocy = (String)sendParams.get("PC_Receiving_Policy");
            String strSCCUserName = (String)sendParams.get("UserSysId");
            xmlServiceInfo = getUpdateOfflineMessageParameterStr(pcReceivePolocy);
            Log.debug("IM_TO_MANAGER", "xmlServiceInfo==" + xmlServiceInfo);
            sendData = getUndisturbAndIMParamsStr(strSCCUserName, xmlServiceInfo);
            Log.debug("IM_TO_MANAGER", "sendData==" + sendData);
        }
            break;
        case GET_UNDISTURB:
        {
            String strSCCUserName = (String)sendParams.get("UserSysId");
            xmlServiceInfo = getQueryUndisturbRulesParamStr();
            sendData = getUndisturbAndIMParamsStr(strSCCUserName, xmlServiceInfo);
        }
            break;
        case MODIFY_UNDISTURB:
        {
            String strSCCUserName = (String)sendParams.get("UserSysId");
            String statusStr = (String)sendParams.get("UndisturbPolicyStatus");
            String timesLotsStr = (String)sendParams.get("UndisturbPolicyTime");
            String idStr = (String)sendParams.get("UndisturbPolicyID");
            xmlServiceInfo = getUndisturbModifyRulesParameterStr(idStr, timesLotsStr, statusStr);
            sendData = getUndisturbAndIMParamsStr(strSCCUserName, xmlServiceInfo);
        }
            break;
        case CHECK_MOBILE_BIND:
        {
            String phoneNumber = (String)sendParams.get(PHONE_NUMBER);
            sendData = getCheckMobileBind(phoneNumber);
        }
            break;
        case ADD_UNDISTURB:
        {
            String strSCCUserName = (String)sendParams.get("UserSysId");
            String statusStr = (String)sendParams.get("UndisturbPolicyStatus");
            String timesLotsStr = (String)sendParams.get("UndisturbPolicyTime");
            xmlServiceInfo = getUndisturbAddRulesParameterStr(timesLotsStr, statusStr);
            sendData = getUndisturbAndIMParamsStr(strSCCUserName, xmlServiceInfo);
        }
            break;
        // Sends only the account, with an XML declaration. SET_BROADCAST below builds the same
        // root without the declaration.
        case GET_BROADCAST:
        {
            String strSCCUserName = (String)sendParams.get(ACCOUNT);
            StringBuffer body = new StringBuffer();
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            body.append("<root>");
            body.append("<account>").append(strSCCUserName).append("</account>");
            body.append("</root>");
            sendData = body.toString();
        }
            break;
        case SET_BROADCAST:
        {
            String strSCCUserName = (String)sendParams.get(ACCOUNT);
            StringBuffer body = new StringBuffer();
            body.append("<root>");
            body.append("<account>").append(strSCCUserName).append("</account>");
            body.append("</root>");
            sendData = body.toString();
        }
            break;
        case GET_TOGETHER_SEND_SM_ABILITY:
        {
            String primaryMobile = (String)sendParams.get("primaryMobile");
            sendData = getTogetherSENDSmAbilityParameterStr(primaryMobile);
        }
            break;
        case CHECK_EMAIL_BIND:
        {
            String email = (String)sendParams.get(EMAIL);
            sendData = getCheckEmailBind(email);
        }
            break;
        case CHECK_VERIFY_CODE:
        {
            String phoneNumber = (String)sendParams.get(PHONE_NUMBER);
            String verifyCode = (String)sendParams.get(VERIFY_CODE);
            sendData = getCheckVerifyCode(phoneNumber, verifyCode);
        }
            break;
        case DEL_OLDPIC:
        {
            String[] catalogIDs = (String[])sendParams.get(OLDPIC_CATALOGIDS);
            String[] contentIDs = (String[])sendParams.get(OLDPIC_CONTENTIDS);
            sendData = getDeletePicContent(catalogIDs, contentIDs);
        }
            break;
        case GET_EMAIL_VERIFY_CODE:
        {
            String email = (String)sendParams.get(EMAIL);
            String operType = (String)sendParams.get(OPER_TYPE);
            sendData = getEmailVerifyCodeParameterStr(email, operType);
        }
            break;
        case CHECK_EMAIL_VERIFY_CODE:
        {
            String email = (String)sendParams.get(EMAIL);
            String verifyCode = (String)sendParams.get(VERIFY_CODE);
            sendData = getCheckEmailVerifyCodeParameterStr(email, verifyCode);
        }
            break;
        case PHONE_INVITE_USER:
        {
            String phoneNumber = (String)sendParams.get(PHONE_NUMBER);
            String displayName = (String)sendParams.get(INVITE_DISPLAYNAME);
            sendData = getPhoneInviteUser(phoneNumber, displayName);
        }
            break;
        // Only settings the caller supplied as non-empty are included. When all three are empty
        // the map is empty and setComcnfgRequest returns "". A HashMap is used, so the order of
        // <setting> elements is not fixed.
        case SET_COMCNFG:
        {
            Map<String, String> map = new HashMap<String, String>();
            String autoConfirmValue = (String)sendParams.get(AUTO_CONFIM);
            String rejectFeedValue = (String)sendParams.get(REGICT_FEED);
            String acceptStrangerIMValue = (String)sendParams.get(ACCETP_STRANGER_IM);
            if (!StringUtil.isNullOrEmpty(autoConfirmValue)) {
                map.put(AUTO_CONFIM, autoConfirmValue);
            }
            if (!StringUtil.isNullOrEmpty(rejectFeedValue)) {
                map.put(REGICT_FEED, rejectFeedValue);
            }
            if (!StringUtil.isNullOrEmpty(acceptStrangerIMValue)) {
                map.put(ACCETP_STRANGER_IM, acceptStrangerIMValue);
            }
            sendData = setComcnfgRequest(map);
            Log.info(TAG, "sendData is SET_COMCNFG :" + sendData);
        }
            break;
        // The query always asks for the same three setting names, in this fixed order.
        case QUERY_COMCNFG:
        {
            String[] names = new String[3];
            names[0] = AUTO_CONFIM;
            names[1] = REGICT_FEED;
            names[2] = ACCETP_STRANGER_IM;
            sendData = getComcnfgRequest(names);
            Log.info(TAG, "sendData is QUERY_COMCNFG :" + sendData);
        }
            break;
        case SET_CLIENT_APNS:
            sendData = getSetClientAPNSRequest();
            Log.info(TAG, "sendData is setClientAPNS :" + sendData);
            break;
        // The whole send map is handed over, and getTrafficXml reads its own keys from it.
        case UPLOADING_TRAFFIC:
            sendData = getTrafficXml(sendParams);
            Log.info(TAG, "sendData is setClientAPNS :" + sendData);
            break;
        // Actions without a case here, such as GET_ACHIEVE_APP, get a null body.
        default:
            break;
        }
        return sendData;
    }

    /**
     * The inner services document travels as text inside CDATA, so its own declaration and tags
     * are not parsed as part of the outer <root>. Neither argument is escaped.
     */
    public String getUndisturbAndIMParamsStr(String strSCCUserName, String xmlServiceInfo) {
        StringBuffer body = new StringBuffer();
        body.append("<root>");
        body.append("<strSCCUserName>").append(strSCCUserName).append("</strSCCUserName>");
        body.append("<xmlServiceInfo><![CDATA[").append(xmlServiceInfo).append("]]></xmlServiceInfo>");
        body.append("</root>");
        
        return body.toString();
    }
    
    /**
     * A query with an empty filter_rule property. handleData's GET_UNDISTURB case reads the rule
     * id, timeslots, status and update time from the reply.
     */
    public String getQueryUndisturbRulesParamStr(){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100006</svcId>");
		body.append("<action>query</action>");
		body.append("<property name=\"filter_rule\">");
		body.append("</property>");
		body.append("</serviceItem>");
    	body.append("</services>");
    	
    	return body.toString();
    }
    
    /**
     * Creates a rule with fixed rule_type, effectivemode and filteraction values. Only timeslots
     * and status vary. Both are concatenated as given, so a null argument appears as the text
     * "null".
     */
    public String getUndisturbAddRulesParameterStr(String timesLots , String status){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100006</svcId>");
		body.append("<action>add</action>");
		body.append("<property name=\"filter_rule\">");
		body.append("<rule_type>rejectall</rule_type>");
		body.append("<effectivemode>1</effectivemode>");
		body.append("<timeslots>" + timesLots + "</timeslots>");
		body.append("<status>"+ status +"</status>");
		body.append("<filteraction>2</filteraction>");
		body.append("</property>");
		body.append("</serviceItem>");
		
    	body.append("</services>");
    	
    	return body.toString();
    }
    
    /**
     * Removes the rule whose id is placed in the property's id attribute. The property itself
     * carries no fields.
     */
    public String getUndisturbDeleteRulesParameterStr(String id){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100006</svcId>");
		body.append("<action>delete</action>");
		body.append("<property name=\"filter_rule\" id=\"" + id +"\">");
		body.append("</property>");
		body.append("</serviceItem>");
		
    	body.append("</services>");
    	
    	return body.toString();
    }
    
    /**
     * Same fields as the add request minus rule_type, aimed at an existing rule by id. The id is
     * the one handleData stores under "UndisturbPolicyID".
     */
    public String getUndisturbModifyRulesParameterStr(String id, String timesLots, String status){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100006</svcId>");
		body.append("<action>modify</action>");
		body.append("<property name=\"filter_rule\" id=\"" + id +"\">");
		body.append("<effectivemode>1</effectivemode>");
		body.append("<timeslots>" + timesLots + "</timeslots>");
		body.append("<status>"+ status +"</status>");
		body.append("<filteraction>2</filteraction>");
		body.append("</property>");
		body.append("</serviceItem>");
		
    	body.append("</services>");
    	
    	return body.toString();
    }
    
    /**
     * Changes only the status of rule id. The output matches getUndisturbStartRulesParameterStr
     * for the same arguments, so the status value passed in is what separates stopping from
     * starting.
     */
    public String getUndisturbDiscontinueRulesParameterStr(String id, String status){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100006</svcId>");
		body.append("<action>modify</action>");
		body.append("<property name=\"filter_rule\" id=\"" + id +"\">");
		body.append("<status>"+ status +"</status>");
		body.append("</property>");
		body.append("</serviceItem>");
    	body.append("</services>");
    	
    	return body.toString();
    }
    
    /**
     * Same modify-status request as the discontinue builder; the caller's status value decides the
     * effect.
     */
    public String getUndisturbStartRulesParameterStr(String id, String status){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100006</svcId>");
		body.append("<action>modify</action>");
		body.append("<property name=\"filter_rule\" id=\"" + id +"\">");
		body.append("<status>"+ status +"</status>");
    	body.append("</property>");
    	body.append("</serviceItem>");
    	body.append("</services>");
    	
    	return body.toString();
    }
    
    /**
     * Writes the new receiving policy under the "policies" property. The reply is read by the
     * UPDATE_IM_TO_MANAGER case of handleData.
     */
    public String getUpdateOfflineMessageParameterStr(String pcReceivePolocy){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100005</svcId>");
		body.append("<action>modify</action>");
		body.append("<property name=\"policies\">");
		body.append("<pc_receiving_policy>" + pcReceivePolocy + "</pc_receiving_policy>");
		body.append("</property>");
		body.append("</serviceItem>");
		
		body.append("</services>");
		
    	return body.toString();
    }
    
    /**
     * Queries the "policies" property. handleData's GET_IM_TO_MANAGER case extracts
     * <pc_receiving_policy> from the reply and saves it.
     */
    public String getOfflineMessageParameterStr(){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<services>");
    	body.append("<serviceItem>");
    	body.append("<svcId>100005</svcId>");
		body.append("<action>query</action>");
		body.append("<property name=\"policies\">");
		body.append("</property>");
		body.append("</serviceItem>");
		
		body.append("</services>");
		
    	return body.toString();
    }
    
    /**
     * 注册账号的请求体
     * @param nickName  
     * @param passWord
     * @param phoneNum 手机号码
     * @param verifyCode  服务端校验验证码后返回的cred
     * @param invateCode
     * @param email 邮箱
     * @return
     */
    public String getRegisterParameterStr(String nickName, String passWord, String phoneNum, String verifyCode, String invateCode, String email){
        // The display name goes inside CDATA after escapeCdata, and other values through
        // escapeXml. The password is never sent as typed: it is replaced by
        // DecodeUtil.sha256Encode's result. Phone and email sections are each added only when
        // their value is non-empty, and both reuse verifyCode, so supplying both sends the same
        // credential as <cred> and <eCred>.
        StringBuffer body = new StringBuffer();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<root>");
        body.append("<displayName><![CDATA[" + escapeCdata(nickName) + "]]></displayName>");
        body.append("<passwd>" + DecodeUtil.sha256Encode(passWord) + "</passwd>");
        if(!StringUtil.isNullOrEmpty(invateCode)){
            body.append("<inviteCode>" + escapeXml(invateCode) + "</inviteCode>");    
        }
        if (!StringUtil.isNullOrEmpty(phoneNum)) {
            body.append("<MSISDN>" + escapeXml(phoneNum) + "</MSISDN>");
            body.append("<cred>" + escapeXml(verifyCode) + "</cred>");
        }
        if (!StringUtil.isNullOrEmpty(email)) {
        	body.append("<email>" + escapeXml(email) + "</email>");
        	body.append("<eCred>" + escapeXml(verifyCode) + "</eCred>");
        }
        body.append("</root>");
        
        return body.toString();
    	
    }
    /**
     * 服务器将校验码发送给用户的手机，用户输入校验码再次发往服务器
     * @param phoneNum  手机号码
     * @param verifyCode  验证码
     * @return
     */
    public String getBindPhoneParameterStr(String phoneNum, String verifyCode){
    	// Targets the logged-in account from Config. That account string is appended as it is,
    	// while the number and code are escaped.
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<account>" + Config.getInstance().getUserAccount() + "</account>");
    	body.append("<MSISDN>" + escapeXml(phoneNum) + "</MSISDN>");
    	body.append("<verificationCode>" + escapeXml(verifyCode) + "</verificationCode>");
    	body.append("</root>");
    	return body.toString();
    	
    }
    
    /**
     * Body for the sending-ability query: the given mobile number, escaped.
     */
    public String getTogetherSENDSmAbilityParameterStr(String primaryMobile) {
        StringBuffer body = new StringBuffer();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<root>");
        body.append("<mobile>").append(escapeXml(primaryMobile)).append("</mobile>");
        body.append("</root>");
        
        return body.toString();
        
    }
    
    /**
     * Asks whether the escaped number is already bound. handleData returns the retCode in a map.
     */
    public String getCheckMobileBind(String phoneNumber){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<MSISDN>" + escapeXml(phoneNumber) + "</MSISDN>");
    	body.append("</root>");
    	
    	return body.toString();
    }
    
    /**
     * Email counterpart of getCheckMobileBind.
     */
    public String getCheckEmailBind(String email){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<email>" + escapeXml(email) + "</email>");
    	body.append("</root>");
    	
    	return body.toString();
    }
    
    /**
     * 服务器将绑定邮箱的链接以邮件的形式发送给用户的邮箱地址
     * @param displayName 显示名称
     * @param emailAddress 邮箱地址
     * @return
     */
    public String getBindEmailParameterStr(String displayName, String emailAddress){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<account>" + Config.getInstance().getUserAccount() + "</account>");
    	// With no display name, the account itself is sent as the display name, the same fallback
    	// getPhoneInviteUser uses.
    	if(displayName != null){
    		body.append("<displayName>" + escapeXml(displayName) + "</displayName>");    	}
    	else{
    		body.append("<displayName>" + Config.getInstance().getUserAccount() + "</displayName>");
    	}
    	body.append("<emailAddr>" + escapeXml(emailAddress) + "</emailAddr>");
    	body.append("</root>");
    	return body.toString();
    }
    /**
     * 解除绑定
     * @param oper_type 操作类型
     * @param verifyCode  验证码
     * @return
     */
    public String getUnBindParameterStr(String oper_type, String  verifyCode){
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<account>" + Config.getInstance().getUserAccount() + "</account>");
    	body.append("<operType>" + escapeXml(oper_type) + "</operType>");
    	// The verification element is skipped only for null. An empty string still produces an
    	// empty <verificationCode/> content.
    	if(verifyCode != null){
    		body.append("<verificationCode>" + escapeXml(verifyCode) + "</verificationCode>");
    	}
    	
    	body.append("</root>");
    	
    	return body.toString();
    }
    /**
     * 拉去验证码
     * @param phoneNum 手机号码
     * @param oper_type 操作类型
     * @return
     */
    public String getMSISDNVerifyCodeParameterStr(String  phoneNum, String oper_type){
    	
    	// Body for requesting an SMS code. operType is sent as given and tells the server what the
    	// code is for.
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<MSISDN>" + escapeXml(phoneNum) + "</MSISDN>");
    	body.append("<operType>" + escapeXml(oper_type) + "</operType>");
    	body.append("</root>");
    	
    	return body.toString();
    }
    
    /**
     * 上传校验码
     * @param phoneNumber
     * @param verifyCode
     * @return
     */
    public String getCheckVerifyCode(String phoneNumber, String verifyCode){
        StringBuffer body = new StringBuffer();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<root>");
        // The literal "+86" is put in front of whatever number is passed, so callers pass the
        // number without that prefix. For example, "13800000000" is sent as "+8613800000000".
        body.append("<MSISDN>+86" + escapeXml(phoneNumber) + "</MSISDN>");
        body.append("<verificationCode>" + escapeXml(verifyCode) + "</verificationCode>");
        body.append("</root>");
        
        return body.toString();
    }
    
    /**
     * 获取邮箱验证码的请求体
     * @param email
     * @param oper_type
     * @return
     */
    public String getEmailVerifyCodeParameterStr(String  email , String oper_type){
        
        // Email counterpart of the SMS code request, with the same operType field.
        StringBuffer body = new StringBuffer();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<root>");
        body.append("<email>" + escapeXml(email) + "</email>");
        body.append("<operType>" + escapeXml(oper_type) + "</operType>");
        body.append("</root>");
        
        return body.toString();
    }
    
    /**
     * 检查邮箱验证码是否正确
     * @param email
     * @param verifyCode
     * @return
     */
    public String getCheckEmailVerifyCodeParameterStr(String email, String verifyCode){
        // The email code travels in <eVerificationCode>. handleData reads the resulting credential
        // from <eCred> or <cred>.
        StringBuffer body = new StringBuffer();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        body.append("<root>");
        body.append("<email>" + escapeXml(email) + "</email>");
        body.append("<eVerificationCode>" + escapeXml(verifyCode) + "</eVerificationCode>");
        body.append("</root>");
        
        return body.toString();
    }
    /**
     * 密码的修改
     * @param oldPass
     * @param newPass
     * @return
     */
    public String getModifyparameter(String  oldPass,String newPass){
    	
    	// Both the old and new passwords are sent as DecodeUtil.sha256Encode results, matching how
    	// registration and reset send passwords.
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<account>" + Config.getInstance().getUserAccount() + "</account>");
    	body.append("<oldPasswd>" + DecodeUtil.sha256Encode(oldPass) + "</oldPasswd>");
    	body.append("<newPasswd>" + DecodeUtil.sha256Encode(newPass) + "</newPasswd>");
    	body.append("</root>");
    	
    	return body.toString();
    }
    /**
     * 密码重置
     * @param phoneNum 手机号码
     * @param user_type 用户类型
     * @param verifyCode 验证码
     * @param password 重置密码
     * @return
     */
    public String getResetParamaterStr(String phoneNum, String user_type, String verifyCode, String password){
    	
    	// The code and new password are each optional and left out when empty, so the same builder
    	// serves requests with or without them. The password, when present, is sent hashed.
    	StringBuffer body = new StringBuffer();
    	body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	body.append("<root>");
    	body.append("<user>" + escapeXml(phoneNum) + "</user>");
    	body.append("<userType>" + escapeXml(user_type) + "</userType>");
    	if(!StringUtil.isNullOrEmpty(verifyCode)) {
    		body.append("<verificationCode >" + escapeXml(verifyCode) + "</verificationCode>");
    	}
    	if(!StringUtil.isNullOrEmpty(password)){
    		body.append("<newPasswd>" + DecodeUtil.sha256Encode(password) + "</newPasswd>");
    	}
    	body.append("</root>");
    	
    	return body.toString();
    }
    
    /**
     * Entity-escapes text for element content through TextUtils.htmlEncode, so "a&b" becomes
     * "a&amp;b". Null stays null, and string concatenation then writes it as "null".
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    /**
     * Splits every "]]>" across two CDATA sections so the text cannot end its section early. For
     * example, "x]]>y" becomes "x]]]]><![CDATA[>y", which a parser reads back as "x]]>y".
     */
    private static String escapeCdata(String value) {
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }
    
    private Object parseJSONResult(Map<String, Object> result, JSONObject jsonObj) {
            Log.debug(TAG, "parseJSONResult: " + jsonObj.toString());
            
            Object returnObj = null;
    
            switch (getAction()) {
            case GET_MYPROFILE:
            {
                // The ContactInfoModel is the return value, and only when PrivateProfile is
                // present; without it the result is null even though the privacy settings below
                // are still saved. The map that parsePrivateProfileObj returns is stored only in
                // the local variable and never reaches the caller.
                String friendSysId = mUserSysId;
                String friendUserId = Config.getInstance().getUserAccount();
                
                if (jsonObj.has("PrivateProfile")) {
                    ContactInfoModel myProfile = new ContactInfoModel();
                    returnObj = myProfile;

                    myProfile.setFriendSysId(friendSysId);
                    myProfile.setFriendUserId(friendUserId);

                    JSONObject privateProfileObj = JSONUtil.getJSONObject(jsonObj,
                            "PrivateProfile");

                    result = parsePrivateProfileObj(result, myProfile, privateProfileObj);
                }

                // Each privacy flag found in the reply is mirrored into the config store by
                // addConfig under the same name as its JSON key.
                if (jsonObj.has("FriendPrivacy")) {
                    String friendPrivacy = JSONUtil.getString(jsonObj, "FriendPrivacy");

                    addConfig(mUserSysId, "FriendPrivacy", friendPrivacy);
                }

                if (jsonObj.has("Privacy")) {
                    String privacy = JSONUtil.getString(jsonObj, "Privacy");
                    addConfig(mUserSysId, "Privacy", privacy);
                }

                if (jsonObj.has("AutoConfirmFriend")) {
                    String autoConfirmFriend = JSONUtil.getString(jsonObj, "AutoConfirmFriend");
                    addConfig(mUserSysId, "AutoConfirmFriend", autoConfirmFriend);

                }

                if (jsonObj.has("PCGetContactFlag")) {
                    String pcGetContactFlagStr = JSONUtil.getString(jsonObj,
                            "PCGetContactFlag");

                    addConfig(mUserSysId, "PCGetContactFlag", pcGetContactFlagStr);
                }

            }
                break;
            case UPDATE_MYPROFILE:
            {
                // Works from what was sent, not from the reply: the profile and flags come from
                // getSendData(). The server contributes only PhotoURL and LastUpdate.
                Map<String, Object> requestMap = getSendData();
    
                ContentValues userConfigValue = new ContentValues();
                ContentValues contactInforValue = new ContentValues();
                ContentValues faceThumbnailValue = new ContentValues();
                
                ContactInfoModel myProfile = (ContactInfoModel)requestMap.get(UPDATE_MYPROFILE);
                String privacy = (String)requestMap.get("Privacy");
                String friendPrivacy = (String)requestMap.get("FriendPrivacy");
                String autoConfirmFriend = (String)requestMap.get("AutoConfirmFriend");
                String lastUpdate = null;
                
                if (jsonObj.has("PhotoURL")) {
                    String photoUrl = JSONUtil.getString(jsonObj, "PhotoURL");
                    faceThumbnailValue.put("faceUrl",photoUrl);
                }
    
                if (jsonObj.has("LastUpdate")) {
                    lastUpdate = JSONUtil.getString(jsonObj, "LastUpdate");
                    contactInforValue.put("lastUpdate", lastUpdate);
                }
                Uri contactUri = URIField.CONTACTINFO_URI;
                Uri faceUri = URIField.FACETHUMBNAIL_URI;
                Uri configUri = URIField.USERCONFIG_URI;
                final Context context = WoYouApp.getContext();
                ContentResolver contentResolver = context.getContentResolver();
                
                // Exactly one of the two branches runs for a non-null profile. Without face bytes,
                // the contact row gets the new lastUpdate; with them, the face thumbnail table is
                // written instead.
                if (myProfile != null && myProfile.getFaceBytes() == null) {
                     //更新数据库
                     contentResolver.update(contactUri, contactInforValue, "userSysId=?", new String[]{mUserSysId});
                }
                
                if (myProfile != null && myProfile.getFaceBytes() != null){ 
                    faceThumbnailValue.put("faceBytes", myProfile.getFaceBytes());
                    
                    
                    Cursor faceCursor = contentResolver.query(faceUri, null,"faceId=?",new String[]{mUserSysId}, null);
                    // The thumbnail row is keyed by faceId equal to mUserSysId. It is updated when
                    // a row exists and inserted with faceCount 1 otherwise.
                    if (faceCursor != null&&faceCursor.moveToFirst()){
                        faceCursor.close();
                        faceThumbnailValue.put("faceId",mUserSysId);
                        contentResolver.update(faceUri, faceThumbnailValue, "faceId=?",new String[]{mUserSysId});    
                    }else{
                        faceThumbnailValue.put("faceCount",1);
                        contentResolver.insert(faceUri,faceThumbnailValue);
                    }
                }
                
                // Each non-empty flag is upserted into the config provider keyed by userSysId and
                // key. A count above zero means update; anything else inserts the row with
                // userSysId added.
                if (!StringUtil.isNullOrEmpty(privacy)){
                    userConfigValue.put("key", "Privacy");
                    userConfigValue.put("value", privacy);
                    Cursor cursor = contentResolver.query(configUri, null, "userSysId=? AND key=?", new String[]{mUserSysId,"Privacy"}, null);
                    if (cursor != null && cursor.getCount() > 0){
                        cursor.close();
                        contentResolver.update(configUri,userConfigValue,"userSysId=? AND key=?",new String[]{mUserSysId,"Privacy"});
                    }else{
                        userConfigValue.put("userSysId",mUserSysId);
                        contentResolver.insert(configUri, userConfigValue);
                    }
                }
                if (!StringUtil.isNullOrEmpty(friendPrivacy)){
                    userConfigValue.put("key", "FriendPrivacy");
                    userConfigValue.put("value", friendPrivacy);
                    Cursor cursor = contentResolver.query(configUri, null, "userSysId=? AND key=?", new String[]{mUserSysId,"FriendPrivacy"}, null);
                    if (cursor != null && cursor.getCount() > 0){
                        cursor.close();
                        contentResolver.update(configUri,userConfigValue,"userSysId=? AND key=?",new String[]{mUserSysId,"FriendPrivacy"});
                    }else{
                        userConfigValue.put("userSysId",mUserSysId);
                        contentResolver.insert(configUri, userConfigValue);
                    }
                }
                if (!StringUtil.isNullOrEmpty(autoConfirmFriend)){
                    userConfigValue.put("key", "AutoConfirmFriend");
                    userConfigValue.put("value", autoConfirmFriend);
                    Cursor cursor = contentResolver.query(configUri, null, "userSysId=? AND key=?", new String[]{mUserSysId,"AutoConfirmFriend"}, null);
                    if (cursor != null && cursor.getCount() > 0){
                        cursor.close();
                        contentResolver.update(configUri,userConfigValue,"userSysId=? AND key=?",new String[]{mUserSysId,"AutoConfirmFriend"});
                    }else{
                        userConfigValue.put("userSysId",mUserSysId);
                        contentResolver.insert(configUri, userConfigValue);
                    }
                }
                // Returns the server's LastUpdate string, or null when the reply had none.
                returnObj = lastUpdate;
                
                } 
                break;
                
                
            }
            return returnObj;
        }
    
        /**
         * The JSON may carry a version under "V", which is stored as "SysAppInfoVersion"; getUrl
         * sends it back on the next GET_ACHIEVE_APP. The method always returns null, and its
         * output is the rows it writes.
         */
        private ArrayList<SysAppInfoModel> parseAppJSONResult(JSONObject jsonObj){
            Log.debug(TAG, "parseAppJSONResult----->enter");
            switch (getAction()) {
            case GET_ACHIEVE_APP:
                JSONArray appListObjt = JSONUtil.getJSONArray(jsonObj,"AppInfos");
                // The stored app rows of types 1, 3 and 2 are deleted before inserting, so the
                // reply replaces the list. When AppInfos is missing, nothing is deleted and the
                // old rows remain.
                if (null != appListObjt) {
                    //先清空旧的系统应用记录
                    sysAppInfoAdapter.deleteAll(mUserSysId, 1);
                	sysAppInfoAdapter.deleteAll(mUserSysId, 3);
                    sysAppInfoAdapter.deleteAll(mUserSysId, 2);
              
                    int listSize = appListObjt.length();
                    Log.debug(TAG, "AppListObj length is : " + listSize);
                    
                    for (int i = 0; i < listSize; i++) {
                        
                        JSONObject appObjt = JSONUtil.getJSONObject(appListObjt, i);
                        if (null != appObjt) {
                            SysAppInfoModel sysAppModel = new SysAppInfoModel();
                            
                            sysAppModel.setAppId(JSONUtil.getString(appObjt, "ID"));
                            sysAppModel.setName(JSONUtil.getString(appObjt, "Name"));
                            // Type must be an integer string. Any other value makes
                            // Integer.parseInt throw NumberFormatException out of this method,
                            // partway through the list.
                            sysAppModel.setType(Integer.parseInt(JSONUtil.getString(appObjt, "Type")));
                            sysAppModel.setDesc(JSONUtil.getString(appObjt, "Desc"));
                            sysAppModel.setIconUrl(JSONUtil.getString(appObjt, "Icon"));
                            sysAppModel.setAppUrl(JSONUtil.getString(appObjt, "App"));
                            sysAppModel.setUpdateTime(JSONUtil.getString(appObjt, "Update"));
                            sysAppModel.setSso(JSONUtil.getString(appObjt, "SSO"));
                            addApp(sysAppModel);
                            
                            //顺便把icon的url存入数据库
                            addAppIconUrlToDB(JSONUtil.getString(appObjt,"ID"), JSONUtil.getString(appObjt,"Icon"));
                        }
                    }
                    
                } else {
                    Log.error("GET_ACHIEVE_APP", "AppListObj is null");
                }
                // Stored only when non-empty. getUrl then sends it as the V parameter, and without
                // it getUrl uses its fixed default.
                String version = JSONUtil.getString(jsonObj, "V");
                if (!StringUtil.isNullOrEmpty(version)) {
                    addConfig(mUserSysId, "SysAppInfoVersion", version);
                }
                break;
            default:
                break;
            }
            return null;
        }
        
        /***
         * 用于更新通信录数据库的表格(ContactInfo)
         * 
         * @param result
         * @param myProfile
         * @param privateProfileObj
         * @return
         */
        private Map<String, Object> parsePrivateProfileObj(
                Map<String, Object> result, ContactInfoModel myProfile,
                JSONObject privateProfileObj) {
            // With a null model or object, it returns null and touches neither the model nor the
            // contact store.
            if (myProfile == null || privateProfileObj == null) {
                result = null;
                return result;
            }
    
            myProfile.setBirthday(JSONUtil.getString(privateProfileObj, "Birthday"));
            
            myProfile.setGender(JSONUtil.getInt(privateProfileObj, "Gender"));

            int marriageStatus = JSONUtil.getInt(privateProfileObj, "MarriageStatus");
            myProfile.setMarriageStatus(marriageStatus);
    
            JSONObject addressObj = JSONUtil.getJSONObject(privateProfileObj, "Address");
            if (addressObj != null) {

                myProfile.setCountry(JSONUtil.getString(addressObj, "Country"));
                myProfile.setProvince(JSONUtil.getString(addressObj, "Province"));
                myProfile.setCity(JSONUtil.getString(addressObj, "City"));
                myProfile.setStreet(JSONUtil.getString(addressObj, "Street"));
                myProfile.setPostalCode(JSONUtil.getString(addressObj, "Postalcode"));
                myProfile.setBuilding(JSONUtil.getString(addressObj, "Building"));
                myProfile.setAddress(JSONUtil.getString(addressObj, "AddressLine1"));
                
            }
			myProfile.setPrimaryMobile(JSONUtil.getString(privateProfileObj, "PrimaryMobile"));
			myProfile.setPrimaryEmail(JSONUtil.getString(privateProfileObj, "Email"));
			
            JSONArray extPropertyArray = JSONUtil.getJSONArray(privateProfileObj, "ExtProperties");
            if (extPropertyArray != null) {
                JSONObject extPropertyObj;
                String name;
                // Walks the array from the end, so when the same name appears twice the
                // lower-index entry is applied last and wins. For example, X-ToBeBindEmail at
                // index 0 and 1 leaves index 0's Value.
                for (int i=extPropertyArray.length()-1; i>=0; i--) {
                    extPropertyObj = JSONUtil.getJSONObject(extPropertyArray, i);
                    if (extPropertyObj != null) {
                        name = JSONUtil.getString(extPropertyObj, "Name");
                        if ("X-ToBeBindPrimaryMobile".equals(name)) {
                            myProfile.setToBeBindPrimaryMobile(JSONUtil.getString(extPropertyObj, "Value"));
                        } else if ("X-ToBeBindEmail".equals(name)) {
                            myProfile.setToBeBindPrimaryEmail(JSONUtil.getString(extPropertyObj, "Value"));
                        }
                    }
                }
            }
            
            JSONArray workInfoArray = JSONUtil.getJSONArray(privateProfileObj, "WorkInfo");
            if (workInfoArray != null) {
                // Only the first WorkInfo and SchoolInfo entries are read, matching
                // switchToPrivateProfileObj, which writes at most one entry of each.
                JSONObject workInfoObj = JSONUtil.getJSONObject(workInfoArray, 0);
                if (workInfoObj != null) {
                    myProfile.setCompany(JSONUtil.getString(workInfoObj, "Company"));
                    myProfile.setDeparment(JSONUtil.getString(workInfoObj, "Department"));
                    myProfile.setTitle(JSONUtil.getString(workInfoObj, "Title"));
                }
            }

            JSONArray schoolArray = JSONUtil.getJSONArray(privateProfileObj, "SchoolInfo");
            if (schoolArray != null) {
                JSONObject schoolObj = JSONUtil.getJSONObject(schoolArray, 0);
                if (schoolObj != null) {
                    myProfile.setSchool(JSONUtil.getString(schoolObj, "School"));
                    myProfile.setCourse(JSONUtil.getString(schoolObj, "Course"));
                    myProfile.setBatch(JSONUtil.getString(schoolObj, "Batch"));
                }
            }

			myProfile.setSignature(JSONUtil.getString(privateProfileObj, "Notes"));
            
			myProfile.setAge(JSONUtil.getInt(privateProfileObj, "Age"));
			myProfile.setZodiac(JSONUtil.getInt(privateProfileObj, "Zodiac"));
			myProfile.setAstro(JSONUtil.getInt(privateProfileObj, "Astro"));
			myProfile.setBlood(JSONUtil.getInt(privateProfileObj, "Blood"));
    
            
			String lastUpdate = JSONUtil.getString(privateProfileObj, "LastUpdate");
			myProfile.setLastUpdate(lastUpdate);
            
            // A non-null DisplayName sets both the display name and the nickname. When it is
            // absent, both keep their earlier values.
            String nickName = JSONUtil.getString(privateProfileObj, "DisplayName");
            if (nickName != null) {
                myProfile.setDisplayName(nickName);
                myProfile.setNickName(nickName);
                
            }

			myProfile.setHobby(JSONUtil.getString(privateProfileObj, "Hobby"));
			myProfile.setLevel(JSONUtil.getInt(privateProfileObj, "Level"));
			myProfile.setDescription(JSONUtil.getString(privateProfileObj, "Introduction"));
            
			String photoUrl = JSONUtil.getString(privateProfileObj, "PhotoURL");
			// Inline PhotoData is Base64-decoded only when the URL is empty or accepted by
			// isSipCabFaceUrl. The URL itself is stored in every case, even when empty.
			if (StringUtil.isNullOrEmpty(photoUrl)||StringUtil.isSipCabFaceUrl(photoUrl)) {
			    String photoData = JSONUtil.getString(privateProfileObj, "PhotoData");
			    if (!StringUtil.isNullOrEmpty(photoData)) {
			        myProfile.setFaceBytes(Base64.decode(photoData));
			    }
			}
			
            myProfile.setFaceUrl(photoUrl);
            
            Log.debug(TAG, "我的头像： " + myProfile.getFaceUrl());
            
    
            // Upserts the current user's own contact row: insert when queryMyProfile finds
            // nothing, otherwise update the row keyed by the Config user id and mUserSysId.
            if (contactDbAdapter.queryMyProfile(Config.getInstance().getUserid()) == null) {
                contactDbAdapter.insertContactInfo(Config.getInstance()
                        .getUserid(), myProfile);
            } else {
                contactDbAdapter.updateByFriendSysId(Config.getInstance().getUserid(), mUserSysId, myProfile);
            }
            
            
            return result;
        }
    
        /**
         * Upserts one app row. The lookup key is the user, the app id and the type, so the same id
         * under two types gives two rows.
         */
        private void addApp(SysAppInfoModel sysAppInfo) {
            //已存在则更新，否则插入
            Cursor cursor = sysAppInfoAdapter.queryByAppIdWithCursor(mUserSysId, sysAppInfo.getAppId(),sysAppInfo.getType());
            if (null != cursor && cursor.getCount() > 0) {
                sysAppInfoAdapter.updateByAppId(mUserSysId, sysAppInfo.getAppId(), sysAppInfo);
            } else {
                sysAppInfoAdapter.insert(mUserSysId, sysAppInfo);
            }
            cursor.close();
    
        }
        private SysAppIconDbAdapter mSysAppIconDbAdapter;
        
        /**
         * Skips entries with no id or no URL. A new app gets a fresh icon row. When the URL
         * differs from the stored one, the stored bytes are cleared, so the saved image no longer
         * sits beside a URL it did not come from.
         */
        private void addAppIconUrlToDB(String appId, String iconUrl) {
            if (StringUtil.isNullOrEmpty(appId) || StringUtil.isNullOrEmpty(iconUrl)) {
                return;
            }
            
            SysAppIconModel dbIcon = mSysAppIconDbAdapter.queryByAppId(appId);
            
            if (dbIcon == null) {
                mSysAppIconDbAdapter.insert(new SysAppIconModel(appId, iconUrl));
            } else if (iconUrl != null && !iconUrl.equals(dbIcon.getFaceUrl())) {
                dbIcon.setFaceUrl(iconUrl);
                dbIcon.setFaceBytes(null);
                mSysAppIconDbAdapter.updateByAppId(appId, dbIcon);
            }
        }
        @Override
        public String getUrl() {
            // Actions without a case return "", never null.
            String url = "";
    
            Log.debug(TAG, "-------->>>getUrl()");
            switch (getAction()) {
            case REGISTE_ACCOUNT:
                url = Config.getInstance().getPortalurl()+ "userRegisterServlet";
                break;
            case BIND_PHONE:
                url = Config.getInstance().getPortalurl() + "bindMobileServlet";
                break;
            // 绑定邮箱
            case BIND_EMAIL:
                url = Config.getInstance().getPortalurl() + "getBindEmailLinkServlet";
                break;
            // 解绑
            case UNBIND:
                url = Config.getInstance().getPortalurl() + "unBindServlet";
                break;
            case CHECK_EMAIL_BIND:
                url = Config.getInstance().getPortalurl() + "checkBindEmailServlet";
                break;
            case CHECK_EMAIL_VERIFY_CODE:
                url = Config.getInstance().getPortalurl() + "checkEmailVerifyCodeServlet";
                break;
            // 获取验证码
            case GET_EMAIL_VERIFY_CODE:
                url = Config.getInstance().getPortalurl() + "getEmailVerifyCodeServlet";
                break;
            case CHECK_MOBILE_BIND:
                url = Config.getInstance().getPortalurl() + "checkBindMSISDNServlet";
                break;
            case CHECK_VERIFY_CODE:
                url = Config.getInstance().getPortalurl() + "checkMSISDNVerifyCodeServlet";
                break;
            // 重置密码
            case RESET_PASSWORD:
                url = Config.getInstance().getPortalurl() + "resetPasswdServlet";
                break;
            case MODIFY_PASSWORD:
                url = Config.getInstance().getPortalurl() + "modifyPasswordServlet";
                break;
            case GET_MYPROFILE:
                url = Config.getInstance().getCabSrvUrl() + "v1/profiles/me";
                // When TIME_STAMP holds a non-empty value it is sent as a query parameter. For
                // example, "123" gives ".../v1/profiles/me?Timestamp=123".
                if (getSendData() != null) {
                    String timeStamp = (String)getSendData().get(TIME_STAMP);
                    if (!StringUtil.isNullOrEmpty(timeStamp)) {
                        url += "?Timestamp=" + timeStamp;
                    }
                }
                
                break;
            case GET_MSISDN_VERIFY_CODE:
             // 获取验证码
                url = Config.getInstance().getPortalurl()
                        + "getMSISDNVerifyCodeServlet";
                break;
            case UPDATE_MYPROFILE:
            	url = Config.getInstance().getCabSrvUrl()+ "/v1/profiles/me";
                break;
            case GET_INVITE_USER_LINK:
                url = Config.getInstance().getPortalurl() +  "getInviteUserLinkServlet";
                break;
			case PHONE_INVITE_USER:
			    url = Config.getInstance().getPortalurl() +  "inviteUserServlet";
				break;
            case GET_BROADCAST:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/openIntf/IXMPPMgt/queryConfig";
                break;
            case SET_BROADCAST:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/openIntf/IXMPPMgt/setConfig";
                break;
            case SET_COMCNFG:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/openIntf/IXMPPMgt/setComCnfg";
                break;
            case QUERY_COMCNFG:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/openIntf/IXMPPMgt/queryComCnfg";
                break;
            // A slash is added only when the base URL lacks one, so bases with and without a
            // trailing slash both produce a single separator. UPLOADING_TRAFFIC below does the
            // same.
            case SET_CLIENT_APNS:
                url = Config.getInstance().getOseSrvUrl();
                if (!url.endsWith("/")) {
                    url += "/";
                }
                url += "richlifeApp/devapp/IMSGSetting";
                break;
            case GET_IM_TO_MANAGER:
            case GET_UNDISTURB:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/openIntf/IRichMsgMgt/queryUserServiceInfo";
            	break;
            case UPDATE_IM_TO_MANAGER:
            case ADD_UNDISTURB:
            case MODIFY_UNDISTURB:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/openIntf/IRichMsgMgt/notifyModUserServiceInfo";
                break;
            case GET_TOGETHER_SEND_SM_ABILITY:
                url = Config.getInstance().getPortalurl() + "QueryMobileServlet";
                break;
            case GET_ACHIEVE_APP:
            	Log.debug(TAG, "GET_ACHIEVE_APP---------------->>>getUrl() ");
                // The config adapter is fetched through the application context here rather than
                // the field, so this branch works for instances built without a Context. The
                // stored version becomes the V parameter, and the fixed default is used only when
                // none is stored.
                UserConfigModel achieveAppConfig = UserConfigDbAdapter.getInstance(WoYouApp.getContext()).queryByKey(mUserSysId, "SysAppInfoVersion");
                String versionS = null;
                if (null != achieveAppConfig) {
                	//版本号的值
                	versionS = achieveAppConfig.getValue();
                }
                if (StringUtil.isNullOrEmpty(versionS)) {
                	//系统应用的url
                    url = Config.getInstance().getCabSrvUrl() + "/v1/apps/sys/get/all?V=20010825121149&devtype=22001";
                    Log.debug(TAG, "获取系统应用的url = "+url);
                } else {
                    //系统应用的url
                    url = Config.getInstance().getCabSrvUrl() + "/v1/apps/sys/get/all?V=" + versionS + "&devtype=22001";
                    Log.debug(TAG, "获取系统应用的url = "+url);
                }
                
                break;
            case DEL_OLDPIC:
                url = Config.getInstance().getOseSrvUrl() + "/richlifeApp/devapp/IContent";
                break;
            case UPLOADING_TRAFFIC:
                url = Config.getInstance().getOseSrvUrl();
                if (!url.endsWith("/")) {
                    url += "/";
                }
                url += "richlifeApp/devapp/ILog";
                break;
            default:
                break;
            }
            return url;
        }
        
        /**
         * Builds the invite request: the caller's account, a display name (the account when
         * displayName is null), the escaped destination, and a fixed inviteType.
         */
        private String getPhoneInviteUser(String phoneNumber , String displayName){
            StringBuffer body = new StringBuffer();
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            body.append("<root>");
            body.append("<account>" + Config.getInstance().getUserAccount() +"</account>");
            if(displayName!= null){
                body.append("<displayName>" + escapeXml(displayName) + "</displayName>");
            }else{//如果邀请者没有 displayName 的话，拿邀请者的账户来代替
                body.append("<displayName>" + Config.getInstance().getUserAccount() + "</displayName>");
            }
            body.append("<destUser>" + escapeXml(phoneNumber) + "</destUser>");
            body.append("<inviteType>0</inviteType>");
            body.append("</root>");
            
            return body.toString();
        }
        
        /**
         * Returns "" for an empty map rather than a document without settings. Otherwise it writes
         * one <setting> per entry, in the map's iteration order, with names and values appended
         * unescaped.
         */
        private String setComcnfgRequest(Map<String,String> map){
            if (!map.isEmpty()) {
                StringBuilder setBuilder = new StringBuilder();
                setBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                setBuilder.append("<CommonSetting>");
                setBuilder.append("<account>");
                setBuilder.append(Config.getInstance().getUserAccount());
                setBuilder.append("</account>");
                Iterator<Map.Entry<String,String>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String cnfgValue = entry.getValue();
                    String cnfgName = entry.getKey();
                    setBuilder.append("<setting>");
                    setBuilder.append("<name>");
                    setBuilder.append(cnfgName);
                    setBuilder.append("</name>");
                    setBuilder.append("<value>");
                    setBuilder.append(cnfgValue);
                    setBuilder.append("</value>");
                    setBuilder.append("</setting>");
                }
                setBuilder.append("</CommonSetting>");
                return setBuilder.toString();
            }
            return "";
        }
        
        /**
         * Writes one <name> element per entry, in array order. QUERY_COMCNFG always passes its
         * three setting names.
         */
        private String getComcnfgRequest(String[] cnfgNames){
            StringBuffer body = new StringBuffer();
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            body.append("<QueryCommonSetting>");
            body.append("<account>");
            body.append(Config.getInstance().getUserAccount());
            body.append("</account>");
            int len = cnfgNames.length;
            for (int i = 0; i < len; i++) {
                body.append("<name>");
                body.append(cnfgNames[i]);
                body.append("</name>");
            }
            body.append("</QueryCommonSetting>");
            return body.toString();
        }
        
        
        /**
         * Every field except the user id is a fixed value, and deviceToken is always sent empty.
         */
        private String getSetClientAPNSRequest(){
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><setNotificationParam><userID>"
                    +Config.getInstance().getUserid()+"</userID><clientType>2</clientType><deviceToken></deviceToken><notifySwitch>0</notifySwitch><timeForNotify>48</timeForNotify></setNotificationParam >";
        }
        
        /**
         * Each value is looked up from the map under its key and appended as given, so a missing
         * key appears as "null". The fields sit inside CDATA, so the server receives them as one
         * text item, with length taken from the map.
         */
        private String getTrafficXml(Map<String,Object> map) {
            String userLogLength = (String)map.get(TRAFFIC_LENGTH);
            String key = (String)map.get(KEY);
            String oprStartTime = (String)map.get(OPRSTARTTIME);
            String time = (String)map.get(TIME);
            String owner = (String)map.get(OWNER);
            String uid = (String)map.get(UID);
            String other = (String)map.get(OTHER);
            String devType = (String)map.get(DEVTYPE);
            String devModel = (String)map.get(DEVMODEL);
            
            StringBuilder setBuilder = new StringBuilder();
            
            setBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            setBuilder.append("<recordOprLogEx>");
            setBuilder.append("<userBehaviorLog length=\"").append(userLogLength).append("\">");
            
            setBuilder.append("<item><![CDATA[");
            setBuilder.append("<key>").append(key).append("</key>");
            setBuilder.append("<oprStartTime>");
            setBuilder.append(oprStartTime);
            setBuilder.append("</oprStartTime>");
            setBuilder.append("<time>").append(time).append("</time>");
            setBuilder.append("<owner>").append(owner).append("</owner>");
            setBuilder.append("<uid>").append(uid).append("</uid>");
            setBuilder.append("<other>").append(other).append("</other>");
            setBuilder.append("<devType>").append(devType).append("</devType>");
            setBuilder.append("<devModel>").append(devModel).append("</devModel>");
            setBuilder.append("]]></item>");
            
            setBuilder.append("</userBehaviorLog>");
            setBuilder.append("</recordOprLogEx>");
            return setBuilder.toString();
        }
        
        /**
         * JSON for the two profile actions and the app-list fetch; XML for every other action.
         */
        @Override
        public Request.ContentType getContentType() {

            Log.debug(TAG, "-------->>>getContentType()");
            Request.ContentType contentType = Request.ContentType.XML;
            switch (getAction()) {
            case GET_MYPROFILE:
            case UPDATE_MYPROFILE:
            case GET_ACHIEVE_APP:
            	contentType = Request.ContentType.JSON;
            	break;
            default:
            	break;
            }
            return contentType;
        }
        
        /**
         * Maps GET_MYPROFILE and GET_ACHIEVE_APP to GET and UPDATE_MYPROFILE to PUT. Every other
         * action gets the base class's method.
         */
        @Override
        public Request.RequestMethod getRequestMethod() {

            Log.debug(TAG, "-------->>>getRequestMethod()");
            return getAction() == UserManager.GET_MYPROFILE?Request.RequestMethod.GET:(getAction() == UserManager.GET_ACHIEVE_APP?Request.RequestMethod.GET:(getAction() == UserManager.UPDATE_MYPROFILE?Request.RequestMethod.PUT:super.getRequestMethod()));
        }
        /**
         * The first group returns null, which is different from the empty list the other cases
         * start from, and adds no Authorization header here. Each other listed case attaches the
         * Config auth value, and the IM and do-not-disturb cases also add the SOAPAction matching
         * their query or modify endpoint. Unlisted actions use the base class's headers.
         */
        @Override
        public List<NameValuePair> getRequestProperties() {

            Log.debug(TAG, "-------->>>getRequestProperties()");
            List<NameValuePair> properties = new ArrayList<NameValuePair>();
            switch (getAction()) {
            case REGISTE_ACCOUNT:
            case GET_MSISDN_VERIFY_CODE:
            case RESET_PASSWORD:
            case CHECK_VERIFY_CODE:
        	case CHECK_MOBILE_BIND:
        	case CHECK_EMAIL_BIND:
        	case CHECK_EMAIL_VERIFY_CODE:
        	case GET_EMAIL_VERIFY_CODE:
        	    properties = null;
                break;
        	case BIND_PHONE:
        	case BIND_EMAIL:
        	case UNBIND:
            case MODIFY_PASSWORD:
            case SET_BROADCAST:
            case GET_BROADCAST:
            case PHONE_INVITE_USER:
            case SET_COMCNFG:
            case QUERY_COMCNFG:
            case SET_CLIENT_APNS:
                properties.add(new BasicNameValuePair("Authorization",
                        Config.getInstance().getStrOseAuthReq()));
                break;
            case UPDATE_IM_TO_MANAGER:
            case MODIFY_UNDISTURB:
                properties.add(new BasicNameValuePair("Authorization",
                        Config.getInstance().getStrOseAuthReq()));
                properties.add(new BasicNameValuePair("SOAPAction",
                        "\"UMA.SCC_UMA_USER_MNG#notifyModUserServiceInfo\""));
                break;
            case ADD_UNDISTURB:
                properties.add(new BasicNameValuePair("Authorization",
                        Config.getInstance().getStrOseAuthReq()));
                properties.add(new BasicNameValuePair("SOAPAction",
                        "\"UMA.SCC_UMA_USER_MNG#notifyModUserServiceInfo\""));
                break;
            case GET_IM_TO_MANAGER:
            case GET_UNDISTURB:
                properties.add(new BasicNameValuePair("Authorization",
                        Config.getInstance().getStrOseAuthReq()));
                properties.add(new BasicNameValuePair("SOAPAction",
                        "\"UMA.SCC_UMA_USER_MNG#queryUserServiceInfo\""));
                break;
            case DEL_OLDPIC:
                properties.add(new BasicNameValuePair("Authorization",
                        Config.getInstance().getStrOseAuthReq()));
                break;
            default:
                properties = super.getRequestProperties();
                break;
            }
            return properties;
        }
        
    /**
     * An empty or null catalog list still emits length="0" with one empty <ID>, while an empty
     * content list emits a self-closing <contentIDs/>. For example, {"a","b"} gives <catalogIDs
     * length="2"><ID>a</ID><ID>b</ID></catalogIDs>.
     */
    private String getDeletePicContent(String[] catalogIDs, String[] contentIDs) {
        StringBuffer body = new StringBuffer();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        body.append("<delCatalogContent>");
        body.append("<account>" + Config.getInstance().getUserAccount() + "</account>");
        
        //判断非空后才可以添加catalogID
        if (catalogIDs != null && catalogIDs.length > 0) {
            body.append("<catalogIDs length=\"" + catalogIDs.length + "\">");
            for (int i = 0; i < catalogIDs.length; i++) {
                body.append("<ID>" + catalogIDs[i] + "</ID>");
            }
            body.append("</catalogIDs>");
        } else {
            body.append("<catalogIDs length=\"0\">");
            body.append("<ID></ID>");
            body.append("</catalogIDs>");
        }
        
        if (contentIDs != null && contentIDs.length > 0) {
            body.append("<contentIDs length=\"" + contentIDs.length + "\">");
            for (int i = 0; i < contentIDs.length; i++) {
                body.append("<ID>" + contentIDs[i] + "</ID>");
            }
            body.append("</contentIDs>");
        } else {
            body.append("<contentIDs/>");
        }
        body.append("</delCatalogContent>");
        
        return body.toString();
        
    }
    
}
