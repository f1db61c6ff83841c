/*
 * Reads business-trip provider rows from er_biz_info by number, and the users granted to providers
 * from er_trip_usergrant. Both are plain queries with no caching.
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商旅人员授权
 */
public class TripUserGrantUtils {

    public static final String USER_GRANT_ENTITY = "er_trip_usergrant";

    /**
     * 服务商（er_biz_info）
     */
    public static DynamicObjectCollection getServers(String serverNumber) {
        // Only an exact number match is returned, as id and number. The collection is empty when
        // no provider has that number.
        return QueryServiceHelper.query("er_biz_info", "id,number",
                new QFilter[]{new QFilter("number", "=", serverNumber)});
    }

    /**
     * 已授权给这些服务商的人员（grantuser）
     */
    public static DynamicObjectCollection queryUserGrantInfosByServer(List<String> serverNumbers) {
        // Matches the grant's provider number against the whole list with "in". The rows are
        // returned as the query gives them, without removing repeated users.
        return QueryServiceHelper.query(USER_GRANT_ENTITY, "grantuser",
                new QFilter[]{new QFilter("server.number", "in", serverNumbers)});
    }
}
