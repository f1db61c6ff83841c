/*
 * Pushes a travel requisition and keeps er_tripsync_datamapping in step with the outcome. After
 * the inherited push, the first result with result=true marks success and supplies the external
 * id. Status "1" with a non-zero external id saves an internal-to-external mapping. Status "0"
 * after a success deletes the mapping rows for the internal id.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

/**
 *同步商旅数据插件
 * 清理er_tripsync_datamapping数据
 */
public class GtripSyncReqInvoke extends GtripCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncReqInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        List<JSONObject> results = (List<JSONObject>) super.execute(params);
        Long outDataId = 0L;
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        Boolean syncSuccess = false;
        // Only the first result with result=true is used, and the loop breaks after it whether or
        // not its data parses. Non-numeric data still counts as success but leaves outDataId at 0,
        // so no mapping is saved.
        for (JSONObject resultData : results) {
            if(!resultData.getBoolean("result")){
                continue;
            }
            try {
                syncSuccess=true;
                outDataId = Long.parseLong(resultData.getString("data"));
            } catch (Exception e) {
                logger.error("GtripSyncReqInvoke outDataId转换报错");
            }
            break;
        }
        // id defaults to "0" and status defaults to "1". The casts require both to be strings when
        // present, and a non-numeric id throws NumberFormatException.
        long innerdataid = Long.parseLong((String)params.getOrDefault("id","0"));
        String status = (String)params.getOrDefault("status","1");
        // For example, status "1", id "88" and first successful data "12345" save the mapping 88
        // to 12345 under the fieldmap's function number, with billno as the number.
        if("1".equals(status) && outDataId!=0L){
            DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");
            String function = fieldmap.getDynamicObject("function").getString("number");
            TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(function,Supplier.GAODE.name());
            tripSyncDataMappingObj.setNumber((String)params.getOrDefault("billno",""));
            tripSyncDataMappingObj.setInnerdataid(innerdataid);
            tripSyncDataMappingObj.setOutdataid(outDataId);
            dataMappingList.add(tripSyncDataMappingObj);
            //批量保存映射数据-更新关联关系表
            TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
        }
        //单据删除成功删除映射表数据
        else if("0".equals(status) && syncSuccess){
            // Deletes every mapping row with this internal id, whatever its function or supplier.
            DeleteServiceHelper.delete("er_tripsync_datamapping", new QFilter[]{new QFilter("innerdataid", "=", innerdataid)});
        }
        return results;
    }
}
