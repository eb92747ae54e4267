// Stand-in of the host platform API: the rounding of a unit, from its roundtype field.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class MPDMMftGenStocksUtils {
    // RoundingMode's order is that of BigDecimal's int rounding modes (UP 0, DOWN 1, ... HALF_UP 4).
    public static int getRoundType(DynamicObject unit) {
        String roundType = unit.getString("roundtype");
        return (roundType == null || roundType.isBlank() ? RoundingMode.HALF_UP : RoundingMode.valueOf(roundType)).ordinal();
    }
}
