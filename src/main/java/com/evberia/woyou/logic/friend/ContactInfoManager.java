/*
 * Keeps the signed-in user's friend groups, contacts, memos and blacklist in step with the server
 * and mirrors the replies into local database tables for groups, contacts and user settings. Each
 * request hook (URL, body, headers, content type, method, pre-connect result and reply parsing)
 * picks its behaviour from getAction(), so one action code selects the matching piece in every
 * hook. A friend-list sync stores a T/LV timestamp under a settings key and sends it back on the
 * next fetch. It also removes contacts and groups the reply no longer lists, then rereads the
 * merged groups from the database. Requests for many profiles go to an inner helper that splits
 * the ids into batches of at most 100, sends each as its own request and merges the replies into
 * one response. Blacklist reads and writes go as XML to the OSE server URL from Config with their
 * own Authorization header, and the fetched names are kept as one comma-joined setting that
 * checkIsBlack reads.
 */
package com.evberia.woyou.logic.friend;

import android.content.Context;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.HttpConnector;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ContactSectionDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.xml.BlackListDataXml;
import com.evberia.woyou.ui.basic.BaseContactGroupComparator;
import com.evberia.woyou.ui.friend.SearchFilter;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.Cloner;
import com.evberia.woyou.utils.xml.parser.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of HttpManager that fills in its per-action hooks; an instance keeps the user id and
 * database adapters captured when it is built, and the hooks read the request's parameters through
 * getSendData().
 */
public class ContactInfoManager extends HttpManager {
	private static final String TAG = "ContactInfoManager";
	/**
	 * Action codes that send and the hooks below switch on; a code with no case in a hook gets
	 * that hook's default, e.g. ADD_FRIEND yields a null URL and a null body.
	 */
	public static final int GET_FRIEND_LIST = 1;
	public static final int GET_FRIEND_MEMOS = 3;//获取好友备注
	public static final int UPDATE_FRIEND_MEMO = 4;//更新好友备注名
	public static final int ADD_FRIEND = 5;//添加好友
	public static final int DELETE_FRIEND = 6;//删除好友
	public static final int MOVE_FRIEND = 7;//移动好友到指定分组
	public static final int BE_ADDED_FRIEND = 8;//被人加为了好友
	public static final int BE_DELETE_FRIEND = 9;//被删除了好友关系
	public static final int BE_INVITED_FRIEND = 16;//被邀请加入联系人
	public static final int GET_MAYBE_KNOWN_PERSON = 17;//获取可能认识的人（猜你认识）
	public static final int SEARCH_FRIEND_FROM_SERVER = 18;//从服务器中搜索好友
	public static final int GET_MULTI_FRIENDS_DETAILS = 20;//批量获取好友详细信息
	public static final int GET_SECTION_MULTI_FRIENDS_DETAILS = 21;//分批次的批量获取好友详细信息
	public static final int GET_BLACKLIST = 22;//拉取黑名单
	public static final int SET_BLACKLIST = 23;//批量设置黑名单
	/**
	 * These two paths are appended to Config's OSE server URL rather than to getBasicUrl(), and
	 * they are the only actions sent as XML with the OSE Authorization header.
	 */
	public static final String URL_SET_BLACKLIST = "/richlifeApp/openIntf/ISubExt/setBlackList";
	public static final String URL_GET_BLACKLIST = "/richlifeApp/openIntf/ISubExt/getBlackList";
	//获取多个好友的详细信息
	private static final String URL_MANY_FRIENDS = "/v1/profiles/get/multi";
	
    //从服务器端根据filter过滤条件搜索好友使用的URL
    static final String URL_SEARCH = "v1/profiles/all?WithBLK=1111&";
    /**
     * Serves both as the friend-list path and as the user-config key under which
     * parseContactSectionList stores the T/LV timestamp that getUrl appends on the next fetch.
     */
    static final String URL_GET_FRIENDLIST = "v1/profiles/all/friends/v2";
    //获取某个好友的memo信息
    private static final String URL_GET_FRIEND_MEMOS = "v1/friendmemos/get/multi";
    //更新某个好友的Memo信息
    private static final String URL_UPDATE_FRIEND_MEMO = "v1/friendmemos";
    /**
     * csda, ucda, mContext and mUserSysId are set only by the Context constructor; the no-argument
     * constructor leaves them null, so only cida is available on such an instance.
     */
    private ContactSectionDbAdapter csda;
    /**
     * Initialised from the application context so it exists even with the no-argument constructor;
     * the Context constructor replaces it with the adapter for the given context.
     */
    private ContactInfoDbAdapter cida = ContactInfoDbAdapter.getInstance(WoYouApp.getContext());
    private UserConfigDbAdapter ucda;
    private Context mContext;
    /**
     * User id read from Config once, at construction; most group, contact and setting queries of
     * this instance are scoped by it.
     */
    private String mUserSysId;
    
    public ContactInfoManager() {
    	
    }
    
    /**
     * Captures the adapters for this context and the current user id; the friend-list sync, the
     * database reads and the profile writes all need the fields set here.
     */
    public ContactInfoManager(Context context) {
		this.mContext = context;
		this.csda = ContactSectionDbAdapter.getInstance(context);
		this.cida = ContactInfoDbAdapter.getInstance(context);
		this.ucda = UserConfigDbAdapter.getInstance(context);
		this.mUserSysId = Config.getInstance().getUserid();
	}
    
    /**
     * Only GET_MULTI_FRIENDS_DETAILS is diverted: the helper splits the id list and starts every
     * request from its own constructor, so this returns without waiting, and the listener later
     * gets one merged result under that code.
     */
    @Override
    public void send(HttpDataListener listener, Request.ProgressListener progressListener, int actionCode,
        HashMap<String, Object> data) {
    	switch (actionCode) {
		case GET_MULTI_FRIENDS_DETAILS:
			new ContactMultiFriendsDetails(listener, progressListener, actionCode, data, this);
			break;
		default:
			super.send(listener, progressListener, actionCode, data);
			break;
		}
    };
    
    /**
     * Same routing for the overload that takes the isHttpRequest flag, which reaches the helper as
     * readFromDbFirst; every other action goes to the base overload with the flag unchanged.
     */
    @Override
    public void send(HttpDataListener listener, Request.ProgressListener progressListener, int actionCode,
        HashMap<String, Object> data, boolean isHttpRequest) {
    	switch (actionCode) {
		case GET_MULTI_FRIENDS_DETAILS:
			new ContactMultiFriendsDetails(listener, progressListener, actionCode, data,isHttpRequest, this);
			break;
		default:
			super.send(listener, progressListener, actionCode, data,isHttpRequest);
			break;
		}
    }
    
    /**
     * For GET_FRIEND_LIST the groups already stored locally, with their contacts attached, are
     * wrapped in the response; the other listed cases and the default carry a null object.
     */
    @Override
    protected Response onPreConnect() {
    	Object object = null;
    	switch (getAction()) {
		case GET_FRIEND_LIST:
			object = getContactSectionModelDataFromDb();
			break;
		case GET_MAYBE_KNOWN_PERSON:
			break;
		case BE_INVITED_FRIEND:
			break;
		case BE_ADDED_FRIEND:
			break;
		case BE_DELETE_FRIEND:
			break;
		default:
			break;
		}
    	// The code is always Succeed; only the object carried varies by action.
    	return buildResponse(Response.ResponseCode.Succeed,object);
    }
    /**
     * 从数据库读取数据
     * @return
     */
    public List<ContactSectionModel> getContactSectionModelDataFromDb(){
    	// Rebuilds the grouped friend list from the database: groups are sorted with
    	// BaseContactGroupComparator, one section model is made per group in that order, and each
    	// stored contact is then attached to the section with its group id.
    	List<ContactSectionModel> csList = null;
    	List<ContactGroup> cgList = csda.queryAllContactGroup(mUserSysId);
    	BaseContactGroupComparator comparator = new BaseContactGroupComparator();
    	// Any exception from sorting is swallowed, including the one Collections.sort throws for a
    	// null list, so a null group query falls through to the null check below and an empty list
    	// is returned.
    	try {
			Collections.sort(cgList, comparator);
		} catch (Exception e) {
		}
    	csList = new ArrayList<ContactSectionModel>();
		if (cgList != null) {
			Log.info(TAG,"getContactSectionModelDataFromDb : mUserSysId="+mUserSysId+", SectionList size = "+cgList.size());
			//首先构建所有的分组信息
			for (ContactGroup cg : cgList) {
				ContactSectionModel cs = new ContactSectionModel();
				cs.setContactSectionId(cg.getContactSectionId());
				cs.setName(cg.getName());
				cs.setNotes(cg.getNotes());
				csList.add(cs);
			}
			//读取所有联系人
			List<ContactInfoModel> ciList = cida.queryAllWithAZ(Config.getInstance().getUserid());
			if (ciList != null) {
				//将联系人根据分组ID加到对应分组下面
				for (ContactInfoModel cim : ciList) {
					addContactInfoToSection(cim,csList);
				}
			}
		}
		return csList;
    }
    
