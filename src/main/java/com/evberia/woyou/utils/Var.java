package com.evberia.woyou.utils;

/**
 * 进程内共享的状态
 */
public class Var {

	/**
	 * 刚升级过版本：登录成功后要重建本地账号记录
	 */
	public static boolean isUpgrade = false;

	/**
	 * 获取群成员列表时每页的人数
	 */
	public static final int GROUP_PAGE_SIZE = 100;

	/**
	 * 微博列表正在加载
	 */
	public static boolean isCurrentLoading = false;

	/**
	 * 评论成功后，评论列表回到前台时要刷新
	 */
	public static boolean isRefrech = false;
}
