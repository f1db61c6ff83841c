/*
 * Sends department or user records to DiDi one at a time and returns the ID mappings gained from
 * successful adds. For each record, it attaches a cached access token and a current timestamp,
 * signs the payload with the given key and posts it to the URL. It reads the `errno` in the reply.
 * Every record that is sent gets its own copy of the template log, which goes into the caller's
 * log list. A failure clears the shared `successflag` that the caller passes in.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成,滴滴,人员与部门同步相关工具类
 */
public class DiDiOrgAndUserInvokeUtil {

    private static Log logger = LogFactory.getLog(DiDiOrgAndUserInvokeUtil.class);

    //新增标识
    public static final String ADDSIGN = "add";
    //编辑标识
    public static final String EDITSIGN = "edit";
    //删除标识
    public static final String DELETESIGN = "del";
    //部门一级类型
    public static final String ORGSIGN = "bos_org";
    //人员一级类型
    public static final String USERSIGN = "bos_user";

    /**
     * 推送数据，部门或者人员
     * @param successflag
     * @param syncKey
     * @param syncType（一级业务类型）
     * @param postDataJSONArray
     * @param url
     * @param server
     * @param tripSyncLogParam 同步日志
     * @param tripSyncLogParamList 同步日志集合
     * @return
     */
    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Boolean> successflag, String syncKey,
            String syncType, JSONArray postDataJSONArray, String url,
            String server, TripSyncLogParam tripSyncLogParam,
            List<TripSyncLogParam> tripSyncLogParamList,String signKey) {
        // Delegates with no extra log holder, so logs land only in `tripSyncLogParamList`.
        return postChangeData(successflag, syncKey, syncType, postDataJSONArray,
                url, server, tripSyncLogParam, tripSyncLogParamList, signKey,null);
    }

    /**
     * 推送数据，部门或者人员
     * @param successflag
     * @param syncKey
     * @param syncType（一级业务类型）
     * @param postDataJSONArray
     * @param url
     * @param server
     * @param tripSyncLogParam 同步日志
     * @param tripSyncLogParamList 同步日志集合
     * @return
     */
    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Boolean> successflag, String syncKey,
                                                                String syncType, JSONArray postDataJSONArray, String url,
                                                                String server, TripSyncLogParam tripSyncLogParam,
                                                                List<TripSyncLogParam> tripSyncLogParamList,String signKey,RefObject<List<TripSyncLogParam>> refLogList) {
        // A null or empty payload array returns an empty list without touching the flag or the
        // logs.
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        if (postDataJSONArray == null || postDataJSONArray.size()<1){
            return dataMappingList;
        }
        for ( int i = 0; i < postDataJSONArray.size(); i++ ) {
            //上送的数据JSON串
            JSONObject postDataObj = (JSONObject) postDataJSONArray.get(i);
            // 获取token字段参数
            String accessToken = DiDiServiceUtil.getCacheToken(new Date());

            // With no token the record is skipped: only the template log gets status B and the
            // message, no request is sent, no per-item log is added, and `successflag` is left
            // unchanged.
            if ( accessToken == null ) {
                tripSyncLogParam.setMessage(
                        "商旅集成,获取滴滴token为空,请检查配置!");
                tripSyncLogParam.setStatus("B");
            } else {
                //将ACCESS TOKEN放入上送数据中
                postDataObj.put("access_token", accessToken);
                // Any old signature is dropped before signing, so the new sign covers every other
                // field, including the fresh token and timestamp.
                postDataObj.remove("sign");
                // Timestamp is in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
                postDataObj.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                // A JSON round-trip turns the payload into the plain Map that `genSign` takes.
                Map<String, Object> signMap = JSON.parseObject(JSON.toJSONString(postDataObj), Map.class);
                String sign = DiDiServiceUtil.genSign(signMap,signKey);
                postDataObj.put("sign",sign);

                String currentPostData = postDataObj.toString();
                // Each record works on its own copy of the template log, so request and response
                // data don't leak between records.
                TripSyncLogParam currentLog = tripSyncLogParam.clone();
                currentLog.setRequesturl(url);
                currentLog.setRequestdata(currentPostData);
                //执行推送操作,收到执行结果
                String result = HttpServiceHelper.PostData(url, currentPostData);
                currentLog.setResponsedata(result);//返回结果
                //解析结果
                JSONObject resultJsonObject = JSONObject.parseObject(result);
                //判断执行结果,对日志对象赋值(记录日志表单为 一级业务类型)
                if ( resultJsonObject != null && "0".equals(resultJsonObject.getString("errno"))) {
                    //操作为新增时记录映射关系
                    if (StringUtils.equals(syncKey,ADDSIGN)){
                        TripSyncDataMappingModel dataMapping = new TripSyncDataMappingModel(syncType,server);
                        JSONObject data = (JSONObject)resultJsonObject.get("data");
                        String outdataid = data.getString("id");
                        // Departments map the posted `out_budget_id` to DiDi's returned `id`.
                        // Users map the nested `data.employee_number` instead. `Long.parseLong`
                        // throws on a non-numeric id, which ends the whole loop.
                        if (StringUtils.equals(syncType,ORGSIGN)){
                            String innerdataid = postDataObj.getString("out_budget_id");
                            dataMapping.setInnerdataid(Long.parseLong(innerdataid));
                        }else if (StringUtils.equals(syncType,USERSIGN)){
                            logger.info("商旅集成,人员同步：postDataObj：",JSON.toJSONString(postDataObj));
                            String userNumber = postDataObj.getJSONObject("data").getString("employee_number");
                            dataMapping.setNumber(userNumber);
                        }
                        dataMapping.setOutdataid(Long.parseLong(outdataid));
                        dataMappingList.add(dataMapping);
                    }
                } else {
                    // 日志中不输出token
                    JSONObject logPostData = (JSONObject) postDataObj.clone();
                    logPostData.remove("access_token");
                    logger.info(String.format("商旅集成,滴滴人员或组织,同步 [%s] 数据到滴滴失败,上送数据postdata: %s,报错信息errmsg:%s",
                            syncType,logPostData,resultJsonObject));
                    // Any failed item marks the whole run as failed. The case below only keeps the
                    // flag as it stood before this item.
                    Boolean flagBefore = successflag.get();
                    successflag.set(false);
                    currentLog.setStatus("B");
                    String msg = ResManager.loadKDString("添加员工失败 (员工已存在)","DiDiOrgAndUserInvokeUtil_01",
                            "fi-er-business", new Object[0]);
                    // A user add rejected with the localized "employee already exists" message is
                    // treated as success. The mapping then takes DiDi's `member_id` from the
                    // reply's data. The match is exact text equality with the loaded resource
                    // string.
                    if (StringUtils.equals(syncKey,ADDSIGN) && StringUtils.equals(syncType,USERSIGN)){
                        if (null != resultJsonObject && msg.equals(resultJsonObject.getString("errmsg"))) {
                            successflag.set(flagBefore);
                            currentLog.setStatus("A");
                            TripSyncDataMappingModel dataMapping = new TripSyncDataMappingModel(syncType,server);
                            JSONObject data = (JSONObject)resultJsonObject.get("data");
                            String outdataid = data.getString("member_id");
                            String userNumber = postDataObj.getJSONObject("data").getString("employee_number");
                            dataMapping.setNumber(userNumber);
                            dataMapping.setOutdataid(Long.parseLong(outdataid));
                            dataMappingList.add(dataMapping);
                        }
                    }
                }
                // The optional holder gets the same log object as the main list.
                if( refLogList!=null ){
                    refLogList.getValue().add(currentLog);
                }
                tripSyncLogParamList.add(currentLog);//添加日志
                try {
                    // Pauses 150 ms after each sent record; an interrupt is only logged and the
                    // loop goes on.
                    Thread.sleep(150);
                } catch ( InterruptedException e ) {
                    logger.error(e);
                }
            }
        }
        return dataMappingList;
    }
}
