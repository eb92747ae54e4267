/*
 * Builds DynamicObject test bills from alternating key and value arguments: a DynamicObject[]
 * value, such as one from rows, is added row by row to that key's entry, which sets each row's
 * parent; other values become plain fields.
 */
package kd.mmc.sfc.opplugin.processreport;

import kd.bos.dataentity.entity.DynamicObject;

/** Builds test bills: obj("id", 1L, "sumentry", rows(obj(...))) gives a bill with one entry row. */
public class Bills {
    public static DynamicObject obj(Object... fields) {
        DynamicObject obj = new DynamicObject();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof DynamicObject[]) {
                for (DynamicObject row : (DynamicObject[]) fields[i + 1]) {
                    obj.getDynamicObjectCollection((String) fields[i]).add(row);
                }
            } else {
                obj.set((String) fields[i], fields[i + 1]);
            }
        }
        return obj;
    }

    public static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }
}
