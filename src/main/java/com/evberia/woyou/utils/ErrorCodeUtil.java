package com.evberia.woyou.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码 -> 提示文字
 */
public class ErrorCodeUtil {

	/**
	 * 服务器（CAB、OSE、门户）的结果码，以及 Response.ResponseCode 的名称
	 */
	private static final Map<String, String> ERROR_INFO = new HashMap<String, String>();

	/**
	 * AAS 登录返回码及登录过程中的连接错误
	 */
	private static final Map<String, String> LOGIN_ERROR_INFO = new HashMap<String, String>();

	/**
	 * XMPP 组件通知中的错误码
	 */
	private static final Map<String, String> XMPP_ERROR_INFO = new HashMap<String, String>();

	/** AAS：需要输入验证码 */
	public static final String AAS_NEED_VERIFY_CODE = "200059504";
	/** AAS：账号或密码错误 */
	public static final String AAS_WRONG_PASSWORD = "200049401";
	/** AAS：令牌无效 */
	public static final String AAS_INVALID_TOKEN = "200044006";

	/**
	 * 重试也不会成功的 AAS 登录返回码：需要用户改账号、密码或输入验证码
	 */
	private static final String[] AAS_NO_RETRY_CODES = { AAS_NEED_VERIFY_CODE, "200049441", "200049442",
			"200049443", "200049444", "200049432", AAS_WRONG_PASSWORD };

