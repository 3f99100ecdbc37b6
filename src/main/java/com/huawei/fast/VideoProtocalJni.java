package com.huawei.fast;

import android.os.Handler;

/**
 * Bridge to the native video compressor that turns a recorded .pcm and .yuv (NV21 frames) into
 * an .mp4. The compressor reports to the handler given to setHandler: what 8 with the progress
 * (0..100) as obj, then 11 when the file is done or 9 when it failed.
 */
public class VideoProtocalJni {

	/** 压制进度，obj为0到100的Integer */
	public static final int MSG_COMPRESS_PROGRESS = 8;

	/** 压制失败 */
	public static final int MSG_COMPRESS_FAILED = 9;

	/** 压制完成 */
	public static final int MSG_COMPRESS_DONE = 11;

	/**
	 * Static because the compressor's calls are static: one compression runs at a time.
	 */
	private static Handler sHandler;

	static {
		// Loaded when the class is first used. A missing library throws UnsatisfiedLinkError at
		// that point.
		System.loadLibrary("VideoProtocal");
	}

	public VideoProtocalJni() {
	}

	/**
	 * An instance method that writes a static field: the last handler set on any instance receives
	 * every event.
	 */
	public void setHandler(Handler handler) {
		sHandler = handler;
	}

	/**
	 * <pre>
	 * 启动压制，立即返回，结果通过Handler通知
	 * </pre>
	 * @param pcmPath 录音文件
	 * @param yuvPath 视频帧文件（NV21）
	 * @param mp4Path 输出文件
	 * @param frameCount 帧数
	 * @param durationMs 录制时长（毫秒）
	 * @param srcWidth 旋转后的源宽度
	 * @param srcHeight 旋转后的源高度
	 * @param dstWidth 输出宽度
	 * @param dstHeight 输出高度
	 * @param rotation 帧需顺时针旋转的角度
	 * @param qp 量化参数，越大压缩越多
	 * @return 0表示已启动
	 */
	public static native int startCompressCut(String pcmPath, String yuvPath, String mp4Path, int frameCount,
			long durationMs, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation, int qp);

	/**
	 * <pre>
	 * 停止压制，未完成的输出被丢弃
	 * </pre>
	 */
	public static native int stopCompress();

	/**
	 * Called by the native compressor, from its own thread.
	 */
	public static void onCompressEvent(int what, int value) {
		// Read once into a local, so a setHandler(null) from another thread between the check and
		// the send cannot cause a NullPointerException.
		Handler handler = sHandler;
		if (handler != null) {
			// The value is boxed as obj, and the native what is passed on unchanged.
			handler.sendMessage(handler.obtainMessage(what, Integer.valueOf(value)));
		}
	}
}