    /**
     * Builds one entry per local contact that belongs to a known group: the matching group is
     * cloned, the clone and the contact are passed to Cloner.copyFromTo, and the returned group is
     * kept, so one group can appear many times, once per member, in the map's iteration order.
     */
    public List<ContactGroup> getSmsContactGroup(){
    	List<ContactGroup> cgList = csda.queryAllContactGroup(mUserSysId);
    	BaseContactGroupComparator comparator = new BaseContactGroupComparator();
    	try {
			Collections.sort(cgList, comparator);
		} catch (Exception e) {
		}
    	// Empty rather than null when there are no groups or no local contacts.
    	List<ContactGroup> result = new ArrayList<ContactGroup>();
		if (cgList != null) {
			Log.info(TAG,"getSmsContactSection : mUserSysId="+mUserSysId+", SectionList size = "+cgList.size());
			Map<String,ContactInfoModel> ciMap = cida.queryLocalContactInfoMap(mUserSysId);
			if(ciMap != null){
				Cloner cloner = new Cloner();
				for(ContactInfoModel ci:ciMap.values()){
					for (ContactGroup cg : cgList) {
						// The inner loop stops at the first group with the contact's section id,
						// and it also stops without adding when cloning fails, so each contact
						// yields at most one entry.
						if(ci.getContactSectionId()!=null&&ci.getContactSectionId().equals(cg.getContactSectionId())){
							try {
								ContactGroup cgNew = (ContactGroup) cg.clone();
								ContactGroup cgNew1 = cloner.copyFromTo(ci, cgNew, 1);
								result.add(cgNew1);
								break;
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
			}
		}
		return result;
    }

    /**
     * 将某个联系人，加到对应分组ID下面
     * @param cim
     * @param csList
     */
    private void addContactInfoToSection(ContactInfoModel cim, List<ContactSectionModel> csList) {
		// Walks the sections in order, giving each visited section an empty friend list if it has
		// none, and appends the contact to the first one with an equal group id; sections past the
		// match are not visited, so a section that no contact reached can keep a null friend list,
		// as all do when there are no contacts.
		if (csList != null) {
			for (ContactSectionModel csm : csList) {
				if (csm.getFriendList() == null) {
					csm.setFriendList(new ArrayList<ContactInfoModel>());
				}
				// 根据分组ID添加到对应的分组中
				if (cim.getContactSectionId() != null
						&& cim.getContactSectionId().equals(
								csm.getContactSectionId())) {
					csm.getFriendList().add(cim);
					break;
				}
			}
		}
	}
    
    @Override
    public String getUrl() {
        // Stays null for actions without a case, such as ADD_FRIEND or the BE_* codes.
        String url = null;
        String baseUrl;
        baseUrl = getBasicUrl();
        switch (getAction()) {
        case GET_SECTION_MULTI_FRIENDS_DETAILS:
            // Batched profile requests use the multi-profile path with the AIDTs body built by
            // getFriendsJsonBody.
            url = baseUrl + URL_MANY_FRIENDS;
            break;
		case GET_FRIEND_LIST:
		    // The stored value is the T/LV string saved by parseContactSectionList; e.g.
		    // 'T=1001&LV=7' gives base + 'v1/profiles/all/friends/v2?T=1001&LV=7&WithBLK=1111',
		    // and with nothing stored the query is '?&WithBLK=1111'. This needs ucda, so only an
		    // instance built with a Context can form it.
		    UserConfigModel ucmodel = ucda.queryByKey(mUserSysId, URL_GET_FRIENDLIST);
		    if(ucmodel!=null){
		        url = baseUrl+URL_GET_FRIENDLIST
		                +"?"+ucmodel.getValue()
		                +"&WithBLK=1111";
		    }else{
		        url = baseUrl+URL_GET_FRIENDLIST+"?"
		                +"&WithBLK=1111";
		    }
		    //加上参数获取黑名单
		    break;
		case GET_FRIEND_MEMOS:
		    url = baseUrl + URL_GET_FRIEND_MEMOS;
			break;
		case UPDATE_FRIEND_MEMO:
		    url = baseUrl + URL_UPDATE_FRIEND_MEMO;
		    break;
		case GET_MAYBE_KNOWN_PERSON:
		    url = baseUrl + "/v1/profiles/all/suggest/v2";
			break;
		case SEARCH_FRIEND_FROM_SERVER:
		    // 'start' must be in the send data as an Integer, since unboxing a missing value
		    // throws; with start 40 and the fixed page size 20 the URL is base +
		    // 'v1/profiles/all?WithBLK=1111&Count=20&StartIndex=40&RstMode=1'.
		    int start = (Integer) getSendData().get("start");
		    int count = 20;
		    StringBuilder sb = new StringBuilder(baseUrl)
		        .append(URL_SEARCH)
		        .append("Count=").append(count).append("&")
		        .append("StartIndex=").append(start)
		        .append("&RstMode=1");
		    url = sb.toString();
		    break;
		    
		case GET_BLACKLIST:
			url=Config.getInstance().getOseSrvUrl()+URL_GET_BLACKLIST;
			break;
			
		case SET_BLACKLIST:
			url=Config.getInstance().getOseSrvUrl()+URL_SET_BLACKLIST;
			break;
		default:
			break;
		}
        return url;
    }
    
    @Override
    public String getBody() {
        // Stays null for GET_FRIEND_LIST, which is sent as GET, and for any action with no case
        // here.
        String body = null;
        switch (getAction()) {
        case GET_SECTION_MULTI_FRIENDS_DETAILS:
            body=getFriendsJsonBody();
            break;
		case GET_FRIEND_MEMOS:
		    body=jsonOfGetFriendMemo();
			break;
		case UPDATE_FRIEND_MEMO:
		    body=jsonOfUpdateFriendMemo();
			break;
		case GET_MAYBE_KNOWN_PERSON:
		    // The body is always {"NeedReason":1}; nothing from the send data goes into it.
		    JSONObject jsonObj = new JSONObject();
	        try {
	            jsonObj.put("NeedReason", 1);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        body = jsonObj.toString();
			break;
		case SEARCH_FRIEND_FROM_SERVER:
		    body=getSearchFilterJson();
			break;
		case SET_BLACKLIST:
			body=getSetBlackListXmlBody();
			break;
		case GET_BLACKLIST:
			body=getBlackListXmlBody();
			break;
		}
        return body;
    }
    
    @Override
    public Object handleData(String data) {
    	Object object = null;
    	switch (getAction()) {
		case GET_FRIEND_LIST:
			// The reply is merged into the database and the returned object is a fresh read of it,
			// so the caller sees all stored groups and contacts, not only what this reply carried.
			parseContactSectionList(data);
			object = getContactSectionModelDataFromDb();
			break;
		case GET_MAYBE_KNOWN_PERSON:
			object = parseMaybeKnownPerson(data);
			break;
		case BE_INVITED_FRIEND:
			break;
		case BE_ADDED_FRIEND:
			break;
		case BE_DELETE_FRIEND:
			break;
		case SEARCH_FRIEND_FROM_SERVER:
		    object = parseSearchResult(data);
			break;
		case GET_FRIEND_MEMOS:
		    object = parsememosContactInfoModel(data);
			break;
		case GET_SECTION_MULTI_FRIENDS_DETAILS:
		    object = parseContactInfoModel(data);
		    if(object!=null&&((List<ContactInfoModel>)object).size()>0){
		        // With contactType 2 in the send data, the first profile is moved to the end, e.g.
		        // [A, B, C] becomes [B, C, A]; the key must hold an Integer when present.
		        if(getSendData().containsKey("contactType") && (Integer)getSendData().get("contactType")== 2){
		        	ContactInfoModel cim = ((List<ContactInfoModel>)object).remove(0);
		        	Log.debug(TAG, "=======从数据库读取数据=======");
		        	((List<ContactInfoModel>)object).add(cim);
		        }
		    }
			break;
			
		case GET_BLACKLIST:
			parseBlackListData(data);
			break;
			
		default:
			break;
		}
        return object;
    }
    
    @Override
    public List<NameValuePair> getRequestProperties() {
        // Blacklist calls replace the base properties with a single Authorization header taken
        // from Config's OSE auth string; every other action keeps the base properties.
        List<NameValuePair> ps = null;
        switch (getAction()) {
        case GET_BLACKLIST:
        	case SET_BLACKLIST:
        		ps = new ArrayList<NameValuePair>();
                ps.add(new BasicNameValuePair("Authorization", Config.getInstance().getStrOseAuthReq()));
                Log.debug("http-Authorization",""+Config.getInstance().getStrOseAuthReq());
                break;
        default:
            ps = super.getRequestProperties();
            break;
        }
        return ps;
    }
    
    @Override
    public Request.ContentType getContentType() {
        // JSON unless the action is one of the two blacklist calls.
        Request.ContentType type = Request.ContentType.JSON;
        switch (getAction()) {
        case GET_BLACKLIST:
        	case SET_BLACKLIST:
        		type = Request.ContentType.XML;
        		break;
        default:
            break;
        }
        return type;
    }

    @Override
    public Request.RequestMethod getRequestMethod() {
    	// GET for the friend list and PUT for memo updates; every other action uses the base
    	// default.
    	if(getAction() == GET_FRIEND_LIST) {
    		return Request.RequestMethod.GET;
    	} else if(getAction() == UPDATE_FRIEND_MEMO) {
    		return Request.RequestMethod.PUT;
    	}
    	return super.getRequestMethod();
    }
    
    private  String jsonOfGetFriendMemo(){
        // Builds {"UserIDs":[sysId]} for the single friend sys id under 'sysId' in the send data;
        // the result is null only if building throws.
        JSONObject jsonObj1 = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String body1 = null;
        try {
            body1 = jsonObj1.put("UserIDs", jsonArray.put(getSendData().get("sysId"))).toString();
            Log.info(TAG, "jsonOfGetFriendMemo"+body1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body1;
    }
    
    private String jsonOfUpdateFriendMemo(){
        // Builds {"Friendmemos":[{"UserID":..., "DisplayName":..., "PhoneNums":[phone],
        // "Emails":[email]}]} from the send-data keys frienduserid, friendMemoName,
        // friendMemoPhone and friendMemoEmail, so one update carries at most one phone and one
        // email for one friend.
        String body1 = null;
        try {
            JSONObject jsonObj1 = new JSONObject();
            JSONArray jsonArray1 = new JSONArray();
            JSONObject jsonObj2 = new JSONObject();
            jsonObj2.put("UserID", getSendData().get("frienduserid"));
            jsonObj2.put("DisplayName", getSendData().get("friendMemoName"));
            JSONArray jsonArray2 = new JSONArray();
            jsonObj2.put("PhoneNums", jsonArray2.put(getSendData().get("friendMemoPhone")));
            JSONArray jsonArray3 = new JSONArray();
            jsonObj2.put("Emails", jsonArray3.put(getSendData().get("friendMemoEmail")));
            jsonArray1.put(jsonObj2);
            body1 = jsonObj1.put("Friendmemos", jsonArray1).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body1;
    }
    
    private String getSearchFilterJson(){
        // Filters are included only for a non-empty 'filters' list, each entry as Field, Value and
        // Mode; SortMode with Field 2 and Order 1 and Logical 2 are always sent, so an absent list
        // gives a body holding just SortMode and Logical.
        String body = null;
        try {
            JSONObject obj = new JSONObject();
            JSONArray filtersArray = new JSONArray();
            // When present, 'filters' must be an ArrayList of SearchFilter; a value of another
            // type fails the cast, and that is not caught here.
            ArrayList<SearchFilter> filters = (ArrayList<SearchFilter>) getSendData().get("filters");
            if(filters!=null&&filters.size()>0){
                for(int i=0;i<filters.size();i++){
                    JSONObject subobj = new JSONObject();
                    subobj.put("Field", filters.get(i).getField());
                    subobj.put("Value", filters.get(i).getValue());
                    subobj.put("Mode", filters.get(i).getMode());
                    filtersArray.put(subobj);
                }
                obj.put("Filters", filtersArray);
            }
            JSONObject subobj = new JSONObject();
            subobj.put("Field", 2);
            subobj.put("Order", 1);
            obj.put("SortMode", subobj);
            obj.put("Logical", 2);
            body = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
    
	/**
	 * 获取url使用的body
	 * @return
	 */
	private String getBlackListXmlBody() {
		// Asks for the user's whole blacklist: the XML names Config's current user id and passes
		// startNum as the literal -1.
		String botyData = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<root>");
			sb.append("<userID>" + Config.getInstance().getUserid() + "</userID>");
			sb.append("<startNum>-1</startNum>");
			sb.append("</root>");
			botyData = sb.toString();
			sb.setLength(0);
			Log.verbose(TAG, botyData);
		} catch (Exception e) {
			Log.verbose(TAG, e.getMessage());
		}
		return botyData;
	}
    private String getSetBlackListXmlBody() {
		// Needs 'list' (ContactInfoModel entries) and 'oprType' in the send data; each entry
		// becomes one <BlackList> element naming its friend user id with nameType 2 and nameFlag
		// 4, e.g. two entries give two such elements inside <blackList>. A null list throws inside
		// the try, which catches and logs it, so the method returns null.
		String botyData = null;
		ArrayList<ContactInfoModel> mUserlist = (ArrayList<ContactInfoModel>) getSendData().get("list");
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<root>");
			sb.append("<userID>" + Config.getInstance().getUserid() + "</userID>");
			sb.append("<oprType>" + getSendData().get("oprType") + "</oprType>");
			sb.append("<blackList>");
			for(ContactInfoModel userID:mUserlist)
			{
				sb.append("<BlackList>");
				sb.append("<name>");
				sb.append(userID.getFriendUserId());
				sb.append("</name>");
				sb.append("<nameType>2</nameType>");
				sb.append("<nameFlag>4</nameFlag>");
				sb.append("</BlackList>");
			}	 
			sb.append("</blackList>");
			sb.append("</root>");
			botyData = sb.toString();
			sb.setLength(0);
			Log.verbose(TAG, botyData);
		} catch (Exception e) {
			Log.verbose(TAG, e.getMessage());
		}
		return botyData;
	}
    
    private String getFriendsJsonBody() {
        // Builds {"AIDTs":[{"AID":id,"UT":lastUpdate},...]} from the 'list' ids; UT is added only
        // when the friend is stored locally, its friendType is not 2 and it has a lastUpdate. Only
        // JSONException is caught, so a missing list throws NullPointerException to the caller.
        String body = null;
        ArrayList<String> ids = (ArrayList<String>) getSendData().get("list");
        try {
            JSONObject obj = new JSONObject();
            JSONArray objArray = new JSONArray();
            // One AIDTs entry per id in list order, e.g. ids [x, y] with only x stored with a
            // lastUpdate give [{AID:x, UT:...}, {AID:y}].
            for (String woyouId : ids) {
                JSONObject subObj = new JSONObject();
                subObj.put("AID", woyouId);
                ContactInfoModel cim = cida.queryByFriendUserIdNoUnion(mUserSysId, woyouId);
                if (cim != null && cim.getFriendType() != 2 && cim.getLastUpdate() != null) {
                    subObj.put("UT", cim.getLastUpdate());
                }
                objArray.put(subObj);
            }
            obj.put("AIDTs", objArray);
            body = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
    
    /**
     * 从Json中解析出本地用户的联系人分组信息----现在已经仅仅作为处理获取联系人信息内容使用
     * @param jsonData
     */
    private void parseContactSectionList(String jsonData) {
    	//接口在返回完家分组信息后，也会顺带着返回对应分组下的好友信息
    	List<ContactSectionModel> contactSectionList = null;
    	// Parses the friend-list reply and reconciles the database: LMs give the groups and the
    	// friend sys ids in each, FPs give the friend profiles, and T/LV give the timestamp for
    	// the next fetch. Stale contacts and groups are deleted only after parsing, and then the
    	// rest are inserted or updated.
    	List<String> userIdList = null;
    	List<String> contactSectionIdList = null;
    	// Every FPs profile is kept here, whether or not a group claims it, for the case where no
    	// group ids came back.
    	List<ContactInfoModel> getFpsInfo = new ArrayList<ContactInfoModel>();
    	if (jsonData != null) {
    		try {
    			JSONObject rootJsonObj = new JSONObject(jsonData);
				contactSectionList = new ArrayList<ContactSectionModel>();
				// Group ids and friend ids are collected only when LMs is present; without it both
				// lists stay null, and the deletions below that depend on them are skipped.
				if (rootJsonObj.has("LMs")) {
					userIdList = new ArrayList<String>();
                    contactSectionIdList = new ArrayList<String>();
					JSONArray lmsArray = rootJsonObj.getJSONArray("LMs");
					for (int i=0; i<lmsArray.length(); i++) {
						JSONObject lmsObj = lmsArray.getJSONObject(i);
						ContactSectionModel contactSection = new ContactSectionModel();
						// Each group starts with empty friend and sys-id lists, which FriendIDs
						// and FPs fill below.
						contactSection.setFriendList(new ArrayList<ContactInfoModel>());
						contactSection.setFriendSysIds(new ArrayList<String>());
						if (lmsObj.has("ContactList")) {
							JSONObject contactListObj = lmsObj.getJSONObject("ContactList");
							if (contactListObj.has("Name")) {
								contactSection.setName(contactListObj.getString("Name"));
							}
							if(contactListObj.has("Note")){
								contactSection.setNotes(contactListObj.getString("Note"));
							}
						}
						if (lmsObj.has("ContactListID")) {
							contactSection.setContactSectionId(lmsObj.getString("ContactListID"));
							// Group id '0' always gets the fixed name set in code, replacing any
							// Name from ContactList.
							if ("0".equals(contactSection.getContactSectionId())) {
								contactSection.setName("我的好友"); // 分组ID为0时固定设置为"我的好友"
							}
							contactSectionIdList.add(contactSection.getContactSectionId());
						}
						if (lmsObj.has("FriendIDs")) {
							JSONArray friendIdArray = lmsObj.getJSONArray("FriendIDs");
							for (int friendIdIndex=0; friendIdIndex<friendIdArray.length(); friendIdIndex++) {
								String friendSysId = friendIdArray.getString(friendIdIndex);
								if (friendSysId != null) {
									// Every listed id goes into userIdList whatever its group, so
									// deleteContactInfo treats a friend in any group as still
									// present.
									userIdList.add(friendSysId);
								    contactSection.getFriendSysIds().add(friendSysId);
								    //从sqlite中更新分组ID，优化加载显示
								    ContactInfoModel hcim = cida.queryByFriendSysIdNoUnion(mUserSysId, friendSysId);
								    if(hcim!=null){
								    	HashMap<String, Object> params = new HashMap<String, Object>();
								    	params.put("contactSectionId", contactSection.getContactSectionId());
								    	cida.updateByFriendSysId(mUserSysId, friendSysId, params);
								    }
								}
							}
						}
						// Group '0' is placed first wherever it sits in LMs; the other groups keep
						// reply order.
						if ("0".equals(contactSection.getContactSectionId())) {
							contactSectionList.add(0, contactSection);
						} else {
							contactSectionList.add(contactSection);
						}
					}
				}
				// 是否有联系人信息,如果有保存到本地数据库
				if (rootJsonObj.has("FPs")) {
					JSONArray fpsArray = rootJsonObj.getJSONArray("FPs");
					for (int i=0; i<fpsArray.length(); i++) {
						ContactInfoModel contactInfo = new ContactInfoModel();
						JSONObject fpsObj = fpsArray.getJSONObject(i);
						// Profiles here use the short-key shape read by parseContactInfo.
						parseContactInfo(fpsObj, contactInfo);
						getFpsInfo.add(contactInfo);
						// 联系人信息添加到对应的分组中
						for (ContactSectionModel contactSection : contactSectionList) {
							if (contactSection.getFriendSysIds().contains(contactInfo.getFriendSysId())) {
								contactSection.getFriendList().add(contactInfo);
								contactInfo.setContactSectionId(contactSection.getContactSectionId());
								break;
							}
						}
					}
				}
				// 保存时间戳，作为下次获取好友列表的条件
				String timestamp = null;
				// E.g. T "1001" and LV "7" are saved as 'T=1001&LV=7' under the URL_GET_FRIENDLIST
				// key, inserting the row the first time and updating it afterwards.
				if (rootJsonObj.has("T")) {
					timestamp = "T=" + rootJsonObj.getString("T");
				}
				if (rootJsonObj.has("LV")) {
					timestamp = timestamp + "&LV=" + rootJsonObj.getString("LV");
				}
				// With neither T nor LV nothing is written, so the previously stored timestamp
				// stays and the next fetch sends it again.
				if (timestamp != null) {
					Log.info(TAG, "timestamp -->" + timestamp);
					UserConfigModel ucmodel = new UserConfigModel();
					ucmodel.setKey(URL_GET_FRIENDLIST);
					ucmodel.setValue(timestamp);
					if(ucda.queryByKey(mUserSysId, URL_GET_FRIENDLIST)!=null){
					    ucda.updateByKey(mUserSysId, URL_GET_FRIENDLIST, ucmodel);
					}else{
					    ucda.insertUserConfig(mUserSysId, ucmodel);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that fails to parse gives partial id lists, so nothing is deleted.
				userIdList = null;
				contactSectionIdList = null;
			}
    	}
		// No group ids means no LMs, an empty LMs or a parse failure; then every FPs profile is
		// saved directly without group matching.
		if(contactSectionIdList == null || contactSectionIdList.size() <= 0) {
			// 服务器未返回分组信息时，直接保存联系人信息
			initContactInfo(getFpsInfo);
		}
		// Runs before groups are written; every local contact whose sys id is not among this
		// reply's FriendIDs is deleted, and a null list skips the step.
		deleteContactInfo(userIdList);
		
		// contactSectionList is non-null once the root object has parsed, so a reply without LMs
		// still reaches here with an empty list, and deleteContactSection then only logs because
		// the id list is null.
		if (contactSectionList != null) {
			List<ContactSectionModel> insertLst = new ArrayList<ContactSectionModel>();
			List<ContactSectionModel> updateLst = new ArrayList<ContactSectionModel>();
			List<ContactInfoModel> insertCILst = new ArrayList<ContactInfoModel>();
			// Stale groups are removed before the insert and update, judged against the ids in
			// this reply; an empty id list, from an empty LMs, removes every stored group.
			deleteContactSection(contactSectionIdList);
			for(ContactSectionModel csm:contactSectionList){
				// A group already stored under its id is updated and a new one is inserted; the
				// profiles attached to groups are then saved with their group ids.
				if(csda.queryByContactSectionId(mUserSysId, csm.getContactSectionId())==null){
					insertLst.add(csm);
				}else{
					updateLst.add(csm);
				}
				if(csm.getFriendList()!=null&&csm.getFriendList().size()>0){
					for(ContactInfoModel model:csm.getFriendList()){
						insertCILst.add(model);
					}
				}
			}
			csda.insert(mUserSysId, insertLst);
			csda.update(mUserSysId, updateLst);
			initContactInfo(insertCILst);
		}
    }
    
    /**
     * 将联系人保存到数据库中
     * @param getFpsInfo
     */
    private void initContactInfo(List<ContactInfoModel> getFpsInfo) {
    	// Saves profiles keyed by friend user id: a new one is collected for one batch insert, an
    	// existing one is updated at once field by field, and every profile, new or not, gets a
    	// face thumbnail entry passed to FaceManager.init. A null or empty list does nothing.
    	if(getFpsInfo != null && getFpsInfo.size() > 0) {
    		List<FaceThumbnailModel> faceLst = new ArrayList<FaceThumbnailModel>();
    		List<ContactInfoModel> insertLst = new ArrayList<ContactInfoModel>();
    		List<ContactInfoModel> updateLst = new ArrayList<ContactInfoModel>();
    		for(ContactInfoModel cim:getFpsInfo){
    			// Existence is checked against the database per profile, so two entries with the
    			// same user id, neither stored yet, both go into the insert batch.
    			if(cida.queryByFriendUserIdNoUnion(mUserSysId, cim.getFriendUserId())==null){
					insertLst.add(cim);
				}else{
					updateContactInfoDBFromGetFriendList(cim);
				}
    			FaceThumbnailModel face = new FaceThumbnailModel();
				face.setFaceId(cim.getFriendUserId());
				face.setFaceUrl(cim.getFaceUrl());
				face.setFaceBytes(cim.getFaceBytes());
				faceLst.add(face);
    		}
    		cida.insert(mUserSysId, insertLst);
    		cida.update(mUserSysId, updateLst);
    		// Needs mContext, so saving contacts relies on an instance built with a Context.
    		new FaceManager(mContext).init(faceLst);
    	}
    }
    /**
     * Deletes every stored group whose id is absent from the given server ids; e.g. server ids
     * ["0","5"] against stored groups 0, 3 and 5 deletes group 3. A null list only logs, and an
     * empty list deletes all stored groups.
     */
    private void deleteContactSection(List<String> contactSectionList){
    	if (contactSectionList != null) {
    		List<ContactGroup> contactSectionModellist = csda.queryAllContactGroup(mUserSysId);
    		BaseContactGroupComparator comparator = new BaseContactGroupComparator();
    		try {
    			Collections.sort(contactSectionModellist, comparator);
    		} catch (Exception e) {
    		}
    		if(contactSectionModellist!=null){
	    		for(ContactGroup contactSection : contactSectionModellist){
	    			String dbcontactSectionId = contactSection.getContactSectionId();
	    			boolean finded = false;
	    			for (String httpcontactSectionId : contactSectionList) {
	    				if (httpcontactSectionId.equals(dbcontactSectionId)) { // 服务器端仍存在该分组
	    					finded = true;
	    					break;
	    				}
	    			}
	    			if(!finded){
	    				csda.deleteByContactSectionId(mUserSysId, dbcontactSectionId);
	    			}
	    		}
    		}
    	}else{
    		Log.info(TAG, "取好友列表时间戳最新没有lms字段返回");
    	}
    }
    /**
     * 删除服务器端已不存在的本地联系人
     */
    private void deleteContactInfo(List<String> useridList) {
    	// 将数据据库中已经删除的联系人进行删除
    	if (useridList != null) {
    		Log.info(TAG, "useridList" + useridList);
    		// Matching is by friend sys id but rows are deleted by friend user id; e.g. server ids
    		// [a, b] against stored a, b and c deletes c, and an empty list deletes every stored
    		// contact.
    		List<ContactInfoModel> contactinfolist = cida.queryAllWithAZ(mUserSysId);
    		if(contactinfolist!=null){
    			for (ContactInfoModel contactInfo : contactinfolist) {
	    			boolean finded = false;
	    			String dbsysid =contactInfo.getFriendSysId();
	    			for (String httpusersysid : useridList) {
	    				if (httpusersysid.equals(dbsysid)) { // 服务器端仍存在该联系人
	    					finded = true;
	    					break;
	    				}
	    			}
	    			if(!finded){
	    				Log.info(TAG, "deleteByFriend userid :" +contactInfo.getFriendUserId()+ "sysid :" +contactInfo.getFriendSysId());
	    				cida.deleteByFriendUserId(mUserSysId, contactInfo.getFriendUserId());
	    			}
    			}
    		}
    		// Clearing empties the caller's list, which is userIdList in parseContactSectionList.
    		useridList.clear();
    	} else {
    		Log.info(TAG, "取好友列表时间戳最新没有lms字段返回");
    	}
    }
    /**
     * 从拉取的信息中将联系人信息更新到本地数据库
     * @param cim
     */
    private void updateContactInfoDBFromGetFriendList(ContactInfoModel cim) {
    	// Inserts the profile if no row has its friend user id; otherwise it rewrites only the sys
    	// id, nickname, signature, memo fields, home location and friend type, leaving the other
    	// stored columns as they are.
    	if(cida.queryByFriendUserIdNoUnion(mUserSysId, cim.getFriendUserId())==null){
    		cida.insertContactInfo(mUserSysId, cim);
    	}else{
    		HashMap<String, Object> params = new HashMap<String, Object>();
    		params.put("friendSysId", cim.getFriendSysId());
    		params.put("nickName", cim.getNickName()); // Display Name
    		params.put("signature", cim.getSignature()); // Note
    		params.put("memoName", cim.getMemoName());
    		params.put("memoEmail", cim.getMemoEmails());
    		params.put("memoPhone", cim.getMemoPhones());
    		params.put("homeLocation", cim.getHomeLocation());
    		int friendType = cim.getFriendType();
    		// A blacklist type other than 0 and 2 stores friendType 3 in place of the parsed one;
    		// e.g. BL 1 gives 3, while BL 0 or 2 keeps the profile's friendType.
    		if(cim.getBlackListType()!=0&&2!=cim.getBlackListType()){
    			friendType = 3;
    		}
    		params.put("friendType", friendType);
    		cida.updateByFriendUserId(mUserSysId, cim.getFriendUserId(), params);
    	}
    }
    
    private List<ContactInfoModel> parseMaybeKnownPerson(String data){
        // Returns null for null data, an empty list when ProfileList is absent, and the profiles
        // parsed so far when the JSON breaks partway.
        List<ContactInfoModel> cims = null;
        if (data != null) {
            try {
                JSONObject rootJsonObj = new JSONObject(data);
                cims = new ArrayList<ContactInfoModel>();
                if(rootJsonObj.has("ProfileList")){
                    JSONArray profileListArray = rootJsonObj.getJSONArray("ProfileList");
                    int length = profileListArray.length();
                    for(int i=0;i<length;i++){
                        JSONObject profileListObj = profileListArray.getJSONObject(i);
                        ContactInfoModel contactInfo = new ContactInfoModel();
                        if(profileListObj.has("SRs")){
                            JSONArray srsArray = profileListObj.getJSONArray("SRs");
                            // Each SRs entry writes srsType and srsCommonNum on the same model, so
                            // a later entry overwrites an earlier one; e.g. entries with T 1 then
                            // T 3 leave srsType 3, and srsCommonNum is the CFAs size of the last
                            // entry that has CFAs.
                            for(int j=0;j<srsArray.length();j++){
                                JSONObject srsObj = srsArray.getJSONObject(j);
                                if(srsObj.has("T")){
                                    contactInfo.setSrsType(srsObj.getInt("T"));
                                }
                                if(srsObj.has("CFAs")){
                                    JSONArray cfasArray = srsObj.getJSONArray("CFAs");
                                    if(cfasArray!=null){
                                        contactInfo.setSrsCommonNum(cfasArray.length());
                                    }
                                }
                            }
                        }
                        // The person's own fields come from the nested U object in the short-key
                        // shape read by parseContactInfo.
                        if(profileListObj.has("U")){
                            JSONObject uObj = profileListObj.getJSONObject("U");
                            parseContactInfo(uObj,contactInfo);
                        }
                        cims.add(contactInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cims;
    }
    /**
     * 获取服务器端搜索好友结果信息
     * @param data 原始搜索结果（包含好友id，好方昵称（如有），好友头像URL）
     */
    private HashMap<String,Object> parseSearchResult(String data){
        // Returns a map with 'lists' (parsed profiles) and 'total' (TotalResults), each present
        // only when the reply has that field; null data gives null, and a parse failure keeps
        // whatever was put before it.
        HashMap<String,Object> maps = null;
        if (data != null) {
            try {
                maps = new HashMap<String, Object>();
                JSONObject rootJsonObj = new JSONObject(data);
                if(rootJsonObj.has("ProfileList")){
                    JSONArray listArray = rootJsonObj.getJSONArray("ProfileList");
                    List<ContactInfoModel> result = new ArrayList<ContactInfoModel>();
                    for(int i=0;i<listArray.length();i++){
                        ContactInfoModel contactInfo = new ContactInfoModel();
                        parseContactInfo(listArray.getJSONObject(i),contactInfo);
                        result.add(contactInfo);
                    }
                    maps.put("lists", result);
                }
                if(rootJsonObj.has("TotalResults")){
                    maps.put("total", rootJsonObj.getInt("TotalResults"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return maps;
    }
    
    
    
    
    
    /**
     * Parses the blacklist XML into BlackListDataXml.BlackList and stores the names joined by
     * commas under the 'Blacklist' setting of Config's current user, e.g. names u1 and u2 give
     * 'u1,u2'; with no names the setting is deleted, so checkIsBlack then finds nobody.
     */
    private void parseBlackListData(String data)
    {
    	BlackListDataXml.BlackList blackData=new XmlParser(data).pullerT(BlackListDataXml.BlackList.class);
		Log.verbose(TAG, "大小"+blackData.getBlackListNames().size());
		StringBuffer mUserIdSB=new StringBuffer();
		// Names keep the order they have in the XML.
		for(BlackListDataXml.BlackListName mBlackListinfo:blackData.getBlackListNames()){
			mUserIdSB.append(mBlackListinfo.getBlackName());
			mUserIdSB.append(",");
		}

		UserConfigDbAdapter mUserConfigDbAdapter=UserConfigDbAdapter.getInstance(mContext);
		String mUserId=Config.getInstance().getUserid();
		if(mUserIdSB.length()>0){
			// Drops the trailing comma left by the loop.
			String mSaveBlackUserId=mUserIdSB.substring(0, mUserIdSB.length()-1);
			mUserIdSB.setLength(0);
			if(null!=mUserId){
				// Updates the existing row or inserts a new one; nothing is written when Config
				// has no user id.
				UserConfigModel userconfig=mUserConfigDbAdapter.queryByKey(Config.getInstance().getUserid(),"Blacklist");
				if(null!=userconfig){
					userconfig.setKey("Blacklist");
					userconfig.setValue(mSaveBlackUserId);
					mUserConfigDbAdapter.updateByKey(mUserId, "Blacklist", userconfig);
				}else{
					UserConfigModel userconfig1=new UserConfigModel();
					userconfig1.setKey("Blacklist");
					userconfig1.setValue(mSaveBlackUserId);
					mUserConfigDbAdapter.insertUserConfig(mUserId, userconfig1);
				}
			}
		}else{
			mUserConfigDbAdapter.deleteByKey(mUserId, "Blacklist");
		}
    }
    
    /**
     * 解析单个好友的基本信息
     * @param json 好友信息json
     * @param contactInfo 存放解析结果的好友实体
     */
    private void parseContactInfo(JSONObject json,ContactInfoModel contactInfo){
        // Reads the short-key profile shape used by the friend list, suggestions and search: ID
        // fills the sys id, A the user id, DN the nickname, PU the face URL, N the signature, M
        // the memo fields, and S, HL, FP, ACF and BL integer fields. A missing key leaves its
        // field untouched, and a JSONException stops parsing but keeps the fields already set.
        try {
            if(json.has("ID")){
                contactInfo.setFriendSysId(json.getString("ID"));
            }
            if(json.has("A")){
                contactInfo.setFriendUserId(json.getString("A"));
            }
            if(json.has("DN")){
                contactInfo.setNickName(json.getString("DN"));
            }
            if(json.has("PU")){
                contactInfo.setFaceUrl(json.getString("PU"));
            }
            if(json.has("N")){
                contactInfo.setSignature(json.getString("N"));
            }
            // The nested M object fills the memo name, phone list and email list; each list is
            // rebuilt from its array, so an empty array gives an empty list.
            if(json.has("M")){
                JSONObject memoObj = json.getJSONObject("M");
                if(memoObj.has("DN")){
                    contactInfo.setMemoName(memoObj.getString("DN"));
                }
                if(memoObj.has("PNs")){
                    JSONArray phonenums = memoObj.getJSONArray("PNs");
                    List<String> phoneslist = new ArrayList<String>();
                    for(int j=0;j<phonenums.length();j++){
                        phoneslist.add(phonenums.getString(j));
                    }
                    contactInfo.setMemoPhones(phoneslist);
                }
                if(memoObj.has("Es")){
                    JSONArray emails = memoObj.getJSONArray("Es");
                    List<String> emailslist = new ArrayList<String>();
                    for(int j=0;j<emails.length();j++){
                        emailslist.add(emails.getString(j));
                    }
                    contactInfo.setMemoEmails(emailslist);
                }
            }
            if(json.has("S")){
                contactInfo.setOnline(json.getInt("S"));
            }
            if(json.has("HL")){
                contactInfo.setHomeLocation(json.getInt("HL"));
            }
            if(json.has("FP")){
                contactInfo.setFriendPrivacy(json.getInt("FP"));
            }
            if(json.has("ACF")){
                contactInfo.setAutoConfirmFriend(json.getInt("ACF"));
            }
            if(json.has("BL")){
                contactInfo.setBlackListType(json.getInt("BL"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * 解析获取用户详细信息的json
     * @param data
     */
    private List<ContactInfoModel> parseContactInfoModel(String data){
        // Parses the long-key ProfileList reply of the multi-profile call; each model is added to
        // the list before its fields are read, so on a JSONException the partly filled model stays
        // in the returned list. Null data or no ProfileList gives null.
        List<ContactInfoModel> contactInfoModels = null;
        if (data != null) {
            try {
                JSONObject rootJsonObj = new JSONObject(data);
                if(rootJsonObj.has("ProfileList")){
                    JSONArray publicProfileArray = rootJsonObj.getJSONArray("ProfileList");
                    int size = publicProfileArray.length();
                    contactInfoModels = new ArrayList<ContactInfoModel>();
                    for(int i =0;i<size;i++){
                        ContactInfoModel contactInfoModel = new ContactInfoModel();
                        contactInfoModels.add(contactInfoModel);
                        JSONObject publicProfileObj = publicProfileArray.getJSONObject(i);
                        String faceUrl = null;
                        if(publicProfileObj!=null){
                            if(publicProfileObj.has("UserID")){
                                contactInfoModel.setFriendSysId(publicProfileObj.getString("UserID"));
                            }
                            if(publicProfileObj.has("Birthday")){
                                contactInfoModel.setBirthday(publicProfileObj.getString("Birthday"));
                            }
                            if(publicProfileObj.has("Gender")){
                                contactInfoModel.setGender(publicProfileObj.getInt("Gender"));
                            }
                            if(publicProfileObj.has("MarriageStatus")){
                                contactInfoModel.setMarriageStatus(publicProfileObj.getInt("MarriageStatus"));
                            }
                            if(publicProfileObj.has("Address")){
                                JSONObject addressObj = publicProfileObj.getJSONObject("Address");
                                if(addressObj.has("PostalCode")){
                                    contactInfoModel.setPostalCode(addressObj.getString("PostalCode"));
                                }
                                if(addressObj.has("Building")){
                                    contactInfoModel.setBuilding(addressObj.getString("Building"));
                                }
                                if(addressObj.has("Street")){
                                    contactInfoModel.setStreet(addressObj.getString("Street"));
                                }
                                if(addressObj.has("AddressLine1")){
                                    contactInfoModel.setAddress(addressObj.getString("AddressLine1"));
                                }
                                if(addressObj.has("City")){
                                    contactInfoModel.setCity(addressObj.getString("City"));
                                }
                                if(addressObj.has("Province")){
                                    contactInfoModel.setProvince(addressObj.getString("Province"));
                                }
                                if(addressObj.has("Country")){
                                    contactInfoModel.setCountry(addressObj.getString("Country"));
                                }
                            }
                            if(publicProfileObj.has("PrimaryMobile")){
                                contactInfoModel.setPrimaryMobile(publicProfileObj.getString("PrimaryMobile"));
                            }
                            if(publicProfileObj.has("WorkInfo")){
                                JSONArray workInfosArray = publicProfileObj.getJSONArray("WorkInfo");
                                // Only one company, department and title are kept; each WorkInfo
                                // entry overwrites the previous one, so the last entry that has a
                                // field wins, and SchoolInfo below works the same way.
                                for(int j=0;j<workInfosArray.length();j++){
                                    JSONObject srsObj = workInfosArray.getJSONObject(j);
                                    if(srsObj.has("Company")){
                                        contactInfoModel.setCompany(srsObj.getString("Company"));
                                    }
                                    if(srsObj.has("Department")){
                                        contactInfoModel.setDeparment(srsObj.getString("Department"));
                                    }
                                    if(srsObj.has("Title")){
                                        contactInfoModel.setTitle(srsObj.getString("Title"));
                                    }
                                }
                            }
                            if(publicProfileObj.has("SchoolInfo")){
                                JSONArray workInfosArray = publicProfileObj.getJSONArray("SchoolInfo");
                                for(int j=0;j<workInfosArray.length();j++){
                                    JSONObject srsObj = workInfosArray.getJSONObject(j);
                                    if(srsObj.has("School")){
                                        contactInfoModel.setSchool(srsObj.getString("School"));
                                    }
                                    if(srsObj.has("Course")){
                                        contactInfoModel.setCourse(srsObj.getString("Course"));
                                    }
                                    if(srsObj.has("Batch")){
                                        contactInfoModel.setBatch(srsObj.getString("Batch"));
                                    }
                                }
                            }
                            if(publicProfileObj.has("PhotoURL")){
                                faceUrl = publicProfileObj.getString("PhotoURL");
                                contactInfoModel.setFaceUrl(faceUrl);
                            }
                            if(publicProfileObj.has("Notes")){
                                contactInfoModel.setSignature(publicProfileObj.getString("Notes"));
                            }
                            if(publicProfileObj.has("Age")){
                                contactInfoModel.setAge(publicProfileObj.getInt("Age"));
                            }
                            if(publicProfileObj.has("Zodiac")){
                                contactInfoModel.setZodiac(publicProfileObj.getInt("Zodiac"));
                            }
                            if(publicProfileObj.has("Astro")){
                                contactInfoModel.setAstro(publicProfileObj.getInt("Astro"));
                            }
                            if(publicProfileObj.has("Blood")){
                                contactInfoModel.setBlood(publicProfileObj.getInt("Blood"));
                            }
                            if(publicProfileObj.has("Online")){
                                contactInfoModel.setOnline(publicProfileObj.getInt("Online"));
                            }
                            // Account fills the friend user id, which the profile write below and
                            // FaceManager.updateFace key on.
                            if(publicProfileObj.has("Account")){
                                contactInfoModel.setFriendUserId(publicProfileObj.getString("Account"));
                            }
                            if(publicProfileObj.has("LastUpdate")){
                                contactInfoModel.setLastUpdate(publicProfileObj.getString("LastUpdate"));
                            }
                            if(publicProfileObj.has("Email")){
                                contactInfoModel.setPrimaryEmail(publicProfileObj.getString("Email"));
                            }
                            if(publicProfileObj.has("DisplayName")){
                                contactInfoModel.setNickName(publicProfileObj.getString("DisplayName"));
                            }
                            if(publicProfileObj.has("Hobby")){
                                contactInfoModel.setHobby(publicProfileObj.getString("Hobby"));
                            }
                            if(publicProfileObj.has("Introduction")){
                                contactInfoModel.setDescription(publicProfileObj.getString("Introduction"));
                            }
                            if(publicProfileObj.has("Level")){
                                contactInfoModel.setLevel(publicProfileObj.getInt("Level"));
                            }
                            if(publicProfileObj.has("HomeLocation")){
                                contactInfoModel.setHomeLocation(publicProfileObj.getInt("HomeLocation"));
                            }
                          
                            if(publicProfileObj.has("FriendPrivacy")){
                                contactInfoModel.setFriendPrivacy(publicProfileObj.getInt("FriendPrivacy"));
                            }
                            if(publicProfileObj.has("AutoConfirmFriend")){
                                contactInfoModel.setAutoConfirmFriend(publicProfileObj.getInt("AutoConfirmFriend"));
                            }
                            
                            // The null check covers calls made with no send data; with contactType
                            // 2 each profile is also written to the contact table as it is parsed.
                            if(getSendData()!=null&&getSendData().containsKey("contactType")&&(Integer)getSendData().get("contactType")== 2){
                                updateContactInfoDBFromGetFriendProfile(contactInfoModel);
                            }
                            // Every parsed profile refreshes the stored face for its user id,
                            // whatever the contactType.
                            FaceManager.updateFace(mContext,contactInfoModel.getFriendUserId(), contactInfoModel.getFaceUrl());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.error(TAG, "Parse JSON failed, msg is: " + e.getMessage());
            }
        }
        return contactInfoModels;
    }
    /**
     * Looks the row up by friend user id but updates it by friend sys id, passing every column
     * listed here, including fields the reply left unset; a profile with no stored row is inserted
     * whole.
     */
    private void updateContactInfoDBFromGetFriendProfile(ContactInfoModel contactInfoModel) {
        if(cida.queryByFriendUserIdNoUnion(mUserSysId, contactInfoModel.getFriendUserId())!=null){
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("friendSysId", contactInfoModel.getFriendSysId());
            params.put("middleName", contactInfoModel.getMiddleName());
            params.put("lastName", contactInfoModel.getLastName());
            params.put("birthday", contactInfoModel.getBirthday());
            params.put("gender", contactInfoModel.getGender());
            params.put("marriageStatus", contactInfoModel.getMarriageStatus());
            params.put("postalCode", contactInfoModel.getPostalCode());
            params.put("building", contactInfoModel.getBuilding());
            params.put("street", contactInfoModel.getStreet());
            params.put("address", contactInfoModel.getAddress());
            params.put("city", contactInfoModel.getCity());
            params.put("province", contactInfoModel.getProvince());
            params.put("country", contactInfoModel.getCountry());
            params.put("bindedMobile", contactInfoModel.getPrimaryMobile());
            params.put("bindedEmail", contactInfoModel.getPrimaryEmail());
            params.put("company", contactInfoModel.getCompany());
            params.put("department", contactInfoModel.getDeparment());
            params.put("title", contactInfoModel.getTitle());
            params.put("school", contactInfoModel.getSchool());
            params.put("course", contactInfoModel.getCourse());
            params.put("batch", contactInfoModel.getBatch());
            params.put("signature", contactInfoModel.getSignature());
            params.put("age", contactInfoModel.getAge());
            params.put("zodiac", contactInfoModel.getZodiac());
            params.put("astro", contactInfoModel.getAstro());
            params.put("blood", contactInfoModel.getBlood());
            params.put("friendUserId", contactInfoModel.getFriendUserId());
            params.put("lastUpdate", contactInfoModel.getLastUpdate());
            params.put("nickName", contactInfoModel.getNickName());
            params.put("hobby", contactInfoModel.getHobby());
            params.put("description", contactInfoModel.getDescription());
            params.put("level", contactInfoModel.getLevel());
            params.put("homeLocation", contactInfoModel.getHomeLocation());
            cida.updateByFriendSysId(mUserSysId, contactInfoModel.getFriendSysId(), params);
        }else{
            cida.insertContactInfo(mUserSysId, contactInfoModel);
        }
    }
    
    /**
     * Applies each FriendMemos entry to one shared model and writes its memo name, emails and
     * phones to the row with that sys id, falling back to the 'sysId' send-data value when UserID
     * is missing. The returned model reflects the last entry, and a field absent from a later
     * entry keeps an earlier entry's value, e.g. an email list from the first entry is written
     * again with the second.
     */
    private Object parsememosContactInfoModel(String data) {
        ContactInfoModel contactInfoModel = new ContactInfoModel();
        try {
            if (data != null) {
                JSONObject rootJsonObj = new JSONObject(data);
                if (rootJsonObj.has("FriendMemos")) {
                    JSONArray friendmemos = rootJsonObj.getJSONArray("FriendMemos");
                    for (int i = 0; i < friendmemos.length(); i++) {
                        JSONObject friendmemo = friendmemos.getJSONObject(i);
                        if (friendmemo.has("UserID")) {
                            contactInfoModel.setFriendSysId(friendmemo.getString("UserID"));
                        } else {
                            contactInfoModel.setFriendSysId((String) getSendData().get("sysId"));
                        }
                        if (friendmemo.has("DisplayName")) {
                            contactInfoModel.setMemoName(friendmemo.getString("DisplayName"));
                        }
                        if (friendmemo.has("PhoneNums")) {
                            JSONArray phonenums = friendmemo.getJSONArray("PhoneNums");
                            List<String> phoneslist = new ArrayList<String>();
                            for (int j = 0; j < phonenums.length(); j++) {
                                phoneslist.add(phonenums.getString(j));
                            }
                            contactInfoModel.setMemoPhones(phoneslist);
                        }
                        if (friendmemo.has("Emails")) {
                            JSONArray emails = friendmemo.getJSONArray("Emails");
                            List<String> emailslist = new ArrayList<String>();
                            for (int j = 0; j < emails.length(); j++) {
                                emailslist.add(emails.getString(j));
                            }
                            contactInfoModel.setMemoEmails(emailslist);
                        }
                        Map<String,Object> map = new HashMap<String, Object>();
                        map.put("memoName", contactInfoModel.getMemoName());
                        map.put("memoEmail", contactInfoModel.getMemoEmails());
                        map.put("memoPhone", contactInfoModel.getMemoPhones());
                        // The write happens per entry, so every memo in the reply is stored even
                        // though only the last one is returned.
                        cida.updateByFriendSysId(mUserSysId, contactInfoModel.getFriendSysId(), map);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contactInfoModel;
    }
    /**
     * 同步向服务器查询单个好友的详细信息
     * @param friendUserId 好友ID
     * @param auth 认证信息
     * @return 好友信息实体
     */
    public ContactInfoModel sendSysRequestForContactInfo(String friendUserId, String auth){
        // Fetches one profile with HttpConnector.connect, outside send and the action hooks: the
        // body is {"AccountIDs":[friendUserId]}, posted as JSON to the multi-profile path with the
        // given Authorization value. Returns the first parsed profile, or null when the call does
        // not succeed or no profile comes back.
        ContactInfoModel model = null;
        Request request = new Request();
        String baseUrl = getBasicUrl();
        String url = baseUrl + URL_MANY_FRIENDS;
        request.setUrl(url);
        String body = null;
        //请求body
        try {
            JSONObject obj = new JSONObject();
            JSONArray objArray = new JSONArray();
            objArray.put(friendUserId);
            obj.put("AccountIDs", objArray);
            body = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setBody(body);
        request.setRequestMethod(Request.RequestMethod.POST);
        request.setContentType(Request.ContentType.JSON);
        List<NameValuePair> requestProperties = new ArrayList<NameValuePair>();
        requestProperties.add(new BasicNameValuePair("Authorization",auth));
        request.setRequestProperties(requestProperties);
        request.setProgressListener(null);
        request.setNeedByte(false);
        // Returns only when the connection has produced its Response; no progress listener is
        // attached and byte data is not requested.
        Response response = HttpConnector.connect(request);
        if(response.getResponseCode() == Response.ResponseCode.Succeed) {
            // Parsing uses this instance's send data, so the contactType 2 database write happens
            // only if that data asks for it.
            List<ContactInfoModel> cims = parseContactInfoModel(response.getData());
            if(cims!=null&&!cims.isEmpty()){
                model = cims.get(0);
            }
        }
        return model;
    }
    /**
     * 判断一个用户是否屏蔽
     * @param mUserId
     * @return
     */
    public boolean checkIsBlack(String mUserId){
		//查询黑名单列表中对当前用户的屏蔽数据
		UserConfigModel mUserConfigModel =  UserConfigDbAdapter.getInstance(mContext).queryByKey(Config.getInstance().getUserid(),"Blacklist");
		// Splits the comma-joined 'Blacklist' setting written by parseBlackListData and compares
		// each id with StringUtil.equals; e.g. a stored 'u1,u2' returns true for 'u2', while an
		// absent or empty setting returns false.
		if((mUserConfigModel!=null)	&&	(!StringUtil.isNullOrEmpty(mUserConfigModel.getValue())))
		{
			List<String> mBlackListID=StringUtil.parseStringToList(mUserConfigModel.getValue(), ",");
			if((mBlackListID!=null)	&&(mBlackListID.size()>0))
			{
				for(String id:mBlackListID)
				{
					if(StringUtil.equals(mUserId, id)){
						return true;
					}
				}	
			}
		}
		return false;
    }
    /**
     * 此内部类用来分批次加载百人以上的联系人详细信息
     */
    class ContactMultiFriendsDetails implements HttpDataListener, Request.ProgressListener {
		/**
		 * action and readFromDbFirst hold the values given at construction; count is the number of
		 * batches sent so far, answered the number of replies received, and sectionResponse the
		 * merged reply handed on once answered reaches the batch count.
		 */
		private int action;
		private HashMap<String, Object> data;
		private HttpDataListener dataListener;
		private Request.ProgressListener progressListener;
		private ArrayList<HashMap<String, Object>> sectionData = null;
		private HttpManager manager = null;
		private int count = 0;
		private int contactType;
		private List<String> ids;
		/**
		 * Read by analyData during construction, so changing it afterwards does not change how the
		 * current ids were split.
		 */
		public int MAX_MULT_DETAILS_COUNT = 100; // 百人分批次加载
		private Response sectionResponse = null;
		private int answered = 0;
		private boolean readFromDbFirst;
		/**
		 * Both constructors do all the work: analyData splits the ids and sendData starts every
		 * batch request before the constructor returns.
		 */
		public ContactMultiFriendsDetails(HttpDataListener dataListener,
				Request.ProgressListener progressListener, int actionCode,
				HashMap<String, Object> data, HttpManager httpManager) {
			this.dataListener = dataListener;
			this.progressListener = progressListener;
			this.action = actionCode;
			this.data = data;
			this.manager = httpManager;
			analyData();
			sendData();
		}

		public ContactMultiFriendsDetails(HttpDataListener dataListener,
				Request.ProgressListener progressListener, int actionCode,
				HashMap<String, Object> data, boolean readFromDbFirst, HttpManager httpManager) {
			this.dataListener = dataListener;
			this.progressListener = progressListener;
			this.action = actionCode;
			this.data = data;
			this.readFromDbFirst = readFromDbFirst;
			this.manager = httpManager;
			analyData();
			sendData();
		}
		/**
		 * Splits the 'list' ids into maps of at most MAX_MULT_DETAILS_COUNT ids; e.g. 250 ids give
		 * batches of 100, 100 and 50, while 100 or fewer reuse the caller's map as the single
		 * batch. A null data map leaves sectionData null and a null list leaves it empty, so then
		 * no request is sent and no result is delivered.
		 */
		private void analyData() {
			Log.info(TAG,"获取群组成员信息--->开始解析传送数据!");
			if (data == null) {
				new Exception("data 不能为空！");
				return;
			} else {
				if(sectionData == null) {
					sectionData = new ArrayList<HashMap<String, Object>>();
				}
				// contactType stays 0 when the key is absent.
				if(data.containsKey("contactType")){
		            this.contactType = (Integer)data.get("contactType");
		        }
				ids = (List<String>)data.get("list");
				if(ids == null) {
					new Exception("list 不能为空！");
					return;
				} else {
					// i counts the ids added so far, and a fresh list starts right after each
					// multiple of MAX_MULT_DETAILS_COUNT; a contactType of 0 or -1 is not copied
					// into the batches.
					if(ids.size() > MAX_MULT_DETAILS_COUNT) {
						Iterator<String> iter = ids.iterator();
						HashMap<String, Object> tempData = new HashMap<String, Object>();
						List<String> mList = new ArrayList<String>();
						tempData.put("list", mList);
						// Every batch carries contactType, so the contactType-dependent handling in
						// handleData and parseContactInfoModel applies to all the ids.
						if(contactType!=0&&contactType!=-1){
				            tempData.put("contactType", this.contactType);
				        }
						sectionData.add(tempData);
						int i = 1;
						//将百人以上的加载分批次处理
						while (iter.hasNext()) {
							String id = iter.next();
							mList.add(id);
							if((i%MAX_MULT_DETAILS_COUNT)==0) {
								HashMap<String, Object> tempData1 = new HashMap<String, Object>();
								mList = new ArrayList<String>();
								tempData1.put("list", mList);
								if(contactType!=0&&contactType!=-1){
						            tempData1.put("contactType", this.contactType);
						        }
								sectionData.add(tempData1);
							}
							i++;
						}
					} else {
						// The caller's map itself is sent, and onResult clears it once the reply
						// has been delivered.
						sectionData.add(data);
					}
				}
			}
		}
		
		/**
		 * Every batch is sent at once in this loop, so by the time any reply arrives count already
		 * equals the number of batches; the progress checks therefore pass from the first reply
		 * on, while onResult counts the replies itself.
		 */
		private void sendData() {
			if(sectionData == null) {
				new Exception("sectionData 不能为空！");
			} else {
				for (int i = 0; i < sectionData.size(); i++) {
					count = i+1;
				    // Each batch goes through a fresh manager built on the application context, so
				    // it looks up and writes the profiles under the logged-in user.
				    new ContactInfoManager(WoYouApp.getContext()).send(this, this, GET_SECTION_MULTI_FRIENDS_DETAILS, sectionData.get(i));
					Log.info(TAG, "获取群组成员信息--->第几次发送:"+(count)+"/总次数:"+sectionData.size());
                }
			}
		}
		
		@Override
		public void onResult(int code, Response response) {
			// Each batch's profiles are added to the first reply, which the outer listener
			// receives once every batch has answered; a failed batch's reply takes its place, so
			// the failure is reported.
			if(sectionResponse == null || response.getResponseCode() != Response.ResponseCode.Succeed) {
				sectionResponse = response;
			} else if(sectionResponse.getResponseCode() == Response.ResponseCode.Succeed && response.getObj() != null) {
				// Reached only while the merged reply is still a success; once a failure is held,
				// later successful batches are dropped and the failure is what gets delivered.
				if(sectionResponse.getObj() == null) {
					sectionResponse.setObj(response.getObj());
				} else {
					((List<ContactInfoModel>) sectionResponse.getObj()).addAll((List<ContactInfoModel>) response.getObj());
				}
			}
			// answered, not count, decides completion; e.g. with three batches the listener is
			// called on the third reply, whichever batch that is, and the merged list follows
			// arrival order.
			if(++answered == sectionData.size()) {
				if(dataListener != null) {
					dataListener.onResult(GET_MULTI_FRIENDS_DETAILS, sectionResponse);
				}
				// Both sectionData and the caller's data map are emptied after delivery, so the
				// map holds nothing for another request.
				sectionData.clear();
				data.clear();
			}
		}

		/**
		 * Determinate progress is forwarded as is; indeterminate progress only while count equals
		 * the batch count, which stops holding once onResult has cleared sectionData.
		 */
		@Override
		public void onProgress(boolean isDetermined) {
			if(progressListener != null) {
				if(isDetermined) {
					progressListener.onProgress(isDetermined);
				} else {
					if(count == sectionData.size()) {
						progressListener.onProgress(isDetermined);
					}
				}
			}
		}

		/**
		 * Forwards a percentage only while count equals the batch count, so each batch's own
		 * percentages reach the listener as they arrive rather than one overall figure.
		 */
		@Override
		public void onProgress(double progressPercent) {
			if(progressListener != null) {
				new Exception("此处不支持数字进度条,可以根据情况修改!");
				if(count == sectionData.size()) {
					progressListener.onProgress(progressPercent);
				}
			}
		}
	}
}
