/*
 * Limits user pushes to users who hold a grant for the supplier's servers. fieldmapping drops the
 * users in the current page who have no grant record and passes the rest to the inherited mapping.
 * When a page keeps no user, it asks querycriteria for the next page and recurses.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;

/**
 * 人员同步
 */
public class GtripSyncUserInvoke extends GtripCommonInvoke{

    @Override
    public Object fieldmapping(Object datas) {
        final String serverName = Supplier.GAODE.name();
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverName);
        // No filtering is applied when the supplier has no configured servers or the data is null.
        if(CollectionUtils.isEmpty(servers)||datas==null){
            return super.fieldmapping(datas);
        }
        if(datas instanceof DynamicObject[]){
            DynamicObject[] dynamicObjects = (DynamicObject[])datas;
            DynamicObjectCollection alreadyGrantUsers = TripUserGrantUtils.queryUserGrantInfosByServer(Collections.singletonList(serverName));
            // Granted ids come from each grant record's grantuser reference, and page users are
            // matched by their own id.
            Set<Long> userIdSet = alreadyGrantUsers.stream().map(dynamicObject ->
                    ErCommonUtils.getPk(dynamicObject.get("grantuser"))
            ).collect(Collectors.toSet());
            // The users to drop are removed from a copy of the page, so the remaining users keep
            // their page order.
            List<DynamicObject> needRemoveData = Arrays.stream(dynamicObjects).filter(user -> !userIdSet.contains(user.getLong("id"))).collect(Collectors.toList());
            List<DynamicObject> totalData = Arrays.stream(dynamicObjects).collect(Collectors.toList());
            totalData.removeAll(needRemoveData);
            DynamicObject[] returnData = new DynamicObject[totalData.size()];
            if(CollectionUtils.isNotEmpty(totalData)){
                int size = totalData.size();
                for(int i=0;i<size;i++){
                    returnData[i] = totalData.get(i);
                }
            }
            // A page with no granted user goes on to the next page; null only when no page is left.
            if(returnData.length == 0){
                // Each empty page adds one querycriteria call and one recursion level, so a long
                // run of empty pages deepens the stack.
                Object nextPage = querycriteria();
                return null == nextPage ? null : fieldmapping(nextPage);
            }
            return super.fieldmapping(returnData);
        }else{
            // Input that is not a DynamicObject array is passed on unfiltered.
            return super.fieldmapping(datas);
        }
    }
}
