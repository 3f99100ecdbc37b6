/*
 * Builds the XMPP command string for an outgoing chat message from whichever model was last handed
 * to the producer. makeCmdData wraps the abstract makeData, turns a null result or any thrown
 * exception into an empty string, and then calls reset, so each model set on the producer feeds
 * one build. XmppMessageCmdDataProducer first fills a shared CommonMessageData with the body and
 * any audio, image, emoji, video or location element. It then picks a one-to-one, stranger, group,
 * bulk IM or bulk SMS wrapper by which model is non-null, and serialises it through that wrapper's
 * makeCmdData. Callers set a model through one setter and then call makeCmdData.
 */
package com.evberia.woyou.logic.im;

import android.content.Context;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageData;
import com.evberia.woyou.framework.net.xmpp.data.XmlCmdData;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.evberia.woyou.framework.service.WoYouService;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.CommonMessageModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.logic.model.MultiSendMessageModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Class - 命令数据制造商抽象类
 *
 * @see XmppCmdDataProducer.XmppMessageCmdDataProducer
 */
abstract class XmppCmdDataProducer implements XmlCmdData {

	private final static String TAG = "XmppCmdDataProducer";

    /**
     * Result returned by makeCmdData when makeData fails or yields null, so callers never receive
     * null.
     */
    private static final String DEFAULT_CMD_DATA = "";

    public XmppCmdDataProducer(){
    }

	/**
	 * 实际的xmpp命令数据生成，出错时返回空字符串
	 */
    @Override
   	public String makeCmdData()
   	{
           String data = null;
           // Any exception from makeData, including the NullPointerException raised when no model
           // is set, is logged and swallowed here rather than propagated.
           try {
           	data = makeData();
           } catch(Exception e) {
           	Log.error(TAG, "make data error", e);
           }
           if(data == null){
       	data = DEFAULT_CMD_DATA;
           }

           // 将数据制造对象恢复初始化
           reset();
           return data;
       }

    /**
     * Returns a new producer on every call, so each caller gets its own model fields and no state
     * is shared between builds.
     */
    public static XmppMessageCmdDataProducer getXmppMessageCmdDataProducer(Context context) {
        return new XmppMessageCmdDataProducer(context);
    }

	/**
	 * 实际的xmpp命令数据生成<br>
	 * 此方法将发生的异常抛出到外面，由makeCmdData()统一处理
	 * @return 命令数据
	 */
	abstract String makeData();
    
     /**
      * 数据制造商制造器初始化方法
      */
    abstract void reset();

    /**
     * Class - Xmpp消息命令数据制造商
     * 扩展类 继承自 XmppCmdDataProducer
     * @see XmppCmdDataProducer
     */
    public static class XmppMessageCmdDataProducer extends XmppCmdDataProducer{

        // 聊天消息MessageModel
        private MessageModel msgModel;
        /**
         * Model for a message to a stranger. makeData uses it as the base message only when
         * msgModel and groupMsgModel are both null, and adds nearby-source and sender-profile data
         * for it.
         */
        private MessageModel strangerModle;

        // 群消息GroupMessageModel
        private GroupMessageModel groupMsgModel;

        /**
         * Used for the bulk IM send: its conversation id holds comma-separated recipients, and its
         * last message content and media become the body.
         */
        private ConversationModel conversationModel;
        /**
         * Bulk SMS model whose receiver list is a comma-separated string; every entry becomes an
         * SMS address.
         */
        private MultiSendMessageModel multiSendMessageModel;
        
        /**
         * Needed only in the stranger branch, to query the conversation history and read the
         * greeting string resource.
         */
        private Context mContext ;
        
        public XmppMessageCmdDataProducer(Context context){
        	mContext = context ;
        }
        
        /**
         * 设置聊天消息MessageModel
         * 本方法接收数据对象前先调用reset方法
         * @param msgModel
         */
        public void setMsgModel(MessageModel msgModel){
            reset();
            this.msgModel = msgModel;
        }

