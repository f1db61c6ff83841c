/*
 * Supplies the zero amount used for orders that have no price yet.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

/**
 * 订单数据转换
 */
public class ConvertUtil {

    /**
     * 订单未计价时的初始金额
     */
    public static BigDecimal getOrderAmountInit() {
        return BigDecimal.ZERO;
    }
}
