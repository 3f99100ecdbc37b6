package com.evberia.woyou.ui.email;

import android.content.Context;

import com.evberia.woyou.logic.adapter.MailContentDbAdapter;
import com.evberia.woyou.utils.Config;

/**
 * The e-mail helper's count of new (unread) mails. The count is read once and kept until it is
 * cleared: when the mails are opened, and when the conversation list closes.
 */
public class EmailManager {

    /** the kept count, or -1 when it must be read again */
    private static int sUnreadMailNum = -1;

    private EmailManager() {
    }

    /**
     * Reads the database only while the kept count is -1. Later calls return the same number, even
     * if mails arrive or the user changes, until clearUnreadMailNumResult.
     */
    public static synchronized int getUnreadMailNum(Context context) {
        if (sUnreadMailNum < 0) {
            sUnreadMailNum = MailContentDbAdapter.getInstance(context).queryUnReadedCount(
                    Config.getInstance().getUserid());
        }
        return sUnreadMailNum;
    }

    /**
     * The next getUnreadMailNum reads the table again.
     */
    public static synchronized void clearUnreadMailNumResult() {
        sUnreadMailNum = -1;
    }
}
