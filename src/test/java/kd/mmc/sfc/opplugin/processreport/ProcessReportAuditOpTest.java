/*
 * Tests the audit plugin of process reports: which fields it asks the host to load, and that it
 * logs the start and end of the audit through java.util.logging only when the debug switch is on.
 * A handler added to the logger named after the plugin class collects each message before a test
 * and is removed after it. audit() calls the hooks in the host's order, with no real audit between
 * them.
 */
package kd.mmc.sfc.opplugin.processreport;

import static kd.mmc.sfc.opplugin.processreport.Bills.obj;
import static kd.mmc.sfc.opplugin.processreport.Bills.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class ProcessReportAuditOpTest {
    private final Logger jul = Logger.getLogger(ProcessReportAuditOp.class.getName());
    private final List<String> logged = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Keeps each record's raw message, so the tests compare text before any formatting.
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void listen() {
        jul.addHandler(handler);
    }

    @After
    public void stopListening() {
        jul.removeHandler(handler);
        // System properties are JVM-wide; clearing the debug switch keeps it from reaching other
        // tests.
        System.clearProperty("im_mdc_mftproorder.debuglog");
    }

    /** Runs the audit as the host does: prepare the fields, then the hooks around the transaction. */
    private List<String> audit(DynamicObject... bills) {
        ProcessReportAuditOp op = new ProcessReportAuditOp();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        op.onPreparePropertys(prepare);
        op.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
        op.endOperationTransaction(new EndOperationTransactionArgs(bills));
        return prepare.getFieldKeys();
    }

    @Test
    public void auditWithDebugLogTracesBillsAndMilestones() {
        // "TRUE" turns the trace on while "yes" in the next test does not; only sumentry rows
        // flagged as milestones (id 11, not 12) appear in the start message, and a bill without
        // sumentry shows only its billno and id.
        System.setProperty("im_mdc_mftproorder.debuglog", "TRUE");
        DynamicObject first = obj("id", 1L, "billno", "SR1", "sumentry", rows(
                obj("id", 11L, "ismilestoneprocess", true, "mfttechnics", "P1", "processseq", "1", "oprno", "30"),
                obj("id", 12L, "ismilestoneprocess", false, "mfttechnics", "P1", "processseq", "1", "oprno", "20")));
        DynamicObject second = obj("id", 2L, "billno", "SR2");
        assertEquals(List.of("bookdate", "billno", "manufactureid", "manufactureentryid", "matertype"), audit(first, second));
        assertEquals(List.of("[MilestoneAudit=SR1,SR2] 工序汇报单审核操作开始, 单据数量=2, 单据信息=[billno=SR1, id=1"
                        + "里程碑工序: 工序计划编号=P1, 序列号=1, 工序号=30, 分录id=11, billno=SR2, id=2], threadName="
                        + Thread.currentThread().getName(),
                "[MilestoneAudit=SR1,SR2] 工序汇报单审核操作事务结束, 单据=[SR1(1), SR2(2)]"), logged);
    }

    @Test
    public void auditWithoutDebugLogLogsNothing() {
        System.setProperty("im_mdc_mftproorder.debuglog", "yes");
        audit(obj("id", 1L, "billno", "SR1"));
        assertTrue(logged.isEmpty());
    }
}
