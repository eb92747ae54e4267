// Stand-in of the host platform API: system parameters, read from system properties.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("showstacktrace");
    }
}