        /**
         * Like the other setters, it clears every model first, so only the stranger model is set
         * when makeData runs.
         */
        public void setStrangerModle(MessageModel msgModel){
            reset();
            this.strangerModle = msgModel;
        }

        public void setConversationModel(ConversationModel conversationModel){
        	reset();
        	this.conversationModel = conversationModel;
        }
        

        /**
         * 设置群消息GroupMessageModel
         * 本方法接收数据对象前先调用reset方法
         * @param groupMsgModel
         */
        public void setGroupMsgModel(GroupMessageModel groupMsgModel){
            reset();
            this.groupMsgModel = groupMsgModel;
        }

        public void setMultiSendMessageModel(
				MultiSendMessageModel multiSendMessageModel) {
        	reset();
        	this.multiSendMessageModel = multiSendMessageModel;
		}

		/**
		 * Clears all five models. makeCmdData calls it after every build, so a producer must be
		 * given a model again before the next build.
		 */
		@Override
        void reset() {
            msgModel = null;
            groupMsgModel = null;
            conversationModel = null;
            multiSendMessageModel = null;
            strangerModle = null ;
        }
        
        private MessageData.MessageSendCmdData getMessageSendCmdData(){
        	return new MessageData.MessageSendCmdData();
        }
        
        private GroupData.MessageSendCmdData getGroupMessageSendCmdData(){
        	return new GroupData.MessageSendCmdData();
        }
        
        private MessageCommonClass.CommonMessageData getCommonMessageData(){
        	return new MessageCommonClass.CommonMessageData();
        }
        
        private MessageCommonClass.Audio getAudio(){
        	return new MessageCommonClass.Audio();
        }
        
        private MessageCommonClass.Video getVideo(){
        	return new MessageCommonClass.Video();
        }
        
        private MessageCommonClass.Image getImage(){
        	return new MessageCommonClass.Image();
        }

