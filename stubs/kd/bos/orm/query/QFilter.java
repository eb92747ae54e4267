// Stand-in of the host platform API: an "in" filter on a header field or, as "entry.field", an entry field.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Set<String> values;

    public QFilter(String property, String cp, Object values) {
        this.property = property;
        this.values = ((Collection<?>) values).stream().map(String::valueOf).collect(Collectors.toSet());
    }

    public boolean matches(DynamicObject bill) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            return values.contains(bill.getString(property));
        }
        return bill.getDynamicObjectCollection(property.substring(0, dot)).stream()
                .anyMatch(row -> values.contains(row.getString(property.substring(dot + 1))));
    }
}
