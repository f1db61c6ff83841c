/*
 * Finds the trip entry row of a travel request whose start and end days cover an order's departure
 * day, comparing whole days only. Rows are scanned in entry order, and the first covering row's
 * primary key is returned.
 */
package kd.fi.er.business.trip.util.order;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 订单对应的出差申请行程
 */
public class TripGetOrderTripIdUtil {

    /**
     * 订单出发日期落在行程起止日期内（按天）的第一条行程的id，没有时返回null
     */
    public static Object getOrderTripId(String orderEntityName, DynamicObject order, DynamicObjectCollection tripentry) {
        // A null entry collection, or an order without a startdate property or value, yields null
        // instead of an exception.
        if (null == tripentry || !order.containsProperty("startdate") || null == order.getDate("startdate")) {
            return null;
        }
        // Truncating both sides to the day makes times irrelevant: an order leaving at 18:00 on a
        // trip's last day still matches, because the end date is truncated to 00:00 of that same
        // day.
        Date day = DateUtils.truncate(order.getDate("startdate"), Calendar.DATE);
        for (DynamicObject trip : tripentry) {
            Date start = trip.getDate("startdate");
            Date end = trip.getDate("enddate");
            // Both bounds are inclusive. Rows missing either date are skipped rather than treated
            // as open-ended.
            if (null != start && null != end && !day.before(DateUtils.truncate(start, Calendar.DATE))
                    && !day.after(DateUtils.truncate(end, Calendar.DATE))) {
                return trip.getPkValue();
            }
        }
        return null;
    }
}