		@Override
		String makeData() {
			// With no model set this throws, and makeCmdData turns that into an empty command
			// string.
			if(msgModel == null && groupMsgModel == null && conversationModel == null && multiSendMessageModel == null && strangerModle == null){
                throw new NullPointerException("msgModel and groupMsgModel and conversationModel is null");
            }
            
            String ret = null;
            
            MessageCommonClass.CommonMessageData message = getCommonMessageData();
            // The base message comes from msgModel first, then groupMsgModel, then strangerModle.
            // The conversation and SMS bulk models are read only when all three are null.
            CommonMessageModel baseMsg = msgModel;
            if (baseMsg == null)
            	baseMsg = groupMsgModel;
            if (baseMsg == null) {
            	baseMsg = strangerModle;
            }
            String msgContent = null;
            MediaIndexModel media = null;
            if (baseMsg != null) {
            	msgContent = baseMsg.getMsgContent();
            	media = baseMsg.getMediaIndex();
            } else if (conversationModel != null) {
            	msgContent = conversationModel.getLastMsgContent();
            	media = conversationModel.getMedia();
            } else if (multiSendMessageModel != null) {
            	msgContent = multiSendMessageModel.getMsgContent();
            	media = multiSendMessageModel.getMediaIndex();
            }
            
            // 组装消息体数据部分
            if(media != null){
                // Type codes follow the branch comments below: 2 audio, 1 image, 4 emoji, 3 video,
                // 5 location. Any other code adds no media element, and the message carries only
                // its text body.
                int mediaType = media.getMediaType();
                //语音
                if(mediaType == 2){
                	MessageCommonClass.Audio audio = getAudio();
                    audio.setSrc(media.getMediaURL());
                    audio.setPlaytime(String.valueOf(media.getPlayTime()));
                    audio.setSize(media.getMediaSize());
                    message.setAudio(audio);
                }
                //图片
                else if (mediaType == 1) {
                	MessageCommonClass.Image image = getImage();
                    image.setSrc(media.getMediaURL());
                    image.setSize(media.getMediaSize());
                    message.setImage(image);
                }
                //表情
                else if (mediaType == 4) {
                    // The emoji element is added only when both the path (sent as ttid) and the
                    // remark (sent as alt) are non-empty; otherwise the media is dropped without
                    // notice.
                    if (!StringUtils.isEmpty(media.getMediaPath()) && !StringUtils.isEmpty(media.getMediaRemark())) {
                        MessageCommonClass.Emoji emoji = new MessageCommonClass.Emoji();
                        emoji.setTtid(media.getMediaPath());
                        emoji.setAlt(media.getMediaRemark());
                        message.setEmoji(emoji);
                    }
                }
                
                //视频消息
                else if (mediaType == 3) {
                	MessageCommonClass.Video video = getVideo();
                    video.setSrc(media.getMediaURL());
                    video.setSize(media.getMediaSize());
                    video.setPlaytime(String.valueOf(media.getPlayTime()));
					String mediaSmallUrl = media.getMediaSmallURL();
					// A thumbnail is attached only when the small URL is present and is not the
					// literal marker FAILED.
					if (!StringUtil.isNullOrEmpty(mediaSmallUrl) && !StringUtil.equals("FAILED", mediaSmallUrl))
						video.setThumbnail(mediaSmallUrl);
                    message.setVideo(video);
                }
                //位置消息
                else if (mediaType == 5) {
                	// Location is parsed only when the media content is non-empty. setLocationInfo
                	// also sets the Location that the later branches test to choose the
                	// location-share message types.
                	if (!StringUtil.isNullOrEmpty(media.getMediaContent()))
                		setLocationInfo(media, message);
                }
            }
            
            // The body is always set, using an empty string when the chosen model has no text, for
            // example a pure image message.
            if (msgContent == null) msgContent = "";
            message.setBody(msgContent);
            
            // 根据消息模型类型的不同封装不同的命令数据
            // 一对一聊天消息封装
            if(msgModel != null){

            	MessageData.MessageSendCmdData mscd = getMessageSendCmdData();
            	//设置收信人
                mscd.setTo(UriUtil.buildXmppJid(msgModel.getFriendUserId()));

                // 根据消息类型设置不同的数据结构name
                // 发给10010且无内容、无媒体的消息使用USAGE类型
                if ("10010".equals(msgModel.getFriendUserId()) &&
                		StringUtil.isNullOrEmpty(baseMsg.getMsgContent()) && media == null) {
                	 // The check reads baseMsg, which equals msgModel here because msgModel takes
                	 // priority in the base-message choice.
                	 message.setType(XmppConstant.MessageType.IM_USAGE);
                }
                
                //若是“位置分享”消息
                else if(message.getLocation() != null){
                	// getLocation is non-null only when media of type 5 with non-empty content
                	// went through setLocationInfo.
                	message.setType(XmppConstant.MessageType.IM_LOCSHARE);
                }
                // 其他消息按照普通聊天发送
                else 
                	message.setType(XmppConstant.MessageType.IM_CHAT);

                //封装msgCommonContent节点数据
                mscd.setMessage(message);
                
                Log.info(TAG, "getFriendUserId___" + msgModel.getFriendUserId());
                // Delivery reports are requested with "all" for every recipient except user id
                // 10010.
                if ("10010".equals(msgModel.getFriendUserId())) {
                	Log.info(TAG, "不要报告");
                } else {
                	mscd.setReport("all");
                }

                // 返回组装后的命令实例
                ret = mscd.makeCmdData();
            }
            else if (strangerModle != null) {
            	
            	// The sender's own profile is looked up by the configured user id. When found, its
            	// nick and face URL go into the Person element; with no profile the Person is
            	// still attached but left empty.
            	ContactInfoModel item = ContactInfoDbAdapter.getInstance(WoYouApp.getContext()).queryMyProfile(Config.getInstance().getUserid());
				List<MessageModel> messageList = MessageDbAdapter.getInstance(mContext)
	            		.queryByConversationId(Config.getInstance().getUserid(), strangerModle.getFriendUserId());
				
				
				// Subscribe is set to an empty value only when the conversation holds exactly two
				// messages and the first one equals the greeting string resource. Any other
				// message count leaves it unset.
				if(messageList != null && messageList.size() == 2){
            		if(mContext.getResources().getString(R.string.say_hi_to_stranger).equals(messageList.get(0).getMsgContent())){
            			message.setSubscribe("");
            		}
            	}
				
				XmppCommonClass.Person person = new XmppCommonClass.Person();
				if(item != null){
					person.setNick(item.getNickName());
					person.setLogo(item.getFaceUrl());
				}
            	
            	MessageData.MessageSendCmdData mscd = getMessageSendCmdData();
            	//设置收信人
                mscd.setTo(UriUtil.buildXmppJid(strangerModle.getFriendUserId()));

                // 根据消息类型设置不同的数据结构name
                // 发给10010且无内容、无媒体的消息使用USAGE类型
                if ("10010".equals(strangerModle.getFriendUserId()) &&
                		StringUtil.isNullOrEmpty(msgContent) && media == null) {
                	 message.setType(XmppConstant.MessageType.IM_USAGE);
                }
                // 其他消息按照普通聊天发送
                else{
                	message.setType(XmppConstant.MessageType.IM_CHAT);
                } 
                
                // Stranger messages are always tagged with source nearby and never take the
                // location-share type, unlike the one-to-one branch.
                message.setSource("nearby");
                message.setPerson(person);

                //封装msgCommonContent节点数据
                mscd.setMessage(message);
                mscd.setReport("all");
                ret = mscd.makeCmdData();
            }

            // 群聊消息封装
            else if(groupMsgModel != null){

            	GroupData.MessageSendCmdData mscd = getGroupMessageSendCmdData();
                mscd.setTo(UriUtil.buildXmppGroupJID(groupMsgModel.getGroupId()));
                // The sender JID comes from the logged-in account and is set only when it builds
                // to a non-empty string.
                String from = UriUtil.buildXmppJid(WoYouService.getInstance().getAasResult().getUserAccount());
                if (!StringUtil.isNullOrEmpty(from)) {
                	mscd.setFrom(from);
                }
                
                //若是“位置分享”消息
                if(message.getLocation() != null){
                	message.setType(XmppConstant.MessageType.IM_GP_LOCSHARE);
                }
                else 
                	message.setType(XmppConstant.MessageType.IM_GP_PUBLIC);
                
                mscd.setMessage(message);

                // The group branch and both bulk branches return directly; ret is assigned only by
                // the one-to-one and stranger branches.
                return mscd.makeCmdData();
            }
            
            //“一起发送”的IM聊天
            else if (conversationModel != null) {
            	MessageData.MessageSendCmdData mscd = getMessageSendCmdData();
            	
            	// 发件人
            	mscd.setFrom(UriUtil.buildXmppJid(WoYouService.getInstance().getAasResult().getUserAccount()));
            	
            	List<MessageCommonClass.Address> smAddress = new ArrayList<MessageCommonClass.Address>();
            	List<MessageCommonClass.Address> imAddress = new ArrayList<MessageCommonClass.Address>();
            	
            	String conversationId = conversationModel.getConversationId();
            	// Each recipient containing @ is treated as an IM user and the rest as SMS. For
            	// alice@host,12345 the first goes to imAddress via buildXmppJid and the second to
            	// smAddress via buildXmppJidNoWo.
            	String[] recipient = conversationId.split(",");
            	for (int i=0; i<recipient.length; i++) {
            		MessageCommonClass.Address address = new MessageCommonClass.Address();
            		address.setType("to");
            		String addressTemp = recipient[i];
            		if (addressTemp.indexOf("@") >= 0) {
            			address.setJid(UriUtil.buildXmppJid(addressTemp));
            			imAddress.add(address);
            		} else {
            			address.setJid(UriUtil.buildXmppJidNoWo(addressTemp));
            			smAddress.add(address);
            		}
            		
            	}
            	
            	//设置收信人
                mscd.setTo(UriUtil.getTogetherImJid());
                // When any IM recipient exists, only the IM list is attached and the SMS list is
                // not sent in this command. The SMS type is used only when no recipient contains
                // @, and reports are requested only in the IM case.
                if (imAddress.size() > 0) {
                	//若是“位置分享”消息
                	if (message.getLocation() != null)
                		message.setType(XmppConstant.MessageType.IM_LOCSHARE);
                	else message.setType(XmppConstant.MessageType.IM_CHAT);
                	message.setAddresses(imAddress);
                // 封装msgCommonContent节点数据
                	mscd.setMessage(message);
                	mscd.setReport("all");
                } else if (smAddress.size() > 0) {
                	message.setType(XmppConstant.MessageType.IM_SM_SEND);
                	message.setAddresses(smAddress);
                	mscd.setMessage(message);
                }
                
                return mscd.makeCmdData();
            }
            
            //“一起发送”的短信发送
            else if (multiSendMessageModel != null) {
            	MessageData.MessageSendCmdData mscd = getMessageSendCmdData();
            	// 发件人
            	mscd.setFrom(UriUtil.buildXmppJid(WoYouService.getInstance().getAasResult().getUserAccount()));
            	//设置收信人
                mscd.setTo(UriUtil.getTogetherImJid());
                
                List<MessageCommonClass.Address> smAddress = new ArrayList<MessageCommonClass.Address>();
            	
            	// The receiver string is split on commas without trimming, so each piece becomes
            	// its own address built by buildSmXmppJid.
            	String receiverId = multiSendMessageModel.getRecvAddressList();
            	String[] recvAddress = receiverId.split(",");
            	for (int i=0; i<recvAddress.length; i++) {
            		MessageCommonClass.Address address = new MessageCommonClass.Address();
            		address.setType("to");
            		String addressTemp = recvAddress[i];
            		Log.debug(TAG, "sm reciver address is :" + addressTemp);
            		address.setJid(UriUtil.buildSmXmppJid(addressTemp));

            		smAddress.add(address);
            	}
            	if (smAddress.size() > 0) {
                	message.setType(XmppConstant.MessageType.IM_SM_SEND);
                	message.setAddresses(smAddress);
                	mscd.setMessage(message);
                }
            	return mscd.makeCmdData();
            }
            
            
            // Reached only from the one-to-one and stranger branches, returning the command they
            // built.
            return ret;
		}
        
        /**
		 * 封装“位置分享”的消息部分
		 * @param media 含有位置信息的媒体数据内容
		 * @param msgData 请求时的消息内容
		 * @return 始终为true
		 */
		private boolean setLocationInfo(MediaIndexModel media, MessageCommonClass.CommonMessageData msgData) {
			//经纬度以逗号分隔
			String lola = media.getMediaContent();
			//经纬度描述
			String addr = media.getMediaRemark();
			
			//经纬度分割处理
			int cIndex = lola.indexOf(',');
			// Content is longitude then latitude, so 116.4,39.9 gives longitude 116.4 and latitude
			// 39.9. Content without a comma makes indexOf return -1, substring throws, and
			// makeCmdData returns an empty string for the whole message.
			String longitude = lola.substring(0, cIndex);
			String latitude = lola.substring(cIndex + 1);
			
			MessageCommonClass.Location location = new MessageCommonClass.Location();
			location.setLongitude(longitude);
			location.setLatitude(latitude);
			location.setDesc(addr);
			
			msgData.setLocation(location);
			
			return true;
		}
    }
}
