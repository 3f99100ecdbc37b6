package com.evberia.woyou.logic.model.blog;

import java.io.Serializable;
import java.util.List;

/**
 * One weibo status. BlogCommentsReadXmlHandler fills it by reflection: each tag maps to the
 * declared field of its camel-case name (created_at -> createdAt) and is written through the
 * public setter whose parameter type equals the field type.
 */
public class Weibo implements Serializable
{

    /**
     * Fixed so serialized Weibo objects stay readable while the field set changes only compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Written by both setWeiboid and setWeiboId; the two getter and setter pairs share this one
     * field.
     */
    private String weiboid;

    // 微博创建时间
    private String createdAt;

    // 字符串型的微博ID
    private String id;

    // 微博信息内容
    private String text;

    // 微博来源（source标签中的链接）
    private Source source;

    /**
     * Source label as plain text (BlogStatusSaxHandler and the weibo table); starts as "" so the
     * list rows never print "null".
     */
    private String sources = "";

    /**
     * Primitive, so it stays false when the reply carries no favorited tag.
     */
    private boolean favorited;

    private boolean truncated;

    private String inReplyToStatusId;

    private String inReplyToUserId;

    private String inReplyToScreenName;

    // 缩略图
    private String thumbnailPic;

    // 中型图片
    private String bmiddlePic;

    // 原始图片
    private String originalPic;

    private String mid;

    private List<Anotation> annotations;

    // 微博作者的用户信息
    private User user;

    // 转发的微博
    private Weibo retweetedStatus;

    /**
     * The retweeted status as BlogStatusSaxHandler and the adapters name it; kept apart from
     * retweetedStatus, which the reflection parser and the weibo table use.
     */
    private Weibo weibo;

    /**
     * Its accessors are isRetweetedStatus and setIsRetweetedStatus; setRetweetedStatus takes a
     * Weibo and sets retweetedStatus, not this flag.
     */
    private boolean isRetweetedStatus;

    // 转发数
    private String rt;

    // 评论数
    private String comments;

    public String getWeiboid()
    {
        return weiboid;
    }

    public void setWeiboid(String weiboid)
    {
        this.weiboid = weiboid;
    }

    /**
     * Alias of getWeiboid.
     */
    public String getWeiboId()
    {
        return weiboid;
    }

    /**
     * Same field as setWeiboid; whichever setter runs last wins.
     */
    public void setWeiboId(String weiboId)
    {
        this.weiboid = weiboId;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(String createdAt)
    {
        this.createdAt = createdAt;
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

    public Source getSource()
    {
        return source;
    }

    public void setSource(Source source)
    {
        this.source = source;
    }

    public String getSources()
    {
        return sources;
    }

    /**
     * Passing null undoes the "" default, and the list rows would then print "null".
     */
    public void setSources(String sources)
    {
        this.sources = sources;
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

    public String getInReplyToStatusId()
    {
        return inReplyToStatusId;
    }

    public void setInReplyToStatusId(String inReplyToStatusId)
    {
        this.inReplyToStatusId = inReplyToStatusId;
    }

    public String getInReplyToUserId()
    {
        return inReplyToUserId;
    }

    public void setInReplyToUserId(String inReplyToUserId)
    {
        this.inReplyToUserId = inReplyToUserId;
    }

    public String getInReplyToScreenName()
    {
        return inReplyToScreenName;
    }

    public void setInReplyToScreenName(String inReplyToScreenName)
    {
        this.inReplyToScreenName = inReplyToScreenName;
    }

    public String getThumbnailPic()
    {
        return thumbnailPic;
    }

    public void setThumbnailPic(String thumbnailPic)
    {
        this.thumbnailPic = thumbnailPic;
    }

    public String getBmiddlePic()
    {
        return bmiddlePic;
    }

    public void setBmiddlePic(String bmiddlePic)
    {
        this.bmiddlePic = bmiddlePic;
    }

    public String getOriginalPic()
    {
        return originalPic;
    }

    public void setOriginalPic(String originalPic)
    {
        this.originalPic = originalPic;
    }

    public String getMid()
    {
        return mid;
    }

    public void setMid(String mid)
    {
        this.mid = mid;
    }

    /**
     * Null until set; no empty list is created here.
     */
    public List<Anotation> getAnnotations()
    {
        return annotations;
    }

    public void setAnnotations(List<Anotation> annotations)
    {
        this.annotations = annotations;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public Weibo getRetweetedStatus()
    {
        return retweetedStatus;
    }

    /**
     * Leaves weibo untouched, so the two retweet fields can differ unless both are set.
     */
    public void setRetweetedStatus(Weibo retweetedStatus)
    {
        this.retweetedStatus = retweetedStatus;
    }

    public Weibo getWeibo()
    {
        return weibo;
    }

    /**
     * Leaves retweetedStatus untouched; the reflection parser and the weibo table do not read this
     * field.
     */
    public void setWeibo(Weibo weibo)
    {
        this.weibo = weibo;
    }

    public boolean isRetweetedStatus()
    {
        return isRetweetedStatus;
    }

    public void setIsRetweetedStatus(boolean isRetweetedStatus)
    {
        this.isRetweetedStatus = isRetweetedStatus;
    }

    public String getRt()
    {
        return rt;
    }

    public void setRt(String rt)
    {
        this.rt = rt;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

}
