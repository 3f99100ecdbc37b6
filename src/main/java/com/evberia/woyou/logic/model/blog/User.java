package com.evberia.woyou.logic.model.blog;

import java.io.Serializable;

/**
 * A weibo user. Filled by BlogCommentsReadXmlHandler (tag -> camel-case field, e.g.
 * profile_image_url -> profileImageUrl) and by BlogStatusSaxHandler; the counts stay text as
 * received.
 */
public class User implements Serializable
{

    /**
     * Java serialization checks this value; every field is a String or a boolean, so the object
     * serializes as it is.
     */
    private static final long serialVersionUID = 1L;

    private String weiboid;

    // 用户UID
    private String id;

    // 微博昵称
    private String screenName;

    // 友好显示名称
    private String name;

    private String province;

    private String city;

    private String location;

    // 个人描述
    private String description;

    private String url;

    // 头像地址
    private String profileImageUrl;

    private String domain;

    // 性别，m男，f女
    private String gender;

    // 粉丝数
    private String followersCount;

    // 关注数
    private String friendsCount;

    // 微博数
    private String statusesCount;

    // 收藏数
    private String favouritesCount;

    private String createdAt;

    private boolean following;

    // 是否是认证用户
    private boolean verified;

    public String getWeiboid()
    {
        return weiboid;
    }

    public void setWeiboid(String weiboid)
    {
        this.weiboid = weiboid;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getScreenName()
    {
        return screenName;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getProvince()
    {
        return province;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getProfileImageUrl()
    {
        return profileImageUrl;
    }

    /**
     * Receives the profile_image_url tag through the camel-case mapping; renaming the field or
     * setter stops that tag from landing here.
     */
    public void setProfileImageUrl(String profileImageUrl)
    {
        this.profileImageUrl = profileImageUrl;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    /**
     * Counts stay text, e.g. "1500"; sorting them as strings puts "1500" before "900", so parse
     * them first.
     */
    public String getFollowersCount()
    {
        return followersCount;
    }

    public void setFollowersCount(String followersCount)
    {
        this.followersCount = followersCount;
    }

    public String getFriendsCount()
    {
        return friendsCount;
    }

    public void setFriendsCount(String friendsCount)
    {
        this.friendsCount = friendsCount;
    }

    public String getStatusesCount()
    {
        return statusesCount;
    }

    public void setStatusesCount(String statusesCount)
    {
        this.statusesCount = statusesCount;
    }

    public String getFavouritesCount()
    {
        return favouritesCount;
    }

    public void setFavouritesCount(String favouritesCount)
    {
        this.favouritesCount = favouritesCount;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    /**
     * Kept as the text received; no date parsing happens here.
     */
    public void setCreatedAt(String createdAt)
    {
        this.createdAt = createdAt;
    }

    /**
     * The boolean fields read false when never set, which cannot be told apart from an explicit
     * false.
     */
    public boolean isFollowing()
    {
        return following;
    }

    public void setFollowing(boolean following)
    {
        this.following = following;
    }

    public boolean isVerified()
    {
        return verified;
    }

    public void setVerified(boolean verified)
    {
        this.verified = verified;
    }

}
