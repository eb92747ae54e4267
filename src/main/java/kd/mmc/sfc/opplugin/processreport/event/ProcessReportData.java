package kd.mmc.sfc.opplugin.processreport.event;

import java.math.BigDecimal;

/**
 * One milestone report line: the report header id, its summary entry id and the completed base
 * quantity that caps the share of each intermediate operation split for it.
 */
public class ProcessReportData {
    private final long processId;
    private final long processEntryId;
    private final BigDecimal baseqty;

    public ProcessReportData(long processId, long processEntryId, BigDecimal baseqty) {
        this.processId = processId;
        this.processEntryId = processEntryId;
        this.baseqty = baseqty;
    }

    public long getProcessId() {
        return processId;
    }

    public long getProcessEntryId() {
        return processEntryId;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }
}
