/*
 * Runs a one-shot regulation query: querycriteria hands back the configured field mapping on its
 * first call and null after that.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GtripGetRegulationInvoke extends GtripCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object querycriteria() {
        // The pageIndex entry in concurrentHashMap is the run flag, so every call after the first
        // clears the log message and returns null, meaning no further page.
        if(null!=concurrentHashMap.get("pageIndex")){
            tripSyncLogParam.setMessage("");
            return null;
        }else {
            concurrentHashMap.put("pageIndex",1);
            return new DynamicObject[]{(DynamicObject)params.get("fieldmap")};
        }
    }
}
