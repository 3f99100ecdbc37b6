package com.evberia.woyou.logic.model.blog;

/**
 * ThirdWeibo is one third-party weibo account entry from SearchThirdWeiboServlet (read by
 * ThirdWeiboSaxHandler); Config.BIND_BLOG keeps the bound ones.
 */
public class ThirdWeibo
{

    private String weiboid;

    private String weiboname;

    private String weiboicon;

    private String weibobindurl;

    private String weiboregisterurl;

    private String weibobindStringerface;

    private String mbaccount;

    private String weiboUserId;

    /**
     * The reply carries no type element and nothing sets this field, so getType returns null.
     */
    private String type;

    private boolean bindinged;

    public String getWeiboid()
    {
        return weiboid;
    }

    public void setWeiboid(String weiboid)
    {
        this.weiboid = weiboid;
    }

    public String getWeiboname()
    {
        return weiboname;
    }

    public void setWeiboname(String weiboname)
    {
        this.weiboname = weiboname;
    }

    public String getWeiboicon()
    {
        return weiboicon;
    }

    public void setWeiboicon(String weiboicon)
    {
        this.weiboicon = weiboicon;
    }

    public String getWeibobindurl()
    {
        return weibobindurl;
    }

    public void setWeibobindurl(String weibobindurl)
    {
        this.weibobindurl = weibobindurl;
    }

    public String getWeiboregisterurl()
    {
        return weiboregisterurl;
    }

    public void setWeiboregisterurl(String weiboregisterurl)
    {
        this.weiboregisterurl = weiboregisterurl;
    }

    public String getWeibobindStringerface()
    {
        return weibobindStringerface;
    }

    public void setWeibobindStringerface(String weibobindStringerface)
    {
        this.weibobindStringerface = weibobindStringerface;
    }

    public String getMbaccount()
    {
        return mbaccount;
    }

    public void setMbaccount(String mbaccount)
    {
        this.mbaccount = mbaccount;
    }

    public String getWeiboUserId()
    {
        return weiboUserId;
    }

    public void setWeiboUserId(String weiboUserId)
    {
        this.weiboUserId = weiboUserId;
    }

    public String getType()
    {
        return type;
    }

    /**
     * False until setBindinged(true) is called, so a new entry reads as unbound.
     */
    public boolean isBindinged()
    {
        return bindinged;
    }

    public void setBindinged(boolean bindinged)
    {
        this.bindinged = bindinged;
    }

}
