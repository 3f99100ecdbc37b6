package com.evberia.woyou.logic.model.blog;

/**
 * Result code and description of a blog server reply (retn, desc), read by ResponseResultHandler.
 * The key names the module that sent the request, so the answer reaches its listener.
 */
public class ResponseResult
{

    // 返回码
    private String retn;

    // 返回描述
    private String desc;

    // 发送模块的标识
    private String key;

    /**
     * Kept as text; compare codes as strings.
     */
    public String getRetn()
    {
        return retn;
    }

    public void setRetn(String retn)
    {
        this.retn = retn;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    /**
     * Must name the module that sent the request, or the answer reaches no listener.
     */
    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

}
