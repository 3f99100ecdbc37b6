package com.evberia.woyou.logic.voip.common;

/**
 * the upper Layer define the business message type in order to 
 * differentiate the business type between different Activity
 */
public interface FusionMessageType {
    interface VOIPMessageType {
        /**
         * All VoIP message ids are offsets from this base so they stay apart from other modules'
         * types; the offsets are not contiguous.
         */
        static final int BASE = 0X17000000;
        static final int COMM_GET_ALL_COMM_LOG = BASE+1;     
        static final int VOIP_LOGIN_SUCCESS=BASE+2;
        static final int VOIP_LOGIN_FAILED=BASE+3;
        static final int VOIP_LOGOUT_SUCCESS=BASE+4;
        static final int VOIP_STATE_TALK_PRE=BASE+8;
        static final int VOIP_STATE_TALKING=BASE+9;
        static final int VOIP_STATE_IN_ALERTING = BASE+15;
        static final int VOIP_STATE_IN_ANWSER = BASE+17;
        static final int VOIP_CALLING_COUNT_TIME = BASE+25;
        static final int NTE_ERROR_VOIP_LOGIN_FAILED=BASE+28;
        /**
         * Sent when login verification fails.
         */
        static final int VOIP_ACCOUNT_PS_ERROR=BASE+21;//登录验证失败
    }
}
