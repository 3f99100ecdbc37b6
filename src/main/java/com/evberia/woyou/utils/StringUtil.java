package com.evberia.woyou.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.core.Persister;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.evberia.woyou.WoYouApp;

/**
 * 字符串工具
 */
public class StringUtil {
	private static final String TAG = "StringUtil";

	/**
	 * 手机号码：可带国家码 +86、86 或 0086，第 2 组为 11 位号码
	 */
	private static final Pattern MOBILE_PATTERN = Pattern
			.compile("(\\+86|86|0086)?((13[0-9]|15[0-35-9]|14[57]|18[0-9])\\d{8})");

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");

	/**
	 * AAS 要求手机号码带的国家码
	 */
	private static final String AAS_PHONE_PREFIX = "+86";

	/**
	 * 列表与字符串互转时的默认分隔符
	 */
	private static final String DEFAULT_SEPARATOR = ",";

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final Random RANDOM = new Random();

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * null 与 "null" 都算空，空白也算空
	 */
	public static boolean isNull(String str) {
		// Input is trimmed before the checks, so " NULL " and "  " both count as empty.
		return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
	}

	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	public static boolean startsWith(String str, String prefix) {
		return str != null && prefix != null && str.startsWith(prefix);
	}

	public static boolean endsWith(String str, String suffix) {
		return str != null && suffix != null && str.endsWith(suffix);
	}

