/*
 * Tests form ids against fixed bill entity names. Also maps a form id to its EntityTypeEnum
 * constant by scanning each constant's list of entity ids.
 */
package kd.fi.er.business.utils;

import kd.fi.er.common.EntityTypeEnum;

public class ErEntityTypeUtils {

    /**
     * "er_tripreqbill".equals(...) puts the literal first, so a null entityName gives false
     * instead of throwing.
     */
    public static boolean isTripReqBill(String entityName) {
        return "er_tripreqbill".equals(entityName);
    }

    public static boolean isDailyVehicleBill(String entityName) {
        return "er_dailyvehiclebill".equals(entityName);
    }

    public static boolean isDailyApplyBill(String entityName) {
        return "er_dailyapplybill".equals(entityName);
    }

    /**
     * The bill type whose form ids include the given one, or null.
     */
    public static EntityTypeEnum getEntityType(String entityId) {
        // Constants are scanned in declaration order, so an id listed under two constants resolves
        // to the earlier one. A null entityId matches nothing.
        for (EntityTypeEnum entityType : EntityTypeEnum.values()) {
            for (String id : entityType.getEntityIds()) {
                if (id.equals(entityId)) {
                    return entityType;
                }
            }
        }
        return null;
    }
}
