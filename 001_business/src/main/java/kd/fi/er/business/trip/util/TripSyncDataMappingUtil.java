/*
 * Stores and reads rows of er_tripsync_datamapping, each linking an internal id (innerdataid) or a
 * bill number to an external id (outdataid) under a server and a datatype. The two save methods
 * turn TripSyncDataMappingModel entries into DynamicObjects. They look up existing rows for the
 * first entry's server and datatype, set the row id on entries that match, and then send new ones
 * to SaveServiceHelper.save and matches to SaveServiceHelper.update. The read helpers all go
 * through getDataMappingMapByFilter, which returns only rows with a non-zero outdataid.
 * getBudgetCenterId picks an org id from a vehicle bill or a trip request according to the
 * budget_center_id setting and translates it through a map the caller passes in.
 */
package kd.fi.er.business.trip.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

/**
 * @类名： TripSyncDataMappingUtil
 */
public class TripSyncDataMappingUtil {
    private static Log logger = LogFactory.getLog(TripSyncDataMappingUtil.class);
    public static final String ORG = "bos_org";
    /**
     * User entity name; TripSyncConfigUtil also uses it to resolve message receivers.
     */
    public static final String USER = "bos_user";
    public static final String TRIPREQ = "er_tripreq";
    public static final String DAILYVEHICLE = "er_dailyvehicle";


    /**
     * Assumes all entries share the first entry's server and datatype, because every lookup map
     * below is built from that first entry only. The first entry also decides whether entries are
     * matched by number or by inner id.
     */
    public static void saveTripSyncDataMapping(List<TripSyncDataMappingModel> dataMappingList) {
        if (dataMappingList == null || dataMappingList.size()<1)
            return;

        // 库里当前的映射关系
        // 1、使用内部单据ID关联方式
        // 2、使用单据编码关联方式
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");
        TripSyncDataMappingModel model = dataMappingList.get(0);
        Map<Object, Object> mappingData = Maps.newHashMapWithExpectedSize(16);
        // If the first entry has both an inner id and a number, the number map assigned next
        // replaces this one. If it has neither, the map stays empty and every entry gets a
        // createtime.
        if (model.getInnerdataid() != null) {
            mappingData = getIdDataMappingMap(model.getServer(), model.getDatatype());
        }
        if (model.getNumber() != null) {
            mappingData = getNumDataMappingMap(model.getServer(), model.getDatatype());
        }
        // Maps the key (number when the first model has one, else inner id) to row id, so a model
        // whose key is already stored gets that row's id and is written as an update.
        Map<Object, Object> idMappingData = model.getNumber() != null ? getDataMappingMapByFilter(new QFilter("server","=",model.getServer()).and("datatype","=",model.getDatatype()),"number","id") : getMappingDataId(model.getServer(), model.getDatatype());
        List<DynamicObject> dynamicObjects = new LinkedList<>();
        Map<Object, Object> finalMappingData = mappingData;
        dataMappingList.stream().forEach(dataMapping->{
            DynamicObject dataMappingInfo = new DynamicObject(billType);
            dataMappingInfo.set("server",dataMapping.getServer());
            dataMappingInfo.set("datatype",dataMapping.getDatatype());
            // Same key choice as idMappingData, so createtime and id are decided against the same
            // kind of key.
            Object key = model.getNumber() != null ? dataMapping.getNumber() : dataMapping.getInnerdataid();
            //创建时间
            if (!finalMappingData.containsKey(key)) {
                // createtime is set only for keys with no stored mapping, so objects for existing
                // rows carry no createtime.
                dataMappingInfo.set("createtime",dataMapping.getCreatetime());
            }
            // modifytime is always the current time, not the entry's own value.
            dataMappingInfo.set("modifytime",new Date());
            if (dataMapping.getNumber() != null) {
                dataMappingInfo.set("number",dataMapping.getNumber());
            }
            if (dataMapping.getInnerdataid() != null) {
                dataMappingInfo.set("innerdataid",dataMapping.getInnerdataid());
            }
            if (dataMapping.getOutdataid() != null) {
                dataMappingInfo.set("outdataid", dataMapping.getOutdataid());
            }
            if (idMappingData.containsKey(key))
                dataMappingInfo.set("id",idMappingData.get(key));
            dynamicObjects.add(dataMappingInfo);
        });
        if (dynamicObjects.size()<=0)
            return;

        List<DynamicObject> updateDynamicObjects = new LinkedList<>();
        List<DynamicObject> newAddDynamicObjects = new LinkedList<>();
        logger.info("Line 57 待新增数据"+dynamicObjects);
        dynamicObjects.forEach(dynamicObject -> {
            // The stored map is keyed by number when the first model has one, else by inner id, so
            // only that key decides. A mapping without a non-zero inner id or non-empty number for
            // it goes into neither list and is not saved.
            if (model.getNumber() == null && dynamicObject.get("innerdataid") != null && dynamicObject.getLong("innerdataid") != 0 && finalMappingData.containsKey(dynamicObject.get("innerdataid"))) {
                updateDynamicObjects.add(dynamicObject);
            }
            if (dynamicObject.get("number") != null && StringUtils.isNotEmpty(dynamicObject.getString("number")) && finalMappingData.containsKey(dynamicObject.get("number"))) {
                updateDynamicObjects.add(dynamicObject);
            }
            if (model.getNumber() == null && dynamicObject.get("innerdataid") != null && dynamicObject.getLong("innerdataid") != 0 && !finalMappingData.containsKey(dynamicObject.get("innerdataid"))) {
                newAddDynamicObjects.add(dynamicObject);
            }
            if (dynamicObject.get("number") != null && StringUtils.isNotEmpty(dynamicObject.getString("number")) && !finalMappingData.containsKey(dynamicObject.get("number"))) {
                newAddDynamicObjects.add(dynamicObject);
            }
        });
        // Inserts run before updates, and both calls run even when one of the arrays is empty.
        SaveServiceHelper.save(newAddDynamicObjects.toArray(new DynamicObject[newAddDynamicObjects.size()]));
        SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
    }

