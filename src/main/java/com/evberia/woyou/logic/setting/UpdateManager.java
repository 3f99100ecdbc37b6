package com.evberia.woyou.logic.setting;

import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.logic.model.CheckUpdateInfoModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.simpleframework.xml.core.Persister;

/**
 * Asks the update server whether a newer client exists. The only action is CHECK_UPDATE; the
 * send-map carries the screen "width" and "height", and the body adds the installed version:
 * <pre>
 * &lt;root&gt;&lt;version&gt;1.0&lt;/version&gt;&lt;width&gt;480&lt;/width&gt;&lt;height&gt;800&lt;/height&gt;&lt;/root&gt;
 * </pre>
 * The reply is read into a CheckUpdateInfoModel (status 0 update available, 1 none, 2 server busy,
 * 3 must update, -1 system error).
 */
public class UpdateManager extends HttpManager {
	private static final String TAG = "UpdateManager";

	/** 检测新版本 */
	public static final int CHECK_UPDATE = 5;

	/** send-map 的键：屏幕宽、高 */
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	/** 请求报文中的当前版本 */
	private static final String VERSION = "version";

	public UpdateManager() {
		super();
	}

	@Override
	public String getUrl() {
		// Appended with no separator, so the configured update URL must end where "checkVersion"
		// can follow directly.
		return Config.getInstance().getUpdateUrl() + "checkVersion";
	}

	@Override
	public String getBody() {
		Map<String, Object> params = new HashMap<String, Object>();
		// With no send-map only the version is sent; a send-map without a key puts null under that
		// key.
		if (getSendData() != null) {
			params.put(WIDTH, getSendData().get(WIDTH));
			params.put(HEIGHT, getSendData().get(HEIGHT));
		}
		params.put(VERSION, StringUtil.getAppVersionName());
		String body = StringUtil.generateXml(params);
		Log.debug(TAG, "getBody: " + body);
		return body;
	}

	@Override
	public Request.ContentType getContentType() {
		return Request.ContentType.XML;
	}

	/**
	 * The update server needs no login, so no Authorization header is sent.
	 */
	@Override
	public List<NameValuePair> getRequestProperties() {
		return null;
	}

	/**
	 * A body that cannot be read gives null, which the callers treat as a failed check.
	 */
	@Override
	public Object handleData(String data) {
		Log.debug(TAG, "handleData: " + data);
		// An empty reply skips the parser and gives the same null as an unreadable one.
		if (StringUtil.isNullOrEmpty(data)) {
			return null;
		}
		try {
			// A new Persister for each reply; any reply that does not match CheckUpdateInfoModel's
			// bindings throws and ends as null.
			return new Persister().read(CheckUpdateInfoModel.class, data);
		} catch (Exception e) {
			Log.error(TAG, "handleData", e);
			return null;
		}
	}
}
