// Stand-in of the host platform API: the save, submit and audit operations on the stored bills.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private static long nextId = 100000L;

    /** save takes bills; submit and audit take bills or ids, and set billstatus B or C. */
    public static OperationResult executeOperate(String operation, String entityName, Object[] objs, OperateOption option) {
        Map<String, DynamicObject> bills = BusinessDataServiceHelper.stored(entityName);
        OperationResult result = new OperationResult();
        for (Object obj : objs) {
            DynamicObject bill;
            if ("save".equals(operation)) {
                bill = (DynamicObject) obj;
                giveIds(bill);
                bill.putIfAbsent("billstatus", "A");
                bills.put(bill.getString("id"), bill);
            } else {
                Object id = obj instanceof DynamicObject ? ((DynamicObject) obj).get("id") : obj;
                bill = bills.get(String.valueOf(id));
                if (bill == null) {
                    result.getAllErrorOrValidateInfo().add(() -> entityName + " " + id + " is not stored");
                    result.setMessage(operation + " failed");
                    continue;
                }
                bill.set("billstatus", "submit".equals(operation) ? "B" : "C");
            }
            result.getSuccessPkIds().add(bill.get("id"));
        }
        return result;
    }

    private static void giveIds(DynamicObject row) {
        if (row.get("id") == null) {
            // This stub numbers new rows from an in-process counter, so ids start again at 100000
            // each time the program runs and are unique only within one run.
            row.set("id", nextId++);
        }
        for (Object value : row.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(OperationServiceHelper::giveIds);
            }
        }
    }
}
