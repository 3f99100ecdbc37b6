/*
 * Stand-in for the Baidu map SDK's MKGeneralListener: the map manager's network and key
 * reports. Written for this project from the calls its code makes.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

    /**
     * @param iError network error code
     */
    void onGetNetworkState(int iError);

    /**
     * @param iError 0 when the key is accepted, 300 when it is refused
     */
    void onGetPermissionState(int iError);
}
