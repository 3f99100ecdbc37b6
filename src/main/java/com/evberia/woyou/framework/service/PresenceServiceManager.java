/*
 * Singleton that turns friend and presence notifications pushed through an IEngineBridge into
 * local database changes and UI signals. registerNotification must run first: it stores the
 * context, the user id and the WoYouAppEntry, gets the contact-info and friend-manager adapters,
 * and subscribes the IDs that handleNotification later routes. Each handler parses the pushed XML
 * with XmlParser into a PresenceNotification type, takes the peer id from the sender JID, and
 * updates the friend-manager rows or contact-info rows for mUserSysId. Feedback goes back as
 * toasts or refresh messages through mWoYouAppEntry, or as a broadcast intent. Some paths also
 * fetch a contact's profile from the network through ContactInfoManager.
 */
package com.evberia.woyou.framework.service;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.PresenceNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ContactSectionDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.im.Messenger;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PresenceServiceManager {
    private static final String TAG = "PresenceServiceManager";

    /**
     * Presence type that makes handlePresenceNtf drop a notification. The comparison ignores case.
     */
    private static final String UNAVAILABLE = "uavailable";

    /**
     * Friend-manager and contact-info adapters. registerNotification fills both, so any handler
     * that runs before it fails on these nulls.
     */
    private FriendManagerDbAdapter fmda;
    private ContactInfoDbAdapter cida;

    /**
     * Context, owner user id and UI entry, all set in registerNotification. Every query and insert
     * uses mUserSysId as the owning user, and showToast and notifyUIAvtivityToGetData call through
     * mWoYouAppEntry.
     */
    private Context mContext;
    private WoYouAppEntry mWoYouAppEntry = null;
    private String mUserSysId;

    /**
     * Shared formatter that turns every operateTime written to the friend-manager table into a
     * string, whether the time came from a delay stamp or from the clock.
     */
    private SimpleDateFormat mDataFormatter = Constants.MyDateFormat.TIMESTAMP_DF;
    /**
     * Name and id of the contact section that needNewContactInfo gives to a contact with no
     * section, creating the section if the table lacks it.
     */
    private static final String DEFAULT_SECTION_NAME = "我的好友";
    private static final String DEFAULT_SECTION_ID = "0";

    /**
     * Lazily created single instance. It holds the state that registerNotification sets for all
     * later handler calls.
     */
    private static PresenceServiceManager presenceServiceManager = null;

    private PresenceServiceManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * null check has no synchronization.
     */
    public static PresenceServiceManager getInstance() {
        if (null == presenceServiceManager) {
            presenceServiceManager = new PresenceServiceManager();
        }
        return presenceServiceManager;
    }

    /**
     * Entry point that must run before handleNotification. It stores the owner id, context and UI
     * entry, gets the two adapters, then subscribes on the bridge. Calling it again replaces the
     * stored values and subscribes the same IDs again on the given bridge.
     */
    public void registerNotification(Context context, String userSysId,
            WoYouAppEntry woYouAppEntry, IEngineBridge engineBridge) {
        Log.info(TAG, "registerNotification ------->注册组件，初始化数据");
        this.mContext = context;
        this.mUserSysId = userSysId;
        this.mWoYouAppEntry = woYouAppEntry;

        cida = ContactInfoDbAdapter.getInstance(mContext);
        fmda = FriendManagerDbAdapter.getInstance(mContext);

        // Subscribes only after the adapters are set, so handlers started by these subscriptions
        // find them ready.
        registerNotification(engineBridge);
    }

    /** register notification items */
    private void registerNotification(IEngineBridge engineBridge) {
        // Subscribes nine notification IDs under one shared key string. handleNotification has a
        // case for each of them, and an ID left out here is never delivered to it.
        Log.debug(TAG, "registerNotification ------->注册组件");
        // friend adding
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4099);
        // friend add response
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4098);
        // friend added
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4100);
        // friend add declined
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4101);
        // friend add confirm response
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4102);
        // friend remove response
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4103);
        // friend removed
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4104);
        // 好友状态更新通知
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4096);
        // 离线消息
        engineBridge.subNotify("{6FFFB8F1-7469-4246-B57C-E2B7B1049E31}",
                4097);
    }

    /**
     * Sends a pushed payload to its handler by notification ID. Every handler gets the raw XML
     * string and parses it itself.
     */
    public void handleNotification(int notifyID, String pushContent) {
        Log.info(TAG, "handleNotification:" + pushContent);

        switch (notifyID) {
        // friend adding notification
        case 4099:
            handleFriendAddingNtf(pushContent);
            break;

        // friend add notification
        case 4098:
            handleFriendAddNtf(pushContent);
            break;

        // friend add declined notification
        case 4101:
            handleFriendAddDeclinedNtf(pushContent);
            break;

        // friend add confirm notification
        case 4102:
            handleFriendAddConfirmNtf(pushContent);
            break;

        // friend remove notification
        case 4103:
            handleFriendRemoveNtf(pushContent);
            break;

        // friend removed notification
        case 4104:
            handleFriendRemovedNtf(pushContent);
            break;

        // friend added notification
        case 4100:
            handleFriendAddedNtf(pushContent);
            break;

        // presence notification
        case 4096:
            handlePresenceNtf(pushContent);
            break;
        // This ID is subscribed but only logged, so its payload is dropped.
        case 4097:
            Log.debug(TAG, "handleNotification ---->离线消息，手机客户端不作处理");
            break;

        // IDs not subscribed in registerNotification fall through here without any effect.
        default:
            break;
        }
    }

    /**
     * Handles an incoming friend request. It parses the sender's logo, nick and reason plus an
     * optional delay stamp, removes any push-friend rows for the sender, then updates or inserts a
     * friend-manager row with sub-service BE_ADD and status 3. Content is the formatted wait
     * message. Any exception, including a missing presence or person element, is logged and the
     * request is dropped.
     */
    private void handleFriendAddingNtf(String pushContent) {
        Log.debug(TAG, "handleFriendAddingNtf----->收到服务器推送过来的好友请求");
        Log.debug(TAG, "handleFriendAddingNtf--------->pushContent:"
                + pushContent);

        XmlParser xmlParser = new XmlParser();
        try {
            PresenceNotification.FriendAddingNtf pn = xmlParser
                    .parseXmlString(
                            PresenceNotification.FriendAddingNtf.class,
                            pushContent);

            String faceUrl = pn.getPresence().getPerson().getLogo();
            String woyouId = UriUtil.getWoYouIdFromJid(pn.getFrom());
            String nickName = pn.getPresence().getPerson().getNick();
            String reason = pn.getPresence().getReason();
            // The operate time comes from the delay stamp when it parses. A missing stamp leaves d
            // null and a bad stamp sets d to now, so both fall back to the current time.
            String delayStamp = "";
            Date d = null;
            if (pn.getPresence().getDelay() != null) {
                delayStamp = pn.getPresence().getDelay().getStamp();
            }
            if (!StringUtil.isNullOrEmpty(delayStamp)) {
                try {
                    // Sets the shared DELAY_DF to UTC before parsing, so the stamp is read as UTC.
                    // The zone stays set on that shared formatter for later callers.
                    Constants.MyDateFormat.DELAY_DF.setTimeZone(TimeZone
                            .getTimeZone("UTC"));
                    d = Constants.MyDateFormat.DELAY_DF.parse(delayStamp);
                } catch (Exception e) {
                    d = new Date();
                    Log.error(TAG, "parse delay time error");
                }
            }

            String operateDate = "";
            if (null != d) {
                operateDate = mDataFormatter.format(d);
            } else {
                operateDate = mDataFormatter.format(new Date());
            }

            Log.debug(TAG, new StringBuilder(
                    "handleFriendAddingNtf----->woyouId : ").append(woyouId)
                    .append(",operateDate:").append(operateDate).toString());
            FriendManagerDbAdapter friendManagerAdapter = FriendManagerDbAdapter
                    .getInstance(mContext);

            // The three sub-services that count as an existing relation with this peer. The later
            // update targets rows of any of these kinds.
            int[] subservices = {
                    FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue };

            List<FriendManagerModel> friendManagerModelList = friendManagerAdapter
                    .queryBySubServiceAndFriendUserId(mUserSysId, subservices,
                            woyouId);

            // 如果是我的好友，删除inbox中数据
            int[] subservices_push = {FriendManagerModel.SubserviceType.SUBSERVICE_PUSH_FRIEND.codeValue};
            // The delete runs whenever the query returns a list, even an empty one. It is keyed by
            // Config's user id, not mUserSysId.
            List<FriendManagerModel> friendManagerModelList_push = friendManagerAdapter.queryBySubServiceAndFriendUserId(mUserSysId, subservices_push, woyouId);
            if (friendManagerModelList_push != null) {
                friendManagerAdapter.deleteByFriendUserId(Config.getInstance().getUserid(), subservices_push, woyouId);
            }

            // Falls back to the woyou id when the nick is null or empty. For example, nick "" with
            // id "12345" formats the message with "12345".
            String content = String
                    .format(mContext
                            .getResources()
                            .getString(
                                    R.string.friendmanager_message_be_add_wait),
                            StringUtil.isNullOrEmpty(nickName) ? woyouId
                                    : nickName);

            Log.debug(
                    TAG,
                    new StringBuilder(
                            "handleFriendAddingNtf ---------> 生成的会话：")
                            .append(content).toString());

            // With one or more matching rows, all rows of the three sub-services are rewritten to
            // BE_ADD with status 3 and the new nick, time and reason. Without any, a new row is
            // inserted.
            if (friendManagerModelList != null
                    && friendManagerModelList.size() >= 1) {
                Log.debug(TAG,
                        "handleFriendAddingNtf -------------> 找朋友小助手中查询到数据,更新记录");

                Map<String, Object> map = new HashMap<String, Object>();
                // The new logo goes through FaceManager only on the update path. The insert path
                // stores it in the model's faceUrl instead.
                FaceManager.updateFace(mContext, woyouId, faceUrl);
                map.put("nickName", nickName);
                map.put("operateTime", operateDate);
                map.put("reason", reason);
                map.put("subService",
                        FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue);
                map.put("status", 3);
                friendManagerAdapter.updateByFriendUserId(mUserSysId,
                        subservices, woyouId, map, content);
            } else {
                Log.debug(TAG,
                        "handleFriendAddingNtf -------------> 找朋友小助手中没有查询到数据");

                FriendManagerModel fhm = new FriendManagerModel();

                fhm.setFaceUrl(faceUrl);
                fhm.setFriendUserId(woyouId);
                fhm.setNickName(nickName);

                fhm.setOperateTime(operateDate);
                fhm.setReason(reason);
                fhm.setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue);
                fhm.setStatus(3);

                // Inserts with the false flag, the same value insertNewFriendHelperData passes.
                friendManagerAdapter.insert(mUserSysId, fhm, content, false);
            }
        } catch (Exception e) {
            Log.error(TAG, "handleFriendAddingNtf ----------->好友请求数据解析错误");
        }
    }

    /**
     * Handles the server's answer to a friend request sent by this user. A non-zero error code
     * only shows a toast and returns. On success it shows a toast, then writes status 3 and the
     * current time to an existing friend-manager row. No row is inserted when none exists.
     */
    private void handleFriendAddNtf(String pushContent) {
        XmlParser xmlParser = new XmlParser();
        Log.debug(TAG, "handleFriendAddNtf ---------------> 添加好友响应");
        Log.debug(TAG, "handleFriendAddNtf --------------->pushContent:"
                + pushContent);
        try {
            PresenceNotification.FriendAddNtf fa = xmlParser.parseXmlString(
                    PresenceNotification.FriendAddNtf.class, pushContent);
            if (fa.getErrorCode() != 0) {
                Log.error(TAG, "handleFriendAddNtf ---------> 发送添加好友服务器返回失败");
                // Error code 100 gets its own not-allowed message; any other non-zero code gets
                // the generic failure text.
                if (fa.getErrorCode() == 100) {
                    showToast(mContext
                            .getResources()
                            .getString(R.string.add_friend_not_allowed));
                } else {
                    showToast(mContext.getResources().getString(
                            R.string.request_fail));
                }
                return;
            }
            // The success toast is shown before the database lookup, so it appears even when no
            // matching row is found later.
            showToast(mContext.getResources()
                    .getString(R.string.request_success));
            Log.debug(TAG, "handleFriendAddNtf------------>"
                    + "发送添加好友请求得到回应，数据库更新为待处理");

            String from = fa.getFrom();

            String woyouId = UriUtil.getWoYouIdFromJid(from);
            // Starts as the woyou id and is replaced by the stored nick when the first matching
            // row has a non-null one.
            String nickName = woyouId;
            String operateDate = mDataFormatter.format(new Date());

            int[] subservices = {
                    FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue };

            List<FriendManagerModel> friendManagerModelList = fmda
                    .queryBySubServiceAndFriendUserId(mUserSysId, subservices,
                            woyouId);
            if (friendManagerModelList != null
                    && friendManagerModelList.size() >= 1) {
                Log.debug(TAG, "handleFriendAddNtf ----------->小助手表中查询到数据");
                FriendManagerModel model = friendManagerModelList.get(0);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("operateTime", operateDate);
                map.put("status", 3);
                if (null != model.getNickName()) {
                    nickName = model.getNickName();
                }

                String content = String
                        .format(mContext
                                .getResources()
                                .getString(
                                        R.string.friendmanager_message_add),
                                StringUtil.isNullOrEmpty(nickName) ? woyouId
                                        : nickName);
                Log.debug(TAG,
                        new StringBuilder(
                                "handleFriendAddNtf ---------> 生成的会话：")
                                .append(content).toString());
                Log.debug(TAG, "handleFriendAddNtf ----------->更新数据库为等待状态");
                // Uses the overload with an extra true argument, as handleFriendAddConfirmNtf
                // does. The other handlers call the five-argument form.
                fmda.updateByFriendUserId(mUserSysId, subservices, woyouId,
                        map, content, true);
            }
        } catch (Exception e) {
            Log.error(TAG,
                    "handleFriendAddNtf ------> 添加好友服务器返回数据解析失败");
            e.printStackTrace();
        }
    }

    /**
     * Handles the answer to this user's remove request. Error code 0 deletes the contact-info rows
     * for the peer and shows success; any other code shows failure. A payload that does not parse
     * leaves fr null and shows nothing.
     */
    private void handleFriendRemoveNtf(String pushContent) {
        XmlParser xmlParser = new XmlParser();
        Log.debug(TAG, "handleFriendRemoveNtf -------> 删除好友响应");
        Log.debug(TAG, "handleFriendRemoveNtf ---------> pushContent:"
                + pushContent);
        // Only the parse sits inside the try, so exceptions from the database or resources below
        // reach the caller.
        PresenceNotification.FriendRemoveNtf fr = null;
        try {
            fr = xmlParser.parseXmlString(
                    PresenceNotification.FriendRemoveNtf.class, pushContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fr != null) {
            if (fr.getErrorCode() == 0) {
                Log.debug(TAG, "handleFriendRemoveNtf ------->"
                        + "删除好友响应成功，从数据库删除好友");

                String from = fr.getFrom();
                String woyouId = UriUtil.getWoYouIdFromJid(from);

                // Deletes only from contact-info. Friend-manager rows for this peer are left as
                // they are.
                int i = cida.deleteByFriendUserId(mUserSysId, woyouId);
                Log.debug(TAG, "handleFriendRemoveNtf -------->删除记录条数：" + i);
                showToast(mContext.getResources().getString(
                        R.string.request_success));
            } else {
                showToast(mContext.getResources().getString(
                        R.string.request_fail));
            }
        }
    }

    /**
     * Handles being removed by a peer. It deletes that peer's contact-info rows and broadcasts an
     * intent with the peer id and a tips string. It needs no error code, and parse failures are
     * logged.
     */
    private void handleFriendRemovedNtf(String pushContent) {
        XmlParser xmlParser = new XmlParser();
        Log.debug(TAG, "handleFriendRemovedNtf -------->收到被删除好友通知");
        Log.debug(TAG, "handleFriendRemovedNtf ---------->pushContent:"
                + pushContent);
        try {
            PresenceNotification.FriendRemovedNtf frn = xmlParser
                    .parseXmlString(
                            PresenceNotification.FriendRemovedNtf.class,
                            pushContent);
            Log.debug(TAG, "handleFriendRemovedNtf --------> "
                    + "收到被删除好友通知，从数据库中删除好友");

            String from = frn.getFrom();
            String woyouId = UriUtil.getWoYouIdFromJid(from);
            int i = cida.deleteByFriendUserId(mUserSysId, woyouId);
            Log.debug(TAG, "handleFriendRemovedNtf ------> 删除记录条数：" + i);

            // Receivers of this action read "woyou_id" and "tips" from the extras. The action and
            // both keys have to match what they register for.
            Intent intent = new Intent("com.lorremex.FRIEND_REMOVED");
            intent.putExtra("woyou_id", woyouId);
            intent.putExtra("tips",
                    mContext.getString(R.string.friend_removed));
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.error(TAG,
                    "handleFriendRemovedNtf --------> " + "收到被删除好友通知，数据解析错误");
            e.printStackTrace();
        }
    }

    // add friend success
    private void handleFriendAddedNtf(String pushContent) {
        // Handles a completed friendship. It ensures a placeholder contact row, fetches the
        // profile over the network, removes push-friend rows, and may look up a local contact name
        // for category "3". Then it updates the existing friend-manager rows to status 1, or
        // inserts a FRIEND_COMMON row with status 1.
        XmlParser xmlParser = new XmlParser();
        Log.info(TAG, "添加好友成功：++++>" + pushContent);
        Log.debug(TAG, "handleFriendAddedNtf ----->添加好友成功，更新请求表为同意");
        try {
            PresenceNotification.FriendAddedNtf fan = xmlParser.parseXmlString(
                    PresenceNotification.FriendAddedNtf.class, pushContent);

            String from = fan.getFrom();
            // The category read here is stored as groupId on the friend-manager row. Only the
            // value "3" triggers the phone lookup.
            String category = fan.getPresence().getOresence();
            XmppCommonClass.Person person = fan.getPresence().getPerson();
            String phoneNumber = null;
            if (person != null) {
                phoneNumber = person.getMobile();
            }

            String woyouId = UriUtil.getWoYouIdFromJid(from);
            String operateDate = mDataFormatter.format(new Date(System
                    .currentTimeMillis()));
            String faceUrl = null;
            String nickName = null;
            String subGroupName = null;

            // Inserts a bare contact row holding only the friend id when none exists, so the peer
            // has a row before the network call returns.
            preRequestForNewContact(woyouId);

            Log.debug(TAG, "handleFriendAddedNtf ------->"
                    + " 联网请求数据.....");
            // 联网获取用户信息
            ContactInfoManager ContactInfoManager = new ContactInfoManager();
            // A blocking request. On success needNewContactInfo fills or updates the contact row
            // and supplies nick and face; on failure the UI is asked to reload its friend list.
            ContactInfoModel contactInfoModel = ContactInfoManager
                    .sendSysRequestForContactInfo(woyouId, WoYouService
                            .getInstance().getRequestAuth());
            if (contactInfoModel != null) {
                Log.debug(TAG, "handleFriendAddedNtf ------->"
                        + " 联网请求数据成功");
                needNewContactInfo(contactInfoModel);
                nickName = contactInfoModel.getNickName();
                faceUrl = contactInfoModel.getFaceUrl();
            } else {
                // 联网获取数据失败 - 发消息 通知activity获取数据
                notifyUIAvtivityToGetData();
            }

            // 成为朋友
            int[] subservices = {
                    FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue };
            List<FriendManagerModel> friendManagerModelList = fmda
                    .queryBySubServiceAndFriendUserId(mUserSysId, subservices,
                            woyouId);

            // 如果是我的好友，删除inbox中数据
            int[] subservices_push = {FriendManagerModel.SubserviceType.SUBSERVICE_PUSH_FRIEND.codeValue};
            // As in handleFriendAddingNtf, the delete runs for any non-null list and uses Config's
            // user id.
            List<FriendManagerModel> friendManagerModelList_push = fmda.queryBySubServiceAndFriendUserId(mUserSysId, subservices_push, woyouId);
            if (friendManagerModelList_push != null) {
                fmda.deleteByFriendUserId(Config.getInstance().getUserid(), subservices_push, woyouId);
            }

            // 通过手机号添加好友，修改备注
            if ("3".equals(category)) {
                Messenger mMessenger = Messenger.getInstance(WoYouApp.getContext());
                if (!StringUtil.isNullOrEmpty(phoneNumber)) {
                    // The mobile number goes through isMobileNO before the lookup, and that result
                    // is what gets searched. If no contact name is found, the checked number
                    // itself becomes the group name.
                    String mcheckMobile = mMessenger.isMobileNO(phoneNumber);
                    // Sets the shared Messenger's isPhoneSearch flag before the lookup. Nothing in
                    // this class resets it.
                    mMessenger.isPhoneSearch = true;
                    subGroupName = mMessenger.getContactDeatil(mcheckMobile);
                    if (StringUtil.isNullOrEmpty(subGroupName)) {
                        subGroupName = mcheckMobile;
                    }
                }
            }
            // The update branch writes groupId and groupName even when they are null, for example
            // when the category is not "3" or the person has no mobile.
            if (friendManagerModelList != null
                    && friendManagerModelList.size() >= 1) {
                Log.debug(TAG, "handleFriendAddedNtf------->找朋友小助手数据库中存在 "
                        + woyouId + "相关的记录");
                FriendManagerModel friendManagerModel = friendManagerModelList
                        .get(0);
                Map<String, Object> keyValue = new HashMap<String, Object>();
                keyValue.put("operateTime", operateDate);
                keyValue.put("status", 1);
                keyValue.put("groupId", category);
                keyValue.put("groupName", subGroupName);
                // A nick from the network wins. Otherwise the first stored row's nick is used, and
                // if that is also empty the content falls back to the woyou id.
                if (nickName == null) {
                    nickName = friendManagerModel.getNickName();
                }
                String content = String
                        .format(mContext
                                .getResources()
                                .getString(
                                        R.string.friendmanager_message_add_result_success),
                                StringUtil.isNullOrEmpty(nickName) ? woyouId
                                        : nickName);
                Log.debug(TAG, "handleFriendAddedNtf -------> 生成的会话：" + content);

                fmda.updateByFriendUserId(mUserSysId, subservices, woyouId,
                        keyValue, content);
            } else {// 插入新的数据到小助手
                Log.debug(TAG, "handleFriendAddedNtf------->找朋友小助手数据 不存在 "
                        + woyouId + "相关的记录,插入数据");
                String content = String
                        .format(mContext
                                .getResources()
                                .getString(
                                        R.string.friendmanager_message_friend_success),
                                StringUtil.isNullOrEmpty(nickName) ? woyouId
                                        : nickName);
                // The inserted row gets a fresh timestamp inside insertNewFriendHelperData, not
                // the operateDate computed above.
                insertNewFriendHelperData(
                        faceUrl,
                        nickName,
                        woyouId,
                        FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue,
                        1,
                        content, category, subGroupName);
            }
        } catch (Exception e) {
            Log.error(
                    TAG,
                    "handleFriendAddedNtf ----------->加好友成功 或者 被加为好友成功 数据解析错误");
            e.printStackTrace();
        }
    }
    
    /**
     * Handles a declined request. Existing friend-manager rows get status 2 and the current time.
     * Otherwise the peer's profile is fetched and an ADD_FRIEND row with status 2 is inserted with
     * an empty category and group name. Both paths use the declined message.
     */
    private void handleFriendAddDeclinedNtf(String pushContent) {
        Log.debug(TAG, "handleFriendAddDeclinedNtf------------------> 收到加好友被拒绝通知");
        XmlParser xmlParser = new XmlParser();
        try {
            PresenceNotification.FriendAddDeclinedNtf fad = xmlParser
                    .parseXmlString(
                            PresenceNotification.FriendAddDeclinedNtf.class,
                            pushContent);

            String from = fad.getFrom();
            String woyouId = UriUtil.getWoYouIdFromJid(from);
            String nickName = null;
            String faceUrl = null;
            String operateDate = mDataFormatter.format(new Date(System
                    .currentTimeMillis()));

            int[] subservices = {
                    FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue };
            List<FriendManagerModel> friendManagerModelList = fmda
                    .queryBySubServiceAndFriendUserId(mUserSysId, subservices,
                            woyouId);
            if (friendManagerModelList != null
                    && friendManagerModelList.size() >= 1) {
                Log.debug(TAG,
                        "handleFriendAddDeclinedNtf------------------> 找朋友小助手中数据库中存在数据，更新为已拒绝");
                FriendManagerModel friendManagerModel = friendManagerModelList
                        .get(0);
                Map<String, Object> keyValue = new HashMap<String, Object>();
                keyValue.put("status", 2);
                keyValue.put("operateTime", operateDate);
                // On this path the nick comes only from the stored row, with no network call. If
                // it is empty, the message uses the woyou id.
                nickName = friendManagerModel.getNickName();
                String content = String
                        .format(mContext
                                .getResources()
                                .getString(
                                        R.string.friendmanager_message_add_result_declined),
                                StringUtil.isNullOrEmpty(nickName) ? woyouId
                                        : nickName);
                Log.debug(TAG, "handleFriendAddDeclinedNtf--------->生成的会话："
                        + content);
                fmda.updateByFriendUserId(mUserSysId, subservices, woyouId,
                        keyValue, content);
            } else {
                Log.debug(TAG,
                        "handleFriendAddDeclinedNtf------------------> 找朋友小助手中数据库中不存在数据，增加数据");
                // 联网获取用户信息
                Log.debug(TAG,
                        "handleFriendAddDeclinedNtf---->数据库中不存在，联网获取头像");
                // The network call is made only when no row exists, to get face and nick for the
                // new row. If it fails, both stay null and the message uses the woyou id.
                ContactInfoManager ContactInfoManager = new ContactInfoManager();
                ContactInfoModel contactInfoModel = ContactInfoManager
                        .sendSysRequestForContactInfo(woyouId, WoYouService
                                .getInstance().getRequestAuth());
                if (contactInfoModel != null) {
                    faceUrl = contactInfoModel.getFaceUrl();
                    nickName = contactInfoModel.getNickName();
                } else {
                    Log.debug(TAG, "handleFriendAddDeclinedNtf---->联网获取数据失败");
                }
                String content = String
                        .format(mContext
                                .getResources()
                                .getString(
                                        R.string.friendmanager_message_add_result_declined),
                                StringUtil.isNullOrEmpty(nickName) ? woyouId
                                        : nickName);
                Log.debug(TAG, "handleFriendAddDeclinedNtf--------->生成的会话："
                        + content);
                insertNewFriendHelperData(faceUrl,
                        nickName,
                        woyouId,
                        FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                        2,
                        content, "", "");
            }
        } catch (Exception e) {
            Log.error(TAG,
                    "handleFriendAddDeclinedNtf ------------->服务器push过来的数据解析错误");
            e.printStackTrace();
        }
    }

    /**
     * Handles the server's answer after this user accepts or rejects a request. It works only when
     * matching friend-manager rows exist. Which new status and message are written depends on the
     * error code and on the first row's current status.
     */
    private void handleFriendAddConfirmNtf(String pushContent) {
        Log.debug(TAG, "handleFriendAddConfirmNtf ------>确认是否同意添加好友请求的响应");
        Log.debug(TAG, "handleFriendAddConfirmNtf ------>pushContent:"
                + pushContent);
        XmlParser xmlParser = new XmlParser();
        try {
            PresenceNotification.FriendAddingConfirmNtf fac = xmlParser
                    .parseXmlString(
                            PresenceNotification.FriendAddingConfirmNtf.class,
                            pushContent);

            String from = fac.getFrom();
            String woyouId = UriUtil.getWoYouIdFromJid(from);
            String operateDate = mDataFormatter.format(new Date(System
                    .currentTimeMillis()));

            int[] subservices = {
                    FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                    FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue };
            List<FriendManagerModel> friendManagerModelList = fmda
                    .queryBySubServiceAndFriendUserId(mUserSysId, subservices,
                            woyouId);

            // operateTime is written in every case below. status and content are added only by
            // some branches, so rows can be updated with the time alone and a null content.
            Map<String, Object> keyValue = new HashMap<String, Object>();
            keyValue.put("operateTime", operateDate);

            // With no matching row, the method returns before any toast or update.
            if (friendManagerModelList == null
                    || friendManagerModelList.size() < 1) {
                return;
            }

            Log.debug(TAG,
                    "handleFriendAddConfirmNtf ----------------> 找朋友小助手中没有 与 该好友相关的BE_ADD 和 ADD_FRIEND数据");

            FriendManagerModel friendManagerModel = friendManagerModelList
                    .get(0);
            String content = null;

            if (fac.getErrorCode() == 0) {
                Log.debug(TAG,
                        "handleFriendAddConfirmNtf---------->确认请求服务器应答成功，更新数据库为已同意或者已拒绝");
                
                // Only statuses 6 and 8 are handled. For any other status, only operateTime is
                // written and content stays null, yet the success toast is still shown.
                switch (friendManagerModel.getStatus()) {
                // Status 6 becomes 1. The peer's contact row is created and refreshed from the
                // network the same way handleFriendAddedNtf does it.
                case 6:
                    keyValue.put("status", 1);

                    preRequestForNewContact(woyouId);
                    Log.debug(TAG,
                            "handleFriendAddConfirmNtf------------>更新数据库为已同意，联网获取数据");
                    // 联网获取用户信息
                    ContactInfoManager ContactInfoManager = new ContactInfoManager();
                    ContactInfoModel contactInfoModel = ContactInfoManager
                            .sendSysRequestForContactInfo(woyouId,
                                    WoYouService.getInstance().getRequestAuth());
                    if (contactInfoModel != null) {
                        needNewContactInfo(contactInfoModel);
                    } else {
                        // 联网获取数据失败 - 发消息 通知activity获取数据
                        notifyUIAvtivityToGetData();
                    }
                    Log.debug(TAG,
                            "handleFriendAddConfirmNtf----------------->收到服务器应答，更新会话表为 同意了 XX 的请求");
                    String nickname = friendManagerModel.getNickName();
                    // friendmanager_message_be_add takes two arguments: the agree or refuse word,
                    // then the nick or the woyou id.
                    content = String
                            .format(mContext
                                    .getResources()
                                    .getString(
                                            R.string.friendmanager_message_be_add),
                                    mContext.getResources().getString(
                                            R.string.friendmanager_agree),
                                    StringUtil.isNullOrEmpty(nickname) ? woyouId
                                            : nickname);

                    Log.debug(TAG, new StringBuilder(
                            "handleFriendAddConfirmNtf ------------> 生成的会话：")
                            .append(content).toString());
                    break;
                // Status 8 becomes 2 with the refuse word. No contact data is fetched on this
                // path.
                case 8:
                    keyValue.put("status", 2);

                    Log.debug(TAG,
                            "handleFriendAddConfirmNtf ------------->收到服务器应答，更新会话表为 拒绝了 XX 的请求");
                    nickname = friendManagerModel.getNickName();
                    content = String
                            .format(mContext
                                    .getResources()
                                    .getString(
                                            R.string.friendmanager_message_be_add),
                                    mContext.getResources().getString(
                                            R.string.friendmanager_refuse),
                                    StringUtil.isNullOrEmpty(nickname) ? woyouId
                                            : nickname);
                    Log.debug(TAG, new StringBuilder(
                            "handleFriendAddConfirmNtf ------------> 生成的会话：")
                            .append(content).toString());
                    break;
                }
                showToast(mContext.getResources().getString(
                        R.string.request_success));
            } else {
                Log.error(TAG,
                        "handleFriendAddConfirmNtf ------->服务返回失败，返回错误码 ： "
                                + fac.getErrorCode());
                // A non-zero error code writes status 5 with a null content, whatever the row's
                // previous status.
                keyValue.put("status", 5);
                showToast(mContext.getResources().getString(
                        R.string.request_fail));
            }
            Log.debug(TAG, "handleFriendAddConfirmNtf --------->更新找朋友小助手数据库");
            // The single write for all branches, covering every row of the three sub-services for
            // this peer.
            fmda.updateByFriendUserId(mUserSysId, subservices, woyouId,
                    keyValue, content, true);
        } catch (Exception e) {
            Log.error(TAG, "handleFriendAddConfirmNtf --------->服务器返回数据解析错误");
            e.printStackTrace();
        }
    }

    /**
     * Handles a peer's presence update. A presence of type UNAVAILABLE is ignored. When no contact
     * row exists, one is created and filled from the network. Otherwise the person's logo goes to
     * FaceManager, and a non-null sign and nick are written to the contact row.
     */
    private void handlePresenceNtf(String pushContent) {
        Log.debug(TAG, "handlePresenceNtf---------->收到好友状态更新，包括签名变更等");
        Log.debug(TAG, "handlePresenceNtf ------------->pushContent:"
                + pushContent);

        XmlParser xmlParser = new XmlParser();
        try {
            PresenceNotification.PresenceNtf pn = xmlParser.parseXmlString(
                    PresenceNotification.PresenceNtf.class, pushContent);
            if (pn != null) {
                String from = pn.getFrom();

                String woyouId = UriUtil.getWoYouIdFromJid(from);

                // Runs before the presence null check further down, so a payload without presence
                // throws here and ends in the catch.
                if (UNAVAILABLE.equalsIgnoreCase(pn.getPresence().getType())) {
                    return;
                }

                // The existence check decides between a full network fetch and a local update from
                // the pushed person data.
                ContactInfoModel cim = cida.queryByFriendUserIdNoUnion(
                        mUserSysId, woyouId);

                if (cim == null) {
                    Log.debug(TAG,
                            "handlePresenceNtf --------> 数据库中不存这个人的个人资料，联网获取新数据");
                    // 网络请求用户信息
                    preRequestForNewContact(woyouId);
                    // preRequestForNewContact has already inserted a bare row, so
                    // needNewContactInfo finds it and updates it instead of inserting again.
                    ContactInfoManager ContactInfoManager = new ContactInfoManager();
                    ContactInfoModel contactInfoModel = ContactInfoManager
                            .sendSysRequestForContactInfo(woyouId, WoYouService
                                    .getInstance().getRequestAuth());
                    if (contactInfoModel != null) {
                        needNewContactInfo(contactInfoModel);
                    } else {
                        // 联网获取数据失败 - 发消息 通知activity获取数据
                        notifyUIAvtivityToGetData();
                    }
                } else {
                    if (pn.getPresence() != null) {
                        XmppCommonClass.Person person = pn.getPresence().getPerson();
                        if (person != null) {
                            Log.debug(TAG,
                                    "handlePresenceNtf ------------> 更新头像,昵称,签名到数据库");
                            HashMap<String, Object> newMap = new HashMap<String, Object>();
                            FaceManager.updateFace(mContext, woyouId,
                                    person.getLogo());
                            // Null sign or nick values are left out of the map, so those columns
                            // keep their stored values. The update still runs even when the map
                            // ends up empty.
                            if (person.getSign() != null)
                                newMap.put("signature", person.getSign());
                            if (person.getNick() != null)
                                newMap.put("nickName", person.getNick());
                            cida.updateByFriendUserId(mUserSysId, woyouId,
                                    newMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "handlePresenceNtf ------->数据解析错误");
            e.printStackTrace();
        }
    }

    /**
     * Sends a toast request to the UI through mWoYouAppEntry. A RemoteException is printed and the
     * toast is lost. The caller carries on either way.
     */
    private void showToast(String content) {
        Log.info(TAG, "showToast -------> 通知UI界面显示toast");
        try {
            mWoYouAppEntry.notifyMessage(Constants.MessageType.DEF_SHOW_TOAST,
                    content);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fetched profile to contact-info for mUserSysId. It updates the row when one exists
     * and inserts otherwise. When the stored row is missing or has no section id, it puts the
     * contact in section "0" and creates that section if it is absent. A null argument does
     * nothing.
     */
    private void needNewContactInfo(ContactInfoModel contactInfo) {
        if(contactInfo != null){
            Log.debug(TAG, "----插入前先看一下联系人数据: " + contactInfo.toString());

            Log.debug(TAG,
                    "needNewContactInfo ---------> 需要新的联系人");

            String woyouId = contactInfo.getFriendUserId();
            // 查看数据库
            ContactInfoModel existing = cida.queryByFriendUserIdNoUnion(mUserSysId, woyouId);
            // A stored row that already has a section id keeps the section id carried by the
            // fetched model. Only a missing or empty id forces DEFAULT_SECTION_ID.
            if (existing == null
                    || StringUtil.isNullOrEmpty(existing.getContactSectionId())) {
                // 数据库中是否有分组信息
                contactInfo.setContactSectionId(DEFAULT_SECTION_ID);
                ContactSectionDbAdapter csda = ContactSectionDbAdapter.getInstance(mContext);
                // Creates the default section once. Later calls find it through this query and
                // skip the insert.
                if (null == csda.queryByContactSectionId(mUserSysId,
                        DEFAULT_SECTION_ID)) {
                    Log.info(TAG,
                            "needNewContactInfo --------> 数据库中没有分组信息，新建一个分组 （我的好友）");
                    ContactSectionModel ContactSectionModel = new ContactSectionModel();
                    ContactSectionModel.setContactSectionId(DEFAULT_SECTION_ID);
                    ContactSectionModel.setName(DEFAULT_SECTION_NAME);
                    csda.insertContactSection(mUserSysId,
                            ContactSectionModel);
                }
            }
            // After preRequestForNewContact, existing is the bare placeholder row, so this takes
            // the update branch.
            if (existing != null) {
                // 数据库中有这个人的信息，更新数据库
                Log.debug(TAG,
                        "needNewContactInfo --------> 数据库中有这个人的信息， 更新数据库");
                cida.updateByFriendUserId(mUserSysId, woyouId, contactInfo);
            } else {
                // 数据库中没有这个人的信息，插入数据库
                Log.debug(TAG,
                        "needNewContactInfo -------> 数据库中没有这个人的信息， 插入数据库");
                cida.insertContactInfo(mUserSysId, contactInfo);
            }
        }
    }

    /**
     * Builds and inserts one friend-manager row for mUserSysId from the given fields. It stamps
     * the current time and passes the false flag to insert. category and subGroupName go to
     * groupId and groupName as given, including empty strings.
     */
    private void insertNewFriendHelperData(String faceUrl, String nickName,
            String woyouId, int subService, int status, String content,
            String category, String subGroupName) {
        Log.info(TAG, "insertNewFriendHelperData -----> 收到加好友成功信息，但是数据库中没有记录");
        FriendManagerModel fmm = new FriendManagerModel();
        fmm.setFaceUrl(faceUrl);
        fmm.setNickName(nickName);

        String operateDate = mDataFormatter.format(new Date(System
                .currentTimeMillis()));
        fmm.setOperateTime(operateDate);
        fmm.setFriendUserId(woyouId);
        fmm.setSubService(subService);
        fmm.setStatus(status);

        fmm.setGroupId(category);
        fmm.setGroupName(subGroupName);

        fmda.insert(mUserSysId, fmm, content, false);
    }

    /**
     * Sends DEF_FRESH_MYFRIENDS_UI with no payload after a profile fetch fails, so the UI can load
     * the data itself. A RemoteException is only printed.
     */
    private void notifyUIAvtivityToGetData() {
        Log.debug(TAG,
                "notifyUIAvtivityToGetData ---->在Service层获取数据失败，通知界面再次获取数据");
        try {
            mWoYouAppEntry.notifyMessage(
                    Constants.MessageType.DEF_FRESH_MYFRIENDS_UI,
                    null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures a contact-info row exists for the peer before its profile is fetched. It inserts a
     * model holding only the friend id, and does nothing when a row is already there, so repeated
     * calls add no duplicates.
     */
    private void preRequestForNewContact(String woyouId) {
        ContactInfoModel cim = new ContactInfoModel();
        cim.setFriendUserId(woyouId);
        if (cida.queryByFriendUserIdNoUnion(mUserSysId, woyouId) == null) {
            Log.debug(TAG,
                    "preRequestForNewContact --------> 数据库中没有有这个人的信息， 插入新的记录");
            cida.insertContactInfo(mUserSysId, cim);
        }
    }
}