	static {
		// Server ResponseCode names and numeric server codes share this one map, so a key must be
		// unique across both groups. A later put with the same key replaces the earlier text.
		ERROR_INFO.put("Timeout", "请求超时，请稍后重试");
		ERROR_INFO.put("NetworkError", "网络连接失败，请检查网络设置");
		ERROR_INFO.put("AuthError", "鉴权失败，请重新登录");
		ERROR_INFO.put("ParamError", "请求参数错误");
		ERROR_INFO.put("Failed", "操作失败，请稍后重试");
		ERROR_INFO.put("BadRequest", "请求格式错误");
		ERROR_INFO.put("UnAuthorized", "鉴权失败，请重新登录");
		ERROR_INFO.put("Forbidden", "没有权限进行此操作");
		ERROR_INFO.put("NotFound", "请求的资源不存在");
		ERROR_INFO.put("Conflict", "数据冲突，请刷新后重试");
		ERROR_INFO.put("InternalError", "服务器内部错误，请稍后重试");

		ERROR_INFO.put("202010001", "服务器内部错误，请稍后重试");
		ERROR_INFO.put("202010005", "请求参数错误");
		ERROR_INFO.put("202010007", "令牌已失效，正在重新获取，请稍后重试");
		ERROR_INFO.put("202010010", "没有权限进行此操作");
		ERROR_INFO.put("202010012", "操作过于频繁，请稍后重试");
		ERROR_INFO.put("202010015", "数据没有变化");
		ERROR_INFO.put("202010018", "没有新的数据");
		ERROR_INFO.put("202010019", "服务器繁忙，请稍后重试");
		ERROR_INFO.put("202100001", "获取个人资料失败，请稍后重试");
		ERROR_INFO.put("202100002", "个人资料服务繁忙，请稍后重试");
		ERROR_INFO.put("202100003", "个人资料格式不正确");
		ERROR_INFO.put("202200002", "没有权限修改个人资料");
		ERROR_INFO.put("202200004", "个人资料修改过于频繁，请稍后重试");
		ERROR_INFO.put("203024103", "黑名单已满");
		ERROR_INFO.put("209001000", "输入的号码或邮箱格式不正确");
		ERROR_INFO.put("209001001", "注册失败，请检查填写的信息");
		ERROR_INFO.put("209001006", "密码格式不正确");
		ERROR_INFO.put("209001008", "验证码已失效，请重新获取");
		ERROR_INFO.put("209001009", "昵称不可用，请更换");
		ERROR_INFO.put("209001011", "验证码错误");
		ERROR_INFO.put("209003004", "验证码错误");
		ERROR_INFO.put("209003005", "验证码已失效，请重新获取");
		ERROR_INFO.put("209003006", "该手机号码已被其他账号绑定");
		ERROR_INFO.put("209004003", "邮箱地址格式不正确");
		ERROR_INFO.put("209004008", "该邮箱已被其他账号绑定");
		ERROR_INFO.put("209006004", "原密码错误");
		ERROR_INFO.put("209006005", "新密码格式不正确");
		ERROR_INFO.put("209009001", "获取验证码失败，请稍后重试");
		ERROR_INFO.put("209009002", "该手机号码已注册");
		ERROR_INFO.put("209010003", "获取验证码过于频繁，请稍后重试");
		ERROR_INFO.put("209010004", "今天获取验证码的次数已达上限");
		ERROR_INFO.put("209010005", "该手机号码已被绑定");
		ERROR_INFO.put("209012006", "验证码错误");
		ERROR_INFO.put("209012007", "验证码已失效，请重新获取");
		ERROR_INFO.put("209012008", "该号码未绑定到当前账号");
		ERROR_INFO.put("209012009", "登录账号不能解绑");
		ERROR_INFO.put("209012010", "解绑失败，请稍后重试");
		ERROR_INFO.put("209015002", "邮箱地址不可用");
		ERROR_INFO.put("209015003", "该邮箱已注册");
		ERROR_INFO.put("209015004", "验证码已失效，请重新获取");
		ERROR_INFO.put("210000000", "系统繁忙，请稍后重试");

		LOGIN_ERROR_INFO.put(AAS_NEED_VERIFY_CODE, "请输入验证码");
		LOGIN_ERROR_INFO.put("200049441", "验证码错误，请重新输入");
		LOGIN_ERROR_INFO.put("200049442", "验证码已失效，请重新输入");
		LOGIN_ERROR_INFO.put("200049443", "登录失败次数过多，请输入验证码");
		LOGIN_ERROR_INFO.put("200049444", "请输入验证码");
		LOGIN_ERROR_INFO.put("200049432", "验证码已失效，请看清新的验证码后重新输入");
		LOGIN_ERROR_INFO.put(AAS_WRONG_PASSWORD, "账号或密码错误");
		LOGIN_ERROR_INFO.put(AAS_INVALID_TOKEN, "登录已失效，请重新登录");
		LOGIN_ERROR_INFO.put("Timeout", "登录超时，请稍后重试");
		LOGIN_ERROR_INFO.put("NetworkError", "网络连接失败，请检查网络设置");
		LOGIN_ERROR_INFO.put("AuthError", "鉴权失败，请重新登录");
		LOGIN_ERROR_INFO.put("ParamError", "登录参数错误");

		XMPP_ERROR_INFO.put("1003", "连接服务器失败，请稍后重试");
		XMPP_ERROR_INFO.put("1004", "连接服务器失败，请稍后重试");
		XMPP_ERROR_INFO.put("1010", "与服务器的连接已断开");
		XMPP_ERROR_INFO.put("1011", "与服务器的连接超时，已下线");
		XMPP_ERROR_INFO.put("1012", "与服务器的连接已断开");
		XMPP_ERROR_INFO.put("1101", "登录已失效，请重新登录");
		XMPP_ERROR_INFO.put("1102", "您的账号已在别处登录");
		XMPP_ERROR_INFO.put("1103", "与服务器的连接已断开");
		XMPP_ERROR_INFO.put("1104", "与服务器的连接已断开");
		XMPP_ERROR_INFO.put("206100101", "该群已被删除");
		XMPP_ERROR_INFO.put("206100117", "您不是该群的成员");

		// XMPP texts are copied into the login table only where no login text exists yet, so a
		// login-specific text always wins. This lets getLoginErrorInfo show XMPP registration
		// codes such as "1102".
		for (Map.Entry<String, String> entry : XMPP_ERROR_INFO.entrySet()) {
			if (!LOGIN_ERROR_INFO.containsKey(entry.getKey())) {
				LOGIN_ERROR_INFO.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 服务器结果码或 ResponseCode 名称对应的提示；没有对应提示时返回 null
	 */
	public static String getErrorInfo(String code) {
		return code == null ? null : ERROR_INFO.get(code);
	}

	/**
	 * 登录失败的提示：AAS 返回码、XMPP 注册错误码或连接错误
	 */
	public static String getLoginErrorInfo(String code) {
		if (StringUtil.isNullOrEmpty(code)) {
			return "登录失败，请稍后重试";
		}
		// Lookup order is login table (with XMPP merged in), then the general server table. For
		// example, "Timeout" gives the login text, not the general one.
		String info = LOGIN_ERROR_INFO.get(code);
		if (info == null) {
			info = ERROR_INFO.get(code);
		}
		// An unknown code is shown with the code itself, e.g. "登录失败（错误码：123）".
		return info != null ? info : "登录失败（错误码：" + code + "）";
	}

	/**
	 * XMPP 组件（群组、消息等）返回的错误码对应的提示
	 */
	public static String getXmppErrInfo(String code) {
		// A null or unknown code still yields a text. A null code shows as "错误码：null".
		String info = code == null ? null : XMPP_ERROR_INFO.get(code);
		return info != null ? info : "操作失败（错误码：" + code + "）";
	}

	/**
	 * 已登录时 AAS 登录失败，是否值得自动重新登录：需要用户处理的返回码（验证码、账号或密码错误）
	 * 不重试
	 */
	public static boolean isRetryCode(String aasLoginCode) {
		if (StringUtil.isNullOrEmpty(aasLoginCode)) {
			return false;
		}
		// Any code not in the list counts as retryable. This includes unknown codes and
		// AAS_INVALID_TOKEN.
		for (String code : AAS_NO_RETRY_CODES) {
			if (code.equals(aasLoginCode)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 请求失败时的 HTTP 状态码（Response 的数据）是否为服务器暂时的错误：408 或 5xx
	 */
	public static boolean isRetryHttpCode(String responseData) {
		// Exactly three digits are required, so "0500" and "5000" are rejected and parseInt cannot
		// overflow.
		if (!StringUtil.isNumeric(responseData) || responseData.length() != 3) {
			return false;
		}
		int status = Integer.parseInt(responseData);
		// For example, "503" and "408" give true, while "404" gives false.
		return status == 408 || (status >= 500 && status < 600);
	}
}
