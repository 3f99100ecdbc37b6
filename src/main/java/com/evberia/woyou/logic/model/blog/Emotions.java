package com.evberia.woyou.logic.model.blog;

/**
 * One row of the weibo emotion table.
 */
public class Emotions
{

    // 表情代码，如"[哈哈]"
    private String phrase;

    private String type;

    private String url;

    private String isHot;

    private String isCommon;

    private String orderNumber;

    private String category;

    private String imageName;

    public String getPhrase()
    {
        return phrase;
    }

    public void setPhrase(String phrase)
    {
        this.phrase = phrase;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * isHot and isCommon are flags kept as text; compare them as strings.
     */
    public String getIsHot()
    {
        return isHot;
    }

    public void setIsHot(String isHot)
    {
        this.isHot = isHot;
    }

    public String getIsCommon()
    {
        return isCommon;
    }

    public void setIsCommon(String isCommon)
    {
        this.isCommon = isCommon;
    }

    /**
     * Text; sorting by it as a string puts "10" before "9", so parse it before ordering.
     */
    public String getOrderNumber()
    {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber)
    {
        this.orderNumber = orderNumber;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getImageName()
    {
        return imageName;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

}
