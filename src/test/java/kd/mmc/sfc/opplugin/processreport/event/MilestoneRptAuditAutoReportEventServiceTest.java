/*
 * Tests the event service that, when milestone process reports are audited, creates audited
 * reports for the non-milestone operations between the previous milestone and the reported one,
 * splitting quantities over the milestone reports. The code under test shares an in-memory H2
 * database with the test through db.scm.url, and its relation table is made once per class. Each
 * test saves a plan and its reports, sends an EntityEvent with the report ids, then inspects the
 * stored bills. The store and database persist across tests, so each test compares against what
 * was stored before it.
 */
package kd.mmc.sfc.opplugin.processreport.event;

import static kd.mmc.sfc.opplugin.processreport.Bills.obj;
import static kd.mmc.sfc.opplugin.processreport.Bills.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MilestoneRptAuditAutoReportEventServiceTest {
    private static final String URL = "jdbc:h2:mem:scm;DB_CLOSE_DELAY=-1";
    /**
     * Precision 2 with roundtype DOWN cuts split quantities to two places instead of rounding
     * them.
     */
    private static final DynamicObject UNIT = obj("id", 7L, "precision", 2, "roundtype", "DOWN");
    /**
     * A transaction type flagged as preceding-process; reports of this type are acted on, unlike
     * the plain type in the second test.
     */
    private static final DynamicObject PRECEDING = obj("id", 8L, "isprecedingprocess", true);

    @BeforeClass
    public static void relationTable() throws Exception {
        // Set before anything connects; DB_CLOSE_DELAY=-1 keeps the in-memory database alive
        // between connections, so the handler and the checks see this table.
        System.setProperty("db.scm.url", URL);
        try (Connection conn = DriverManager.getConnection(URL)) {
            conn.createStatement().execute("create table t_sbs_billsqnrelation (fbillid bigint)");
        }
    }

    /**
     * An operation row of sequence seq: oprqty is always 100 against the given base quantity, and
     * rep rows become its rework sub-entry.
     */
    private static DynamicObject opr(long id, String seq, int oprno, boolean milestone, int baseqty, DynamicObject... rep) {
        return obj("id", id, "oprparent", seq, "oprno", String.valueOf(oprno), "ismilestoneprocess", milestone,
                "oprqty", 100, "oprbaseqty", baseqty, "oprunit", UNIT, "repsubentryentity", rep);
    }

    /**
     * One milestone summary row with id id*10 on PLAN-1 sequence 1, so report 101's row is 1010,
     * matching link=101/1010 below.
     */
    private static DynamicObject report(long id, Object transactionType, boolean chargeoff, long oprEntryId, int oprno, int baseqty) {
        return obj("id", id, "billno", "SR" + id, "transactiontype", transactionType, "ischargeoff", chargeoff,
                "sumentry", rows(obj("id", id * 10, "ismilestoneprocess", true, "mfttechnics", "PLAN-1", "processseq", "1",
                        "oprno", String.valueOf(oprno), "oprentryid", oprEntryId, "completbaseqty", baseqty)));
    }

    private static DynamicObject[] stored() {
        return BusinessDataServiceHelper.load("sfc_processreportbill", "id", null);
    }

    /** Stores the plan and reports, then sends the event of the given operation on the reports. */
    private static Object handle(String operation, DynamicObject plan, DynamicObject... reports) {
        OperationServiceHelper.executeOperate("save", "sfc_manftech", new DynamicObject[] {plan}, null);
        OperationServiceHelper.executeOperate("save", "sfc_processreportbill", reports, null);
        List<String> ids = Arrays.stream(reports).map(report -> report.getString("id")).collect(Collectors.toList());
        return new MilestoneRptAuditAutoReportEventService().handleEvent(new EntityEvent(5L, operation, ids));
    }

    private static DynamicObject plan(Object id, DynamicObject... oprs) {
        return obj("id", id, "billno", "PLAN-1", "transactiontype", PRECEDING, "oprentryentity", oprs);
    }

    /**
     * Sequence 1 has milestones 5 and 30 with 10 and 20 between them, and 40 after; sequence 2 has
     * 10. A report on milestone 30 should generate rows for 10 and 20 of sequence 1 only, and 20
     * has a rework row of 50.
     */
    private static DynamicObject standardPlan(int baseqty) {
        return plan(1L, opr(10, "1", 5, true, baseqty), opr(11, "1", 10, false, baseqty),
                opr(12, "1", 20, false, baseqty, obj("repqty", 50)), opr(13, "1", 30, true, baseqty),
                opr(14, "1", 40, false, baseqty), opr(21, "2", 10, false, baseqty));
    }

    @Test
    public void auditReportsIntermediateOperationsSplitOverMilestoneReports() throws Exception {
        // Saving an empty probe bill shows the last id handed out; the ten ids after it are seeded
        // into the relation table, so the bills the handler creates get ids found there.
        long nextId = (Long) OperationServiceHelper.executeOperate("save", "probe", rows(obj()), null).getSuccessPkIds().get(0) + 1;
        try (Connection conn = DriverManager.getConnection(URL)) {
            PreparedStatement insert = conn.prepareStatement("insert into t_sbs_billsqnrelation values (?)");
            for (long id = nextId; id < nextId + 10; id++) {
                insert.setLong(1, id);
                insert.execute();
            }
        }
        DynamicObject[] reports = {report(101, PRECEDING, false, 13, 30, 20), report(102, PRECEDING, false, 13, 30, 20)};
        // Everything stored so far plus the two reports, so only bills the handler creates count
        // as new.
        List<DynamicObject> before = new ArrayList<>(Arrays.asList(stored()));
        before.addAll(Arrays.asList(reports));

        // Each operation's base is 30: report 101 takes 20, leaving 10 for report 102 although it
        // completed 20. Rework is repqty capped at the split's completed quantity: min(50, 66.66)
        // = 50 and min(50, 33.33) = 33.33.
        handle("audit", standardPlan(30), reports);

        List<String> entries = new ArrayList<>();
        List<Object> newIds = new ArrayList<>();
        for (DynamicObject bill : stored()) {
            if (!before.contains(bill)) {
                newIds.add(bill.get("id"));
                for (DynamicObject entry : bill.getDynamicObjectCollection("sumentry")) {
                    entries.add(bill.getString("billstatus") + " " + entry.getString("oprno") + " base="
                            + entry.getString("completbaseqty") + " qty=" + entry.getString("completqty") + " qualify="
                            + entry.getString("qualifyqty") + " link=" + entry.get("processid") + "/" + entry.get("processentryid")
                            + " rework=" + entry.getDynamicObjectCollection("repsubentryentity").stream()
                                    .map(rep -> rep.getString("repactualqty")).collect(Collectors.toList()));
                }
            }
        }
        // base 30 to qty 100: a share of 20 is 66.666.. and of 10 is 33.333.., cut to 2 places (DOWN)
        assertEquals(List.of("C 10 base=10 qty=33.33 qualify=33.33 link=102/1020 rework=[]",
                "C 10 base=20 qty=66.66 qualify=66.66 link=101/1010 rework=[]",
                "C 20 base=10 qty=33.33 qualify=33.33 link=102/1020 rework=[33.33]",
                "C 20 base=20 qty=66.66 qualify=66.66 link=101/1010 rework=[50]"),
                entries.stream().sorted().collect(Collectors.toList()));
        List<Long> left = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(URL);
                ResultSet rs = conn.createStatement().executeQuery("select fbillid from t_sbs_billsqnrelation")) {
            while (rs.next()) {
                left.add(rs.getLong(1));
            }
        }
        // Three new bills, and exactly their ids removed: 7 of the 10 seeded ids remain, none of
        // them a new bill's.
        assertEquals(3, newIds.size());
        assertEquals(7, left.size());
        assertTrue(left.stream().noneMatch(id -> newIds.contains(id)));
    }

    @Test
    public void nothingIsReportedWithoutIntermediateOperationsToReport() {
        int count = stored().length;
        DynamicObject plain = obj("id", 9L, "isprecedingprocess", false);
        // A charge-off report is skipped, and handleEvent still returns the event id.
        assertEquals(5L, handle("audit", standardPlan(30), report(201, PRECEDING, true, 13, 30, 20)));
        // Likewise nothing for a type not flagged preceding, a submit instead of an audit, and an
        // event that is no EntityEvent.
        handle("audit", standardPlan(30), report(202, plain, false, 13, 30, 20));
        handle("submit", standardPlan(30), report(204, PRECEDING, false, 13, 30, 20));
        assertEquals(5L, new MilestoneRptAuditAutoReportEventService().handleEvent(new KDBizEvent(5L)));
        // the milestone 30 follows the milestone 20 directly
        handle("audit", plan(1L, opr(12, "1", 20, true, 30), opr(13, "1", 30, true, 30)), report(205, PRECEDING, false, 13, 30, 20));
        // a pushed operation with no completed base quantity drops its bill
        handle("audit", standardPlan(0), report(206, PRECEDING, false, 13, 30, 20));
        // Only the five reports saved here are added; no case generates a bill.
        assertEquals(count + 5, stored().length);
    }

    @Test
    public void failedPushIsThrownWithItsReason() {
        try {
            // the plan's id "0002" is read as 2 for the push, which then finds no plan 2
            handle("audit", plan("0002", opr(32, "1", 20, false, 30), opr(33, "1", 30, true, 30)),
                    report(301, PRECEDING, false, 33, 30, 20));
            // Reached only when no exception was thrown.
            fail();
        } catch (KDBizException e) {
            assertEquals("里程碑工序汇报时，自动汇报单据关联生成失败：sfc_manftech 2 not found\n", e.getMessage());
        }
    }
}
