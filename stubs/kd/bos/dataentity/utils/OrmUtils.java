// Stand-in of the host platform API: copies a row with its entries; referenced objects are shared.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    public static Object clone(Object obj, boolean b1, boolean clearPk) {
        DynamicObject copy = new DynamicObject();
        ((DynamicObject) obj).forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, b1, clearPk));
                }
            } else if (!(clearPk && "id".equals(key))) {
                copy.set(key, value);
            }
        });
        return copy;
    }
}
