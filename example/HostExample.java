// The host's part, in place of the host platform: reads a JSON file of the user's and starts the
// plug-ins as the host does. Run: HostExample import FILE | HostExample audit FILE
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.opplugin.manuftech.SFCManufechBatchImportPlugin;
import kd.mmc.sfc.opplugin.processreport.ProcessReportAuditOp;
import kd.mmc.sfc.opplugin.processreport.event.MilestoneRptAuditAutoReportEventService;

/**
 * Two runs, picked by the first argument: "import" feeds the routing import plugin a JSON array of
 * bills, and any other word feeds the audit flow a JSON object of plans, reports and relation ids.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        // args[1] is read before args[0] is checked, so a missing path fails here in either mode;
        // the parse gives a JSONArray or a JSONObject by the file's outer bracket, and the cast
        // below throws ClassCastException when that does not match the mode.
        Object file = JSON.parse(Files.readString(Path.of(args[1])));
        if ("import".equals(args[0])) {
            runImport((JSONArray) file);
        } else {
            runAudit((JSONObject) file);
        }
    }

    /** Imports production routing bills: each bill spans its longest entry, rows numbered from 1. */
    static void runImport(JSONArray bills) throws Exception {
        BatchImportPlugin plugin = new SFCManufechBatchImportPlugin();
        plugin.setBillFormId("sfc_manftech");
        System.out.println("import type: " + plugin.getDefaultImportType());
        System.out.println("locked UIs: " + plugin.getDefaultLockUIs());
        System.out.println("override field scope: " + plugin.getOverrideFieldsConfig());
        System.out.println("key fields: " + plugin.getDefaultKeyFields());
        List<ImportBillData> billdatas = new ArrayList<>();
        // Running spreadsheet row number over all bills, from 1; each bill takes the rows right
        // after the previous bill's.
        int row = 1;
        for (Object bill : bills) {
            JSONObject data = (JSONObject) bill;
            ImportEntityMapping mapping = new ImportEntityMapping();
            // Starts at 1 so a bill with only header fields, or only empty entries, still takes
            // one row.
            int rows = 1;
            for (Map.Entry<String, Object> field : data.entrySet()) {
                if (field.getValue() instanceof JSONArray) {
                    JSONArray entryRows = (JSONArray) field.getValue();
                    ImportEntityMapping entryMapping = new ImportEntityMapping();
                    // Columns are the union of keys over every row of the entry, so a key found in
                    // only one row is still mapped.
                    for (Object entryRow : entryRows) {
                        ((JSONObject) entryRow).keySet().forEach(key -> entryMapping.getCols().put(key, new ImportEntityMapping.ColInfo()));
                    }
                    mapping.getEntries().put(field.getKey(), entryMapping);
                    rows = Math.max(rows, entryRows.size());
                } else {
                    mapping.getCols().put(field.getKey(), new ImportEntityMapping.ColInfo());
                }
            }
            // Example: a bill with entries of 2 and 1 rows gets rows 1-2, and a next bill with one
            // entry row gets 3-3, the ranges the import test uses.
            billdatas.add(new ImportBillData(data, row, row + rows - 1, mapping));
            row += rows;
        }
        // The host's import service calls the protected hook before it saves.
        Method beforeSave = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
        // beforeSave is protected and this class is in another package, so reflection must lift
        // the access check; invoke still runs the SFCManufechBatchImportPlugin override.
        beforeSave.setAccessible(true);
        ImportLogger logger = new ImportLogger();
        // The plugin works on the list in place: the import tests expect failed bills removed and
        // the kept bills' data trimmed, so the loop below prints only what would be saved.
        beforeSave.invoke(plugin, billdatas, logger);
        for (ImportBillData billdata : billdatas) {
            System.out.println("to save (rows " + billdata.getStartIndex() + "-" + billdata.getEndIndex() + "): " + billdata.getData());
        }
        // Messages are keyed by a bill's start row; in the tests the total counts the rows of
        // failed bills only, so failures over rows 5-7 and 8-8 give 4.
        logger.getMessages().forEach((r, texts) -> System.out.println("row " + r + ": " + texts));
        System.out.println("failed bills: " + logger.getFailed() + ", rows counted: " + logger.getTotal());
    }

    /** Saves plans and reports, fills the relation table, then audits every report as the host does. */
    static void runAudit(JSONObject file) throws Exception {
        OperateOption option = OperateOption.create();
        // Plans and reports must be in the store before the audit, because the event handler below
        // is given only report ids.
        OperationServiceHelper.executeOperate("save", "sfc_manftech", toBills(file.getJSONArray("sfc_manftech")), option);
        DynamicObject[] reports = toBills(file.getJSONArray("sfc_processreportbill"));
        OperationServiceHelper.executeOperate("save", "sfc_processreportbill", reports, option);
        // A db.scm.url given on the command line wins; otherwise an in-memory H2 database that
        // DB_CLOSE_DELAY=-1 keeps alive after its last connection closes, so the table filled here
        // is still there for the final query.
        String url = System.getProperty("db.scm.url", "jdbc:h2:mem:scm;DB_CLOSE_DELAY=-1");
        // Written back so code reading db.scm.url later uses the same database, as the event test
        // also does before it runs.
        System.setProperty("db.scm.url", url);
        try (Connection conn = DriverManager.getConnection(url)) {
            conn.createStatement().execute("create table if not exists t_sbs_billsqnrelation (fbillid bigint)");
            PreparedStatement insert = conn.prepareStatement("insert into t_sbs_billsqnrelation (fbillid) values (?)");
            for (Object id : file.getJSONArray("t_sbs_billsqnrelation")) {
                insert.setObject(1, id);
                insert.execute();
            }
        }

        // The calls follow the host's order: prepare the fields, the transaction-begin hook, the
        // audit itself, then the end hook; the audit plugin test runs the same hooks with no audit
        // between.
        ProcessReportAuditOp auditOp = new ProcessReportAuditOp();
        auditOp.onPreparePropertys(new PreparePropertysEventArgs());
        auditOp.beginOperationTransaction(new BeginOperationTransactionArgs(reports));
        OperationServiceHelper.executeOperate("audit", "sfc_processreportbill", reports, option);
        auditOp.endOperationTransaction(new EndOperationTransactionArgs(reports));
        List<String> ids = Arrays.stream(reports).map(report -> report.getString("id")).toList();
        // The handler throws KDBizException when generating the follow-up reports fails, as the
        // event test checks; catching it lets the checks below still print.
        try {
            new MilestoneRptAuditAutoReportEventService().handleEvent(new EntityEvent(1L, "audit", ids));
        } catch (KDBizException e) {
            System.out.println("KDBizException: " + e.getMessage());
        }

        // A loaded bill counts as added when it is none of the report objects passed to save;
        // contains relies on DynamicObject.equals, which here is an identity check.
        for (DynamicObject bill : BusinessDataServiceHelper.load("sfc_processreportbill", "id", null)) {
            if (!Arrays.asList(reports).contains(bill)) {
                System.out.println("added report bill: " + bill);
            }
        }
        // The event test expects the ids of bills the handler creates to be deleted from this
        // table; this prints what remains.
        try (Connection conn = DriverManager.getConnection(url);
                ResultSet left = conn.createStatement().executeQuery("select fbillid from t_sbs_billsqnrelation")) {
            List<Long> leftIds = new ArrayList<>();
            while (left.next()) {
                leftIds.add(left.getLong(1));
            }
            System.out.println("t_sbs_billsqnrelation ids left: " + leftIds);
        }
    }

    /** JSON objects become bills: arrays become entries, nested objects references held whole. */
    static DynamicObject[] toBills(JSONArray bills) {
        // Every array element must be a JSON object, or the cast throws ClassCastException.
        return bills.stream().map(bill -> toDynamicObject((JSONObject) bill)).toArray(DynamicObject[]::new);
    }

    static DynamicObject toDynamicObject(JSONObject json) {
        DynamicObject obj = new DynamicObject();
        json.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                // The collection is made on first use and sets each added row's parent to obj, so
                // even an empty array leaves an empty entry.
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                ((JSONArray) value).forEach(row -> rows.add(toDynamicObject((JSONObject) row)));
            } else {
                obj.set(key, value instanceof JSONObject ? toDynamicObject((JSONObject) value) : value);
            }
        });
        return obj;
    }
}
