package com.evberia.woyou.utils;

import java.util.Date;

import android.net.Uri;
import android.os.Environment;

import com.evberia.woyou.constant.Constants;

/**
 * XMPP JID 的拼装与解析，以及本地存储目录。
 * <p>
 * 用户 JID 为 "账号@im.chat.example/woclient"（与 VoipXml 相同），群 JID 为
 * "群id@group.im.chat.example"，群成员 JID 在群 JID 后加 "/成员id"。
 */
public class UriUtil {

	/** XMPP 域 */
	private static final String XMPP_DOMAIN = "im.chat.example";

	/** 本客户端的资源名 */
	private static final String XMPP_RESOURCE = "woclient";

	/** 群组服务的域 */
	private static final String GROUP_SERVICE = "group." + XMPP_DOMAIN;

	/** "一起发"（群发消息、短信）服务的 JID */
	private static final String TOGETHER_IM_SERVICE = "together." + XMPP_DOMAIN;

	/** 系统消息发送者的账号 */
	private static final String SYS_MSG_SENDER = "system";

	/** 本地存储的根目录名：/sdcard/woyou/ */
	private static final String WOYOU_DIR = "woyou";

	/**
	 * 账号下的本地存储目录的种类
	 */
	public enum LocalDirType {
		/** 聊天图片 */
		IMAGE("image"),
		/** 录制的视频 */
		VIDEO("video"),
		/** 下载的媒体文件 */
		DOWNLOAD("download"),
		/** 新浪微博图片 */
		MBLOG_SINA("mblog_sina");

		private final String dirName;

		private LocalDirType(String dirName) {
			this.dirName = dirName;
		}

		public String getDirName() {
			return dirName;
		}
	}

	/**
	 * 用户 JID：账号@域/woclient。传入的已是 JID（或以 "@" 结尾）时只取 "@" 之前的账号。
	 */
	public static String buildXmppJid(String account) {
		return buildXmppJidNoWo(account) + "/" + XMPP_RESOURCE;
	}

	/**
	 * 不带资源名的用户 JID：账号@域
	 */
	public static String buildXmppJidNoWo(String account) {
		// A null account becomes the text "null" in the JID, because getWoYouIdFromJid passes null
		// through and string concatenation prints it.
		return getWoYouIdFromJid(account) + "@" + XMPP_DOMAIN;
	}

	/**
	 * 不带资源名的 JID，用于自己发布的在线状态和短信群发的收信人（沃友号）
	 */
	public static String buildSmXmppJid(String account) {
		return buildXmppJidNoWo(account);
	}

	/**
	 * 群 JID：群id@群组服务域
	 */
	public static String buildXmppGroupJID(String groupId) {
		// An id that already carries a domain is cut at its first "@", so passing a full group JID
		// does not double the domain.
		return getWoYouIdFromJid(groupId) + "@" + GROUP_SERVICE;
	}

	/**
	 * 群成员 JID：群 JID/成员id
	 */
	public static String buildMyXmppGroupJid(String groupId, String userId) {
		return buildXmppGroupJID(groupId) + "/" + userId;
	}

	/**
	 * JID 中 "@" 之前的部分（沃友号或群 id）；没有 "@" 时原样返回
	 */
	public static String getWoYouIdFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		int index = jid.indexOf('@');
		return index < 0 ? jid : jid.substring(0, index);
	}

	/**
	 * 群成员 JID 中 "/" 之后的成员 id；没有时返回 null
	 */
	public static String getGroupMemberIdFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		int index = jid.indexOf('/');
		return index < 0 ? null : jid.substring(index + 1);
	}

	/**
	 * 群组服务的地址（查询、创建群等命令的接收方）
	 */
	public static String getGroupServiceUri() {
		return GROUP_SERVICE;
	}

	/**
	 * 系统消息发送者的账号（与 getWoYouIdFromJid 的结果比较）
	 */
	public static String getSysMsgSender() {
		return SYS_MSG_SENDER;
	}

	public static String getTogetherImJid() {
		return TOGETHER_IM_SERVICE;
	}

	/**
	 * "http://ip:port/..." 拆成 {ip, port}；没有端口时 port 为 80
	 */
	public static String[] resolveHttpUrl(String url) {
		Uri uri = Uri.parse(url);
		int port = uri.getPort();
		return new String[] { uri.getHost(), String.valueOf(port < 0 ? 80 : port) };
	}

	/**
	 * 账号下某类文件的目录：/sdcard/woyou/账号/种类/，以 "/" 结尾
	 */
	public static String getLocalStorageDir(String account, LocalDirType type) {
		// The account is not checked; a null account makes a directory named "null".
		return getWoyouDir() + account + "/" + type.getDirName() + "/";
	}

	/**
	 * 待发送微博图片的目录：/sdcard/woyou/账号/种类/send/
	 */
	public static String getLocalSendWeiboDir(String account, LocalDirType type) {
		return getLocalStorageDir(account, type) + "send/";
	}

	/**
	 * 系统相册目录，以 "/" 结尾
	 */
	public static String getDcimStorgeDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/";
	}

	/**
	 * 保存到相册的图片文件名，按当前时间生成
	 */
	public static String getSavedImageFileName() {
		// The shared formatter is locked here because SimpleDateFormat keeps internal state and
		// must not format on two threads at once.
		synchronized (Constants.MyDateFormat.TIMESTAMP_DF) {
			return "woyou_" + Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()) + ".jpg";
		}
	}

	/**
	 * 网络图片的缓存目录，以 "/" 结尾
	 */
	public static String getWoyouImageCacheDir() {
		return getWoyouDir() + "imagecache/";
	}

	private static String getWoyouDir() {
		// Every local directory in this class builds on this root, which always ends with "/".
		return Environment.getExternalStorageDirectory().getPath() + "/" + WOYOU_DIR + "/";
	}
}
