package com.evberia.woyou.logic.model.blog;

import java.util.List;

/**
 * Root of every blog server reply (the mb element), built by BlogCommentsReadXmlHandler. Child
 * tags land in the field of the same camel-case name through setters whose parameter types equal
 * the field types.
 */
public class Mb
{

    // 返回码，"0"为成功
    private String retn;

    // 返回描述
    private String desc;

    // 微博列表
    private List<Weibo> statuses;

    // 分页游标
    private List<Cursor> cursors;

    // 单条微博
    private Weibo status;

    // 评论列表
    private List<Comment> comments;

    // 单条评论
    private Comment comment;

    // 用户信息
    private User user;

    // 用户列表
    private Users users;

    /**
     * "0" means success; retn is never parsed here, so compare it as a string.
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
     * Plural and singular forms sit side by side; each stays null unless its own tag appeared in
     * the reply.
     */
    public List<Weibo> getStatuses()
    {
        return statuses;
    }

    /**
     * Filled from the statuses tag; renaming this setter or changing its parameter type stops that
     * tag from landing here.
     */
    public void setStatuses(List<Weibo> statuses)
    {
        this.statuses = statuses;
    }

    public List<Cursor> getCursors()
    {
        return cursors;
    }

    public void setCursors(List<Cursor> cursors)
    {
        this.cursors = cursors;
    }

    public Weibo getStatus()
    {
        return status;
    }

    public void setStatus(Weibo status)
    {
        this.status = status;
    }

    public List<Comment> getComments()
    {
        return comments;
    }

    public void setComments(List<Comment> comments)
    {
        this.comments = comments;
    }

    public Comment getComment()
    {
        return comment;
    }

    public void setComment(Comment comment)
    {
        this.comment = comment;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public Users getUsers()
    {
        return users;
    }

    public void setUsers(Users users)
    {
        this.users = users;
    }

}
