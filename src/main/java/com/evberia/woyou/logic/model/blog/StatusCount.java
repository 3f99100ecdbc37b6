package com.evberia.woyou.logic.model.blog;

/**
 * Repost and comment counts of one status, from servlet/StatusCount.
 */
public class StatusCount
{

    // 微博ID
    private String id;

    // 转发数
    private String rt;

    // 评论数
    private String comments;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * rt and comments are counts as text, e.g. "12"; parse them before arithmetic.
     */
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
