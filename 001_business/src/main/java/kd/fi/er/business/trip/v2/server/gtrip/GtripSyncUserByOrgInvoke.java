/*
 * Runs the inherited user sync for one department and then records that department's people-sync
 * timestamp. It scans the log entries left in tripSyncLogParamList and stores the earliest sync
 * time through TripCommonUtil.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class GtripSyncUserByOrgInvoke extends GtripSyncUserInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncUserByOrgInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        List<JSONObject> results = (List<JSONObject>) super.execute(params);
        Date syncTime = null;
        // Any entry with status "B" returns the results before anything is updated, so one failure
        // leaves the stored timestamp unchanged.
        for(TripSyncLogParam syncLogParam : tripSyncLogParamList){
            if("B".equals(syncLogParam.getStatus())){
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                return results;
            }
            // Entries with no sync time are skipped. For example, times 10:05 and 10:01 store
            // 10:01, and if no entry has a time nothing is stored.
            Date logSyncTime = syncLogParam.getSynctime();
            if(null==logSyncTime){
                continue;
            }
            // keep the earliest sync time
            if(null==syncTime || logSyncTime.before(syncTime)){
                syncTime = logSyncTime;
            }
        }
        if(syncTime!=null){
            // The department id is read from params under the literal key "entryentity.dpt.id" and
            // must be a Long.
            Long orgId =(Long)params.get("entryentity.dpt.id");
            TripCommonUtil.updateLastsyncPeopleTampByOrg(Supplier.GAODE.getValue(),orgId,syncTime);
        }
        return results;
    }

    @Override
    public Object fieldmapping(Object datas) {

        return  super.fieldmapping(datas);
    }
}
