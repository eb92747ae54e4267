// Stand-in of the host platform API: resource texts, given back as written in the code.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
