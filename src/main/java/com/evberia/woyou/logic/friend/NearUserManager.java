package com.evberia.woyou.logic.friend;

import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.friend.NearUserModel;
import com.evberia.woyou.utils.JSONUtil;
import com.evberia.woyou.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的人 (LBS) on CAB: action 1 reports my position and returns the users near it, action 2
 * removes my position so that I am no longer found by others.
 * <p>
 * Action 1 sends {"Account","Longitude","Latitude"} (send data keys account, longitude,
 * latitude) and reads {"ProfileList":[{"UserID","Account","DisplayName","PhotoURL","Gender",
 * "Notes","Distance"}]}; the distance in metres goes to srsCommonNum. Action 2 sends
 * {"Account"} and reads the common Result block into a NearUserModel.
 */
public class NearUserManager extends HttpManager {

	private static final String TAG = "NearUserManager";

	public static final int GET_NEAR_USER = 1;//获取附近的人
	public static final int REMOVE_LOCATION = 2;//清除我的位置

	private static final String URL_NEAR_USER = "v1/lbs/nearby";
	private static final String URL_REMOVE_LOCATION = "v1/lbs/nearby/del";

	@Override
	public String getUrl() {
		// An unknown action leaves the url null.
		String url = null;
		switch (getAction()) {
		case GET_NEAR_USER:
			url = getBasicUrl() + URL_NEAR_USER;
			break;
		case REMOVE_LOCATION:
			url = getBasicUrl() + URL_REMOVE_LOCATION;
			break;
		default:
			break;
		}
		return url;
	}

	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			// JSONObject.put with a null value drops the key, so a missing send-data entry is left
			// out of the body.
			obj.put("Account", getSendData().get("account"));
			// Action 2 sends only the account; position goes out only when asking for nearby
			// users.
			if (getAction() == GET_NEAR_USER) {
				obj.put("Longitude", getSendData().get("longitude"));
				obj.put("Latitude", getSendData().get("latitude"));
			}
		} catch (JSONException e) {
			// On a JSON error the fields already put are still sent.
			Log.error(TAG, "getBody", e);
		}
		return obj.toString();
	}

	@Override
	public Object handleData(String data) {
		Object object = null;
		switch (getAction()) {
		case GET_NEAR_USER:
			object = parseNearUsers(data);
			break;
		case REMOVE_LOCATION:
			// An unreadable reply leaves the result null.
			JSONObject root = JSONUtil.newJSONObject(data);
			if (root != null) {
				NearUserModel model = new NearUserModel();
				// Only resultCode is read from the Result block.
				model.setResultCode(JSONUtil.getInt(JSONUtil.getJSONObject(root, "Result"), "resultCode"));
				object = model;
			}
			break;
		default:
			break;
		}
		return object;
	}

	/**
	 * 解析附近的人列表
	 * @param data 服务器返回的json
	 * @return 附近的人, null when the reply cannot be read
	 */
	private List<ContactInfoModel> parseNearUsers(String data) {
		JSONObject root = JSONUtil.newJSONObject(data);
		if (root == null) {
			// Null means an unreadable reply; a missing ProfileList gives an empty list, so
			// callers can tell failure from nobody nearby.
			return null;
		}
		List<ContactInfoModel> users = new ArrayList<ContactInfoModel>();
		JSONArray profiles = JSONUtil.getJSONArray(root, "ProfileList");
		if (profiles != null) {
			for (int i = 0; i < profiles.length(); i++) {
				JSONObject profile = JSONUtil.getJSONObject(profiles, i);
				if (profile == null) {
					// A profile that is not an object is skipped; the rest are still read.
					continue;
				}
				ContactInfoModel user = new ContactInfoModel();
				user.setFriendSysId(JSONUtil.getString(profile, "UserID"));
				user.setFriendUserId(JSONUtil.getString(profile, "Account"));
				user.setNickName(JSONUtil.getString(profile, "DisplayName"));
				user.setFaceUrl(JSONUtil.getString(profile, "PhotoURL"));
				user.setSignature(JSONUtil.getString(profile, "Notes"));
				// A negative value, such as -1, becomes 0.
				user.setGender(Math.max(JSONUtil.getInt(profile, "Gender"), 0));
				// Distance in metres goes to srsCommonNum, e.g. 350 stays 350; negative becomes 0.
				user.setSrsCommonNum(Math.max(JSONUtil.getInt(profile, "Distance"), 0));
				users.add(user);
			}
		}
		Log.debug(TAG, "附近的人: " + users.size());
		return users;
	}
}
