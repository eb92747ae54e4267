// Stand-in of the host platform API: pushes selected entry rows of stored bills into new bills by a rule file.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    /**
     * The rule botp/RULEID.properties maps "target=source": a target "entry.field" is a field of the
     * new entry row, a source "entry.field" a field of the selected entry row, anything else a header
     * field. The rows of one source bill go into one new target bill.
     */
    public static ConvertOperationResult push(PushArgs args) {
        Map<DynamicObject, DynamicObject> targets = new LinkedHashMap<>();
        ConvertOperationResult result = new ConvertOperationResult(targets.values());
        Properties rule = new Properties();
        // This stub reads the conversion rule from a properties file of field pairs. The platform
        // instead applies the conversion rule defined in its own metadata for that rule id.
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp/" + args.getRuleId() + ".properties")) {
            if (in == null) {
                result.setMessage("conversion rule " + args.getRuleId() + " not found");
                return result;
            }
            rule.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject[] sources = BusinessDataServiceHelper.load(args.getSourceEntityNumber(), "id",
                    new QFilter[] {new QFilter("id", "in", List.of(row.getPrimaryKeyValue()))});
            if (sources.length == 0) {
                result.setMessage(args.getSourceEntityNumber() + " " + row.getPrimaryKeyValue() + " not found");
                return result;
            }
            DynamicObject source = sources[0];
            String entryKey = row.getEntryEntityKey();
            DynamicObject entryRow = source.getDynamicObjectCollection(entryKey).stream()
                    .filter(r -> String.valueOf(row.getEntryPrimaryKeyValue()).equals(r.getString("id")))
                    .findFirst().orElse(null);
            if (entryRow == null) {
                result.getBillReports().add(new SourceBillReport(source.getString("billno"),
                        ": " + entryKey + " " + row.getEntryPrimaryKeyValue() + " not found"));
                continue;
            }
            DynamicObject target = targets.computeIfAbsent(source, k -> new DynamicObject());
            Map<String, DynamicObject> newRows = new HashMap<>();
            for (String targetKey : rule.stringPropertyNames()) {
                String sourceKey = rule.getProperty(targetKey);
                Object value = sourceKey.startsWith(entryKey + ".")
                        ? entryRow.get(sourceKey.substring(entryKey.length() + 1)) : source.get(sourceKey);
                int dot = targetKey.indexOf('.');
                DynamicObject to = dot < 0 ? target : newRows.computeIfAbsent(targetKey.substring(0, dot), entry -> {
                    DynamicObject newRow = new DynamicObject();
                    target.getDynamicObjectCollection(entry).add(newRow);
                    return newRow;
                });
                String field = targetKey.substring(dot + 1);
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) value) {
                        to.getDynamicObjectCollection(field).add((DynamicObject) OrmUtils.clone(r, true, true));
                    }
                } else {
                    to.set(field, value);
                }
            }
        }
        return result;
    }
}
