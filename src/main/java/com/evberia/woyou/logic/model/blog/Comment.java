/*
 * Serializable data bean for one Weibo comment: its ID, text, creation time and source strings,
 * the author User, the commented Weibo, a paging Cursor and an optional reply Comment. It only
 * stores values, so whatever builds it must fill each field through the setters. Several accessor
 * pairs share storage: getWeibo/setWeibo and getStatus/setStatus both use the status field, and
 * getComment/setComment and getReplyComment/setReplyComment both use replyComment.
 */
package com.evberia.woyou.logic.model.blog;

import java.io.Serializable;

public class Comment implements Serializable
{

    /**
     * Fixed serialization version, so serialized instances stay readable while the field layout is
     * unchanged; change it only when older serialized data must be rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The String fields here start empty instead of null, so reading one before its setter returns
     * a non-null value.
     */
    private String weiboid = "";

    // 评论创建时间
    private String createdAt = "";

    // 字符串型的评论ID
    private String id = "";

    // 微博信息内容
    private String text = "";

    // 微博来源
    private String sources = "";

    // 评论作者用户信息
    private User user;

    // 评论的微博
    private Weibo weibo;
    /**
     * Backing field for both getStatus and getWeibo, so a value set through either setter is what
     * both getters return.
     */
    private Weibo status;

    // cursor数据
    private Cursor cursor;

    private Comment comment;

    /**
     * Both flags default to false until their setters run.
     */
    private boolean favorited;

    private boolean truncated;

    /**
     * Kept apart from the sources string; setSource changes neither sources nor sourceHref.
     */
    private Source source;

    private String sourceHref;

    /**
     * Shared by getComment/setComment and getReplyComment/setReplyComment, so a reply set through
     * either pair is visible through both.
     */
    private Comment replyComment;

    private String mid = "";

    public Source getSource()
    {
        return this.source;
    }

    public Weibo getStatus()
    {
        return this.status;
    }

    public void setStatus(Weibo status)
    {
        this.status = status;
    }

    public String getSourceHref()
    {
        return sourceHref;
    }

    public void setSourceHref(String sourceHref)
    {
        this.sourceHref = sourceHref;
    }

    public String getWeiboid()
    {
        return weiboid;
    }

    public void setWeiboid(String weiboid)
    {
        this.weiboid = weiboid;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(String createdat)
    {
        this.createdAt = createdat;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getSources()
    {
        return sources;
    }

    public void setSources(String commentSource)
    {
        this.sources = commentSource;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    /**
     * Returns status, the same object getStatus returns.
     */
    public Weibo getWeibo()
    {
        return status;
    }

    /**
     * Overwrites status, replacing any value stored earlier through setStatus.
     */
    public void setWeibo(Weibo weibo)
    {
        this.status = weibo;
    }

    public Cursor getCursor()
    {
        return cursor;
    }

    public void setCursor(Cursor cursor)
    {
        this.cursor = cursor;
    }

    public Comment getComment()
    {
        return replyComment;
    }

    public void setComment(Comment comment)
    {
        this.replyComment = comment;
    }

    public boolean isFavorited()
    {
        return favorited;
    }

    public void setFavorited(boolean favorited)
    {
        this.favorited = favorited;
    }

    public boolean isTruncated()
    {
        return truncated;
    }

    public void setTruncated(boolean truncated)
    {
        this.truncated = truncated;
    }

    public Comment getReplyComment()
    {
        return replyComment;
    }

    public void setReplyComment(Comment repcomment)
    {
        this.replyComment = repcomment;
    }

    @Override
    public String toString()
    {
        // Concatenates the fields with no separators between entries, e.g.
        // "Comment[weiboid=5created_at=..."; it reads the weibo and comment fields rather than
        // status and replyComment, so values set through setWeibo or setComment do not appear
        // here.
        return "Comment[weiboid=" + weiboid + "created_at=" + createdAt + "id=" + id + "text=" + text + "source="
                + sources + "user=" + user + "weibo=" + weibo + "cursor=" + cursor + "comment=" + comment + "]";
    }

    public String getMid()
    {
        return mid;
    }

    public void setMid(String mid)
    {
        this.mid = mid;
    }

    public void setSource(Source source)
    {
        this.source = source;
    }

}
