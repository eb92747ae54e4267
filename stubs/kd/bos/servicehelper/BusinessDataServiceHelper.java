// Stand-in of the host platform API: the bills in store, kept in memory by entity and id.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    /** The stored bills of an entity by id as text, for the stand-in's operations. */
    public static Map<String, DynamicObject> stored(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return stored(entityName).values().stream()
                .filter(bill -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.matches(bill)))
                .toArray(DynamicObject[]::new);
    }
}
