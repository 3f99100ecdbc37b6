/*
 * Holds int codes for chat kinds, numbered 0 through 6, in a nested interface; two more nested
 * interfaces have no members.
 */
package com.evberia.woyou.constant;

public class ConstIM {

    public interface ChatType {
        int TYPE_1TO1 = 0;
        int TYPE_GROUP = 1;
        int TYPE_TEMP_GROUP = 2;
        int TYPE_TOGETHER_SEND = 3;
        int TYPE_MULTI_SEND = 4;
        int TYPE_STRANGER = 5;
		int TYPE_SHARED = 6;

    }

    public interface IntentAction {

    }

    public interface RequestCode {

    }
}
