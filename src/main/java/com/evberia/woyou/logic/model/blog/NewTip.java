package com.evberia.woyou.logic.model.blog;

/**
 * Number of new statuses waiting on one weibo account, from servlet/NewsTipServlet.
 */
public class NewTip
{

    private String weiboId;

    // 新微博数
    private String newStatus;

    public String getWeiboId()
    {
        return weiboId;
    }

    public void setWeiboId(String weiboId)
    {
        this.weiboId = weiboId;
    }

    /**
     * A count kept as text, e.g. "3"; parse it before adding or comparing.
     */
    public String getNewStatus()
    {
        return newStatus;
    }

    public void setNewStatus(String newStatus)
    {
        this.newStatus = newStatus;
    }

}
