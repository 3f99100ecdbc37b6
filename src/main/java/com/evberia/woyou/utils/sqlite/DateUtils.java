package com.evberia.woyou.utils.sqlite;

import com.evberia.woyou.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据库中日期文本的格式化和解析
 */
public class DateUtils {
    private static final String TAG = "DateUtils";

    /**
     * 日期文本的格式
     */
    public enum DateFormat {
        /** 例如 2012-03-01 */
        YYYY_MM_DD("yyyy-MM-dd");

        private final String pattern;

        private DateFormat(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * 按格式输出日期
     */
    public static String format(Date date, DateFormat format) {
        // A new formatter is made per call because SimpleDateFormat must not be shared across
        // threads. It uses the default locale and time zone.
        return new SimpleDateFormat(format.pattern).format(date);
    }

    /**
     * 按格式解析日期
     * @return 文本不符合格式时为null
     */
    public static Date parse(String text, DateFormat format) {
        try {
            // The default parser is lenient and stops after the pattern. An out-of-range month
            // rolls over into the next year, and trailing text is ignored.
            return new SimpleDateFormat(format.pattern).parse(text);
        } catch (ParseException e) {
            Log.error(TAG, "parse failed: " + text, e);
            return null;
        }
    }
}
