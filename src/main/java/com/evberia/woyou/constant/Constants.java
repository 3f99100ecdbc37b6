/*
 * Gathers shared constants in one interface: key strings, request and result codes, tab indices,
 * search modes, message type and parameter codes, connection and user status values, and date
 * formats. Nested interfaces group related values, and every field in an interface is implicitly
 * public, static and final, so callers read them directly, as in
 * Constants.MessageType.DEF_MSGTYPE_ONLINE, with no instance. Primitive and String fields set from
 * literals are compile-time constants that are inlined into the classes using them, so changing a
 * value means recompiling those classes. Numeric values repeat across groups, so a code means
 * something only together with the group it is read from.
 */
package com.evberia.woyou.constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface Constants {
    /**
     * Key strings are matched by exact text, case included, so the writing and reading sides must
     * use the same constant; EXTRA_KEY_CONTENT, for example, stores under the text "name".
     */
    public static final String EXTRA_KEY_FROM_CHAT = "From_Chat";
    public static final String EXTRA_KEY_CONTENT = "name";
    public static final String EXTRA_KEY_MESSAGE_ID = "messageId";
    public static final String EXTRA_KEY_MEDIA_TYPE = "MediaType";
    public static final String EXTRA_KEY_MEDIA_URL = "MediaUrl";
    public static final String EXTRA_KEY_MEDIA_THUMB_PATH = "MediaThumbPath";
    public static final String EXTRA_KEY_MEDIA_PATH = "MediaPath";
    public static final String EXTRA_KEY_NEW_BLOG = "Newblog";
    public static final String EXTRA_KEY_IS_SHARE = "IsShare";

    public static final String EXTRA_VIDEO_SEND_TYPE = "VIDEO_SEND_BTN_TYPE";

    /**
     * Two distinct codes, 112 and 113, so a single switch can branch on either.
     */
    public static final int ATTENTION_RESULT = 112;
    public static final int ATTENTION_SEND = 113;

    public static final String EXIT_KEY = "exit";
    /**
     * Each of these holds the number its name spells, TWO is 2 up to FIFTEEN at 15, and ELEVEN
     * further down is 11.
     */
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int THIRTEEN = 13;
    public static final int FOURTEEN = 14;
    public static final int FIFTEEN = 15;
    /**
     * Holds 1, the same value as REQUEST_ADD_CODE and LOGIN, so a comparison by value alone does
     * not separate them.
     */
    public static final int REQUEST_CODE = 1;
    public static final int VERSIONUPDATE = 1028;
    /**
     * Search modes are consecutive from 0 to 3 and distinct, so a switch can cover each one.
     */
    public static final int MODE_SEARCH_GROUP_BY_ID = 0;
    public static final int MODE_SEARCH_GROUP_BY_KEY = 1;
    public static final int MODE_SEARCH_GROUP_BY_CATEGROY = 2;
    public static final int MODE_SEARCH_GROUP_BY_CATEGROY_RESULT = 3;
    /**
     * Only the literal text is stored with a value, so renaming a constant is harmless but
     * changing its text stops old entries from being found.
     */
    public static final String BUNDLE_MODE = "search_mode";
    public static final String BUNDLE_SEARCH_KEY = "group_search_key";
    public static final String BUNDLE_TITLE = "categroy_title";
    public static final String BUNDLE_CATEGROY_MODE = "categroy_mode";
    public static final String BUNDLE_CONTACT_BEAN = "bundle_contact_bean";
    public static final int ELEVEN = 11;
    public static final int REQUEST_ADD_CODE = 1;
    /**
     * REQUEST_ADD_CODE is 1 and REQUEST_DELETE_CODE is 2, so a handler can branch on the two.
     */
    public static final int REQUEST_DELETE_CODE = 2;

    /**
     * Parameter codes in four groups: error, fail, offline and config. The value 0x01 appears in
     * all four groups, so a parameter has to be read together with its group.
     */
    public interface MessageParam {

        /**
         * Error causes come in pairs, NET at 0x00 and 0x01, TIMEOUT at 0x03 and 0x04, SERVER at
         * 0x05 and 0x06, with 0x02 not used; a test for one cause must check both of its values.
         */
        public static final int DEF_MSGPARAM_ERROR_NET1 = 0x00;
        public static final int DEF_MSGPARAM_ERROR_NET2 = 0x01;

        public static final int DEF_MSGPARAM_ERROR_TIMEOUT1 = 0x03;
        public static final int DEF_MSGPARAM_ERROR_TIMEOUT2 = 0x04;

        public static final int DEF_MSGPARAM_ERROR_SERVER1 = 0x05;
        public static final int DEF_MSGPARAM_ERROR_SERVER2 = 0x06;

        public static final int DEF_MSGPARAM_ERROR_OTHER = 0x07;


        /**
         * FAIL_TOKEN and FAIL_AUTHOR both hold 0x00, so comparing with either one matches both.
         */
        public static final int DEF_MSGPARAM_FAIL_TOKEN = 0x00;
        public static final int DEF_MSGPARAM_FAIL_AUTHOR = 0x00;
        public static final int DEF_MSGPARAM_FAIL_OTHER = 0x01;


        /**
         * LOGOFF is 0x00, NET through KICK are 0x01 to 0x03, and OTHER is 0x63, which is 99 in
         * decimal.
         */
        public static final int DEF_MSGPARAM_OFFLINE_NET = 0x01;
        public static final int DEF_MSGPARAM_OFFLINE_SERVER = 0x02;
        public static final int DEF_MSGPARAM_OFFLINE_KICK = 0x03;
        public static final int DEF_MSGPARAM_OFFLINE_LOGOFF = 0x00;
        public static final int DEF_MSGPARAM_OFFLINE_OTHER = 0x63;


        /**
         * Config codes run from 0x00 to 0x02, with ALL as the zero value.
         */
        public static final int DEF_MSGPARAM_CONFIG_ALL = 0x00;
        public static final int DEF_MSGPARAM_CONFIG_TOKEN = 0x01;
        public static final int DEF_MSGPARAM_CONFIG_CLEAN = 0x02;
    }

    /**
     * When a caller compares a result with OK, any value other than 0 fails the test, not only
     * -999.
     */
    public interface MessageResult {
        public static final int OK = 0;
        public static final int NOT_OK = -999;
    }

    /**
     * Every value in this group is distinct, so all of them can be cases in one switch; the
     * declaration order does not follow value order, for example 101 comes before 100.
     */
    public interface MessageType {
        public static final int DEF_MSGTYPE_ONLINE = 1;
        public static final int DEF_MSGTYPE_FAIL = 101;
        public static final int DEF_MSGTYPE_ERROR = 100;
        public static final int DEF_MSGTYPE_DISABLE_NETWORK = 102;
        public static final int DEF_MSGTYPE_ENABLE_NETWORK = 103;
        public static final int DEF_MSGTYPE_CONFIG = 4;
        public static final int DEF_MSGTYPE_FAIL_TOKEN = 301;
        public static final int DEF_MSGTYPE_XMPP_LOGIN_FAILED = 400;
        public static final int DEF_MSGTYPE_TIMER_MAINTAB = 201;
        public static final int DEF_MSGTYPE_TIMER_LOGIN = 202;
        public static final int DEF_MSGTYPE_TIMER_UPDATE = 203;

        public static final int DEF_MSGTYPE_AAS_ONLINE = 5;

        public static final int DEF_MSGTYPE_INLOGIN = 6;
        public static final int DEF_MSGTYPE_INLOGIN_BREAK = 7;
        public static final int REFRESH_MESSAGE_STATUS = 8;

        /**
         * 999999 lies far above every other code in this group.
         */
        public static final int QUIT_BROADCAST = 999999;

        public static final int DEF_FRESH_MYFRIENDS_UI = 10000;
        public static final int DEF_FRESH_MYBROADCAST_COMMENTS_UI = 10001;
        public static final int DEF_FRIEND_ADD_MESSAGE = 10002;
        /**
         * 100010 lies outside the 10000 to 10005 run of the neighbouring codes and is distinct
         * from 10001.
         */
        public static final int DEF_FRESH_MYFRIENDS_PHOTO_UI = 100010;
        public static final int DEF_RECEIVE_BROADCAST = 10003;
        public static final int DEF_FRESH_MYFRIENDS_FROM_DB_UI = 10004;
        public static final int DEF_SHOW_TOAST = 10005;

        public static final int DEF_MSGTYPE_APN_WAP = 114;

    }

    /**
     * Connection states, each carrying a string from getValue, for example KICK_OUT gives
     * "kick_out"; valueOf takes the upper-case constant name, so it does not accept that string.
     */
    public enum XmppConnectStatus {

        NONE("none"),
        CONNECTING("connecting"),
        CONNECTED("connected"),
        KICK_OUT("kick_out"),
        NORMAL_TERMINATED("normal_terminated"),
        OFF_LINE("off_line"),
        DISABLE_NETWORK("disable_network"),
        WAP_APN("wap_apn");

        /**
         * Set once in the constructor and final, so each constant's string stays fixed for the
         * life of the enum.
         */
        private final String value;

        /**
         * Runs once per constant when the enum class is initialised, storing the string passed in
         * the declaration above.
         */
        private XmppConnectStatus(String status) {
            value = status;
        }

        /**
         * For every constant the result equals name() in lower case, so OFF_LINE returns
         * "off_line".
         */
        public String getValue() {
            return value;
        }

    }

    /**
     * Statuses run from 0x01 to 0x06, then login failures at 10, 11 and 12 in decimal; 0 is not
     * used, so a zero value matches none of them.
     */
    public interface UserStatus {
        public static final int DEF_USERSTATUS_OFFLINE = 0x01;
        public static final int DEF_USERSTATUS_ONLINE = 0x02;
        public static final int DEF_USERSTATUS_INLOGIN = 0x03;
        public static final int DEF_USERSTATUS_UNKNOW = 0x04;
        public static final int DEF_USERSTATUS_ERROR = 0x05;
        public static final int DEF_USERSTATUS_KICKOFF = 0x06;
        public static final int DEF_USERSTATUS_LOGIN_FAIL_USER = 10;
        public static final int DEF_USERSTATUS_LOGIN_FAIL_SYS = 11;
        public static final int DEF_USERSTATUS_LOGIN_FAIL_NET = 12;
    }

    /**
     * READ holds the same text, "read", as IMRespReportType.READ, so the two compare equal.
     */
    public interface IMReqReportType {
        public static final String READ = "read";
        public static final String DELIVERY = "delivery";
        public static final String ALL = "all";

    }

    /**
     * RECVANDREAD is a separate string and does not equal RECEIVED or READ.
     */
    public interface IMRespReportType {
        public static final String RECEIVED = "received";
        public static final String READ = "read";
        public static final String RECVANDREAD = "recvandread";
    }

    public interface MessageAddress {
        public static final String TYPE = "to";
    }

    /**
     * Kept as strings: "007" and "008" have leading zeros that Integer.parseInt would drop, giving
     * 7 and 8, so compare them as text with equals.
     */
    public interface CommonJid {
        public static final String WOYOU_SECRETARY = "10010";
        public static final String WOYOU_FRIEND_MANAGER = "007";
        public static final String WOYOU_MULTISEND = "008";
    }

    @Deprecated
    interface Common {
        public static final String SHARED_PREFERENCE_NAME = "com.lorremex.woyou";
    }

    public static final String CONTACT_NOTIFY_ACTION = "contact_notify_action";
    public static final String FEEDBROADCAST_NOTIFY_ACTION = "feedbroadcast_notify_action";
    public static final String VERSION_NOTIFY_ACTION = "version_notify_action";
    public static final String EXTRA_NOTICE_COME = "new_notice_come";

    /**
     * Action names and the keys below are plain strings; equals compares their text, while == on
     * two strings tests identity only.
     */
    public static final String EXTRA_FROM_COMMENT = "comment";
    public static final String EXTRA_FROM_FORWARD = "forward";
    public static final String EXTRA_MESSAGE_ID = "msgid";
    public static final String EXTRA_USER_ID = "userid";
    public static final String EXTRA_USER_NAME = "username";
    public static final String EXTRA_LOGIN_ID = "loginid";
    public static final String EXTRA_PASSPORT = "passport";
    public static final String EXTRA_PASS_WORD = "password";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_ISLOGOUT = "isLogout";
    public static final String EXTRA_VERIFY_CODE = "verifycode";
    public static final String EXTRA_ERRORCODE = "errorCode";
    public static final String EXTRA_ISLOGIN = "isLogin";
    public static final String EXTRA_ISQUIT = "isQuit";
    public static final String EXTRA_GET_GROUPLIST = "group_join_getGroupList";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_FROM_SET = "from_set";
    public static final String EXTRA_USER_PROFILE = "user_profile";
    public static final String REGISTER_TYPE = "register_type";
    public static final String EXTRA_NEED_UPDATA = "need_updata";
    public static final String LAYOUT_ID = "layout id";
    public static final String EXTRA_GROUP_ID = "group_id";
    /**
     * Holds "exit", the same text as EXIT_KEY, so both constants name the same key.
     */
    public static final String EXTRA_GROUP_EXIT = "exit";

    public static final int FIRST_UPLOAD_CONTACT_DELAY = 600000;

    public static final int REQUEST_CODE_BLOG_CARD_SEND = 3;

    public static final int MEDIA_AUTO_DOWNLOAD_TRY_MAX_TIMES = 3;

    /**
     * Contact modes are consecutive from 0 to 4 and distinct.
     */
    public interface ContactDetailsMode {

        public static final int LOCAL_CONTACT = 0;
        public static final int WOYOU_CONTACT = 1;
        public static final int FRIEND_CONTACT = 2;
        public static final int STRANGER_CONTACT = 3;
        public static final int BLACKLIST_CONTACT = 4;

    }

    /**
     * LOGIN is 1, LOGOUT is 514 (0x202), TOKEN_REFRESH is 4 and SHOW_NOTIFY_ACTION is 1285
     * (0x505); the four values are distinct.
     */
    public static final int LOGIN = 1;
    public static final int LOGOUT = 514;
    public static final int TOKEN_REFRESH = 0x04;
    public static final int SHOW_NOTIFY_ACTION = 1285;

    public static final String BUNDEL_TAB_INDEX = "main_tab_index";
    /**
     * Tab codes are consecutive from 0 to 4, so each one can index a five-element array in
     * declaration order.
     */
    public static final int TAB_TALK = 0;
    public static final int TAB_BROADCAST = 1;
    public static final int TAB_FRIEND = 2;
    public static final int TAB_GROUP = 3;
    public static final int TAB_MORE = 4;
 
    public static final String BUNDLE_MODEL = "group_info_model";
    public static final String GROUP_MODE = "group_mode";
    /**
     * 0x10000001 is 268435457 and 0x10000002 is 268435458; the top bit is clear, so both stay
     * positive as ints.
     */
    public static final int GROUP_RESULT_CODE_EXIT = 0x10000001;
    public static final int ASSIGNMENT_RESULT_CODE_EXIT = 0x10000002;

    public static final String VERSION_UPDATE_REQUIRED_TO_CHECK = "VERSION_UPDATE_REQUIRED_TO_CHECK";

    /**
     * Six distinct key strings.
     */
    public interface VersionState {
        public static final String UPDATE_VERSION = "update_version";
        public static final String UPDATE_URL = "update_url";
        public static final String UPDATE_MSG = "update_msg";
        public static final String UPDATE_SHOW_NEW = "update_show_new";
        public static final String FORCE_UPDATE = "force_update";
        public static final String UPDATE_STATUS = "update_status";
    }

    public static final String AGREE_UPLOAD_CONTACTS = "agree_upload_contacts";

    /**
     * An upper-case X is as valid as a lower-case one in a Java hex literal, so 0X00 is 0 and 0X01
     * is 1.
     */
    public static final int VIDEO_TYPE_SEND = 0X00;
    public static final int VIDEO_TYPE_USE = 0X01;
    public static final int PASSWORD_MIN_LENGTH = 6;

    public static final int GET_HEAD_IMAGE = 0X01;
    /**
     * 0X303 is 771 in decimal; GET_HEAD_IMAGE is 1.
     */
    public static final int VERIFY_CODE_IMAGE = 0X303;

    /**
     * Occasion codes are the digit strings "1" to "4", so compare them with equals rather than
     * parsing or using ==.
     */
    public interface FindFriendsOccasion {
        public static final String OCCASION_COMMON = "1";
        public static final String OCCASION_SMS = "2";
        public static final String OCCASION_CONTACT = "3";
        public static final String OCCASION_LOCATION = "4";
    }

    public static final int MAX_CHAR_LENGTH = 20;

    /**
     * Modes are consecutive from 0 to 4 and distinct.
     */
    public interface FindFriendMode {
        public static final int MODE_MAYBE_KNOWN = 0;
        public static final int MODE_SEARCH_BY_ID = 1;
        public static final int MODE_SEARCH_BY_DETAILS = 2;
        public static final int MODE_NEAR_USER = 3;
        public static final int MODE_SEARCH_ADD_MEMBER = 4;
    }

    /**
     * Mixes types: PHONE_NUMBER and EMAL_ADDRESS are ints 1 and 2, the rest are strings, and
     * OPEN_FOR_CONTACT is the digit string "5".
     */
    public interface SettingType {
        public static final String AUTOCONFIRM = "Autoconfirm";
        public static final String OPEN_FOR_CONTACT = "5";

        public static final String BIND_TYPE = "bind_type";
        public static final int PHONE_NUMBER = 0X01;
        public static final int EMAL_ADDRESS = 0X02;
        public static final String HEAD_TYPE = "head_type";
        public static final String POLICY = "policy";

        public static final String HEAD = "head_id";
        public static final String PROVINCE = "province";
        public static final String CITY = "city";
        public static final String COUNTRY = "country";

        /**
         * The key text contains spaces, and a lookup matches them exactly.
         */
        public static final String ADD_APPLY_LIST = "add apply list exist";
        public static final String ADD_FRIENDS = "Add_friends";

        /**
         * These hold the same text as the top-level EXTRA_FROM_SET, EXTRA_NEED_UPDATA and
         * EXTRA_USER_PROFILE, so either constant of each pair reads the same entry.
         */
        public static final String EXTRA_FROM_SET = "from_set";
        public static final String EXTRA_NEED_UPDATA = "need_updata";
        public static final String EXTRA_USER_PROFILE = "user_profile";
    }

    public static final String WEIBO_USER_ID = "WEIBO_USER_ID";
    public static final String WEIBO_SCREEN_NAME = "WEIBO_SCREEN_NAME";
    public static final String WEIBO_ID = "WEIBO_ID";
    public static final String WEIBO_IS_SEARCH = "isSearch";

    /**
     * The strings "1" and "0", not booleans, so test them with equals.
     */
    public interface SettingStrangerType {
        public static final String AUTO_CONFIRM_STRANGER = "1";
        public static final String UN_AUTO_CONFIRM_STRANGER = "0";
    }

    /**
     * 0X01, 0X02 and 0X04 are separate bits, so they can be OR-ed together, for example USER_FACE
     * | BROADCAST is 5, and each one tested with &.
     */
    public interface NetdiskAttachmentType {
        public static final int USER_FACE = 0X01;
        public static final int CHAT = 0X02;
        public static final int BROADCAST = 0X04;
    }

    /**
     * GROUP_FROM_TREE and GROUP_UPDATE_NICKNAME both hold 1; TREEGROUP_RESULTCODE, 0x0D, is 13,
     * the same value as THIRTEEN.
     */
    public interface GroupDetail {
        public static final int GROUP_FROM_TREE = 0x00000001;
        public static final int GROUP_UPDATE_NICKNAME = 0x00000001;
        public static final int TREEGROUP_RESULTCODE = 0x0000000D;

        public static final String EXTRA_GROUP_FROM = "group_from";

        public static final String EXTRA_NOTICE_SENDER = "is_sender";

        public static final String EXTRA_GROUP_UPDATE_NICKNAME = "update_nickname";
        public static final String EXTRA_JOIN_GROUP_NEED_REASON = "join_no_need_reason";
        public static final String MEMBER_LIST_FROM_TREE = "IS_TREE_FROM";

        public static final String EXTRA_TREE_GROUP_MODEL = "tree_group_model";
        public static final String EXTRA_SHOW_JOINVIEW = "show_joinView";

        public static final String EXTRA_TREEGROUP_ID = "treegroup_id";
    }

    public interface SettingBroadcType {
        public static final int BROADCAS_TTIPS = 0X01;
        public static final int UNDISTURB_SETTINGS = 0X02;

        public static final String SET_TYPE = "set_type";
    }

    /**
     * Each format is built once, with the JVM default locale and time zone, when the interface is
     * initialised, and that one instance is shared by all callers.
     */
    public interface MyDateFormat {
        /**
         * Formats to fourteen digits: four for the year, then two each for month, day, 24-hour
         * hour, minute and second.
         */
        public static final SimpleDateFormat TIMESTAMP_DF = new SimpleDateFormat("yyyyMMddHHmmss");
        /**
         * Formats year, month and day with hyphens, zero-padded to ten characters.
         */
        public static final SimpleDateFormat BIRTHDAY_DF = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * A literal T separates date and time, and no zone or fraction is written; parse(String)
         * ignores any text after the seconds.
         */
        public static final DateFormat DELAY_DF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    public interface Format {
        /**
         * For use with String.format, which fills the three %s in order:
         * String.format(LOCATION_INFO, "a", "1", "2") gives "[WY|位置分享|a|1,2]", with the last two
         * values on either side of the comma.
         */
        public static final String LOCATION_INFO = "[WY|位置分享|%s|%s,%s]";
    }

    /**
     * Codes are strings compared with equals; success appears twice, as the string "0" and the int
     * 0, so a check must use the one matching the type it receives.
     */
    public interface WeiBoErrorCode {
        public static final String WEIBO_ERROR_CONTENT_NULL = "1112";
        public static final String WEIBO_ERROR_TEXT_SIZE = "1113";
        public static final String WEIBO_EROOR_PICTURE_SIZE = "1108";
        public static final String WEIBO_ERROR_IMAGETYPE = "1145";
        public static final String WEIBO_ERROR_PICTURE_CODE = "1109";
        public static final String WEIBO_SUCCESS_CODE = "0";
        public static final int WEIBO_SUCCESS = 0;
    }

}
