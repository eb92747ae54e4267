// Stand-in of the host platform API: manufacturing parameters, read from system properties "form.key".
package kd.bd.mpdm.common.utils;

public class ManuSysParameterUtil {
    public static String getParamCacheVal(String form, String key, String defaultValue) {
        return System.getProperty(form + "." + key, defaultValue);
    }
}
