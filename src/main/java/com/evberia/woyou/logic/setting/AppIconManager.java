package com.evberia.woyou.logic.setting;

import android.content.Context;
import android.widget.ImageView;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.SysAppIconDbAdapter;
import com.evberia.woyou.logic.model.SysAppIconModel;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;

/**
 * Keeps one face record per app id in the local DB and fetches the image over HTTP only when the
 * stored url differs from the requested one or is absent.
 */
public class AppIconManager extends HttpManager {

    /* ===================================== Fields ===================================== */

    private static final String TAG = "AppIconManager";
    /**
     * Corner radius passed to ImageUtil.drawRoundCorner for every face drawn by showFace.
     */
    protected static final int HEAD_ROTE = 8;

    private SysAppIconDbAdapter mSysAppIconDbAdapter;

    /**
     * These three fields are per-request state set by getFace, so one instance serves one request
     * at a time; a second getFace before the first completes overwrites them.
     */
    private String mAppId;
    private String mFaceUrl;
    private boolean mNeedSaveDB;
    
    /* ===================================== Constructor ===================================== */

    public AppIconManager(Context context) {
        
        // create instance of sdbAdapter at first
        mSysAppIconDbAdapter = SysAppIconDbAdapter.getInstance(context);
    }

    /* ===================================== Method ===================================== */

    /*
     * Stores the face url of the given app id in DB. Inserts a new record if none exists,
     * otherwise updates the record only when the url has changed.
     */
    public static void updateFace(Context context, String appId, String url) {
        // check param
        if (appId == null || url == null) {
            return;
        }
        
        SysAppIconDbAdapter sysAppIconDbAdapter = SysAppIconDbAdapter.getInstance(context);
        
        SysAppIconModel sysAppIcon = sysAppIconDbAdapter.queryByAppId(appId);
        
        // if not exist in DB, insert this record
        if (sysAppIcon == null) {
            // A record inserted here carries only the url and no bytes, so onPreConnect later
            // finds no image data and does not answer from the DB.
            sysAppIconDbAdapter.insert(new SysAppIconModel(appId, url));
        } else {
            // if url not changed, there has no necessary to do update operation.
            if (!url.equals(sysAppIcon.getFaceUrl())) {
                // Replaces the whole record, so any stored image bytes are dropped when the url
                // changes.
                sysAppIconDbAdapter.updateByAppId(appId, new SysAppIconModel(appId, url));
            }
        }
    }

    /**
     * this method renders image to ImageView with round corners, this method assume these param is
     * right. if byteData == null, the default resource is shown instead.
     * @param imageView
     * @param url
     * @param byteData
     * @param NoHeadResId
     */
    public static void showFace(ImageView imageView, String url, byte[] byteData, int NoHeadResId,
            int width, int height) {
        if (byteData != null) {
            ImageUtil.drawRoundCorner(byteData, width, height, HEAD_ROTE, imageView);
        } else {
            // show default head
            imageView.setImageResource(NoHeadResId);
        }
    }

    // do connect
    /**
     * 
     * @param httpDataListener
     * @param appId - not null
     * @param url - it is necessary, when local is not exist, will do connect it to get image
     * @param needHandDataAndSaveDB - true: will store the received data in DB.
     */
    public void getFace(HttpDataListener httpDataListener, String appId, String url,
            boolean needHandDataAndSaveDB) {
        
        mAppId = appId;
        mFaceUrl = url;
        mNeedSaveDB = needHandDataAndSaveDB;
        
        // The request itself is described by getUrl, getRequestMethod and isNeedByte, which read
        // the fields set just above.
        send(httpDataListener, null, 0, null, true);
    }

    /**
     * use DB data if exist else use network
     * Override, when record exist, check if url changed or not
     */
    @Override
    protected Response onPreConnect() {
        SysAppIconModel sysAppIconModel = mSysAppIconDbAdapter.queryByAppId(mAppId);
        
        Response response = null;
        // A null url, a missing record or a changed url returns null, which makes the request go
        // to the network.
        if ((mFaceUrl == null) || (sysAppIconModel == null)
                || !mFaceUrl.equals(sysAppIconModel.getFaceUrl())) {
            // need do connect
            Log.debug(TAG, "mFaceUrl == null || sysAppIconModel == null || "
                    + "!mFaceUrl.equals(sysAppIconModel.getFaceUrl())");
            return response;
        }

        // it is not necessary for check sysAppIconModel == null, this branch
        // indicate that sysAppIconModel != null,
        if ((sysAppIconModel != null) && (sysAppIconModel.getFaceBytes() != null)) {
            response = new Response();
            response.setResponseCode(Response.ResponseCode.Succeed);
            response.setByteData(sysAppIconModel.getFaceBytes());
        } else {
            // record exists but has no image data, fall back to default handling
            response = super.onPreConnect();
        }

        return response;
    }

    @Override
    protected void callback(Response response) {
        // need notice if getByteData is valid. if in DB, maybe has not byte data
        if (response != null) {
            if (response.getResponseCode() == Response.ResponseCode.Succeed) {
                // Empty or missing bytes are never written, so an empty reply cannot overwrite a
                // stored image.
                if (mNeedSaveDB && response.getByteData() != null && 
                        response.getByteData().length > 0) {
                    // if image data already in DB, update instead of insert
                    SysAppIconModel sysAppIcon = mSysAppIconDbAdapter.queryByAppId(mAppId);
                    if (sysAppIcon != null) {
                        mSysAppIconDbAdapter.updateByAppId(mAppId,
                                new SysAppIconModel(mAppId, mFaceUrl, response.getByteData()));
                    } else {
                        mSysAppIconDbAdapter.insert(new SysAppIconModel(mAppId, mFaceUrl, response
                                .getByteData()));
                    }
                }
            }
        }
        // Runs after the DB write so the listener sees the response only once it is stored.
        super.callback(response);
    }

    /**
     * When do connect, if data in DB is the same as connect, there has no necessary to connect here.
     * the fields it uses are mAppId, mFaceUrl
     * Override
     */
    @Override
    protected boolean needConnectIfDBExist() {
        SysAppIconModel sysAppIconModel = mSysAppIconDbAdapter.queryByAppId(mAppId);
        // Same rule as onPreConnect: connect unless a record exists whose url equals mFaceUrl.
        return (mFaceUrl == null) || (sysAppIconModel == null)
                || !mFaceUrl.equals(sysAppIconModel.getFaceUrl());
    }

    @Override
    public boolean isNeedByte() {
        return true;
    }

    @Override
    public Request.RequestMethod getRequestMethod() {
        return Request.RequestMethod.GET;
    }

    @Override
    public String getUrl() {
        String faceUrl = mFaceUrl;
        if (faceUrl != null) {
            faceUrl += "&type=0";
        }
        return faceUrl;
    }

    @Override
    public String getBody() {
        return null;
    }

    /**
     * just new a SysAppIconModel according mAppId && mFaceUrl
     */
    @Override
    public Object handleData(String data) {
        // The body is ignored; the result only carries the current app id and url.
        SysAppIconModel mSysAppIconModel = new SysAppIconModel(mAppId, mFaceUrl);
        return mSysAppIconModel;
    }
}
