// Stand-in of the host platform API: an entity's header fields, the primary key first.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    MainEntityType(String... names) {
        for (String name : names) {
            fields.put(name, new Field(name));
        }
    }

    public Field getPrimaryKey() {
        return fields.values().iterator().next();
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public static class Field {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
