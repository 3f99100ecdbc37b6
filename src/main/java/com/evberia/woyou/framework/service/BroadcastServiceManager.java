/*
 * Subscribes to two push notification IDs through the engine bridge and turns incoming
 * friend-broadcast and comment pushes into UI messages on the app entry. registerNotification must
 * run before handleNotification, because it stores the WoYouAppEntry that every notify goes
 * through. handleNotification parses the pushed XML into the matching MessageNotification type.
 * Message types other than IM_FNDBRDCST and IM_FNDCMNT are ignored.
 */
package com.evberia.woyou.framework.service;

import android.content.Context;

import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.utils.Log;

import java.util.List;

/**
 * 广播服务
 */
public class BroadcastServiceManager {

    private static final String TAG = "BroadcastServiceManager";
    private WoYouAppEntry mWoDroidEntry = null;

    private static final String COMPONENT_ID = "{470DDA2C-3EAB-43db-AEFC-9169069B485C}";
    private static BroadcastServiceManager broadcastServiceManager = null;

    private BroadcastServiceManager() {
    }

    /**
     * The instance is created lazily on the first call, without locking.
     */
    public static BroadcastServiceManager getInstance() {
        if (broadcastServiceManager == null) {
            broadcastServiceManager = new BroadcastServiceManager();
        }
        return broadcastServiceManager;
    }

    public void registerNotification(Context context, String userSysId, WoYouAppEntry woDroidEntry, IEngineBridge engineBridge) {
        // The entry is stored before subscribing so that notifications arriving after the
        // subscription have a target.
        mWoDroidEntry = woDroidEntry;
        registerNotification(engineBridge);
    }

    public void handleNotification(XmppConstant.MessageType msgType, String pushContent) {
        XmlParser xmlParser = new XmlParser();
        if (msgType == XmppConstant.MessageType.IM_FNDBRDCST) {
            try {
                MessageNotification.BroadcastNtf broadcast = xmlParser.parseXmlString(MessageNotification.BroadcastNtf.class, pushContent);
                if (broadcast != null) {
                    // An empty list still passes the check below. If getMessage or getEvent
                    // returns null, the call throws and is caught below, so nothing is notified.
                    List<MessageCommonClass.BroadcastItem> itemList = broadcast.getMessage().getEvent().getItems();
                    if (itemList != null) {
                        Log.debug(TAG, "receive new broadcast");
                        // Sends one notification with no payload for each broadcast push, however
                        // many items it carries.
                        mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_RECEIVE_BROADCAST, null);
                    }
                }
            } catch (Exception e) {
                // Parse or lookup failures are only printed, and the push is dropped.
                e.printStackTrace();
            }
        } else if (msgType == XmppConstant.MessageType.IM_FNDCMNT) {
            try {
                MessageNotification.CommentNtf comment = xmlParser.parseXmlString(MessageNotification.CommentNtf.class, pushContent);
                if (comment != null) {
                    List<MessageCommonClass.CommentItem> list = comment.getMessage().getEvent().getItems();
                    if (list != null) {

                        // Each item that holds a comment sends its own notification with that feed
                        // ID, so three comments on one feed send three notifications with the same
                        // ID.
                        for (MessageCommonClass.CommentItem item : list) {
                            if (item.getCmnt() != null) {
                                String feedId = item.getCmnt().getFeedID();
                                mWoDroidEntry.notifyMessage(Constants.MessageType.DEF_FRESH_MYBROADCAST_COMMENTS_UI, feedId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerNotification(IEngineBridge engineBridge) {
        // Both IDs are registered under the same component ID string; handleNotification chooses
        // its branch by message type, not by these numbers.
        engineBridge.subNotify(COMPONENT_ID, 4108);
        engineBridge.subNotify(COMPONENT_ID, 4109);
    }
}
