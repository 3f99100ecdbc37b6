package com.evberia.woyou.utils;

import com.lorremex.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系统头像和系统聊天背景。
 * <p>
 * 每个系统图片有一个索引：用户头像 1..54（drawable portraitid_00NN），群头像 1001..1010
 * （portraitid_10NN），聊天背景 2001..2003（sysytem_background_01、_02 和表示无背景的 _none）。
 * 系统头像的地址是前缀 "PortraitID" 加 "_" 加四位索引，例如 "PortraitID_0001"，
 * 其小写正好是图片名 portraitid_0001。
 */
public class SystemFacesUtil {

    /**
     * 系统头像地址的前缀
     */
    private static final String FACE_URL_PREFIX = "PortraitID";

    /**
     * getCount 的类型：用户头像
     */
    private static final int TYPE_USER_FACE = 1;

    /**
     * getCount 的类型：群头像
     */
    private static final int TYPE_GROUP_FACE = 2;

    /**
     * getCount 的类型：聊天背景
     */
    private static final int TYPE_BACKGROUND = 3;

    /**
     * 地址末尾的索引数字
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("(\\d+)$");

    /**
     * Each map goes from an image index to a drawable id. The maps are filled only in the static
     * block below. Indexes missing from them resolve to -1.
     */
    private static final Map<Integer, Integer> USER_FACES = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> GROUP_FACES = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> BACKGROUNDS = new HashMap<Integer, Integer>();

    static {
        // User faces cover only 1-14, 21-30 and 49-54, so getCount reports 30 for them. Indexes
        // such as 15 or 31 resolve to -1.
        USER_FACES.put(1, R.drawable.portraitid_0001);
        USER_FACES.put(2, R.drawable.portraitid_0002);
        USER_FACES.put(3, R.drawable.portraitid_0003);
        USER_FACES.put(4, R.drawable.portraitid_0004);
        USER_FACES.put(5, R.drawable.portraitid_0005);
        USER_FACES.put(6, R.drawable.portraitid_0006);
        USER_FACES.put(7, R.drawable.portraitid_0007);
        USER_FACES.put(8, R.drawable.portraitid_0008);
        USER_FACES.put(9, R.drawable.portraitid_0009);
        USER_FACES.put(10, R.drawable.portraitid_0010);
        USER_FACES.put(11, R.drawable.portraitid_0011);
        USER_FACES.put(12, R.drawable.portraitid_0012);
        USER_FACES.put(13, R.drawable.portraitid_0013);
        USER_FACES.put(14, R.drawable.portraitid_0014);
        USER_FACES.put(21, R.drawable.portraitid_0021);
        USER_FACES.put(22, R.drawable.portraitid_0022);
        USER_FACES.put(23, R.drawable.portraitid_0023);
        USER_FACES.put(24, R.drawable.portraitid_0024);
        USER_FACES.put(25, R.drawable.portraitid_0025);
        USER_FACES.put(26, R.drawable.portraitid_0026);
        USER_FACES.put(27, R.drawable.portraitid_0027);
        USER_FACES.put(28, R.drawable.portraitid_0028);
        USER_FACES.put(29, R.drawable.portraitid_0029);
        USER_FACES.put(30, R.drawable.portraitid_0030);
        USER_FACES.put(49, R.drawable.portraitid_0049);
        USER_FACES.put(50, R.drawable.portraitid_0050);
        USER_FACES.put(51, R.drawable.portraitid_0051);
        USER_FACES.put(52, R.drawable.portraitid_0052);
        USER_FACES.put(53, R.drawable.portraitid_0053);
        USER_FACES.put(54, R.drawable.portraitid_0054);
        GROUP_FACES.put(1001, R.drawable.portraitid_1001);
        GROUP_FACES.put(1002, R.drawable.portraitid_1002);
        GROUP_FACES.put(1003, R.drawable.portraitid_1003);
        GROUP_FACES.put(1004, R.drawable.portraitid_1004);
        GROUP_FACES.put(1005, R.drawable.portraitid_1005);
        GROUP_FACES.put(1006, R.drawable.portraitid_1006);
        GROUP_FACES.put(1007, R.drawable.portraitid_1007);
        GROUP_FACES.put(1008, R.drawable.portraitid_1008);
        GROUP_FACES.put(1009, R.drawable.portraitid_1009);
        GROUP_FACES.put(1010, R.drawable.portraitid_1010);
        BACKGROUNDS.put(2001, R.drawable.sysytem_background_01);
        BACKGROUNDS.put(2002, R.drawable.sysytem_background_02);
        BACKGROUNDS.put(2003, R.drawable.sysytem_background_none);
    }

    /**
     * 是否系统头像的地址
     */
    public static boolean isSystemFaceUrl(String faceUrl) {
        // The prefix check is case-sensitive, so "portraitid_0001" is not treated as a system
        // face. Null gives false.
        return faceUrl != null && faceUrl.startsWith(FACE_URL_PREFIX);
    }

    /**
     * 系统头像地址对应的图片资源
     * @return 资源id，不是系统头像或没有这个头像时为-1
     */
    public static int getFaceImageResourceIdByFaceUrl(String faceUrl) {
        // Other addresses, such as ordinary image addresses, are rejected before any parsing.
        if (!isSystemFaceUrl(faceUrl)) {
            return -1;
        }
        // Only the digits at the very end count. For example, "PortraitID_0021" gives 21, and
        // "PortraitID_x" has no match.
        Matcher matcher = INDEX_PATTERN.matcher(faceUrl);
        if (!matcher.find()) {
            return -1;
        }
        int index;
        try {
            // Leading zeros are dropped, so "0021" becomes 21. A digit run too long for an int
            // throws here and yields -1.
            index = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
        // 背景不是头像
        Integer id = USER_FACES.get(index);
        // Group faces come second; their indexes start at 1001, so the two ranges never collide.
        // For example, "PortraitID_1003" finds the group face 1003, while "PortraitID_2001" yields
        // -1.
        if (id == null) {
            id = GROUP_FACES.get(index);
        }
        return id == null ? -1 : id;
    }

    /**
     * 索引对应的头像或背景图片资源
     * @return 资源id，没有这个索引时为-1
     */
    public static int getFaceImageResourceIdByIndex(int index) {
        // Unlike the address lookup, this also reaches backgrounds 2001-2003.
        Integer id = USER_FACES.get(index);
        if (id == null) {
            id = GROUP_FACES.get(index);
        }
        if (id == null) {
            id = BACKGROUNDS.get(index);
        }
        return id == null ? -1 : id;
    }

    /**
     * 某类系统图片的个数
     * @param type TYPE_USER_FACE、TYPE_GROUP_FACE 或 TYPE_BACKGROUND
     */
    public static int getCount(int type) {
        switch (type) {
        case TYPE_USER_FACE:
            return USER_FACES.size();
        case TYPE_GROUP_FACE:
            return GROUP_FACES.size();
        case TYPE_BACKGROUND:
            return BACKGROUNDS.size();
        // Any other type counts as zero images.
        default:
            return 0;
        }
    }
}
