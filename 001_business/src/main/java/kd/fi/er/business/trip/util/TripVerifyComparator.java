/*
 * Orders two DynamicObjects by walking the configured property pairs in turn and returning the
 * first non-zero comparison, so 0 means every pair matched. Each value first goes through value(),
 * so base data compares by primary key and numbers compare numerically. Any other values compare
 * as text, and null sorts before non-null.
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按属性比对两个单据（如结算与订单），全部相等时返回0
 */
public class TripVerifyComparator implements Comparator<DynamicObject> {

    /**
     * 每组为 {左侧属性, 右侧属性}，只有一个时两侧同名
     */
    private final String[][] props;

    public TripVerifyComparator(String[][] props) {
        this.props = props;
    }

    @Override
    public int compare(DynamicObject left, DynamicObject right) {
        for (String[] prop : props) {
            Object l = value(left.get(prop[0]));
            // For a one-element pair prop.length - 1 is 0, so both sides read the same name:
            // {"amount"} reads amount twice, while {"amount", "settleamount"} reads settleamount
            // on the right.
            Object r = value(right.get(prop[prop.length - 1]));
            int c;
            if (l instanceof BigDecimal && r instanceof BigDecimal) {
                c = ((BigDecimal) l).compareTo((BigDecimal) r);
            } else {
                // Boolean.compare(false, true) is negative, so a null sorts first and two nulls
                // count as equal. Text order means "10" sorts before "9" for non-numeric values.
                c = null == l || null == r ? Boolean.compare(null != l, null != r) : l.toString().compareTo(r.toString());
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * 基础资料取主键，数值统一为BigDecimal
     */
    private static Object value(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            // Going through toString turns an Integer 1 and a Double 1.0 into BigDecimals whose
            // compareTo gives 0, since compareTo ignores scale.
            return new BigDecimal(v.toString());
        }
        return v;
    }
}
