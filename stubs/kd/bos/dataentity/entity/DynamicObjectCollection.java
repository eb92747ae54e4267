// Stand-in of the host platform API: the rows of an entry, each knowing the row that holds it.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObject owner;

    public DynamicObjectCollection(DynamicObject owner) {
        this.owner = owner;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.parent = owner;
        return super.add(row);
    }
}
