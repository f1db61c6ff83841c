/*
 * Pulls records from the travel integration in batches, filters and maps them, saves the mapped
 * data and returns the list of filtered batches, or of raw responses when a batch fails. When
 * getSyncLockKey yields a key, a distributed-cache lock guards the run so two runs for the same
 * key do not overlap; with no key the run is not guarded. Each batch fills its own sync log entry,
 * which is cloned into tripSyncLogParamList, and handleErrorLog processes that list when the run
 * ends. Params may carry "test_data", which replaces the query and request and limits the run to a
 * single pass.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPullInvoke;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

public class PullInvoke extends AbstractPullInvoke {

    private static final Log logger = LogFactory.getLog(PullInvoke.class);

    /**
     * 字段映射入口
     * 分布式锁
     *
     */
    public Object execute(Map<String, Object> params) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        logger.info("PullInvoke execute>>>>>>>>>>>>>>>>>>>" + "开始");
        setParams(params);
        initSyncLogParamList();
        // A null key means no lock applies to these params, and doExecute runs at once.
        String key = TripCommonUtil.getSyncLockKey(params,"pull");
        List<Object> pull = new ArrayList<>();
        boolean locked = false;
        try {
            if(null == key) {
                pull = doExecute();
            } else{
                initSyncLogParam();
                locked = TripCommonUtil.takeSyncLock(cache, key);
                // Another run holds the lock for this key. This run records a "B" entry (saved in
                // finally) and returns an empty list without pulling or unlocking.
                if(!locked){
                    logger.info("商旅集成分布式锁：{}",key);
                    tripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("尝试获取锁失败%s","AbstractOrderInvoke_1", "fi-er-business"), key));
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    try{
                        // Here updateLastsyncTamp runs only on the lock-failure path. Its
                        // KDBizException is logged and dropped so that execution still reaches the
                        // finally block.
                        updateLastsyncTamp();
                    }catch (KDBizException e){
                        logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
                    }
                } else{
                    logger.info("开始执行字段映射");
                    pull = doExecute();
                    logger.info("结束执行字段映射");
                }
            }
        }catch (KDBizException e){
            // Only KDBizException is caught here. doExecute catches its own exceptions, so this
            // mostly covers lock handling. The message carries the key and the exception text.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("系统异常%1$s%2$s","AbstractPushInvoke_0", "fi-er-business"),
                    key, ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        }finally {
            try{
                // handleErrorLog is called on every exit, whether or not a lock was needed or
                // taken.
                handleErrorLog();
            }catch (KDBizException e){
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
            }
            logger.info("商旅集成,强制解锁1：{}",key);
            // Runs on every exit path of the run that took the key, including normal return, so
            // the next scheduled run can take it.
            if(locked && null != cache.get(key)){
                logger.info("商旅集成,强制解锁2：{}",key);
                cache.remove(key);
            }
        }
        return pull;
    }

    /**
     * Loops batch by batch until discontinue() returns true, querycriteria returns null, status
     * becomes "B", mapping returns null, a filter result is empty in test mode or with no records,
     * one batch is saved in test or dev mode, or an exception is thrown. Batches collected before
     * an exception are still returned.
     */
    private List<Object> doExecute(){
        List<Object> pull = new ArrayList<>();
        try{
            while(true){
                if (discontinue()) break;
                initSyncLogParam();
                Object pullobj = null;
                Long qs = System.currentTimeMillis();
                Object original = null;
                // Test data replaces both querycriteria and batpull and is recorded as the
                // response data of the log entry.
                if (null != params.get("test_data")) {
                    original = params.get("test_data");
                    tripSyncLogParam.setResponsedata(original);
                } else {
                    pullobj = querycriteria();
                    logger.info("字段映射 pull {} 查询耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-qs);
                    if (null == pullobj) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                        break;
                    }
                    Long bs = System.currentTimeMillis();
                    original = batpull(pullobj);
                    logger.info("字段映射 pull {} 请求耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-bs);
                }
                //状态为B，不再进行下一步处理
                if ("B".equals(tripSyncLogParam.getStatus())) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    // On failure the raw response, not filtered data, goes into the result list.
                    pull.add(original);
                    break;
                }
                Long fs = System.currentTimeMillis();
                Object filterdata = filterdata(original);
                logger.info("字段映射 pull {} 数据过滤耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-fs);
                // Nothing survived filtering, so nothing is saved for this batch. Outside test
                // mode the loop goes on to the next query, unless the page held no record at all.
                if (null == filterdata){
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    if (discontinue()) break;
                    if (null != params.get("test_data")) break;
                    if (!hasRecords(original)) break;
                }else{
                    // Filtered data is added before mapping, so it is returned even if
                    // fieldmapping then yields null.
                    pull.add(filterdata);
                    // NOTE 映射过滤
                    Long ms = System.currentTimeMillis();
                    Object mapped = fieldmapping(filterdata);
                    logger.info("字段映射 pull {} 映射耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-ms);
                    if (null == mapped){
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                        break;
                    }
                    Long ss = System.currentTimeMillis();
                    saveInfos(mapped);
                    logger.info("字段映射 pull {} 保存耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-ss);
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    // In test mode, or when TRIP_ISDEV is set, only one saved batch is processed;
                    // otherwise the loop queries again.
                    if (null != params.get("test_data") || TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.TRIP_ISDEV)) break;
                }
            }
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            // The entry for the failing batch is still added, and the batches gathered so far are
            // returned.
            tripSyncLogParamList.add(tripSyncLogParam.clone());
        }
        return pull;
    }

    /**
     * Converts the response into jsonToMap with an empty prefix and checks whether the key that
     * getZeroKey derives from the mapping's primary key holds a value. It needs a "fieldmap"
     * object in params that has a "fieldmapentry" collection. A mapping with no primary key counts
     * as having no records, which ends the pull loop.
     */
    private boolean hasRecords(Object original) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapping.getDynamicObjectCollection("fieldmapentry"));
        Map<String, Object> jsonToMap = new LinkedHashMap<>();
        JsonHelper.convertJsonToMap(original, "", jsonToMap);
        return null != primarykey && null != jsonToMap.get(JsonHelper.getZeroKey(primarykey));
    }
}