    /**
     * 根据innerDataId 保存数据映射关系
     * @param dataMappingList 数据映射列表
     */
    public static void saveTripSyncDataMappingByInnerId(List<TripSyncDataMappingModel> dataMappingList){
        // Matches only by inner id, within the first entry's server and datatype. Example: entries
        // with inner ids 5 and 9, where a row with id 100 already exists for 9. Entry 5 is
        // inserted with createtime and modifytime both set to its createtime. Entry 9 gets id 100
        // and the current modifytime and is updated.
        if (dataMappingList == null || dataMappingList.size()<1)
            return;
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");

        Set<Long> idSet = new HashSet<>();
        dataMappingList.stream().forEach(v-> idSet.add(v.getInnerdataid()));
        QFilter filter = new QFilter("innerdataid","in",idSet);
        filter.and(new QFilter("datatype","=",dataMappingList.get(0).getDatatype()));
        filter.and(new QFilter("server","=",dataMappingList.get(0).getServer()));
        // Reads rows through QueryServiceHelper with no outdataid condition, so unlike
        // getDataMappingMapByFilter, rows whose outdataid is 0 also count as existing here.
        DynamicObjectCollection existDataMapping = QueryServiceHelper.query("er_tripsync_datamapping","id,innerdataid",new QFilter[]{filter});
        Map<Long,Long> existDataIdMap = new HashMap<>();
        existDataMapping.stream().forEach(v->{
            // If several rows share one inner id, the last one read decides the id used for the
            // update.
            existDataIdMap.put(v.getLong("innerdataid"),v.getLong("id"));
        });

        ArrayList<DynamicObject> newAddDynamicObjects = new ArrayList<>();
        ArrayList<DynamicObject>  updateDynamicObjects = new ArrayList<>();
        for (TripSyncDataMappingModel dataMapping : dataMappingList){
            Long innerDataId = dataMapping.getInnerdataid();
            DynamicObject newData = new DynamicObject(billType);
            newData.set("server",dataMapping.getServer());
            newData.set("datatype",dataMapping.getDatatype());
            newData.set("innerdataid",innerDataId);
            if (dataMapping.getNumber() != null) {
                newData.set("number",dataMapping.getNumber());
            }
            if (dataMapping.getOutdataid() != null) {
                newData.set("outdataid",dataMapping.getOutdataid());
            }
            if (!existDataIdMap.containsKey(innerDataId)){
                //不存在的话添加
                newData.set("createtime",dataMapping.getCreatetime());
                newData.set("modifytime",dataMapping.getCreatetime());
                newAddDynamicObjects.add(newData);
            }else{
                newData.set("id",existDataIdMap.get(innerDataId));
                newData.set("modifytime",new Date());
                updateDynamicObjects.add(newData);
            }
        }
        // New rows are saved through the overload that takes the entity type with a plain Object
        // array.
        SaveServiceHelper.save(billType,newAddDynamicObjects.toArray());
        SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
    }

    /**
     * Maps number to outdataid for one server and datatype. The cast holds because both branches
     * of getDataMappingMapByFilter build a HashMap.
     */
    @Deprecated
    public static HashMap<Object,Object> getNumDataMappingMap(String server,String dataType) {
        QFilter uFilter  = new QFilter("server","=",server);
        uFilter.and(new QFilter("datatype","=",dataType));
        return (HashMap<Object,Object>)getDataMappingMapByFilter(uFilter,"number","outdataid");
    }

