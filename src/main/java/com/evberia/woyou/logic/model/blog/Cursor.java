/*
 * Serializable holder of a weibo ID and first and last ID strings, all starting null. Each of the
 * three fields has two accessor pairs that differ only in capitalization, e.g. setFirstId and
 * setFirstid both write firstid, so either spelling reads what the other wrote.
 */
package com.evberia.woyou.logic.model.blog;

import java.io.Serializable;

public class Cursor implements Serializable
{

    /**
     * Fixed serialization version; keep it unless a field change must break compatibility with
     * older serialized forms.
     */
    private static final long serialVersionUID = 1L;

    private String weiboid;

    private String firstid;

    private String lastid;

    public String getWeiboId()
    {
        return weiboid;
    }

    public String getFirstid()
    {
        return firstid;
    }

    public String getLastid()
    {
        return lastid;
    }

    public void setLastid(String lastid)
    {
        this.lastid = lastid;
    }

    public void setFirstid(String firstid)
    {
        this.firstid = firstid;
    }

    public String getWeiboid()
    {
        return weiboid;
    }

    public void setWeiboid(String weiboid)
    {
        this.weiboid = weiboid;
    }

    public void setWeiboId(String weiboId)
    {
        this.weiboid = weiboId;
    }

    public String getFirstId()
    {
        return firstid;
    }

    public void setFirstId(String firstId)
    {
        this.firstid = firstId;
    }

    public String getLastId()
    {
        return lastid;
    }

    public void setLastId(String lastId)
    {
        this.lastid = lastId;
    }

}
