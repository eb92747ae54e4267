package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 返工返修子分录的公式
 */
public class WriteRepSubentryBOTPHelper {
    /**
     * The actual rework quantity of a row: its repqty, capped at the completqty of the summary
     * entry that holds it, so a split part never carries more rework than it completed.
     */
    public static BigDecimal runFormula(DynamicObject repSubentry) {
        return repSubentry.getBigDecimal("repqty").min(repSubentry.getParent().getBigDecimal("completqty"));
    }
}
