/*
 * Template for sending one daily-vehicle bill to a supplier: execute stores the params, opens a
 * log entry for supplier() and function(), loads the bill, lets the subclass convert and push it,
 * and returns the push result. Any exception is logged, marks the entry "B" with its stack text
 * and makes execute return null. The finally block saves the entry in every case, success
 * included.
 */
package kd.fi.er.business.trip.service.function;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成,日常用车申请单推送模板:params 中 billId 为单据id,syncStatus "1" 推送,"2" 关闭
 */
public abstract class AbstractDailyVehicleBillInvoke<T> {
    private static Log logger = LogFactory.getLog(AbstractDailyVehicleBillInvoke.class);

    protected TripSyncLogParam tripSyncLogParam;

    protected Map params;

    public Map getParams() {
        return params;
    }

    protected abstract String supplier();

    /**
     * Default function name written into the log entry; subclasses may override it.
     */
    protected String function() {
        return "dailyVehicleBillInvoke";
    }

    protected abstract Object convert(Object innerData);

    protected abstract String batPushProcess(Object body);

    public String execute(Map<String, Object> params) {
        // Stored before getInnerData runs, because getInnerData reads billId from this field.
        this.params = params;
        // Created before the try so the finally block always has an entry to save; subclasses may
        // update it while converting and pushing.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        try {
            return batPushProcess(convert(getInnerData()));
        } catch (Exception e) {
            logger.error(e);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
            return null;
        } finally {
            TripSyncLogUtils.saveErrorLog(Collections.singletonList(tripSyncLogParam));
        }
    }

    /**
     * 每次调用都重新加载单据
     */
    protected Object getInnerData() {
        // billId may arrive as a number or as text, since String.valueOf feeds both to
        // Long.valueOf; e.g. 123L and "123" both give 123. A missing billId becomes "null", fails
        // to parse and ends in execute's catch.
        QFilter filter = new QFilter("id", "=", Long.valueOf(String.valueOf(params.get("billId"))));
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyvehiclebill",
                "billno,applier,applier.phone,vehicletype,description,startdate,enddate,vehiclecity,vehiclecity.name,vehiclenumber,org,company,costdept,costcompany",
                new QFilter[]{filter});
        // An id that loads no bill makes bills[0] throw, which execute also catches.
        return new DailyVehicleBillModel(bills[0]);
    }
}
