/*
 * Keeps a local SQLite cache of emotion icons, cached posts and a followed-users list, using one
 * database handle shared by all instances. The first constructor call opens a writable database
 * through DBOpenHelper and stores both the helper and the handle in static fields, so every later
 * instance reuses them. Posts are scoped by an account and content type pair, so getWeibo,
 * insertWeibo and deleteWeibo must get the same pair to see the same rows. The attention lookups
 * filter on the account held by Config, and insertAttention(List) combines them with inserts and
 * updates so each followed user id keeps one row with its current name.
 */
package com.evberia.woyou.logic.blog.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evberia.woyou.logic.model.blog.AttentionItem;
import com.evberia.woyou.logic.model.blog.Emotions;
import com.evberia.woyou.logic.model.blog.Source;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BlogDaoBean {

    /**
     * Static, so one helper and one open handle serve every BlogDaoBean; the constructor sets them
     * together and nothing here resets them.
     */
    private static DBOpenHelper    dbOpenHelper = null;
    private static SQLiteDatabase db            = null;

    /**
     * Only the first construction opens the database; later instances ignore their context because
     * db is already non-null.
     */
    public BlogDaoBean(Context context) {
        if (db == null) {
            dbOpenHelper = new DBOpenHelper(context);
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * @Description: 获取所有的表情信息
     */
    public List<Emotions> getEmotion() {
        // Reopens through the shared helper when db is null; this relies on the constructor having
        // already set dbOpenHelper.
        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }
        // All rows, sorted by the autoincrement _id, so emotions come back in the order
        // insertEmotion stored them.
        Cursor cursor = db.query(DBOpenHelper.EMOTION_TABLE_NAME,
                null, null, null, null, null, DBOpenHelper.EMOTION_ID + " asc");
        // Filled row by row and left empty for an empty table, so this method returns an empty
        // list rather than null.
        List<Emotions> emotionList = new ArrayList<Emotions>();
        try {
            // Every column is read as a String, including isHot, isCommon and orderNumber,
            // matching the text columns onCreate defines.
            while (cursor.moveToNext()) {
                Emotions emotion = new Emotions();
                String phrase = cursor.getString(cursor
                        .getColumnIndex(DBOpenHelper.EMOTION_PHRASE));
                String type = cursor.getString(cursor.getColumnIndex(DBOpenHelper.EMOTION_TYPE));
                String url = cursor.getString(cursor.getColumnIndex(DBOpenHelper.EMOTION_URL));
                String isHot = cursor.getString(cursor
                        .getColumnIndex(DBOpenHelper.EMOTION_ISHOT));
                String isCommon = cursor.getString(cursor
                        .getColumnIndex(DBOpenHelper.EMOTION_ISCOMMON));
                String orderNumber = cursor.getString(cursor
                        .getColumnIndex(DBOpenHelper.EMOTION_ORDERNUMBER));

                String category = cursor.getString(cursor
                        .getColumnIndex(DBOpenHelper.EMOTION_CATEGORY));
                String imageName = cursor.getString(cursor
                        .getColumnIndex(DBOpenHelper.EMOTION_IMAGENAME));

                emotion.setPhrase(phrase);
                emotion.setType(type);
                emotion.setUrl(url);
                emotion.setIsHot(isHot);
                emotion.setIsCommon(isCommon);
                emotion.setOrderNumber(orderNumber);

                emotion.setCategory(category);
                emotion.setImageName(imageName);
                emotionList.add(emotion);
            }
        } finally {
            // Closed in finally so that a failing column lookup still releases the cursor.
            cursor.close();
        }
        return emotionList;
    }

    /**
     * @Description: 获取用户所有微博信息
     */
    public List<Weibo> getWeibo(String account, String type) {
        List<Weibo> weiboList;// 返回的结果集
        Cursor cursor = null;
        try {
            if (db == null) {
                db = dbOpenHelper.getReadableDatabase();
            }
            try {
                cursor = db.query(DBOpenHelper.WEIBO_TABALE_NAME, null,
                        DBOpenHelper.WEIBO_ACCOUNT + " = ? and "
                                + DBOpenHelper.WEIBO_CONTENT_TYPE + "= ?",
                        new String[] {
                                account, type
                        }, null, null, DBOpenHelper.WEIBO_ID + " asc");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }

            // A null or empty result returns null, not an empty list; the earlier catch also
            // returns null when the query throws IllegalArgumentException, so callers must check
            // for null.
            if (cursor != null && cursor.getCount() >= 1) {
                weiboList = new ArrayList<Weibo>();
                while (cursor.moveToNext()) {
                    // Each row builds a post, a retweet object and two users; the retweet is
                    // filled from the re-prefixed columns but is attached only when isretweete is
                    // 1.
                    Weibo weibo = new Weibo();
                    Weibo reweibo = new Weibo();
                    User user = new User();
                    User reUser = new User();

                    String weiboId = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_WEIBO_ID));
                    String createdAt = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_CREATEAT));
                    String wid = cursor.getString(cursor.getColumnIndex(DBOpenHelper.WEIBO_WID));
                    String stext = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_STEXT));
                    String source = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_SOURCE));
                    String rt = cursor.getString(cursor.getColumnIndex(DBOpenHelper.WEIBO_RT));
                    String commentNum = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_COMMENTNUM));

                    String thumbnailPic = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_THUMBNAIPIC));

                    String rethumbnailPic = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_RETHUMBNAILPIC));
                    String retweetedStatus = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_RETWEETEDSTATUS));
                    int isretweete = cursor.getInt(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_ISRETWEETE));
                    // headPic, userName and userid describe the post's own author, while
                    // reUserName holds the retweeted author's screen name.
                    String headPic = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_HEADPIC));
                    String screenName = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_REUSERNAME));
                    String userName = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_USERNAME));
                    String userid = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_USERID));
                    String tranweiid = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_TRAN_WEIBOID));
                    int verified = cursor.getInt(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_USER_VERIFIED));

                    String source_href = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_SOURCE_HREF));
                    String source_text = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_SOURCE_TEXT));
                    String bmiddlePic = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_BMIDDLE_PIC));
                    String bmiddlePic2 = cursor.getString(cursor
                            .getColumnIndex(DBOpenHelper.WEIBO_REBMIDDLE_PIC));
                    weibo.setBmiddlePic(bmiddlePic);
                    reweibo.setBmiddlePic(bmiddlePic2);

                    // href and text come from their own columns into a Source object, while the
                    // plain source column goes separately to setSources, mirroring how insertWeibo
                    // writes getSource and getSources.
                    Source sources = new Source();
                    sources.setHref(source_href);
                    sources.setText(source_text);

                    weibo.setWeiboId(weiboId);
                    weibo.setCreatedAt(createdAt);
                    weibo.setId(wid);
                    weibo.setText(stext);
                    weibo.setSource(sources);
                    weibo.setRt(rt);
                    weibo.setComments(commentNum);
                    weibo.setThumbnailPic(thumbnailPic);
                    weibo.setSources(source);
                    // The retweet id comes from tranweiid, which insertWeibo fills from either
                    // getRetweetedStatus or getWeibo.
                    reweibo.setId(tranweiid);

                    reweibo.setThumbnailPic(rethumbnailPic);
                    reweibo.setText(retweetedStatus);
                    reUser.setScreenName(screenName);
                    reweibo.setUser(reUser);
                    // Any stored value other than 1, including 0, leaves the post without a
                    // retweet.
                    if (isretweete == 1) {
                        weibo.setRetweetedStatus(reweibo);
                    } else {
                        weibo.setRetweetedStatus(null);
                    }

                    user.setId(userid);
                    user.setScreenName(userName);
                    user.setProfileImageUrl(headPic);
                    // Only 1 counts as verified, matching the 1 or 0 that insertWeibo writes.
                    if (verified == 1) {
                        user.setVerified(true);
                    } else {
                        user.setVerified(false);
                    }

                    weibo.setUser(user);
                    weiboList.add(weibo);
                }
            } else {
                return null;
            }
        } finally {
            // Runs after both returns as well, so the null return for an empty result still
            // releases its cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return weiboList;
    }

    /**
     * @Description: 插入所有的表情信息
     */
    public long insertEmotion(List<Emotions> emotionList) {
        // Returns the row id of the last inserted emotion, or -1 when the list is null or empty,
        // every element is null, or that last insert failed.
        long rowId = -1;
        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }
        if (emotionList != null) {
            // One transaction around the whole batch makes all inserts commit together instead of
            // one commit per row.
            db.beginTransaction(); // 手动设置开始事务
            try {
                for (int i = 0; i < emotionList.size(); i++) {
                    Emotions emotion = emotionList.get(i);
                    // Null entries are skipped rather than stored as empty rows.
                    if (emotion != null) {
                        ContentValues cv = new ContentValues();
                        cv.put(DBOpenHelper.EMOTION_PHRASE, emotion.getPhrase());
                        cv.put(DBOpenHelper.EMOTION_TYPE, emotion.getType());
                        cv.put(DBOpenHelper.EMOTION_URL, emotion.getUrl());
                        cv.put(DBOpenHelper.EMOTION_ISHOT, emotion.getIsHot());
                        cv.put(DBOpenHelper.EMOTION_ISCOMMON, emotion.getIsCommon());
                        cv.put(DBOpenHelper.EMOTION_ORDERNUMBER, emotion.getOrderNumber());

                        cv.put(DBOpenHelper.EMOTION_CATEGORY, emotion.getCategory());
                        cv.put(DBOpenHelper.EMOTION_IMAGENAME, emotion.getImageName());

                        rowId = db.insert(DBOpenHelper.EMOTION_TABLE_NAME, null, cv);
                    }
                }
                // Reached only if nothing in the loop threw; otherwise endTransaction in finally
                // rolls the whole batch back.
                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return rowId;
    }

    /**
     * @Description: 插入微博信息
     */
    public long insertWeibo(List<Weibo> weiboList, String account, String type) {
        // Returns the last inserted row id or -1, as insertEmotion does; each post becomes one row
        // tagged with the given account and type.
        long rowId = -1;
        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }
        if (weiboList != null) {
            db.beginTransaction(); // 手动设置开始事务
            try {
                for (int i = 0; i < weiboList.size(); i++) {
                    Weibo weibo = weiboList.get(i);
                    // A null element throws on its first getter, which the catch below turns into
                    // a rolled-back batch.
                    ContentValues cv = new ContentValues();
                    cv.put(DBOpenHelper.WEIBO_WEIBO_ID, weibo.getWeiboId());
                    cv.put(DBOpenHelper.WEIBO_CREATEAT, weibo.getCreatedAt());
                    cv.put(DBOpenHelper.WEIBO_WID, weibo.getId());
                    cv.put(DBOpenHelper.WEIBO_STEXT, weibo.getText());
                    // getSources goes to the plain source column, while the Source object from
                    // getSource is split into source_href and source_text further down.
                    cv.put(DBOpenHelper.WEIBO_SOURCE, weibo.getSources());
                    cv.put(DBOpenHelper.WEIBO_RT, weibo.getRt());
                    cv.put(DBOpenHelper.WEIBO_COMMENTNUM, weibo.getComments());
                    cv.put(DBOpenHelper.WEIBO_THUMBNAIPIC, weibo.getThumbnailPic());
                    cv.put(DBOpenHelper.WEIBO_BMIDDLE_PIC, weibo.getBmiddlePic());
                    // Retweet columns stay NULL without a retweet; getWeibo() below writes the
                    // same columns, so when both are set its thumbnail, text, user name and id
                    // win, and reBmiddlePic comes only from the retweet.
                    if (weibo.getRetweetedStatus() != null) {

                        cv.put(DBOpenHelper.WEIBO_RETHUMBNAILPIC, weibo
                                .getRetweetedStatus()
                                .getThumbnailPic());
                        cv.put(DBOpenHelper.WEIBO_REBMIDDLE_PIC, weibo
                                .getRetweetedStatus()
                                .getBmiddlePic());
                        cv.put(DBOpenHelper.WEIBO_RETWEETEDSTATUS, weibo
                                .getRetweetedStatus()
                                .getText());
                        cv.put(DBOpenHelper.WEIBO_REUSERNAME, weibo
                                .getRetweetedStatus()
                                .getUser()
                                .getScreenName());
                        cv.put(DBOpenHelper.WEIBO_TRAN_WEIBOID, weibo.getRetweetedStatus().getId());
                    }

                    if (weibo.getWeibo() != null) {
                        cv.put(DBOpenHelper.WEIBO_RETHUMBNAILPIC, weibo.getWeibo()
                                .getThumbnailPic());
                        cv.put(DBOpenHelper.WEIBO_RETWEETEDSTATUS, weibo.getWeibo().getText());
                        cv.put(DBOpenHelper.WEIBO_REUSERNAME, weibo.getWeibo().getUser()
                                .getScreenName());
                        cv.put(DBOpenHelper.WEIBO_TRAN_WEIBOID, weibo.getWeibo().getId());
                    }
                    // The flag depends only on getRetweetedStatus, so a post filled only through
                    // getWeibo() is stored with isretweete 0 and getWeibo will not attach that
                    // retweet.
                    if (weibo.getRetweetedStatus() != null) {
                        cv.put(DBOpenHelper.WEIBO_ISRETWEETE, 1);
                    } else {
                        cv.put(DBOpenHelper.WEIBO_ISRETWEETE, 0);
                    }
                    if (weibo.getSource() != null) {
                        cv.put(DBOpenHelper.WEIBO_SOURCE_HREF, weibo.getSource().getHref());
                        cv.put(DBOpenHelper.WEIBO_SOURCE_TEXT, weibo.getSource().getText());
                    }

                    // Without a user, the user columns and verified stay NULL, which getWeibo
                    // reads back as not verified.
                    if (weibo.getUser() != null) {
                        cv.put(DBOpenHelper.WEIBO_USERID, weibo.getUser().getId());
                        cv.put(DBOpenHelper.WEIBO_HEADPIC, weibo.getUser().getProfileImageUrl());
                        cv.put(DBOpenHelper.WEIBO_USERNAME, weibo.getUser().getScreenName());
                        if (weibo.getUser().isVerified()) {
                            cv.put(DBOpenHelper.WEIBO_USER_VERIFIED, 1);
                        } else {
                            cv.put(DBOpenHelper.WEIBO_USER_VERIFIED, 0);
                        }
                    }
                    // Account and type apply to every row in this batch; they are the keys
                    // getWeibo and deleteWeibo filter on.
                    cv.put(DBOpenHelper.WEIBO_ACCOUNT, account);
                    cv.put(DBOpenHelper.WEIBO_CONTENT_TYPE, type);
                    rowId = db.insert(DBOpenHelper.WEIBO_TABALE_NAME, null, cv);
                }
                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return rowId;
    }

    public int deleteWeibo(String account, String type) {
        // Returns the number of rows removed, 0 if none matched, or -1 if the delete threw.
        int rowCount = -1;
        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }
        db.beginTransaction(); // 手动设置开始事务
        try {
            rowCount = db.delete(DBOpenHelper.WEIBO_TABALE_NAME, DBOpenHelper.WEIBO_ACCOUNT
                    + " = ? and "
                    + DBOpenHelper.WEIBO_CONTENT_TYPE + " = ?",
                    new String[] {
                            account, type
                    });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rowCount;
    }

    public void deleteWeibo(String userAccount) {
        // A null or empty account returns before any delete is issued.
        if (StringUtil.isNullOrEmpty(userAccount)) {
            return;
        }
        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }
        db.beginTransaction(); // 手动设置开始事务
        try {

            // Unlike the two-argument overload, this matches on account only and removes that
            // account's posts of every content type.
            String whereDeleteStr = DBOpenHelper.WEIBO_ACCOUNT + " = ?";
            String[] whereDeleteValue = new String[] {
                userAccount
            };
            db.delete(DBOpenHelper.WEIBO_TABALE_NAME, whereDeleteStr, whereDeleteValue);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public List<String> getAttentionNameList(String userAccount) {
        // Names follow the memberName order of getAttentionList and include only rows with a
        // non-empty weiboUserId; an account with no rows gives an empty list.
        List<String> retList = new ArrayList<String>();
        List<AttentionItem> list = getAttentionList(userAccount);
        for (int i = 0; i < list.size(); i++) {
            retList.add(list.get(i).getMemberName());
        }
        return retList;
    }

    /*
     * @Description:获取数据库中该用户的所有的关注对象
     */
    public List<AttentionItem> getAttentionList(String userAccount) {
        // Filters by the userAccount argument, whereas the single-item lookups below use the
        // account from Config.
        List<AttentionItem> list = new ArrayList<AttentionItem>();
        String sql = "select * from " + DBOpenHelper.ATTENTION_LIST_TABLE_NAME + " where "
                + DBOpenHelper.ATTENTION_USER_ACCOUNT + " = ?"
                + " order by " + DBOpenHelper.ATTENTION_MEMBER_NAME;

        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }

        // String.valueOf turns a null account into the text "null", and that text is what gets
        // bound.
        Cursor cur = db.rawQuery(sql, new String[] {
                String.valueOf(userAccount)
        });
        // moveToFirst is false on an empty result, so the list stays empty.
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                String weiboUserId = cur.getString(cur
                        .getColumnIndex(DBOpenHelper.ATTENTION_USER_ID));
                // Rows whose weiboUserId is null or empty are skipped.
                if (!StringUtil.isNullOrEmpty(weiboUserId)) {
                    AttentionItem item = new AttentionItem();
                    item.setUserAccount(cur.getString(cur
                            .getColumnIndex(DBOpenHelper.ATTENTION_USER_ACCOUNT)));
                    item.setMemberName(cur.getString(cur
                            .getColumnIndex(DBOpenHelper.ATTENTION_MEMBER_NAME)));
                    item.setWeiboUserId(weiboUserId);
                    list.add(item);
                }
                cur.moveToNext();
            }
        }

        cur.close();
        return list;
    }

    /*
     * @Description:根据姓名获取数据库中该用户的关注对象
     */
    public AttentionItem getAttentionByName(String memberName, String weiboUserId) {
        // Stays null when nothing matches; if several rows match, the loop overwrites it and the
        // last row wins. Only account and name are copied, so weiboUserId is left unset on the
        // result.
        AttentionItem item = null;
        String sql = "select * from " + DBOpenHelper.ATTENTION_LIST_TABLE_NAME + " where "
                + DBOpenHelper.ATTENTION_MEMBER_NAME
                + " = ? AND " + DBOpenHelper.ATTENTION_USER_ACCOUNT + " = ? AND "
                + DBOpenHelper.ATTENTION_USER_ID + " = ?";

        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }

        // The account filter comes from Config rather than a parameter, so the result depends on
        // which account is current.
        Cursor cur = db.rawQuery(sql, new String[] {
                String.valueOf(memberName),
                String.valueOf(Config.getInstance().getUserAccount()),
                String.valueOf(weiboUserId)
        });

        try {
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    item
                            = new AttentionItem();
                    item.setUserAccount(cur.getString(cur
                            .getColumnIndex(DBOpenHelper.ATTENTION_USER_ACCOUNT)));
                    item.setMemberName(cur.getString(cur
                            .getColumnIndex(DBOpenHelper.ATTENTION_MEMBER_NAME)));
                    cur.moveToNext();
                }
            }
            return item;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    public AttentionItem getAttentionByID(String userID) {
        // Same shape as getAttentionByName but matched on id and the Config account;
        // insertAttention(List) treats a null result as "not stored yet".
        AttentionItem item = null;
        String sql = "select * from " + DBOpenHelper.ATTENTION_LIST_TABLE_NAME + " where "
                + DBOpenHelper.ATTENTION_USER_ID + " = ? AND "
                + DBOpenHelper.ATTENTION_USER_ACCOUNT + " = ?";

        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }

        // The id is bound first and the Config account second, matching the placeholder order in
        // the query.
        Cursor cur = db.rawQuery(sql, new String[] {
                String.valueOf(userID),
                String.valueOf(Config.getInstance().getUserAccount())
        });
        try {
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    item = new AttentionItem();
                    item.setUserAccount(cur.getString(cur
                            .getColumnIndex(DBOpenHelper.ATTENTION_USER_ACCOUNT)));
                    item.setMemberName(cur.getString(cur
                            .getColumnIndex(DBOpenHelper.ATTENTION_MEMBER_NAME)));
                    cur.moveToNext();
                }
            }
            return item;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /*
     * @Description:插入数据库
     */
    public long insertAttention(String name, String id) {
        // Returns the new row id, or -1 if the insert fails; there is no duplicate check, so
        // callers that want one row per id must look it up first, as insertAttention(List) does.
        long result;

        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }

        ContentValues values = new ContentValues();
        // The owning account is read from Config at call time.
        values.put(DBOpenHelper.ATTENTION_USER_ACCOUNT, Config.getInstance().getUserAccount());
        values.put(DBOpenHelper.ATTENTION_MEMBER_NAME, name);
        values.put(DBOpenHelper.ATTENTION_USER_ID, id);
        result = db.insert(DBOpenHelper.ATTENTION_LIST_TABLE_NAME, null, values);
        return result;
    }

    /*
     * @Description:插入数据库
     */
    public void insertAttention(List<Weibo> listWeibo) {
        // A null or empty list does nothing.
        if (listWeibo == null || listWeibo.isEmpty()) {
            return;
        }
        for (int i = 0, count = listWeibo.size(); i < count; i++) {
            Weibo weibo = listWeibo.get(i);
            // If the user id is not stored for the current account, insert it; else, if no row has
            // both that id and the post's screen name, update the name. Example: stored (42,
            // "Ann") and a post by (42, "Anne") fail both lookups, so the row becomes "Anne"; a
            // post by (42, "Ann") changes nothing.
            if (weibo.getUser() != null && getAttentionByID(weibo.getUser().getId()) == null) {
                insertAttention(weibo.getUser().getScreenName(), weibo.getUser().getId());
            } else if (weibo.getUser() != null
                    && getAttentionByName(weibo.getUser().getScreenName(), weibo.getUser().getId()) == null) {
                updateAttentionById(weibo.getUser().getId(), weibo.getUser().getScreenName());
            }
        }
    }

    public void updateAttentionById(String weiboUserId, String memenrName) {

        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(DBOpenHelper.ATTENTION_USER_ACCOUNT, Config.getInstance().getUserAccount());
        values.put(DBOpenHelper.ATTENTION_MEMBER_NAME, memenrName);
        values.put(DBOpenHelper.ATTENTION_USER_ID, weiboUserId);
        // The new values for id and account equal the filter values, so only memberName actually
        // changes on the matching rows.
        db.update(DBOpenHelper.ATTENTION_LIST_TABLE_NAME, values, DBOpenHelper.ATTENTION_USER_ID
                + " =?  AND "
                + DBOpenHelper.ATTENTION_USER_ACCOUNT + " = ?", new String[] {
                weiboUserId, Config.getInstance().getUserAccount()
        });

    }

    /**
     * synchronized serializes calls on this instance; the early return below skips null or empty
     * accounts so no unfiltered delete runs.
     */
    public synchronized void deleteAttention(String userAccount) {
        if (StringUtil.isNullOrEmpty(userAccount)) {
            return;
        }
        if (db == null) {
            db = dbOpenHelper.getReadableDatabase();
        }

        String deleteWhere = DBOpenHelper.ATTENTION_USER_ACCOUNT + " = ?";
        String[] deleteWhereValue = new String[] {
            userAccount
        };
        db.beginTransaction(); // 手动设置开始事务
        try {
            // Removes the whole followed list stored under that account.
            db.delete(DBOpenHelper.ATTENTION_LIST_TABLE_NAME, deleteWhere, deleteWhereValue);
            db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
