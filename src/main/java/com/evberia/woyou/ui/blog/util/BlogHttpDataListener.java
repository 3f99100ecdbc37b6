package com.evberia.woyou.ui.blog.util;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.logic.model.blog.ResponseResult;

/**
 * Http响应回调接口
 *
 */
public interface BlogHttpDataListener extends HttpDataListener {
    /**
     * 处理发表带图片微博的结果
     * @param statusCode
     * @param result
     */
	public void onSendBlogWithImageResult(int statusCode, ResponseResult result);
}
