/*
 * Names the three SQLite tables and their columns, and creates and upgrades the database file.
 * SQLiteOpenHelper calls onCreate when the file does not exist, building every table with its full
 * current set of columns. It calls onUpgrade when the stored version is below DB_VERSION, adding
 * the columns introduced since that version. BlogDaoBean builds every query from these constants,
 * so a new column needs both an onCreate entry and an upgrade step.
 */
package com.evberia.woyou.logic.blog.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Column for the followed user's id; the version-5 upgrade step adds it to attention_list on
     * existing databases.
     */
    public static final String ATTENTION_USER_ID = "weiboUserId";

    public static final String DB_NAME            = "weibo_db"; // 数据库名字
    /**
     * The framework compares this with the stored version; raising it runs onUpgrade on existing
     * databases, so each increase needs a matching oldVersion block.
     */
    public static final int    DB_VERSION         = 5; // 版本必须要大于等于1

    public static final String EMOTION_TABLE_NAME = "emotion"; // 数据库的表名
    public static final String EMOTION_ID         = "_id"; // 自增长ID
    public static final String EMOTION_PHRASE     = "phrase";
    public static final String EMOTION_TYPE       = "type";
    public static final String EMOTION_URL        = "url";
    /**
     * These flags and the order number are declared as text in onCreate, and BlogDaoBean reads and
     * writes them as Strings.
     */
    public static final String EMOTION_ISHOT      = "isHot"; // yes判断表情是否是热门表情
    public static final String EMOTION_ISCOMMON      = "isCommon"; // yes判断表情是否是常用表情
    public static final String EMOTION_ORDERNUMBER   = "orderNumber"; //表情的排列顺序

    public static final String EMOTION_CATEGORY   = "category";
    public static final String EMOTION_IMAGENAME   = "imageName";

    // weibo表
    public static final String WEIBO_TABALE_NAME        = "weibo"; // 数据库的表名
    /**
     * Autoincrement key that getWeibo sorts on to return rows in insertion order.
     */
    public static final String WEIBO_ID                 = "_id";
    public static final String WEIBO_CREATEAT           = "createdAt";
    public static final String WEIBO_STEXT              = "stext";
    public static final String WEIBO_WID                = "wid";
    public static final String WEIBO_SOURCE             = "source";
    public static final String WEIBO_RT                 = "rt";
    public static final String WEIBO_COMMENTNUM         = "commentNum";
    public static final String WEIBO_THUMBNAIPIC        = "thumbnailPic";
    public static final String WEIBO_BMIDDLE_PIC        = "bmiddlePic";
    public static final String WEIBO_RETHUMBNAILPIC     = "rethumbnailPic"; // 缩略图
    public static final String WEIBO_REBMIDDLE_PIC      = "reBmiddlePic";
    public static final String WEIBO_RETWEETEDSTATUS    = "retweetedStatus";
    /**
     * Integer flag set to 1 when the row carries retweet data; getWeibo attaches the retweet only
     * for 1.
     */
    public static final String WEIBO_ISRETWEETE         = "isretweete";
    public static final String WEIBO_HEADPIC            = "headPic";
    public static final String WEIBO_REUSERNAME         = "reUserName";
    public static final String WEIBO_USERNAME           = "userName";
    /**
     * account and contentType together scope one cached list; getWeibo and the two-argument
     * deleteWeibo filter on both.
     */
    public static final String WEIBO_ACCOUNT            = "account";
    public static final String WEIBO_CONTENT_TYPE       = "contentType";
    public static final String WEIBO_USERID             = "userid";
    public static final String WEIBO_TRAN_WEIBOID       = "tranweiid";
    public static final String WEIBO_USER_VERIFIED      = "verified";
    public static final String WEIBO_SOURCE_HREF        = "source_href";
    public static final String WEIBO_SOURCE_TEXT        = "source_text";
    public static final String WEIBO_WEIBO_ID           = "weiboId";

    // 关注列表
    public static final String ATTENTION_LIST_TABLE_NAME = "attention_list"; // 名字
    public static final String ATTENTION_ID              = "_id"; // 自增长ID
    public static final String ATTENTION_USER_ACCOUNT    = "userAccount";
    public static final String ATTENTION_MEMBER_NAME     = "memberName";

    /**
     * @param context 上下文对象
     */
    public DBOpenHelper(Context context) {
        // 第三个参数CursorFactory指定在执行查询时获得一个游标实例的工厂类,可以为null
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Both overrides only delegate to the superclass.
     */
    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // 创建Emotion表，存放表情信息
        String EMOTION_CREATE =
                // 表名
                "create table IF NOT EXISTS "
                        + EMOTION_TABLE_NAME
                        // 自增长ID
                        + "("
                        + EMOTION_ID
                        + " integer primary key autoincrement,"
                        // 表情关键词
                        + EMOTION_PHRASE
                        + " text,"
                        // 表情类型
                        + EMOTION_TYPE
                        + " text,"
                        // 表情的地址
                        + EMOTION_URL
                        + " text,"
                        // 是否热门
                        + EMOTION_ISHOT
                        + " text,"
                        // 是否常用
                        + EMOTION_ISCOMMON
                        + " text,"
                        // 表情摆放顺序
                        + EMOTION_ORDERNUMBER
                        + " text,"
                        // 分类
                        + EMOTION_CATEGORY
                        + " text,"
                        // 分类下标
                        + EMOTION_IMAGENAME
                        + " text)";

        //创建weibo表
        String WEIBO_CREATE = "create table IF NOT EXISTS "
                // 表名
                + WEIBO_TABALE_NAME + " ("
                + WEIBO_ID + " integer primary key autoincrement,"
                + WEIBO_WEIBO_ID + " text,"
                + WEIBO_CREATEAT + " varchar,"
                + WEIBO_WID + " varchar,"
                + WEIBO_STEXT + " varchar,"
                + WEIBO_SOURCE + " varchar,"
                + WEIBO_RT + " varchar,"
                + WEIBO_COMMENTNUM + " varchar,"
                + WEIBO_THUMBNAIPIC + " varchar,"
                + WEIBO_RETHUMBNAILPIC + " varchar,"
                + WEIBO_BMIDDLE_PIC + " text,"
                + WEIBO_REBMIDDLE_PIC + " text,"
                + WEIBO_RETWEETEDSTATUS + " text,"
                + WEIBO_ISRETWEETE + " integer,"
                + WEIBO_HEADPIC + " varchar,"
                + WEIBO_REUSERNAME + " varchar,"
                + WEIBO_USERNAME + " varchar,"
                + WEIBO_ACCOUNT + " varchar, "
                + WEIBO_USERID + " varchar, "
                + WEIBO_TRAN_WEIBOID + " varchar,"
                + WEIBO_USER_VERIFIED + " integer,"
                + WEIBO_SOURCE_HREF + " text,"
                + WEIBO_SOURCE_TEXT + " text,"
                + WEIBO_CONTENT_TYPE + " text)";

        //关注对象信息
        String ATTENTION_CREATE = "create table IF NOT EXISTS "
                + ATTENTION_LIST_TABLE_NAME
                + " ("
                // 自增长ID
                + ATTENTION_ID
                + " integer primary key autoincrement,"
                // 关注用户的账号
                + ATTENTION_USER_ACCOUNT
                + " text,"
                // 关注人的姓名
                + ATTENTION_MEMBER_NAME
                + " text,"
                // 关注人的ID
                + ATTENTION_USER_ID
                + " text )";

        // These statements build the full current schema, so a fresh install at version 5 never
        // runs onUpgrade; IF NOT EXISTS leaves any table that already exists untouched.
        db.execSQL(EMOTION_CREATE); // 创建相应的表
        db.execSQL(WEIBO_CREATE);
        db.execSQL(ATTENTION_CREATE);
    }

    /**
     * 数据库版本升级时，按旧版本号依次补充新增的字段
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // One transaction wraps all the steps so the ALTERs commit together. The steps are
        // cumulative, so an old version runs every later block. Example: oldVersion 2 runs the
        // blocks for versions below 3, 4 and 5, adding userid, tranweiid, verified, source_href,
        // source_text and contentType to weibo and weiboUserId to attention_list.
        db.beginTransaction(); // 手动设置开始事务

        // 数据库版本改为2的字段
        if (oldVersion < 2) {
            // ADD COLUMN leaves existing rows with NULL in the new column.
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_ACCOUNT
                    + " varchar");
        }
        // 数据库版本改为3的字段
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_USERID
                    + " varchar ");
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_TRAN_WEIBOID
                    + " varchar ");
        }

        // 数据库版本改为4的字段
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_USER_VERIFIED
                    + " integer ");
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_SOURCE_HREF
                    + " text ");
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_SOURCE_TEXT
                    + " text ");
        }
        // 数据库版本改为5的字段
        if (oldVersion < 5) {
            // Rows that existed before this step keep a NULL weiboUserId, and getAttentionList
            // skips them.
            db.execSQL("ALTER TABLE "
                    + ATTENTION_LIST_TABLE_NAME
                    + " ADD COLUMN "
                    + ATTENTION_USER_ID
                    + " text ");
            db.execSQL("ALTER TABLE " + WEIBO_TABALE_NAME + " ADD COLUMN " + WEIBO_CONTENT_TYPE
                    + " text ");
        }

        db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        db.endTransaction(); // 处理完成
    }
}
