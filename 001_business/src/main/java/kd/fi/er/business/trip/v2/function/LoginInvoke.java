/*
 * Runs one login pass: it builds query criteria, maps them, has a subclass turn the mapping into a
 * URL, and opens that URL in the form view passed as params "view". Sync log entries are gathered
 * in tripSyncLogParamList. A run that ends with status "B" has its error log handled, and the
 * shared concurrentHashMap is cleared on every exit.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.common.utils.ThrowableHelper;

public abstract class LoginInvoke extends AbstractPushInvoke{
    private static Log logger = LogFactory.getLog(LoginInvoke.class);
    public void execute(Map<String, Object> params){
        setParams(params);
        initSyncLogParamList();
        initSyncLogParam();
        try{
            // Returning here still passes through finally, so the shared map is cleared even when
            // nothing runs.
            if (discontinue()) return;
            Object criteria = querycriteria();
            Object fieldMappingResult = fieldmapping(criteria);
            String url = buildUrl(fieldMappingResult);
            // A failure that fieldmapping or buildUrl only mark "B" is listed too, so it is logged and shown.
            if ("B".equals(tripSyncLogParam.getStatus())) {
                tripSyncLogParamList.add(tripSyncLogParam.clone());
            }
            if (null != url && null != params.get("view")){
                IFormView view = (IFormView)params.get("view");
                view.openUrl(url);
            }
        }catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
        }finally {
            if ("B".equals(tripSyncLogParam.getStatus())){
                try{
                    // A KDBizException while handling the log is only logged, so it cannot replace
                    // the outcome of the run.
                    handleErrorLog();
                }catch (KDBizException e){
                    logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
                }
            }
            concurrentHashMap.clear();
        }
    }
    @Override
    protected void setQueryMap(Map map) {

    }
    /**
     * A null return means no page is opened, even when a view is present.
     */
    public abstract String buildUrl(Object fieldMappingResult);
}
