package com.evberia.woyou.framework.net.aas;

import android.util.Xml;

import com.evberia.woyou.utils.DecodeUtil;
import com.evberia.woyou.utils.Log;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析aas登录返回结果
 * <p>
 * The plain login.do reply is one root element whose children are the result fields, e.g.
 * <pre>
 * &lt;root&gt;&lt;return&gt;0&lt;/return&gt;&lt;userid&gt;…&lt;/userid&gt;&lt;useraccount&gt;…&lt;/useraccount&gt;&lt;token&gt;…&lt;/token&gt;…&lt;/root&gt;
 * </pre>
 * The tags it reads are listed in {@link #fill(AasResult, Map)}. A reply that is not plain is
 * encrypted with the user's password (see {@link #doDecode(String, String)}).
 */
public class AasParser {

	private static final String TAG = "AasParser";

	public AasParser() {

	}

	/**
	 * Decrypts a reply that is not plain. The server keeps only sha256Encode(password) (what
	 * registration sends as passwd), so that is the key: the reply is
	 * DecodeUtil.encrypt(sha256Encode(password), plainReply).
	 *
	 * @return the plain reply, for {@link #doParse(AasResult, String)}
	 */
	public String doDecode(String encrypted, String password) {
		// Whitespace around the reply is dropped before decrypting; a null reply throws here.
		return DecodeUtil.decrypt(DecodeUtil.sha256Encode(password), encrypted.trim());
	}

	/**
	 * Fills result from the reply. Every field of the tag list is set, so a field the reply does
	 * not name becomes null and nothing of an earlier login stays; an unreadable reply leaves
	 * them all null (loginCode null counts as failure).
	 */
	public void doParse(AasResult result, String xml) {
		fill(result, readTags(xml));
	}

	/**
	 * 返回报文的标签 -> AasResult字段. The tag names are the field names in lower case; the reply's
	 * tags are matched ignoring case.
	 */
	private static void fill(AasResult r, Map<String, String> tags) {
		// A tag missing from the map gives null, which clears the value an earlier login left in
		// that field.
		r.setLoginCode(tags.get("return"));
		r.setDesc(tags.get("desc"));
		r.setUserid(tags.get("userid"));
		r.setUserAccount(tags.get("useraccount"));
		r.setLoginid(tags.get("loginid"));
		r.setToken(tags.get("token"));
		r.setExpiretime(tags.get("expiretime"));
		r.setNduid(tags.get("nduid"));
		r.setLanguage(tags.get("language"));
		r.setLoginfirsttime(tags.get("loginfirsttime"));
		r.setCabsyncmlurl(tags.get("cabsyncmlurl"));
		r.setPortalurl(tags.get("portalurl"));
		r.setXmppaddr(tags.get("xmppaddr"));
		r.setRifurl(tags.get("rifurl"));
		r.setBoshurl(tags.get("boshurl"));
		r.setSvnuser(tags.get("svnuser"));
		r.setSvnpwd(tags.get("svnpwd"));
		r.setSvnlist(tags.get("svnlist"));
		r.setCabgroupurl(tags.get("cabgroupurl"));
		r.setCabhttpsurl(tags.get("cabhttpsurl"));
		r.setLiveupdateurl(tags.get("liveupdateurl"));
		r.setVoipaddr(tags.get("voipaddr"));
		r.setImspwd(tags.get("imspwd"));
		r.setEmailurl(tags.get("emailurl"));
		r.setMbplaturl(tags.get("mbplaturl"));
		r.setPopup_mini_window(tags.get("popup_mini_window"));
	}

	/**
	 * The text of each child of the root element, by lower-case tag name, trimmed. Children that
	 * hold elements of their own are skipped. What was read before a parse error is kept.
	 */
	private static Map<String, String> readTags(String xml) {
		// A fresh map for each parse; when a tag appears twice, the later value wins.
		Map<String, String> tags = new HashMap<String, String>();
		// No reply gives an empty map, so fill sets every field to null.
		if (xml == null) {
			Log.warn(TAG, "doParse: no reply");
			return tags;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String name = null;
			StringBuilder text = new StringBuilder();
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Depth is 1 for the root and 2 for its children. Locale.US keeps the lower-casing
				// the same whatever the device locale.
				if (type == XmlPullParser.START_TAG) {
					// Only a child of the root starts a field; anything deeper cancels it.
					name = parser.getDepth() == 2 ? parser.getName().toLowerCase(Locale.US) : null;
					// Text is collected afresh for each element, so a nested element drops what
					// its parent had gathered.
					text.setLength(0);
				} else if (type == XmlPullParser.TEXT && name != null) {
					text.append(parser.getText());
				} else if (type == XmlPullParser.END_TAG) {
					// An end tag at depth 2 closes a root child; if a nested element cleared name,
					// that child is not stored.
					if (name != null && parser.getDepth() == 2) {
						tags.put(name, text.toString().trim());
					}
					// Cleared after every end tag, so text between or after children is not
					// collected.
					name = null;
				}
			}
		} catch (Exception e) {
			// Tags stored before the error stay in the map, so a cut-off reply still fills the
			// fields that came first.
			Log.error(TAG, "doParse: bad reply", e);
		}
		return tags;
	}
}
