package com.evberia.woyou.utils;

/**
 * 未捕获异常的处理：先写日志，再交给原来的默认处理（Android的默认处理会结束进程）。
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "GlobalExceptionHandler";

    /**
     * 安装本处理之前的默认处理
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public GlobalExceptionHandler() {
        // The previous handler is captured here, so this object must be constructed before it is
        // installed as the default. Otherwise it would capture itself and call itself forever.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging comes first because the default handler may end the process.
        Log.error(TAG, "uncaught exception in thread " + thread.getName(), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // 没有默认处理时与Java虚拟机自己的处理相同
            ex.printStackTrace();
        }
    }
}
