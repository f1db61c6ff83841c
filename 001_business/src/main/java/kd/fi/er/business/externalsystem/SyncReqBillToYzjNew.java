/*
 * Obtains and refreshes access tokens from a remote OAuth2 gateway by posting JSON through
 * HttpServiceHelper. The gateway base URL and the eid both come from cached app parameters, read
 * under a fixed AppParam. The secret comes from the er_stdconfig record keyed
 * yzj_attendance_secret. getTokenNew calls getYzjAccessTokenNew and copies the token fields into a
 * map. refreshAccessTokenNew posts an existing refresh token and returns the gateway's data map.
 */
package kd.fi.er.business.externalsystem;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;

import org.apache.commons.lang.StringUtils;

@KSObject
public class SyncReqBillToYzjNew {
    private static Log logger = LogFactory.getLog(SyncReqBillToYzjNew.class);

    /**
     * Builds a new AppParam on each call. These fixed app, view type, org and book values select
     * the parameter set that holds yzjurl and eid.
     */
    private static AppParam getAppParam(){
        AppParam param = new AppParam();
        param.setAppId("83bfebc8000037ac");
        param.setViewType("15");
        param.setOrgId(100000L);
        param.setActBookId(0L);
        param.setAcctingBookId(0L);
        return param;
    }
    /**
     * Drops one trailing slash so the fixed paths that start with "/" join cleanly: "host/"
     * becomes "host". The yzjurl parameter must be set, because a null value throws on endsWith.
     */
    public static String getDomain(){
        String domain = (String)SystemParamServiceHelper.loadAppParameterFromCache(getAppParam(), "yzjurl");
        if (domain.endsWith("/"))
            return domain.substring(0, domain.length() - 1);
        return domain;
    }
    public static String getEid(){
        return (String)SystemParamServiceHelper.loadAppParameterFromCache(getAppParam(), "eid");
    }
    @KSMethod
    public static HashMap<String, Object> getTokenNew(){
        HashMap<String, Object> yzjMap = new HashMap<>();
        // The map is created just above, so the token is fetched through getYzjAccessTokenNew. If
        // that returns null, an empty map is returned.
        if((yzjMap.get("accessToken") == null) || (StringUtils.isEmpty((String)yzjMap.get("accessToken")))){
            Map<String, Object> yzjaccessJson = getYzjAccessTokenNew();
            if(yzjaccessJson != null){
                Integer expireIn = (Integer) yzjaccessJson.get("expireIn");
                String accessToken = (String)yzjaccessJson.get("accessToken");
                String refreshToken = (String)yzjaccessJson.get("refreshToken");
                yzjMap.put("refreshToken", refreshToken);
                yzjMap.put("accessToken", accessToken);
                yzjMap.put("expireIn", expireIn);
            }
        }else{
            long currentTime = System.currentTimeMillis();
            Integer expireIn = (Integer) yzjMap.get("expireIn");
            String refreshToken = (String)yzjMap.get("refreshToken");
            // expireIn is subtracted from the current time in milliseconds. A refresh is requested
            // once the difference exceeds 300000.
            Long deadlinetime = currentTime-expireIn;
            logger.info("deadlinetime:"+deadlinetime);
            if(deadlinetime>300000){
                Map<String, Object> refreshAccessToken = refreshAccessTokenNew(refreshToken);
                if(refreshAccessToken != null){
                    String accessToken = (String)refreshAccessToken.get("accessToken");
                    expireIn = (Integer) refreshAccessToken.get("expireIn");
                    yzjMap.put("accessToken", accessToken);
                    yzjMap.put("expireIn", expireIn);
                }
            }
        }
        return yzjMap;
    }
    @KSMethod
    public static Map<String, Object> getYzjAccessTokenNew() {
        // Every failure inside the try, including a missing secret record, a null data map or a
        // failed HTTP call, is caught and logged. The method then returns whatever resultData held
        // at that point.
        logger.info(" nextCloud SyncReqBillToYzj getYzjAccessToken() login");
        boolean success = false;
        Map<String, Object> resultData = null;
        try {
            JSONObject paramJson = new JSONObject();
            String getYzjAccessToken_URL = getDomain() + "/gateway/oauth2/token/getAccessToken";//获取access_token接口
            paramJson.put("eid", getEid());
            DynamicObject secretDO = BusinessDataServiceHelper.loadSingleFromCache("er_stdconfig", "key,value",
                    new QFilter[]{new QFilter("key", "=", "yzj_attendance_secret")});
            paramJson.put("secret", secretDO.get("value"));
            long currentTime = System.currentTimeMillis();
            // Sent as epoch milliseconds from System.currentTimeMillis.
            paramJson.put("timestamp", currentTime);
            paramJson.put("scope", "resGroupSecret");
            Map<String, Object> resultMsg = HttpServiceHelper.doPost(getYzjAccessToken_URL,paramJson.toJSONString());
            logger.info("getYzjAccessToken resultMsg success:"+resultMsg.get("success")+",errorCode:"+resultMsg.get("errorCode"));
            //返回内容
            success = (boolean)resultMsg.get("success");
            // The data map is kept even when success is false, so callers receive any token fields
            // the gateway sent whatever the flag says.
            resultData = (Map<String, Object>)resultMsg.get("data");
            logger.info("getYzjAccessToken failed!"+ (resultData == null ? null : resultData.keySet()));
            String accessToken = (String)resultData.get("accessToken");
            Integer expireIn = (Integer)resultData.get("expireIn");
            String refreshToken = (String)resultData.get("refreshToken");
            // Tokens are logged only as "***" or null, so the log shows whether each was present
            // without exposing its value.
            logger.info("getYzjAccessToken accessToken:"+(accessToken == null ? null : "***")+",expireIn:"+expireIn+",refreshToken:"+(refreshToken == null ? null : "***"));
            if(success){
                logger.info("getYzjAccessToken success!");
            }
        } catch(Exception e) {
            logger.error("SyncReqBillToYzj getYzjAccessToken failed!!:"+"resultData:"+(resultData == null ? null : resultData.keySet())+"success:"+success, e);
        }
        return resultData;
    }
    @KSMethod
    public static Map<String, Object> refreshAccessTokenNew(String refreshToken) {
        logger.info(" nextCloud SyncReqBillToYzj refreshAccessToken() login");
        Map<String, Object> resultData = null;
        JSONObject jsonObject = new JSONObject();
        long timestamp = System.currentTimeMillis();
        jsonObject.put("eid", getEid());
        jsonObject.put("refreshToken", refreshToken);
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("scope", "resGroupSecret");
        String refreshYzjAccessToken_URL = getDomain() + "/gateway/oauth2/token/refreshToken";//刷新access_token接口
        Map<String, Object> resultMsg = HttpServiceHelper.doPost(refreshYzjAccessToken_URL,jsonObject.toJSONString());
        logger.info("getYzjAccessToken resultMsg success:"+resultMsg.get("success")+",errorCode:"+resultMsg.get("errorCode"));
        //返回内容
        int errorCode = (int)resultMsg.get("errorCode");
        boolean success = (boolean)resultMsg.get("success");
        resultData = (Map<String, Object>)resultMsg.get("data");
        logger.info("getYzjAccessToken failed!"+ (resultData == null ? null : resultData.keySet()));
        // Null is returned when the response has no data entry. Otherwise the data map is returned
        // whether or not success is true.
        if(resultData == null){
            return resultData;
        }
        String accessToken = (String)resultData.get("accessToken");
        Integer expireIn = (Integer)resultData.get("expireIn");
        // The parameter is reused to hold the new refresh token, but only for the log line below.
        // Callers read it from the returned map.
        refreshToken = (String)resultData.get("refreshToken");
        logger.info("getYzjAccessToken accessToken:"+(accessToken == null ? null : "***")+",expireIn:"+expireIn+",refreshToken:"+(refreshToken == null ? null : "***"));
        if(success){
            logger.info("getYzjAccessToken success!");
        }
        return resultData;
    }
}
