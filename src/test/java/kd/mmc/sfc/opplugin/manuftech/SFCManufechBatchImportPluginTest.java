/*
 * Tests the batch import plugin for routing bills of form sfc_manftech: its default import
 * settings, and its beforeSave hook, which gets bills with their spreadsheet row ranges and an
 * ImportLogger. Each test builds ImportBillData from JSON text, with a mapping made from the
 * bill's own keys, calls beforeSave directly, then checks which bills remain in the list, how
 * their data was trimmed, and what the logger recorded under each bill's start row.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;

public class SFCManufechBatchImportPluginTest {
    private final SFCManufechBatchImportPlugin plugin = new SFCManufechBatchImportPlugin();
    private final ImportLogger logger = new ImportLogger();

    {
        // Set in an initializer so the form id is in place before any test; JUnit makes a new
        // instance, plugin and logger for each test.
        plugin.setBillFormId("sfc_manftech");
    }

    /** A bill of the given rows, mapped by its own keys as the host maps the spreadsheet columns. */
    private static ImportBillData bill(String json, int startIndex, int endIndex) {
        JSONObject data = JSON.parseObject(json);
        ImportEntityMapping mapping = new ImportEntityMapping();
        data.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                ImportEntityMapping entry = new ImportEntityMapping();
                ((JSONArray) value).getJSONObject(0).keySet().forEach(k -> entry.getCols().put(k, new ImportEntityMapping.ColInfo()));
                mapping.getEntries().put(key, entry);
            } else {
                mapping.getCols().put(key, new ImportEntityMapping.ColInfo());
            }
        });
        return new ImportBillData(data, startIndex, endIndex, mapping);
    }

    private List<ImportBillData> beforeSave(ImportBillData... bills) {
        // Copied into an ArrayList because List.of is immutable and beforeSave removes failed
        // bills; the protected call works because this test shares the plugin's package.
        List<ImportBillData> billdatas = new ArrayList<>(List.of(bills));
        plugin.beforeSave(billdatas, logger);
        return billdatas;
    }

    @Test
    public void importStartsAsOverrideKeyedByPrimaryKey() {
        assertEquals("override", plugin.getDefaultImportType());
        assertEquals(List.of("flexpanelap6"), plugin.getDefaultLockUIs());
        assertEquals(1, plugin.getOverrideFieldsConfig().size());
        assertEquals("内码", plugin.getOverrideFieldsConfig().get(0).caption().text());
        assertEquals("id", plugin.getOverrideFieldsConfig().get(0).value());
        assertEquals("id", plugin.getDefaultKeyFields());
    }

    @Test
    public void passingBillKeepsIdStatusAndQuantityTotals() {
        ImportBillData bill = bill("{id:1,billno:'MT-1',billstatus:'A',isinitbill:true,transactiontype:'T1',org:'O1',"
                + "oprentryentity:[{id:11,oprno:10,oprtotalinqty:5},{id:12,oprno:20,oprrepairedqty:1}],"
                + "proentryentity:[{id:21,material:'M1',oprtotalmaterialqty:5}]}", 1, 2);
        ImportBillData withoutProEntry = bill("{id:2,billstatus:'A',isinitbill:true,oprentryentity:[{id:13,oprno:10,oprtotalinqty:3}]}", 3, 3);
        assertEquals(List.of(bill, withoutProEntry), beforeSave(bill, withoutProEntry));
        // The header is expected to keep only id, billstatus and org, and rows only their ids and
        // quantity totals; billno, isinitbill, transactiontype, oprno and material are dropped.
        assertEquals(JSON.parseObject("{id:1,billstatus:'A',org:'O1',oprentryentity:[{id:11,oprtotalinqty:5},"
                + "{id:12,oprrepairedqty:1}],proentryentity:[{id:21,oprtotalmaterialqty:5}]}"), bill.getData());
        assertEquals(JSON.parseObject("{id:2,billstatus:'A',oprentryentity:[{id:13,oprtotalinqty:3}]}"), withoutProEntry.getData());
        assertEquals(0, logger.getFailed());
        assertTrue(logger.getMessages().isEmpty());
    }

    @Test
    public void billsNotSavedAsInitialDraftsFailOverAllTheirRows() {
        ImportBillData audited = bill("{id:1,billstatus:'C',isinitbill:true,oprentryentity:[{id:11}],proentryentity:[{id:21}]}", 5, 7);
        ImportBillData notInit = bill("{id:2,billstatus:'A',isinitbill:false,oprentryentity:[{id:12}],proentryentity:[{id:22}]}", 8, 8);
        ImportBillData empty = bill("{}", 9, 9);
        // The empty bill passes; each failing bill logs one message at its start row, and the
        // total of 4 is rows 5-7 plus row 8.
        assertEquals(List.of(empty), beforeSave(audited, notInit, empty));
        assertEquals(List.of("不允许导入非暂存状态的单据，请修改后重新导入。"), logger.getMessages().get(5));
        assertEquals(List.of("不允许导入“初始化”为“否”的单据。"), logger.getMessages().get(8));
        assertEquals(2, logger.getFailed());
        assertEquals(4, logger.getTotal());
    }

    @Test
    public void billThatThrowsFailsWithGenericMessageOrStackTrace() {
        String rowNotAnObject = "{id:1,billstatus:'A',isinitbill:true,oprentryentity:[{id:11},5],proentryentity:[{id:21}]}";
        assertTrue(beforeSave(bill(rowNotAnObject, 1, 2)).isEmpty());
        // With showstacktrace set, the message becomes the exception's text instead of the generic
        // one; system properties are JVM-wide, hence the clearing in finally.
        System.setProperty("showstacktrace", "true");
        try {
            assertTrue(beforeSave(bill(rowNotAnObject, 3, 3)).isEmpty());
        } finally {
            System.clearProperty("showstacktrace");
        }
        assertEquals(List.of("数据包校验出现异常，请查看日志分析。"), logger.getMessages().get(1));
        assertTrue(logger.getMessages().get(3).get(0).startsWith("java.lang.ClassCastException"));
        assertEquals(2, logger.getFailed());
        // 3 is rows 1-2 plus row 3.
        assertEquals(3, logger.getTotal());
    }
}
