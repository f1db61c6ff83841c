/*
 * Pushes data to the travel integration in batches. Each pass queries criteria, maps them, sends
 * them with batpush and checks the response for errors, and the responses are returned as a list.
 * A non-null key from getSyncLockKey guards the run with a distributed-cache lock. If the lock
 * cannot be taken, the run leaves a "B" log entry and returns an empty list. On every exit the run
 * handles the collected log entries, updates the last sync stamp and releases the lock it holds.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.common.utils.ThrowableHelper;

public class PushInvoke extends AbstractPushInvoke {
    private static Log logger = LogFactory.getLog(PushInvoke.class);
    public Object execute(Map<String, Object> params){
        logger.info("PushInvoke execute>>>>>>>>>>>>>>>>>>>" + "开始");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        setParams(params);
        initSyncLogParamList();
        String key = TripCommonUtil.getSyncLockKey(params,"push");
        boolean locked = false;
        try {
            // locked is true only when a key exists and the lock was taken. The finally block
            // relies on it to release only a lock this run holds.
            locked = null != key && TripCommonUtil.takeSyncLock(cache, key);
            if(null == key) {
                // Returning here still runs finally, so the log is handled only after doExecute
                // has finished.
                return doExecute();
            }else if(!locked){
                initSyncLogParam();
                tripSyncLogParam.setStatus("B");
                logger.info("商旅集成分布式锁：{}",key);
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("尝试获取锁失败%s","AbstractOrderInvoke_1", "fi-er-business"), key));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
            } else{
                return doExecute();
            }
        }catch (KDBizException e){
            // Failures inside doExecute's loop are caught there, so this mainly covers taking the
            // lock. That happens before any log param is set up in this call, which is why
            // initSyncLogParam comes first.
            initSyncLogParam();
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("系统异常%1$s%2$s","AbstractPushInvoke_0", "fi-er-business"),
                   key,ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        }finally {
            try{
                handleErrorLog();
                // It shares one try with handleErrorLog, so it is skipped when handleErrorLog
                // throws KDBizException.
                updateLastsyncTamp();
            }catch (KDBizException e){
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
            }
            logger.info("商旅集成,强制解锁1：{}",key);
            // The run that took the key removes it on every exit so later runs are not blocked.
            if(locked && null != cache.get(key)){
                logger.info("商旅集成,强制解锁2：{}",key);
                cache.remove(key);
            }
        }
        // Reached only after a failed lock or a caught KDBizException; callers then get an empty
        // list.
        return new ArrayList<>(1);
    }

    /**
     * Loops batch by batch until discontinue() returns true, querycriteria or fieldmapping returns
     * null, batpush leaves status "B", one batch is done in dev mode, or an exception is thrown.
     */
    private List<Object> doExecute(){
        List<Object> push = new ArrayList<>(8);
        try{
            while(true) {
                if (discontinue()) break;
                initSyncLogParam();
                Long qs = System.currentTimeMillis();
                Object obj = querycriteria();
                logger.info("字段映射 push {} 查询耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-qs);
                if (obj == null){
                    //记录日志
                    if (null != tripSyncLogParam.getMessage() && !tripSyncLogParam.getMessage().isEmpty()){
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                    }
                    break;
                }
                Long ms = System.currentTimeMillis();
                Object mapped = fieldmapping(obj);
                logger.info("字段映射 push {} 映射耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-ms);
                if (mapped == null){
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    break;
                }
                Long bs = System.currentTimeMillis();
                Object objresult = batpush(mapped);
                logger.info("字段映射 push {} 请求耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-bs);
                //状态为B，不再进行下一步处理
                if ("B".equals(tripSyncLogParam.getStatus())) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    push.add(objresult);
                    break;
                }
                push.add(objresult);
                //忽略异常
                Long fs = System.currentTimeMillis();
                JSONObject ignoreex = ignoreex(objresult);
                logger.info("字段映射 push {} 过滤异常耗费：{}",tripSyncLogParam.getTraceid(), System.currentTimeMillis()-fs);
                // A non-empty result from ignoreex marks the batch "B". Unlike a failed batpush,
                // this does not stop the loop, which goes on to the next query.
                if(null != ignoreex && !ignoreex.isEmpty()){
                    tripSyncLogParam.setStatus("B");
                }
                // The message is overwritten with the whole response as JSON, whatever it held
                // before.
                tripSyncLogParam.setMessage(JSON.toJSONString(objresult));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                // With TRIP_ISDEV set, only one batch is pushed.
                if (TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.TRIP_ISDEV)) break;
            }
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
        }finally {
            // The shared concurrentHashMap is cleared after the loop, even after an exception.
            concurrentHashMap.clear();
        }
        return push;
    }

    @Override
    protected void setQueryMap(Map map) {

    }
}
