package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IConnectionInfoProvider;
import com.evberia.woyou.utils.Base64Util;

import org.apache.http.Header;

/**
 * Connection settings for a netdisk request: the target url and the user's Basic credentials
 * (account:token, the same form as Config.strOseAuthReq). Timeouts of 0 leave the uploader's
 * defaults; no extra headers, no proxy.
 */
public class NetDiskConnInfo implements IConnectionInfoProvider {
    private String targetUrl;

    private String userAccount;

    private String token;

    /**
     * None of the three fields has a default; set all before the uploader reads them.
     */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int getConnectTimeout() {
        return 0;
    }

    @Override
    public int getSocketTimeout() {
        return 0;
    }

    @Override
    public String getTarget() {
        return targetUrl;
    }

    @Override
    public Header[] getHeaders() {
        // Null means no extra headers are added.
        return null;
    }

    /**
     * "Basic " + base64(account:token).
     */
    @Override
    public String getAuthorization() {
        // Example: account "a" and token "t" give "Basic YTp0". A null account or token is encoded
        // as the text "null"; getBytes uses the platform charset.
        return "Basic " + Base64Util.encode((userAccount + ":" + token).getBytes());
    }

    @Override
    public String getProxyIp() {
        return null;
    }

    @Override
    public int getProxyPort() {
        return 0;
    }
}
