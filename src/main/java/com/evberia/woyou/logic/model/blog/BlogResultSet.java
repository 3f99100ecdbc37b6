package com.evberia.woyou.logic.model.blog;

import java.util.List;

/**
 * One page of a blog list reply: the items and the paging cursors that came with them.
 */
public class BlogResultSet<T>
{

    private List<Cursor> cursorList;

    private List<T> resultList;

    /**
     * Null until set; the two lists are set separately, so either may be null on its own.
     */
    public List<Cursor> getCursorList()
    {
        return cursorList;
    }

    public void setCursorList(List<Cursor> cursorList)
    {
        this.cursorList = cursorList;
    }

    public List<T> getResultList()
    {
        return resultList;
    }

    public void setResultList(List<T> resultList)
    {
        this.resultList = resultList;
    }

}
