/*
 * Single sign-on step for the travel platform. buildUrl appends the values of the field-mapping
 * result to the mapping's configured URL. When buildUrl fails it records status "B" and a message
 * on tripSyncLogParam and returns null. After the inherited login flow, execute reads the status
 * "B" entries in tripSyncLogParamList and turns them into tips on the calling form. querycriteria
 * supplies the single configured mapping on every call, and setQueryMap does nothing.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

public class GtripLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(GtripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
        // params must carry a form view under "view", otherwise any tip shown below throws
        // NullPointerException.
        IFormView view =(IFormView) params.get("view");
        if(null==this.tripSyncLogParamList){
            return;
        }
        for (TripSyncLogParam tripSyncLogParam : tripSyncLogParamList) {
            // Only entries with status "B" are inspected. Every error branch returns, so at most
            // one tip is shown, and entries with code "1" let the loop go on.
            if(!"B".equals(tripSyncLogParam.getStatus())){
                continue;
            }
            // A missing, blank or non-JSONObject response is reported as a generic login failure,
            // and the log message is kept only in the log.
            if(null==tripSyncLogParam.getResponsedata()
                    ||tripSyncLogParam.getResponsedata().toString().trim().isEmpty()
                    ||!(tripSyncLogParam.getResponsedata() instanceof JSONObject)){
                logger.info(tripSyncLogParam.getMessage());
                view.showTipNotification(ResManager.loadKDString("登陆异常，请联系管理员。", "GtripLoginInvoke_02", "fi-er-business"));
                return;
            }
            JSONObject data = (JSONObject) tripSyncLogParam.getResponsedata();
            String code = data.getString("code");
            String message = data.getString("message");
            // Two specific codes get their own localized tips, and any other code except "1" gets
            // a generic tip carrying the supplier's message. Each of these three branches also
            // sets the custom param error=true on the form's show parameter.
            if("311019".equals(code)){
                logger.error("单点登录获取token失败code311019");
                view.showTipNotification(ResManager.loadKDString("当前用户未维护手机号，请联系相关人员进行处理。", "GtripLoginInvoke_03", "fi-er-business"));
                view.getFormShowParameter().setCustomParam("error","true");
                return;
            }
            if("311023".equals(code)){
                logger.error("单点登录获取token失败code311023");
                view.showTipNotification(ResManager.loadKDString("人员未同步给商旅平台，请联系相关人员进行处理。", "GtripLoginInvoke_04", "fi-er-business"));
                view.getFormShowParameter().setCustomParam("error","true");
                return;
            }
            if(!"1".equals(code)){
                logger.error("单点登录获取token失败");
                view.showTipNotification(ResManager.loadKDString("请联系相关人员进行处理: %s", "GtripLoginInvoke_05", "fi-er-business",message));
                view.getFormShowParameter().setCustomParam("error","true");
                return;
            }
        }
    }

    @Override
    public String buildUrl(Object fieldMappingResult) {
        // A null mapping result, a mapping result that is not a JSONObject, a missing field map or
        // a blank URL each set status "B" with a message and return null instead of a URL.
        if(null==fieldMappingResult){
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        if(!(fieldMappingResult instanceof JSONObject)){
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("数据类型错误。", "GtripLoginInvoke_01", "fi-er-business"));
            return null;
        }
        JSONObject json = (JSONObject)fieldMappingResult;
        if(null==params.get("fieldmap")){
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        if(null==fieldmapping.get("url")||fieldmapping.getString("url").trim().isEmpty()){
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置URL。", "AbstractPullInvoke_13", "fi-er-business",number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String url = fieldmapping.getString("url").trim();
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // Only the values are appended, in the JSONObject's iteration order, with no keys or
        // separators. For example, url "U" with values "x" and "y" gives "Uxy", so the values must
        // already be complete query fragments.
        for(Map.Entry<String,Object> entry : json.entrySet()){
            sb.append(entry.getValue());
        }
        logger.info("商旅单点：{}:url:{}",number,sb.toString());
        return sb.toString();
    }

    @Override
    public Object querycriteria() {
        // Unlike GtripGetRegulationInvoke, there is no paging guard here.
        return new DynamicObject[]{(DynamicObject)params.get("fieldmap")};
    }

    @Override
    protected void setQueryMap(Map query) {}

}
