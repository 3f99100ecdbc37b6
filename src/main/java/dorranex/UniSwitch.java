/*
 * Exposes one shared object whose native methods start and stop a frame, load components, manage
 * notification subscriptions, run commands and set two views; executeCallback passes notifications
 * on to FastVoIPImpl.
 */
package dorranex;

import com.huawei.fast.voip.FastVoIPImpl;

public class UniSwitch {
    /**
     * Created when the class loads, and the private constructor stops any other instance.
     */
    private static UniSwitch instance = new UniSwitch();

    public static UniSwitch getInstance() {
        return instance;
    }

    private UniSwitch() {
    }

    public native int initializeFrame();

    public native void uninitializeFrame();

    public native int loadComponent(String libName);

    public native int unloadComponent(String libName);

    public native int subNotify(String comlibName, int message);

    public native int unSubNotify(String comlibName, int message);

    public native int expressNotify(String from, int ntifyID, String param);

    public native String executeCommand(String servicename, int cmd, String jsonparam);

    public native void setSurface(Object frontview, Object backview);

    /**
     * Passes the arguments on unchanged and always returns an empty string.
     */
    public String executeCallback(String servicename, int ntifyID, String jsonparam) {
        FastVoIPImpl.getInstance().notifyCallBack(servicename, ntifyID, jsonparam);
        return "";
    }
}