    /**
     * Maps innerdataid to outdataid for one server and datatype, using the same filter and cast as
     * getNumDataMappingMap.
     */
    @Deprecated
    public static  HashMap<Object,Object> getIdDataMappingMap(String server,String dataType) {
        QFilter uFilter  = new QFilter("server","=",server);
        uFilter.and(new QFilter("datatype","=",dataType));
        return (HashMap<Object,Object>)getDataMappingMapByFilter(uFilter,"innerdataid","outdataid");
    }

    /**
     *
     * @param uFilter 查询条件
     * @param keyProp key属性名
     * @param valueProp value属性名
     * @return Map<Object, Object>
     */
    public static Map<Object,Object> getDataMappingMapByFilter(QFilter uFilter,String keyProp,String valueProp) {
        // Adds outdataid != 0 to the caller's filter. For example, a row with number "A1" and
        // outdataid 0 is absent from the result, so saveTripSyncDataMapping treats "A1" as new.
        uFilter = uFilter.and(new QFilter("outdataid","!=",0L));
        Map<Object,DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping","id,datatype,number,innerdataid,outdataid", new QFilter[]{uFilter});
        if (objectDynamicObjectMap == null || objectDynamicObjectMap.size() <1)
            return new HashMap<Object,Object>();
        Map<Object,Object> dataMappingMap = new HashMap<>(2);
        // Rows are read from the cache keyed by primary key. When two rows share a keyProp value,
        // whichever the values iteration reaches last wins.
        objectDynamicObjectMap.values().stream().forEach(mapping -> dataMappingMap.put(mapping.get(keyProp),mapping.get(valueProp)));
        return dataMappingMap;
    }


    /**
     * Maps innerdataid to the row's primary key; saveTripSyncDataMapping uses it to turn entries
     * into updates when no number is present.
     */
    public static HashMap<Object,Object> getMappingDataId(String server,String dataType) {
        QFilter uFilter  = new QFilter("server","=",server);
        uFilter.and(new QFilter("datatype","=",dataType));
        return (HashMap<Object,Object>)getDataMappingMapByFilter(uFilter,"innerdataid","id");
    }
    /**
     * 通过系统参数id 获取预算中心的值
     * @param billModel 用车单据
     * @param reqbill 申请单
     * @param dataOrgMappingMap 组织映射关系
     * @return 预算中心的值
     */
    public static Object getBudgetCenterId(DailyVehicleBillModel billModel, TripReqbillModel reqbill, Map<Object, Object> dataOrgMappingMap) {
        // Setting values: 0 is department, 1 is company, 2 is cost department and 3 is cost
        // company. A missing or non-digit setting, including "-1", gives the default 1. A number
        // outside 0–3, such as "4", matches no case and returns null.
        int paramValue = TripSyncConfigUtil.getIntValue(TripSyncConfigUtil.BUDGET_CENTER_ID,1);
        Object returnValue =  null;
        switch(paramValue){
            case 0:
                // 部门
                Long dept = null;
                // The vehicle bill takes precedence over the request bill. When both are null, or
                // the chosen bill has no dept id, the method returns null before touching the map.
                if (billModel != null){
                    dept = billModel.getDeptId();
                }else if (reqbill != null){
                    dept = reqbill.getDeptId();
                }
                 logger.info("getBudgetCenterId current dept {}",dept);
                if(dept == null)
                    return null;
                // Returns null when the map has no entry for the id. The lookup uses Long
                // equality, so a map keyed by Integer or String never matches.
                returnValue = dataOrgMappingMap.get(dept);
                break;
            case 1:
                // 公司
                Long companyId = null;
                if (billModel != null){
                    companyId = billModel.getCompanyId();
                }else if (reqbill != null){
                    companyId = reqbill.getCompanyId();
                }
                logger.info("getBudgetCenterId current companyid {}",companyId);
                if(companyId == null)
                    return null;
                // Same lookup as the department case, applied to the company id.
                returnValue = dataOrgMappingMap.get(companyId);
                break;
            case 2:
                // 费用承担部门
                Long costDeptId = null;
                if (billModel != null){
                    costDeptId = billModel.getCostdeptId();
                }else if (reqbill != null){
                    costDeptId = reqbill.getCostdeptId();
                }
                logger.info("getBudgetCenterId current costDeptId {}",costDeptId);
                if(costDeptId == null)
                    return null;
                // Same lookup, applied to the cost-bearing department id.
                returnValue = dataOrgMappingMap.get(costDeptId);
                break;
            case 3:
                // 费用承担公司
                Long costCompanyId = null;
                if (billModel != null){
                    costCompanyId = billModel.getCostCompanyId();
                }else if (reqbill != null){
                    costCompanyId = reqbill.getCostCompanyId();
                }
                logger.info("getBudgetCenterId current costCompanyId {}",costCompanyId);
                if(costCompanyId == null)
                    return null;
                // Same lookup, applied to the cost-bearing company id.
                returnValue = dataOrgMappingMap.get(costCompanyId);
                break;
        }
        return returnValue;
    }
}
