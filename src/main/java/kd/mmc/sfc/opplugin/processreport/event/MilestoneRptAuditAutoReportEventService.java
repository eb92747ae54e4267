/*
 * Reacts to audit events on process report bills by generating reports for the intermediate
 * operations that precede each reported milestone operation. handle keeps only audited,
 * non-reversal bills whose transaction type has isprecedingprocess set, and collects their
 * milestone summary entries into maps keyed by plan number, sequence and operation number.
 * queryMilestoneOpr walks each process plan backwards from a milestone to the previous milestone
 * and links every intermediate operation key to its milestone key. milestoneOprAutoPush pushes
 * those plan entries into new report bills, and handleObjs splits them by the milestone report
 * quantities. The bills are then saved, submitted and audited in that order, and all collected
 * failure text is thrown as one business exception.
 */
package kd.mmc.sfc.opplugin.processreport.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.sfc.business.manuftech.WriteRepSubentryBOTPHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Event service plugin with no instance state, so each event is handled only from the arguments
 * passed along the call chain.
 */
public class MilestoneRptAuditAutoReportEventService implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(MilestoneRptAuditAutoReportEventService.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The flag comes from the cached manufacturing parameter debuglog of im_mdc_mftproorder,
        // with a default of "false"; only a case-insensitive "true" turns it on, and every info
        // and warn log below depends on it.
        boolean debugLog = "true".equalsIgnoreCase(ManuSysParameterUtil.getParamCacheVal("im_mdc_mftproorder", "debuglog", "false"));
        if (debugLog) {
            logger.info("[MilestoneAudit] 事件入口, eventId={}, eventType={}, operation={}, businessKeys={}, threadName={}",
                    evt.getEventId(), evt.getClass().getSimpleName(),
                    evt instanceof EntityEvent ? ((EntityEvent) evt).getOperation() : "unknown",
                    evt instanceof EntityEvent ? ((EntityEvent) evt).getBusinesskeys() : "N/A",
                    Thread.currentThread().getName());
        }
        // Events that are not entity events, and entity operations other than audit, do nothing
        // and still return the event id.
        if (evt instanceof EntityEvent) {
            EntityEvent e = (EntityEvent) evt;
            List<String> businessKeys = e.getBusinesskeys();
            String operation = e.getOperation();
            // 工序汇报单审核后再进行处理
            if ("audit".equals(operation)) {
                long start = System.currentTimeMillis();
                // NumberUtils.toLong turns an unparsable key into 0 instead of throwing, and the
                // set makes a bill listed twice load only once.
                Set<Long> billIds = businessKeys.stream().map(NumberUtils::toLong).collect(Collectors.toSet());
                QFilter[] idQf = {new QFilter("id", "in", billIds)};
                // Only these fields are loaded; handle reads the summary entry fields, including
                // oprentryid and completbaseqty, from this partial load.
                String selects = "id,billno,transactiontype,ischargeoff,sumentry.id,ismilestoneprocess,"
                        + "mfttechnics,processseq,oprno,oprentryid,completbaseqty";
                DynamicObject[] rptBills = BusinessDataServiceHelper.load("sfc_processreportbill", selects, idQf);
                String traceId;
                try {
                    // 以单据编号作为日志跟踪标识
                    traceId = Arrays.stream(rptBills).map(b -> b.getString("billno"))
                            .collect(Collectors.joining(","));
                } catch (Exception ex) { traceId = String.valueOf(billIds); }
                if (debugLog) {
                    logger.info("[MilestoneAudit={}] 里程碑事件触发, eventId={}, operation={}, businessKeys={}, threadName={}",
                            traceId, evt.getEventId(), operation, businessKeys, Thread.currentThread().getName());
                }
                // handle runs inline, so a KDBizException raised during push, save, submit or
                // audit leaves handleEvent without returning the event id.
                handle(rptBills, traceId, debugLog);
                if (debugLog) {
                    logger.info("[MilestoneAudit={}] 里程碑事件处理完成, 总耗时={}ms, eventId={}",
                            traceId, (System.currentTimeMillis() - start), evt.getEventId());
                }
            }
        }
        return evt.getEventId();
    }

    /**
     * Gathers milestone entries from the audited bills, then runs the plan lookup and the push
     * only when at least one milestone entry was found.
     */
    private void handle(DynamicObject[] rptBills, String traceId, boolean debugLog) {
        if (debugLog) {
            logger.info("[MilestoneAudit={}] 加载到工序汇报单数量={}", traceId, rptBills.length);
        }
        // Keys come from getKeyInfo: plan "P1", sequence "1", operation "20" give "P11#20".
        // Several report entries for the same milestone add to one list in load order, and
        // handleObjs later gives out quantity in that order.
        Map<String, List<ProcessReportData>> processInfoMap = new HashMap<>(16); // 里程碑工序key与工序汇报分录-完成基本单位数量的映射关系
        // Values are "sequence#operation" strings; the set keeps one copy when the same milestone
        // appears in several bills.
        Map<String, Set<String>> oprEntryMap = new HashMap<>(16); // 工艺路线编号与(里程碑)工序编号映射
        Set<Long> oprEntryIds = new HashSet<>(16); // 工序计划分录集合，用于查询前道工序计划分录信息

        // 遍历工序汇报, 收集所有的里程碑工序
        for (DynamicObject processReport : rptBills) {
            String billno = processReport.getString("billno");
            long billId = processReport.getLong("id");
            DynamicObject transactionType = processReport.getDynamicObject("transactiontype");
            // A bill with no transaction type counts as not enabled and is skipped.
            boolean isPrecedingProcess = null != transactionType && transactionType.getBoolean("isprecedingprocess");
            boolean isChargeoff = processReport.getBoolean("ischargeoff"); // 是否冲销
            if (debugLog) {
                logger.info("[MilestoneAudit={}] 处理工序汇报单: billno={}, id={}, 启用里程碑自动汇报={}, 是否冲销={}",
                        traceId, billno, billId, isPrecedingProcess, isChargeoff);
            }
            // 单据类型控制启用了里程碑自动汇报且非冲销状态下的工序汇报,才需要考虑里程碑自动汇报
            if (!isPrecedingProcess || isChargeoff) {
                continue;
            }
            DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                // 找出所有是里程碑的分录
                if (sumentry.getBoolean("ismilestoneprocess")) {
                    String mfttechnicsNo = sumentry.getString("mfttechnics");
                    String processseq = sumentry.getString("processseq");
                    String oprno = sumentry.getString("oprno");
                    String keyInfo = getKeyInfo(mfttechnicsNo, processseq, oprno);
                    // Keeps the source report header id, summary entry id and completed base
                    // quantity; the quantity caps how much of an intermediate operation is
                    // assigned to this report.
                    ProcessReportData md = new ProcessReportData(processReport.getLong("id"), sumentry.getLong("id"),
                            sumentry.getBigDecimal("completbaseqty"));

                    // 记录里程碑工序信息
                    if (oprEntryMap.containsKey(mfttechnicsNo)) {
                        oprEntryMap.get(mfttechnicsNo).add(processseq + "#" + oprno);
                    } else {
                        oprEntryMap.put(mfttechnicsNo, Sets.newHashSet(processseq + "#" + oprno));
                    }

                    if (processInfoMap.containsKey(keyInfo)) {
                        processInfoMap.get(keyInfo).add(md);
                    } else {
                        processInfoMap.put(keyInfo, Lists.newArrayList(md));
                    }
                    // oprentryid is read as a string and parsed, so a non-numeric value throws
                    // NumberFormatException here.
                    oprEntryIds.add(Long.parseLong(sumentry.getString("oprentryid")));
                }
            }
        }
        if (!oprEntryIds.isEmpty()) {
            if (debugLog) {
                logger.info("[MilestoneAudit={}] 收集到里程碑工序计划分录IDs={}, processInfoMap.size={}, oprEntryMap.size={}",
                        traceId, oprEntryIds, processInfoMap.size(), oprEntryMap.size());
            }
            // 查询工序计划中序号比自己小且没有被里程碑汇报的工序，通过业务单据和分录id的映射关系
            Map<String, String> manufetchInfoMap = new HashMap<>(16);
            // manufetchInfoMap is an output parameter, filled by queryMilestoneOpr with
            // intermediate-key to milestone-key pairs for handleObjs.
            Map<Long, Set<Long>> idEntryIdMap = queryMilestoneOpr(oprEntryIds, oprEntryMap, manufetchInfoMap);
            if (debugLog) {
                logger.info("[MilestoneAudit={}] 查询需要自动汇报的工序集合, idEntryIdMap.size={}, manufetchInfoMap.size={}",
                        traceId, idEntryIdMap.size(), manufetchInfoMap.size());
            }
            // No push is made when the backward walk found no intermediate operation, for example
            // when every milestone directly follows another milestone.
            if (idEntryIdMap.size() > 0) {
                for (Map.Entry<Long, Set<Long>> entry : idEntryIdMap.entrySet()) {
                    if (debugLog) {
                        logger.info("[MilestoneAudit={}] 工序计划表头id={}, 需要自动汇报的分录ids={}",
                                traceId, entry.getKey(), entry.getValue());
                    }
                }
                long pushStart = System.currentTimeMillis();
                milestoneOprAutoPush(idEntryIdMap, processInfoMap, manufetchInfoMap, traceId, debugLog);
                if (debugLog) {
                    logger.info("[MilestoneAudit={}] 里程碑工序汇报下推总耗时：{}ms", traceId, (System.currentTimeMillis() - pushStart));
                }
            } else if (debugLog) {
                logger.info("[MilestoneAudit={}] 未查询到需要自动汇报的中间工序, 跳过下推", traceId);
            }
        } else if (debugLog) {
            logger.info("[MilestoneAudit={}] 未收集到里程碑工序分录, 跳过处理", traceId);
        }
    }

    /**
     * Plan number and sequence are joined with no separator, and "#" only separates the operation
     * number; handle, queryMilestoneOpr and handleObjs must all build keys this same way for the
     * lookups to match.
     */
    private String getKeyInfo(String mfttechnicsNo, String processseq, String oprno) {
        return mfttechnicsNo + processseq + "#" + oprno;
    }

    // 查询工序计划= 中间工序
    private Map<Long, Set<Long>> queryMilestoneOpr(Set<Long> oprEntryIds, Map<String, Set<String>> oprEntryMap,
            Map<String, String> manufetchInfoMap) {
        // Maps each plan header id to the ids of its intermediate operation entries, and records
        // in manufetchInfoMap which milestone each intermediate operation belongs to.
        Map<Long, Set<Long>> idEntryIdMap = new HashMap<>(16);
        // The filter picks plans that hold at least one collected milestone entry; all operation
        // entries of those plans are loaded for the backward walk.
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech",
                "id,billno,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno,oprentryentity.ismilestoneprocess",
                new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for (DynamicObject manftech : manftechs) {
            String billno = manftech.getString("billno");
            // Plans are matched to milestones by billno, the same value that handle stored from
            // the report's mfttechnics field.
            if (!oprEntryMap.containsKey(billno)) {
                continue;
            }
            Set<String> entryInfos = oprEntryMap.get(billno);
            for (String entryInfo : entryInfos) {
                String rptOprparent = entryInfo.split("#")[0];
                // Operation numbers are compared as integers, so "9" sorts below "10"; a
                // non-numeric operation number throws NumberFormatException.
                int rptOprno = Integer.parseInt(entryInfo.split("#")[1]);
                DynamicObjectCollection oprEntryCols = manftech.getDynamicObjectCollection("oprentryentity");
                // Sorting in descending operation number turns the walk into a step backwards from
                // the milestone. Example: operations 10, 20 (milestone), 30, 40 (milestone) with
                // milestone 40 reported: 40 is not below 40, 30 is added, and 20 stops the walk,
                // so only 30 is pushed.
                Collections.sort(oprEntryCols, Comparator.comparing((DynamicObject o1) -> o1.getInt("oprno")).reversed());
                for (DynamicObject oprEntry : oprEntryCols) {
                    String oprparentStr = oprEntry.getString("oprparent");
                    String oprnoStr = oprEntry.getString("oprno");
                    int oprno = Integer.parseInt(oprnoStr);
                    // Only entries in the same sequence (oprparent) with a strictly lower number
                    // are considered; entries of other sequences are passed over without stopping
                    // the walk.
                    if (oprparentStr.equals(rptOprparent) && oprno < rptOprno) {
                        // 向前查询到上一个里程碑工序为止
                        if (oprEntry.getBoolean("ismilestoneprocess")) {
                            // Reaching an earlier milestone ends the walk, because operations
                            // before it belong to that milestone's own reports.
                            break;
                        }
                        if (idEntryIdMap.containsKey(manftech.getLong("id"))) {
                            idEntryIdMap.get(manftech.getLong("id")).add(oprEntry.getLong("id"));
                        } else {
                            idEntryIdMap.put(manftech.getLong("id"), Sets.newHashSet(oprEntry.getLong("id")));
                        }
                        // Links the intermediate operation's key to the milestone's key, using the
                        // original operation-number text so it matches the key built in handle.
                        manufetchInfoMap.put(getKeyInfo(billno, oprparentStr, oprnoStr),
                                getKeyInfo(billno, rptOprparent, entryInfo.split("#")[1]));
                    }
                }
            }
        }
        return idEntryIdMap;
    }
    // 下推工序汇报单
    private void milestoneOprAutoPush(Map<Long, Set<Long>> idEntryIdMap,
            Map<String, List<ProcessReportData>> processInfoMap, Map<String, String> manufetchInfoMap,
            String traceId, boolean debugLog) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_processreportbill");
        // The selected rows below are the intermediate plan entries, and the conversion rule set
        // next maps them to report bills.
        pushArgs.setHasRight(true);
        // 工序计划下推工序汇报单转换规则, 用于里程碑工序自动下推
        pushArgs.setRuleId("961510294473985024");
        // The conversion report makes per-bill failure messages available through getBillReports
        // after a successful push.
        pushArgs.setBuildConvReport(true);

        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        // One selected row per intermediate entry, so all entries of all plans are pushed in a
        // single call.
        for (Map.Entry<Long, Set<Long>> entry : idEntryIdMap.entrySet()) {
            for (Long entryId : entry.getValue()) {
                ListSelectedRow srcBill = new ListSelectedRow(entry.getKey());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(entryId);
                needPushRows.add(srcBill);
            }
        }

        pushArgs.setSelectedRows(needPushRows);

        if (debugLog) {
            logger.info("[MilestoneAudit={}] 里程碑工序自动下推开始, 下推行数={}, 源单实体={}, 目标单实体={}",
                    traceId, needPushRows.size(), "sfc_manftech", "sfc_processreportbill");
        }
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // Every failure below is appended here, and a non-empty message is thrown only after save,
        // submit and audit have all been tried.
        StringBuilder errMessage = new StringBuilder();
        // When the whole push fails, no target bills are built, saved or audited; only the message
        // is collected.
        if (!pushResult.isSuccess()) {
            if (debugLog) {
                logger.warn("[MilestoneAudit={}] 里程碑工序自动下推失败, message={}", traceId, pushResult.getMessage());
            }
            if (StringUtils.isNotBlank(pushResult.getMessage())) {
                errMessage.append(String.format(ResManager.loadKDString("里程碑工序汇报时，自动汇报单据关联生成失败：%s", "MilestoneRptAuditAutoReportEventService_0", "mmc-sfc-opplugin"),
                        pushResult.getMessage())).append("\n");
            }
        } else {
            // Bills or entries filtered out by the conversion add their bill number and reason;
            // the rest are still saved, but the collected text is still thrown at the end.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (StringUtils.isNotBlank(billReport.getFailMessage())) {
                    errMessage.append(billReport.getBillNo()).append(billReport.getFailMessage()).append("\n");
                }
            }
            if (errMessage.length() > 0) {
                errMessage.insert(0, ResManager.loadKDString("里程碑工序自动汇报成功，但存在不满足条件的分录已被过滤，原因：", "MilestoneRptAuditAutoReportEventService_12", "mmc-sfc-opplugin"));
            }
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
            // Target bills are loaded with references filled in, so handleObjs can read
            // transactiontype and the operation unit's precision.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            if (debugLog) {
                logger.info("[MilestoneAudit={}] 里程碑工序自动下推成功, 生成目标单数量={}", traceId, targetBillObjs.size());
            }
            // 下推后处理单据：拆行并运行返工返修公式
            if (!targetBillObjs.isEmpty()) {
                // handleObjs changes the list in place: split copies are added and bills with zero
                // completed quantity are removed before saving.
                handleObjs(targetBillObjs, processInfoMap, manufetchInfoMap);
                if (debugLog) {
                    logger.info("[MilestoneAudit={}] handleObjs处理后, 目标单数量={}", traceId, targetBillObjs.size());
                }
                // One option object is shared by save, submit and audit.
                OperateOption option = createOperateOption();
                // 目标单据保存
                long saveStart = System.currentTimeMillis();
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "sfc_processreportbill",
                        targetBillObjs.toArray(new DynamicObject[0]), option);
                if (debugLog) {
                    logger.info("[MilestoneAudit={}] 里程碑工序自动汇报保存耗时：{}ms, 成功数量={}, 失败数量={}",
                            traceId, (System.currentTimeMillis() - saveStart),
                            saveResult.getSuccessPkIds().size(), saveResult.getAllErrorOrValidateInfo().size());
                }
                if (!saveResult.isSuccess()) {
                    errMessage.append(String.format(ResManager.loadKDString("里程碑工序汇报时，自动汇报单据保存失败：%s", "MilestoneRptAuditAutoReportEventService_1", "mmc-sfc-opplugin"),
                            getErrDetail(saveResult)));
                }
                // Submit is given the whole object list, while audit below is given only the ids
                // that submit reported as successful.
                if (saveResult.getSuccessPkIds().size() > 0) {
                    if (debugLog) {
                        String targetBillNos = targetBillObjs.stream().map(b -> b.getString("billno")).collect(Collectors.joining(","));
                        logger.info("[MilestoneAudit={}] 里程碑工序自动汇报保存成功, 成功IDs={}, 生成的汇报单编号=[{}]",
                                traceId, saveResult.getSuccessPkIds(), targetBillNos);
                    }
                    // 删除已保存单据的sn关联记录
                    deleteSn(saveResult.getSuccessPkIds());
                    // 提交并审核
                    long submitStart = System.currentTimeMillis();
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "sfc_processreportbill",
                            targetBillObjs.toArray(new DynamicObject[0]), option);
                    if (debugLog) {
                        logger.info("[MilestoneAudit={}] 里程碑工序自动汇报提交耗时：{}ms, 成功数量={}, 失败数量={}",
                                traceId, (System.currentTimeMillis() - submitStart),
                                submitResult.getSuccessPkIds().size(), submitResult.getAllErrorOrValidateInfo().size());
                    }
                    if (!submitResult.isSuccess()) {
                        errMessage.append(String.format(
                                ResManager.loadKDString("里程碑工序汇报时，自动汇报单据提交失败：%s", "MilestoneRptAuditAutoReportEventService_2", "mmc-sfc-opplugin"),
                                getErrDetail(submitResult)));
                    }
                    if (submitResult.getSuccessPkIds().size() > 0) {
                        if (debugLog) {
                            logger.info("[MilestoneAudit={}] 里程碑工序自动汇报提交成功, 成功IDs={}", traceId, submitResult.getSuccessPkIds());
                        }
                        long auditStart = System.currentTimeMillis();
                        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "sfc_processreportbill",
                                submitResult.getSuccessPkIds().toArray(), option);
                        if (debugLog) {
                            logger.info("[MilestoneAudit={}] 里程碑工序自动汇报审核耗时：{}ms, 成功数量={}, 失败数量={}, 审核的IDs={}",
                                    traceId, (System.currentTimeMillis() - auditStart),
                                    auditResult.getSuccessPkIds().size(), auditResult.getAllErrorOrValidateInfo().size(),
                                    submitResult.getSuccessPkIds());
                        }
                        if (!auditResult.isSuccess()) {
                            errMessage.append(String.format(
                                    ResManager.loadKDString("里程碑工序汇报时，自动汇报单据审核失败：%s", "MilestoneRptAuditAutoReportEventService_3", "mmc-sfc-opplugin"),
                                    getErrDetail(auditResult)));
                        }
                    }
                }
            }
        }
        // A non-empty message aborts the event handling with all collected push, filter, save,
        // submit and audit failures.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            throw new KDBizException(errMessage.toString());
        }
    }

    /**
     * Deletes the rows for the given bill ids from t_sbs_billsqnrelation on the scm database
     * route; appendIn builds the IN list, and an empty list is skipped so no empty IN clause is
     * run.
     */
    private void deleteSn(List<Object> billIds) {
        if (!billIds.isEmpty()) {
            SqlBuilder deleteSql = new SqlBuilder();
            deleteSql.appendIn("delete from t_sbs_billsqnrelation where fbillid ", billIds);
            DB.execute(DBRoute.of("scm"), deleteSql);
        }
    }

    /**
     * Splits each pushed non-milestone entry across the milestone reports it feeds. Example: entry
     * base quantity 100, milestone reports of 60 and 50: the entry keeps 60, a cloned bill gets
     * 40, and the loop stops at 0. With milestone reports of 60 and 30, the bills get 60 and 30,
     * and the other 10 goes into no bill.
     */
    private void handleObjs(List<DynamicObject> targetBillObjs, Map<String, List<ProcessReportData>> processInfoMap,
            Map<String, String> manufetchInfoMap) {
        List<DynamicObject> copyDyms = new ArrayList<>(16);
        List<DynamicObject> deleteDyms = new ArrayList<>(16);
        for (DynamicObject processReport : targetBillObjs) {
            DynamicObject transactionType = processReport.getDynamicObject("transactiontype");
            // Same transaction-type check as in handle; bills without it are saved unchanged.
            if (null == transactionType || !transactionType.getBoolean("isprecedingprocess")) {
                continue;
            }
            DynamicObjectCollection sumentrys = processReport.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                // 如果是里程碑则不处理
                if (sumentry.getBoolean("ismilestoneprocess")) {
                    continue;
                }
                String mfttechnicsNo = sumentry.getString("mfttechnics");
                String processseq = sumentry.getString("processseq");
                String oprno = sumentry.getString("oprno");
                String keyInfo = getKeyInfo(mfttechnicsNo, processseq, oprno);
                // The intermediate key maps to its milestone key through manufetchInfoMap, and
                // that key maps to the milestone report lines collected in handle.
                List<ProcessReportData> processReportDataList = processInfoMap.get(manufetchInfoMap.get(keyInfo));
                // The original quantities are copied as strings before setSumentry overwrites
                // them, so every split part uses the same original ratio between completed and
                // completed base quantity.
                String completbaseqtyStr = sumentry.getBigDecimal("completbaseqty").toString();
                String completqtyStr = sumentry.getBigDecimal("completqty").toString();
                // 按里程碑工序汇报记录拆分
                BigDecimal allQty = new BigDecimal(completbaseqtyStr); // 剩余的数量
                // A zero base quantity also keeps the division in setSumentry from running with a
                // zero divisor.
                if (allQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 完成基本数量为0时不需要新增,从查询到的单据中删除
                    deleteDyms.add(processReport);
                    // 一组和多组单据均不需要进行后续处理
                    break;
                }
                for (int i = 0; i < processReportDataList.size(); i++) {
                    ProcessReportData processReportData = processReportDataList.get(i);
                    // Each part takes the smaller of the remaining quantity and the milestone
                    // report's base quantity.
                    BigDecimal actualQty = allQty.compareTo(processReportData.getBaseqty()) >= 0 ? processReportData.getBaseqty()
                            : allQty;
                    if (i == 0) {
                        // The first part reuses the pushed entry itself, so the original bill
                        // carries the first milestone's share.
                        setSumentry(sumentry, processReportData, actualQty, completbaseqtyStr, completqtyStr);
                    } else {
                        // 先复制单据，再复制分录
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(processReport, true, true);
                        DynamicObjectCollection cloneSumentrys = clone.getDynamicObjectCollection("sumentry");
                        cloneSumentrys.clear();
                        DynamicObject cloneEntry = (DynamicObject) OrmUtils.clone(sumentry, true, true);
                        cloneSumentrys.add(cloneEntry);
                        setSumentry(cloneEntry, processReportData, actualQty, completbaseqtyStr, completqtyStr);
                        // 将单据添加到复制单据中
                        copyDyms.add(clone);
                    }
                    allQty = allQty.subtract(actualQty); // 减掉已拆分的基本单位数量
                    if (allQty.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
        }
        if (!copyDyms.isEmpty()) {
            // Added and removed bills are applied only after the loop, because the list is being
            // iterated above.
            targetBillObjs.addAll(copyDyms);
        }
        if (!deleteDyms.isEmpty()) {
            targetBillObjs.removeAll(deleteDyms);
        }
        // 拆分完成后,运行返工返修的公式
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection sumEntrys = targetBillObj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                DynamicObjectCollection repSubentrys = entry.getDynamicObjectCollection("repsubentryentity");
                for (DynamicObject repSubentry : repSubentrys) {
                    try {
                        // If the formula throws, repactualqty keeps the value it had.
                        repSubentry.set("repactualqty", WriteRepSubentryBOTPHelper.runFormula(repSubentry));
                    } catch (Exception ignored) {
                    }
                }

            }
        }
    }

    /**
     * Writes one split share into a summary entry. Example: original completed base quantity 100
     * and completed quantity 200, share 60: the base and qualified base quantities become 60, and
     * the completed and qualified quantities become 60*200/100 = 120, rounded to the unit's
     * precision.
     */
    private void setSumentry(DynamicObject sumentry, ProcessReportData collInfo, BigDecimal baseQtyInfo,
            String completbaseqtyStr, String completqtyStr) {
        // 合格基本单位数 = 实际汇报的基本单位数量
        sumentry.set("qualifybaseqty", baseQtyInfo);
        sumentry.set("completbaseqty", baseQtyInfo);
        // 合格数 = 实际汇报的基本单位数量*(完成数量/完成基本单位数量) 注意小数位精度控制
        DynamicObject oprunit = sumentry.getDynamicObject("oprunit");
        int precision = oprunit.getInt("precision");
        // The rounding mode comes from the operation unit and is passed as the int rounding mode
        // of BigDecimal.divide.
        int roundType = MPDMMftGenStocksUtils.getRoundType(oprunit);
        BigDecimal desQtyConv = (baseQtyInfo.multiply(new BigDecimal(completqtyStr)))
                .divide(new BigDecimal(completbaseqtyStr), precision, roundType);
        sumentry.set("qualifyqty", desQtyConv);
        sumentry.set("completqty", desQtyConv);
        // Links the split entry to the milestone report header and summary entry it was split for.
        sumentry.set("autosrcbilltype", "sfc_processreportbill");
        sumentry.set("processid", collInfo.getProcessId());
        sumentry.set("processentryid", collInfo.getProcessEntryId());
    }

    /**
     * Joins the operation's main message and every error or validation message, one per line, for
     * the thrown exception text.
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage()).append('\n');
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage()).append('\n');
        }
        return errDetail.toString();
    }

    /**
     * Builds one option set for the save, submit and audit calls: warnings and interaction are
     * ignored, strict validation is turned off, and ishasright and ignoreValidation are set to
     * true.
     */
    private OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        return operateOption;
    }
}
