// Stand-in of the host platform API: fills references of loaded bills; here they are held whole already.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] dataEntities, MainEntityType type) {
    }
}
