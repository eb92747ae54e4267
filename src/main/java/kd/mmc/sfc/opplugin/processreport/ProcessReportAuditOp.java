/*
 * Adds debug logging to the audit operation on process report bills and never modifies the bills.
 * Both transaction hooks read the debuglog parameter of im_mdc_mftproorder from the parameter
 * cache, with "false" as the default. When the switch is on, beginOperationTransaction logs each
 * bill's number and id together with its milestone operations from sumentry.
 * endOperationTransaction then logs the bill numbers and ids again. The joined bill numbers act as
 * a trace id, so the start and end lines of one audit can be matched.
 */
package kd.mmc.sfc.opplugin.processreport;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProcessReportAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ProcessReportAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding billno here makes sure it is loaded on the data entities, because both log
        // methods read it.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("manufactureid");
        e.getFieldKeys().add("manufactureentryid");
        e.getFieldKeys().add("matertype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        // 获取调试日志开关，默认false
        boolean debugLog = "true".equalsIgnoreCase(
                ManuSysParameterUtil.getParamCacheVal("im_mdc_mftproorder", "debuglog", "false"));

        if (debugLog) {
            // Bills SR001 and SR002 give the trace id "SR001,SR002".
            String traceId = Arrays.stream(bills)
                    .map(b -> b.getString("billno"))
                    .collect(Collectors.joining(","));
            // 构建单据信息字符串
            StringBuilder billInfo = new StringBuilder();

            for (DynamicObject bill : bills) {
                // The separator is added only before the second and later bills.
                if (billInfo.length() > 0) {
                    billInfo.append(", ");
                }
                billInfo.append("billno=").append(bill.getString("billno"))
                        .append(", id=").append(bill.getLong("id"));

                // 检查是否有里程碑工序
                DynamicObjectCollection sumentrys = bill.getDynamicObjectCollection("sumentry");
                // The null check lets bills without a loaded sumentry collection still log their
                // number and id.
                if (sumentrys != null) {

                    StringBuilder milestoneInfo = new StringBuilder();
                    for (DynamicObject sumentry : sumentrys) {
                        // Only rows flagged as milestone processes are described; other rows add
                        // nothing.
                        if (sumentry.getBoolean("ismilestoneprocess")) {
                            if (milestoneInfo.length() > 0) {
                                milestoneInfo.append("; ");
                            }
                            // The localized template takes positional arguments: technics,
                            // sequence, operation number and entry id.
                            milestoneInfo.append(String.format(ResManager.loadKDString("工序计划编号=%1$s, 序列号=%2$s, 工序号=%3$s, 分录id=%4$s", "ProcessReportAuditOp_0", "mmc-sfc-opplugin", new Object[0]),
                                    sumentry.getString("mfttechnics"),
                                    sumentry.getString("processseq"),
                                    sumentry.getString("oprno"),
                                    sumentry.getLong("id")));
                        }
                    }
                    // The milestone segment is appended only when at least one milestone row was
                    // found.
                    if (milestoneInfo.length() > 0) {
                        billInfo.append(String.format(ResManager.loadKDString("里程碑工序: %1$s", "ProcessReportAuditOp_1", "mmc-sfc-opplugin", new Object[0]), milestoneInfo));
                    }
                }
            }

            // One line is logged per operation; it carries the bill count and the executing thread
            // name.
            logger.info("[MilestoneAudit={}] 工序汇报单审核操作开始, 单据数量={}, 单据信息=[{}], threadName={}",
                    traceId, bills.length, billInfo, Thread.currentThread().getName());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 获取调试日志开关
        boolean debugLog = "true".equalsIgnoreCase(
                ManuSysParameterUtil.getParamCacheVal("im_mdc_mftproorder", "debuglog", "false"));

        if (debugLog) {
            DynamicObject[] bills = e.getDataEntities();
            String traceId = Arrays.stream(bills)
                    .map(b -> b.getString("billno"))
                    .collect(Collectors.joining(","));

            StringBuilder billNos = new StringBuilder();
            for (DynamicObject bill : bills) {
                if (billNos.length() > 0) {
                    billNos.append(", ");
                }
                // Two bills give text such as "SR001(1001), SR002(1002)".
                billNos.append(bill.getString("billno")).append("(").append(bill.getLong("id")).append(")");
            }

            logger.info("[MilestoneAudit={}] 工序汇报单审核操作事务结束, 单据=[{}]",
                    traceId, billNos);
        }
    }
}
