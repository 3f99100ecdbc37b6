/*
 * Connection settings for one upload request that continues a task. It supplies fixed timeouts and
 * three headers carrying the task id, the full content size and the byte range being sent.
 */
package com.evberia.woyou.framework.net.nd.impl;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class NetDiskUploadConnInfo extends NetDiskConnInfo {
    private String uploadTaskId;
    private long contentSize;
    private long rangeStart;
    private long rangeEnd;

    @Override
    public int getSocketTimeout() {
        return 60000;
    }

    @Override
    public int getConnectTimeout() {
        return 15000;
    }

    public void setUploadTaskId(String taskId) {
        this.uploadTaskId = taskId;
    }

    public void setContentSize(long size) {
        contentSize = size;
    }

    @Override
    public Header[] getHeaders() {
        Header[] headers = new Header[3];
        headers[0] = new BasicHeader("uploadTaskID", uploadTaskId);
        headers[1] = new BasicHeader("contentSize", String.valueOf(contentSize));
        // With no positive range end, the range runs to contentSize; for example start 0, end 0
        // and size 1000 give bytes=0-1000.
        headers[2] = new BasicHeader("Range", "bytes=" + rangeStart + "-" + (rangeEnd > 0 ? rangeEnd : contentSize));
        return headers;
    }

    public void setRangeStart(long size) {
        rangeStart = size;
    }

    public void setRangeEnd(long size) {
        rangeEnd = size;
    }
}
