/*
 * Runs as a scheduled task that purges records of trip requests synced to Yunzhijia. It deletes
 * synced request records last modified more than three months ago. It also deletes entry records
 * created more than twelve months ago, with both cutoffs at midnight.
 */
package kd.fi.er.business.trip.task.common;

import java.util.Calendar;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.common.constant.ErSynTripEntryConstant;
import kd.fi.er.common.constant.ErSynTripReqConstant;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 出差申请单同步至云之家删除日志
 */
public class TripreqToYZJLogDeleteTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(TripreqToYZJLogDeleteTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("出差申请单同步至云之家,日志删除,调度任务执行开始.");
        try {
            // Errors are logged and not rethrown, so the scheduler sees the run as finished
            // normally.
            delLogs();
        }catch (Exception e){
            logger.error("出差申请单同步至云之家,日志删除,调度任务执行失败:{}", ThrowableHelper.toString(e));
        }

        logger.info("出差申请单同步至云之家,日志删除,调度任务执行结束。");
    }


    public static void delLogs() {
        Calendar calendar1 = Calendar.getInstance();
        // Calendar is lenient, so a negative month rolls back into the previous year. For example,
        // February (index 1) minus 3 gives -2, which becomes November of the year before. An
        // overflowing day also rolls forward, e.g. May 31 becomes "February 31", which lands in
        // early March.
        calendar1.set(Calendar.MONTH, calendar1.get(Calendar.MONTH) - 3);
        calendar1.set(Calendar.HOUR_OF_DAY, 0);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MILLISECOND, 0);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.MONTH, calendar2.get(Calendar.MONTH) - 12);
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        // Request records must also carry the synced state; entry records are filtered by creation
        // time alone.
        QFilter reqFilter = new QFilter("modifytime", "<", calendar1.getTime());
        reqFilter.and(new QFilter(ErSynTripReqConstant.SYNSTATE, "=", ErSynTripReqConstant.SYNSTATE_YES));
        QFilter entryFilter = new QFilter("createtime", "<", calendar2.getTime());
        try {
            // Both deletes share one try, so if the request delete throws, the entry delete is
            // skipped for this run.
            DeleteServiceHelper.delete(ErSynTripReqConstant.entityId, new QFilter[]{reqFilter});
            DeleteServiceHelper.delete(ErSynTripEntryConstant.entityId, new QFilter[]{entryFilter});
        } catch (Exception e) {
            logger.error("出差申请单同步至云之家,日志删除,delete语句执行失败！", e);
        }
    }

}
