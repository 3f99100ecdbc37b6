package com.evberia.woyou.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 摘要与加解密：密码的 SHA-256 摘要（AAS 登录、门户注册），本地保存的密码与 AAS 加密返回的
 * 加解密（AES，密钥由 key 的 SHA-256 摘要前 16 字节得到，密文为 Base64）。
 */
public class DecodeUtil {
	private static final String TAG = "DecodeUtil";

	private static final String CHARSET = "UTF-8";

	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	/**
	 * UTF-8 编码后 SHA-256 的小写十六进制串（64 个字符）
	 */
	public static String sha256Encode(String str) {
		return StringUtil.toHex(sha256(StringUtil.getString(str)));
	}

	/**
	 * 用 key 加密 plain，返回 Base64 密文；plain 为 null 时返回 null
	 */
	public static String encrypt(String key, String plain) {
		if (plain == null) {
			return null;
		}
		try {
			// ECB with no IV is deterministic, so the same key and plaintext always give the same
			// ciphertext.
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			return Base64Util.encode(cipher.doFinal(plain.getBytes(CHARSET)));
		} catch (GeneralSecurityException e) {
			Log.error(TAG, "encrypt", e);
			return null;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this cannot happen in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * encrypt 的逆运算；密文不是用同一 key 加密的（或为 null）时返回 null
	 */
	public static String decrypt(String key, String cipherText) {
		if (cipherText == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			return new String(cipher.doFinal(Base64.decode(cipherText)), CHARSET);
		} catch (GeneralSecurityException e) {
			Log.error(TAG, "decrypt", e);
			return null;
		} catch (IllegalArgumentException e) {
			Log.error(TAG, "decrypt: not base64", e);
			return null;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SecretKeySpec secretKey(String key) {
		// The key is the first 16 bytes of the SHA-256 digest, so the cipher is AES-128. Changing
		// the key text or this derivation makes saved ciphertext undecryptable.
		return new SecretKeySpec(Arrays.copyOf(sha256(StringUtil.getString(key)), 16), "AES");
	}

	private static byte[] sha256(String str) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(str.getBytes(CHARSET));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