	/**
	 * 非空且全为数字
	 */
	public static boolean isNumeric(String str) {
		if (isNullOrEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 手机号码，可带国家码
	 */
	public static boolean isMobile(String str) {
		// isMobile trims the input, but isMobileNO and fixAasPhoneNumber do not. So " 13912345678"
		// passes here yet is returned unchanged by those two.
		return str != null && MOBILE_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 若为手机号码，返回去掉国家码的 11 位号码，否则原样返回
	 */
	public static String isMobileNO(String str) {
		if (str == null) {
			return null;
		}
		Matcher m = MOBILE_PATTERN.matcher(str);
		// For example, "+8613912345678" and "008613912345678" both give "13912345678".
		return m.matches() ? m.group(2) : str;
	}

	/**
	 * 可作为手机号码邀请的输入：11 位数字
	 */
	public static boolean checkLength(String str) {
		return isNumeric(str) && str.length() == 11;
	}

	/**
	 * 密码强度：包含数字、字母、其他字符中的几类（1 到 3）
	 */
	public static int checkStrong(String password) {
		boolean hasDigit = false;
		boolean hasLetter = false;
		boolean hasOther = false;
		if (password != null) {
			for (int i = 0; i < password.length(); i++) {
				char c = password.charAt(i);
				// Only ASCII letters count as letters, and Chinese characters count as "other".
				// For example, "abc123" gives 2.
				if (c >= '0' && c <= '9') {
					hasDigit = true;
				} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					hasLetter = true;
				} else {
					hasOther = true;
				}
			}
		}
		int strong = 0;
		if (hasDigit) {
			strong++;
		}
		if (hasLetter) {
			strong++;
		}
		if (hasOther) {
			strong++;
		}
		return strong;
	}

	/**
	 * 登录 AAS 用的账号：手机号码统一为 +86 加 11 位号码，其他账号（沃友号、邮箱）原样返回
	 */
	public static String fixAasPhoneNumber(String passport) {
		if (passport == null) {
			return null;
		}
		Matcher m = MOBILE_PATTERN.matcher(passport);
		// For example, "8613912345678" gives "+8613912345678".
		return m.matches() ? AAS_PHONE_PREFIX + m.group(2) : passport;
	}

	/**
	 * 门户用的手机号码：去掉国家码，只留 11 位号码；其他账号原样返回。
	 * 对任一账号 x，fixPortalPhoneNumber(fixAasPhoneNumber(x)) 都是 x 的结尾。
	 */
	public static String fixPortalPhoneNumber(String number) {
		return isMobileNO(number);
	}

	/**
	 * 长度在 min 到 max 之间（含）的随机字母数字串
	 */
	public static String createRandomString(int min, int max) {
		// min must not exceed max, or nextInt throws. For example, (6, 8) calls nextInt(3) and
		// gives lengths 6 to 8.
		int length = min + RANDOM.nextInt(max - min + 1);
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 应用的版本名（清单中的 versionName）
	 */
	public static String getAppVersionName() {
		Context context = WoYouApp.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.error(TAG, "getAppVersionName", e);
			// An empty string is returned when the package info cannot be read.
			return "";
		}
	}

	/**
	 * 把 XMPP 组件命令的同步返回报文解析为 retDataClass（BaseRetData 的某个内部类），返回其 ret；
	 * 报文无法解析时返回 -1
	 */
	public static int getCmdExecuteResult(Class<?> retDataClass, String xml) {
		if (isNullOrEmpty(xml)) {
			return -1;
		}
		try {
			// strict is false, so elements without a matching field are ignored. getRet must exist
			// and return a Number. Any failure gives -1, which cannot be told from a real ret of
			// -1.
			Object retData = new Persister().read(retDataClass, xml, false);
			Method getRet = retDataClass.getMethod("getRet");
			return ((Number) getRet.invoke(retData)).intValue();
		} catch (Exception e) {
			Log.error(TAG, "getCmdExecuteResult: " + xml, e);
			return -1;
		}
	}

	/**
	 * 版本更新的 filelist.xml 中 spath 元素的值（安装包相对于 full/ 的路径）
	 */
	public static String getSpathValue(String filelistXml) {
		if (filelistXml == null) {
			return null;
		}
		// The match is non-greedy, so only the first spath is used, with surrounding whitespace
		// removed. DOTALL allows the value to span lines.
		Matcher m = Pattern.compile("<spath>\\s*(.*?)\\s*</spath>", Pattern.DOTALL).matcher(filelistXml);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * null 转为 ""
	 */
	public static String getString(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 截取到不超过 maxLen 个长度单位（见 getStringLeng）；null 转为 ""
	 */
	public static String getString(String str, int maxLen) {
		return getString(subString(str, maxLen));
	}

	/**
	 * 长度：ASCII 字符算 1，其他字符（汉字等）算 2
	 */
	public static int getStringLeng(String str) {
		if (str == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += charLength(str.charAt(i));
		}
		return length;
	}

	/**
	 * 同 getStringLeng
	 */
	public static int getCharLeng(String str) {
		return getStringLeng(str);
	}

	/**
	 * 同 getStringLeng：双字节字符算 2
	 */
	public static int count2BytesChar(String str) {
		return getStringLeng(str);
	}

	/**
	 * 截取到不超过 maxLen 个长度单位（见 getStringLeng）
	 */
	public static String subString(String str, int maxLen) {
		if (str == null) {
			return null;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += charLength(str.charAt(i));
			// The cut is before the character that would overflow. For example, "ab中文" with maxLen
			// 3 gives "ab". A negative maxLen gives "".
			if (length > maxLen) {
				return str.substring(0, i);
			}
		}
		return str;
	}

	private static int charLength(char c) {
		// For example, "ab中" has length 4. Each half of a surrogate pair counts 2, so one emoji
		// counts 4.
		return c < 0x80 ? 1 : 2;
	}

	/**
	 * 截取到按 charset 编码后不超过 maxBytes 字节，不截断字符
	 */
	public static String trim(String str, String charset, int maxBytes) {
		if (str == null) {
			return null;
		}
		try {
			int bytes = 0;
			for (int i = 0; i < str.length(); i++) {
				// With an unsupported charset, the exception is logged and the full string is
				// returned uncut.
				bytes += String.valueOf(str.charAt(i)).getBytes(charset).length;
				if (bytes > maxBytes) {
					return str.substring(0, i);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.error(TAG, "trim: " + charset, e);
		}
		return str;
	}

	/**
	 * 去掉所有空白字符
	 */
	public static String getTrim(String str) {
		return str == null ? null : str.replaceAll("\\s", "");
	}

	/**
	 * 转义 XML 特殊字符，使文本可放进 XML 元素或属性
	 */
	public static String encodeString(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * encodeString 的逆转换
	 */
	public static String decodeString(String str) {
		if (str == null) {
			return null;
		}
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * 只转义不属于实体引用的 "&"，标签保持不变，使反转义后的报文仍能按 XML 解析
	 */
	public static String encodeStrngOnly(String str) {
		if (str == null) {
			return null;
		}
		// For example, "a & b &amp; c" becomes "a &amp; b &amp; c".
		return str.replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
	}

	/**
	 * 以逗号连接
	 */
	public static String arrayToString(String[] array) {
		if (array == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(DEFAULT_SEPARATOR);
			}
			// A null element is appended as "null".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * 以 separator（null 时为逗号）连接；list 为 null 时返回 null
	 */
	public static String parseListToString(List<String> list, String separator) {
		if (list == null) {
			return null;
		}
		String sep = separator == null ? DEFAULT_SEPARATOR : separator;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * 按 separator（null 时为逗号）拆成可修改的列表；空串返回空列表，null 返回 null
	 */
	public static List<String> parseStringToList(String str, String separator) {
		if (str == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		if (str.length() == 0) {
			return list;
		}
		String sep = separator == null ? DEFAULT_SEPARATOR : separator;
		// Pattern.quote makes the separator literal, for example "|". Limit -1 keeps trailing
		// empty items: "a,,b," gives [a, "", b, ""].
		for (String item : str.split(Pattern.quote(sep), -1)) {
			list.add(item);
		}
		return list;
	}

	/**
	 * 生成请求报文 &lt;root&gt;&lt;键&gt;值&lt;/键&gt;…&lt;/root&gt;，值已转义
	 */
	public static String generateXml(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<root>");
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				// Keys are not escaped and must be valid element names. The element order is the
				// map's iteration order.
				sb.append('<').append(entry.getKey()).append('>');
				if (entry.getValue() != null) {
					sb.append(encodeString(entry.getValue().toString()));
				}
				sb.append("</").append(entry.getKey()).append('>');
			}
		}
		sb.append("</root>");
		return sb.toString();
	}

	/**
	 * UTF-8 编码后 MD5 的小写十六进制串
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null input is hashed as "".
			return toHex(md.digest(getString(str).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these branches should not
			// occur.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xf handles negative bytes. For example, 0xAB gives "ab".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * 把秒数按 fmt（依次为时、分、秒，如 "%02d:%02d:%02d"）格式化
	 */
	public static String formatTime(String fmt, long secs) {
		// For example, 3725 seconds with "%02d:%02d:%02d" gives "01:02:05". Hours are not limited
		// to 24.
		return String.format(fmt, secs / 3600, (secs % 3600) / 60, secs % 60);
	}

	/**
	 * 头像地址是否在 CAB 服务器上（这种头像的数据随个人资料以 PhotoData 下发）
	 */
	public static boolean isSipCabFaceUrl(String url) {
		if (isNullOrEmpty(url)) {
			return false;
		}
		Config config = Config.getInstance();
		// An empty configured URL is skipped, since startsWith("") would match every address.
		return (!isNullOrEmpty(config.getCabSrvUrl()) && url.startsWith(config.getCabSrvUrl()))
				|| (!isNullOrEmpty(config.getCabHttpsUrl()) && url.startsWith(config.getCabHttpsUrl()));
	}

	public static String append(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : objs) {
			sb.append(obj);
		}
		return sb.toString();
	}
}
