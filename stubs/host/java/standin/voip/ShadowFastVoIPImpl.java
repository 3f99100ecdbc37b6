/*
 * Stands in for the native library loading in FastVoIPImpl's static block under Robolectric. The
 * block picks media libraries by CPU and loads them and the stack's libraries with
 * System.loadLibrary/System.load; here the stack is the Java stand-in behind ShadowUniSwitch, so
 * there is nothing to load and only the singleton is made, as the block does last.
 */
package standin.voip;

import com.huawei.fast.voip.FastVoIPImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FastVoIPImpl.class)
public class ShadowFastVoIPImpl {

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(FastVoIPImpl.class, "instance",
                ReflectionHelpers.callConstructor(FastVoIPImpl.class));
    }
}
