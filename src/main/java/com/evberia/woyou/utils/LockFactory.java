package com.evberia.woyou.utils;

/**
 * 锁对象
 */
public class LockFactory {

	/**
	 * 每次返回一个新的锁对象
	 */
	public static Object getLock() {
		// Each call makes a distinct object, so a caller must keep the returned lock to
		// synchronize on it again.
		return new Object();
	}
}
