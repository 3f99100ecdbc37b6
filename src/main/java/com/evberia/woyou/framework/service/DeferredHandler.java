package com.evberia.woyou.framework.service;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

/**
 * @Description: 延迟执行器，在创建它的线程(Looper)上按投递顺序逐个执行Runnable；
 * 每次消息只执行一个，其间该Looper上的其他消息照常处理
 */
public class DeferredHandler {

    /**
     * 待执行的任务队列，可从任意线程投递
     */
    private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();

    /**
     * 绑定在创建线程Looper上的Handler
     */
    private final Impl mHandler = new Impl();

    /**
     * Handler() binds to the Looper of the thread that creates the DeferredHandler; a thread
     * without a Looper makes construction throw.
     */
    private class Impl extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Runnable r;
            synchronized (mQueue) {
                // A message can find the queue empty. When post() runs while a task is executing,
                // both post() and the finished task schedule a message, and the extra one ends
                // here.
                if (mQueue.size() == 0) {
                    return;
                }
                r = mQueue.removeFirst();
            }
            // Runs outside the lock, so other threads can post while the task runs, and the task
            // itself can post.
            r.run();
            synchronized (mQueue) {
                // The next task is scheduled only after this one returns: one task per message, so
                // other messages on the Looper run in between.
                scheduleNextLocked();
            }
        }
    }

    /**
     * 投递任务，排在已投递的任务之后执行
     * 
     * @param runnable 任务
     */
    public void post(Runnable runnable) {
        synchronized (mQueue) {
            mQueue.add(runnable);
            // Size 1 means the queue was empty and no message is pending; otherwise the running
            // chain reaches the new task.
            if (mQueue.size() == 1) {
                scheduleNextLocked();
            }
        }
    }

    private void scheduleNextLocked() {
        if (mQueue.size() > 0) {
            // handleMessage ignores the what value; one message runs one task.
            mHandler.sendEmptyMessage(1);
        }
    }
}
