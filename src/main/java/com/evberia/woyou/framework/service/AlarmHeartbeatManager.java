/*
 * Schedules repeating wake-up alarms that start a service by intent action: every five minutes for
 * token refresh and once a day for version update. A static map records which TYPE is running.
 * startTimer does nothing for a type already marked. stopTimer cancels the alarm, clears that
 * type's AlarmManager field and unmarks the type, so it must run before the type can be scheduled
 * again. Both methods are synchronized on the singleton returned by getInstance.
 */
package com.evberia.woyou.framework.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evberia.woyou.WoYouApp;

import java.util.HashMap;
import java.util.Map;

/**
 * 需要的定时任务，如刷新Token, 版本更新，等，在这里注册时间，通过AlarmManager获得响应，调用定时任务。
 * Description: 线程安全，单例模式;
 */
public class AlarmHeartbeatManager{

    static final String TAG = "AlarmHeartBeatManager";

    /**
     * 单例变量;
     */
    private static AlarmHeartbeatManager mInstance;



    /**
     * Holds true or false for each TYPE once it has been started or stopped; a TYPE with no entry
     * reads as not started.
     */
    private static Map<TYPE,Boolean> isWorkMap = new HashMap<TYPE,Boolean>();

    private AlarmManager tokenManager;
    private AlarmManager versionManager = null;

    /**
     * 初始化并获得单例;
     */
    public static AlarmHeartbeatManager getInstance() {
        // Locking the class makes the null check and the creation atomic, so concurrent first
        // calls still share one instance.
        synchronized (AlarmHeartbeatManager.class) {
            if (mInstance == null) {
                mInstance = new AlarmHeartbeatManager();

            }
        }
        return mInstance;
    }

    @Deprecated
    public static enum TYPE{
        REFRESH_TOKEN ("com.evberia.woyou.REFRESH_TOKEN"),
        VERSION_UPDATE ("com.evberia.woyou.VERSION_UPDATE");

        private TYPE(String action){
            this.action = action;
        }

        public String action;
    }

    /**
     * Delegates to isWork, so a type that was never started counts as not started.
     */
    public boolean isStart(TYPE type){
        return isWork(type);
    }

    private boolean isWork(TYPE type){

        Boolean workFlag = isWorkMap.get(type);
        // Concatenating with "" turns a null Boolean into "null", so an absent entry returns false
        // without unboxing.
        if("true".equals(workFlag+"")){
            return true;
        }
        return false;
    }

    public synchronized void startTimer(TYPE type){

        if(!isWork(type) && type == TYPE.REFRESH_TOKEN){

            //需要定时执行的事件。
            Intent intent = new Intent();
            intent.setAction(type.action);
            // Uses the same action and request code 0 as stopTimer, so the PendingIntent built
            // there matches this one and can cancel it.
            PendingIntent pendIntent = PendingIntent.getService(WoYouApp.getContext(), 0, intent,Intent.FLAG_ACTIVITY_NEW_TASK);

            if(tokenManager == null){

                tokenManager = (AlarmManager) WoYouApp.getContext().getSystemService(Context.ALARM_SERVICE);
                // The first alarm fires 5 * 60 * 1000 = 300000 ms from now and then repeats at
                // that interval.
                long firstAlarm = SystemClock.elapsedRealtime()+5*60*1000;
                long elapsedTime = 5*60*1000; //被激活后多少毫秒重复执行这个闹钟任务  5分钟间隔
                tokenManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstAlarm,elapsedTime,pendIntent);

                // The type is marked started only when an alarm is actually set; if tokenManager
                // is already non-null, nothing is scheduled and the flag keeps its old value.
                isWorkMap.put(type, true);
            }

        }else if(!isWork(type) && type == TYPE.VERSION_UPDATE){

            Intent intent = new Intent();
            intent.setAction(type.action);
            PendingIntent pendIntent = PendingIntent.getService(WoYouApp.getContext(), 0, intent,Intent.FLAG_ACTIVITY_NEW_TASK);

            if(versionManager == null){

                versionManager = (AlarmManager) WoYouApp.getContext().getSystemService(Context.ALARM_SERVICE);
                // 86400000 ms = 24 * 60 * 60 * 1000, one day; the first alarm is also one day
                // away.
                long elapsedTime = 86400000; //被激活后多少毫秒重复执行这个闹钟任务  1天间隔
                long firstAlarm = SystemClock.elapsedRealtime()+elapsedTime;
                // Cancelling first drops any alarm already registered for an equal PendingIntent
                // before the new schedule is set.
                versionManager.cancel(pendIntent);

                versionManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstAlarm,elapsedTime,pendIntent);

                isWorkMap.put(type, true);
            }

        }
    }

    public synchronized void stopTimer(TYPE type){
        if(isWork(type) && type == TYPE.REFRESH_TOKEN){
            if(tokenManager!=null){
                Intent intent = new Intent();
                intent.setAction(type.action);
                PendingIntent pendIntent = PendingIntent.getService(WoYouApp.getContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                tokenManager.cancel(pendIntent);
                // Clearing the field lets a later startTimer pass its null check and schedule
                // again.
                tokenManager = null;
            }
            isWorkMap.put(type, false);

        }else if(isWork(type) && type == TYPE.VERSION_UPDATE){
            if(versionManager!=null){
                Intent intent = new Intent();
                intent.setAction(type.action);
                PendingIntent pendIntent = PendingIntent.getService(WoYouApp.getContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                versionManager.cancel(pendIntent);
                versionManager = null;
            }
            isWorkMap.put(type, false);
        }
    }
}
