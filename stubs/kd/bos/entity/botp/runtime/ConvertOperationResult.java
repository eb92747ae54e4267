// Stand-in of the host platform API: the outcome of a push, with the new target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final Collection<DynamicObject> targets;
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public ConvertOperationResult(Collection<DynamicObject> targets) {
        this.targets = targets;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<DynamicObject[], MainEntityType> loader, MainEntityType type) {
        DynamicObject[] targetObjs = targets.toArray(new DynamicObject[0]);
        loader.accept(targetObjs, type);
        return new ArrayList<>(Arrays.asList(targetObjs));
    }
}
