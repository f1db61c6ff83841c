/*
 * Handles exception records for the travel integration. `buildErrorMap` collects failures as maps
 * in a caller-owned list. `saveExceptionInfo` then writes each map as an `er_exceptioninfo` record
 * in a single save. `deleteLastExceptionInfo` removes a form's records created up to the moment of
 * the call.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 一号通,商旅和第三方集成,异常信息处理
 */
public class TTripExceptionUtil {
    private static Log logger = LogFactory.getLog(TTripExceptionUtil.class);


    /**
     * Uses `entity` for both `businesstype` and `formid`. A blank result is replaced by a
     * localized connection-timeout message. Results of 2000 characters or more are cut to their
     * first 2000, e.g. a 2500-character reply keeps characters 0 to 1999.
     */
    public static void buildErrorMap(String entity,String key,List<Map<String,Object>> errorList,String result) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("businesstype", entity);
        errorMap.put("operate", key);
        errorMap.put("formid", entity);
        String errormsg = ResManager.loadKDString("连接超时，请检查服务商配置信息是否正确", "TTripExceptionUtil_0", "fi-er-business", new Object[0]);
        errorMap.put("messageinfo", StringUtils.isBlank(result)?errormsg: result.length() >= 2000 ? result.substring(0, 2000) : result);
        errorList.add(errorMap);
    }

    /**
     * 保存异常对象
     *
     * @param errorList
     */
    public static void saveExceptionInfo(List<Map<String, Object>> errorList) {
        // A null or empty list saves nothing.
        if (errorList != null && errorList.size()>=1) {
            DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_exceptioninfo");
            List<DynamicObject> dynamicObjects = new LinkedList<>();
            errorList.forEach(
                    v -> {
                        // Each map becomes a record with `businessid` 0, `status` "1", empty
                        // `otherinfo` and both timestamps set to now. Only the `businesstype`,
                        // `operate`, `messageinfo` and `formid` keys are read from the map.
                        DynamicObject exceptionInfo = new DynamicObject(billType);
                        exceptionInfo.set("businessid", 0);
                        exceptionInfo.set("businesstype", v.get("businesstype"));
                        exceptionInfo.set("operate", v.get("operate"));
                        exceptionInfo.set("status", "1");
                        exceptionInfo.set("messageinfo", v.get("messageinfo"));
                        exceptionInfo.set("formid", v.get("formid"));
                        exceptionInfo.set("createtime", new Date());
                        exceptionInfo.set("modifytime", new Date());
                        exceptionInfo.set("otherinfo", "");
                        dynamicObjects.add(exceptionInfo);
                    }
            );
            // 持久化
            SaveServiceHelper.save(billType, dynamicObjects.toArray());
        }
    }


    /**
     * 删除该表单当前时间之前的异常信息
     *
     * @param formid
     */
    public static void deleteLastExceptionInfo(String formid) {
        // The `<=` now bound also removes records created earlier in the same run.
        QFilter filter = new QFilter("formid", "=", formid)
                .and("createtime", "<=", new Date());
        try {
            DeleteServiceHelper.delete("er_exceptioninfo", new QFilter[]{filter});
        }catch (Exception e){
            logger.info("没有需要删除的异常信息对象！");
        }
    }

}
