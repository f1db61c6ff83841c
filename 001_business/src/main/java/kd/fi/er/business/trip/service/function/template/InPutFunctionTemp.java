/*
 * Runs one inbound sync: process fetches data for the params, convert turns it into what saveInfos
 * stores, and execute returns the converted value. The log entry is created before the try and
 * saved in the finally, so each call writes one entry whether or not it fails, marked "B" with the
 * stack text on failure. If saveInfos throws, the converted infos are still returned; if process
 * or convert throws, null is returned.
 */
package kd.fi.er.business.trip.service.function.template;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成,获取外部数据模板:获取(process) -> 转换(convert) -> 保存(saveInfos),每次执行保存一条日志
 */
public abstract class InPutFunctionTemp<T> {

    private static Log logger = LogFactory.getLog(InPutFunctionTemp.class);

    protected TripSyncLogParam tripSyncLogParam;

    protected abstract String supplier();

    protected abstract String function();

    protected abstract T process(Map<String, ?> params) throws TripException;

    protected abstract Object convert(T t) throws TripException;

    protected abstract void saveInfos(Object infos) throws TripException;

    public Object execute(Map<String, Object> params) {
        // Subclasses reach this entry through the protected field to add status or messages during
        // process, convert or saveInfos.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        Object infos = null;
        try {
            infos = convert(process(params));
            // convert 返回 null 表示没有需要保存的数据
            if (infos != null) {
                saveInfos(infos);
            }
        } catch (Exception e) {
            logger.error(e);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
        } finally {
            TripSyncLogUtils.saveErrorLog(Collections.singletonList(tripSyncLogParam));
        }
        return infos;
    }
}
