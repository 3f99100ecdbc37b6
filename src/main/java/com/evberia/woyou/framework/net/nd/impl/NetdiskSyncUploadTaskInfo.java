/*
 * Builds a small UTF-8 XML request body: a syncUploadTaskInfo element holding only the account.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IHttpEntityProvider;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class NetdiskSyncUploadTaskInfo implements IHttpEntityProvider {
    private String account;

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public HttpEntity getHttpEntity() {
        StringBuffer buf = new StringBuffer();
        // The declaration states UTF-8, matching the charset passed to StringEntity below.
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        buf.append("<syncUploadTaskInfo>");
        {
            buf.append("<account>");
            buf.append(account);
            buf.append("</account>");
        }
        buf.append("</syncUploadTaskInfo>");

        StringEntity entity = null;

        try {
            entity = new StringEntity(buf.toString(), "UTF-8");
        } catch (UnsupportedCharsetException e) {
            // Unlikely.
        }
        // Null comes back only if the UTF-8 charset were unsupported, since the catch leaves
        // entity unset.
        return entity;
    }

}
