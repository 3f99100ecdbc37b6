package com.huawei.basic.android.im.component.voip;

/**
 * Network reports of the media stack during a call.
 */
public abstract class NetInfoChangedListener {

	/**
	 * <pre>
	 * 网络统计信息
	 * </pre>
	 * @param callId 呼叫ID
	 * @param localLost 本端丢包率
	 * @param localDelay 本端时延
	 * @param localJitter 本端抖动
	 */
	protected abstract void onStatisticNetInfo(int callId, int localLost, int localDelay, int localJitter);

	/**
	 * <pre>
	 * 统计项变化
	 * </pre>
	 * @param tagType 统计项
	 * @param quality 质量
	 */
	protected abstract void onStatisticChange(int tagType, int quality);

	/**
	 * <pre>
	 * 网络质量变化
	 * </pre>
	 * @param callId 呼叫ID
	 * @param localQuality 本端质量
	 * @param remoteQuality 对端质量，1到5级
	 */
	protected abstract void onNetQualityChange(int callId, int localQuality, int remoteQuality);
}
