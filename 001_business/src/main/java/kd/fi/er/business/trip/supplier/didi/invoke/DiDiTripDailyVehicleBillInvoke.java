/*
 * Builds and sends DiDi car-use approval requests for daily vehicle bills, then records the
 * external approval id against the bill number. convert chooses a push or close payload from the
 * "syncStatus" parameter. The payload carries a signature computed over the same fields it sends.
 * batPushProcess posts the payload and reads the errno. When the push reports the approval as
 * already existing, it stores the id parsed from the error message and posts a rebuilt payload to
 * the update endpoint. The convert methods and batPushProcess share the inherited
 * tripSyncLogParam: conversion failures set status "B" there, and batPushProcess later reads that
 * status.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

/**
 * Specialises the generic daily-vehicle invoker for the DiDi supplier, with the request payload
 * typed as JSONObject.
 */
public class DiDiTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {

    private final static Log logger = LogFactory.getLog(DiDiTripDailyVehicleBillInvoke.class);
    /**
     * Approval type used when the bill's vehicletype is neither "2" nor "4".
     */
    private static int APPROVAL_TYPE = 2;

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    /**
     * "1" yields a push payload and "2" a close payload; any other status yields null. The
     * syncStatus parameter must be present, because switching on a null String throws
     * NullPointerException.
     */
    @Override
    protected Object convert(Object obj) {
        // The same parameter later picks the endpoint in batPushProcess, so convert and
        // batPushProcess stay consistent only while it is unchanged between the two calls.
        String syncStatus = (String)getParams().get("syncStatus");
        switch (syncStatus){
            case "1": // 推送单据
                return convertPushBill(obj,false);
            case "2": // 关闭单据
                return convertCloseBill(obj);
            default:return null;
        }
    }

    /**
     * Builds a create-style payload without looking up an existing external approval id.
     */
    protected JSONObject convertPushBill(Object obj){
        return convertPushBill(obj,false);
    }
    /**
     * Returns null after setting log status "B" when the token is null or no regulation is found;
     * the caller then sees that status. With updateFlag true, the approval id already mapped to
     * this bill number is added to both the signed fields and the body.
     */
    protected JSONObject convertPushBill(Object obj,boolean updateFlag) {
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel) obj;
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴用车申请单,推送单据,开始数据转换,出差单号:" + out_approval_id);
        Map<String, String> supplierMap  = TripCommonUtil.getTripServiceInfo(supplier());
        //1.获取外部服务系统中的appkey、企业id
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String access_token;
        // A token failure is recorded against the token URL with status "B" and rethrown as a
        // wrapped KDBizException, so no payload is produced.
        try {
            access_token = DiDiServiceUtil.getCacheToken(new Date());
        } catch (KDBizException e) {
            tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format("%1$s%2$s",ResManager.loadKDString("执行请求过程中出现异常。", "DiDiTripDailyVehicleBillInvoke_0", "fi-er-business", new Object[0]),e)));
        }
        if (access_token == null){
            tripSyncLogParam.setMessage("商旅集成,用车单号:" + out_approval_id + ",获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String phone = reqbill.getApplyEmpPhone(); //申请人手机号
        String vehicletype = reqbill.getVehicletype();
        // The mapping is vehicletype "2" to 2, "4" to 3, and anything else to the default of 2;
        // the result drives both the regulation lookup and the trip detail shape.
        int approval_type = APPROVAL_TYPE;
        if ("2".equals(vehicletype)) {
            approval_type = 2;
        } else if ("4".equals(vehicletype)) {
            approval_type = 3;
        }
        // The regulation is resolved per applicant phone and approval type, so an applicant
        // without a matching regulation cannot be pushed.
        String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulationByVehicle(phone,approval_type);
        if(StringUtils.isBlank(regulation_id)){
            tripSyncLogParam.setMessage("商旅集成,用车单号:" + out_approval_id + ",获取出差用车制度为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String reason = reqbill.getDesc();//申请理由
        //2.整理请求所需参数，且与签名值一致
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        //签名参数生成
        HashMap<String, Object> signMap = new HashMap<>();
        // Every key placed in signMap is also placed in the request body below. The signature only
        // verifies when both sets match, so adding a body field means adding it here too. The
        // timestamp is in whole seconds.
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);

        signMap.put("regulation_id", regulation_id);
        signMap.put("out_approval_id", out_approval_id);
        signMap.put("phone", phone);
        signMap.put("type", 1);

        //处理预算中心
        QFilter uFilter = new QFilter("server",QCP.equals,supplier());
        uFilter.and(new QFilter("datatype", QCP.equals,TripSyncDataMappingUtil.ORG));
        // Org mappings for this supplier map inner ids to external ids. A budget center is only
        // sent when the mapping table has entries and a center is resolved for the bill.
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        Object budgetCenterId = null;
        if (dataOrgMappingMap != null && dataOrgMappingMap.size()>0){
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(reqbill,null,dataOrgMappingMap);
        }
        if (budgetCenterId != null) {
            signMap.put("budget_center_id", budgetCenterId);
        }

        signMap.put("approval_type", approval_type);

        // The bill description must be non-null, since trim is called on it in both the signed
        // fields and the body.
        signMap.put("reason", reason.trim());
        JSONObject jsonObject = convertTravelDetailInfo(reqbill,approval_type);
        signMap.put("business_trip_detail", toUnicodeEscapes(jsonObject.toString()));
        signMap.put("timestamp", timestamp);

        JSONObject tripReqObj = new JSONObject();
        if (updateFlag) {
            QFilter billFilter = new QFilter("server", QCP.equals, supplier());
            billFilter.and(new QFilter("datatype", QCP.equals, TripSyncDataMappingUtil.DAILYVEHICLE));
            billFilter.and(new QFilter("number", QCP.equals, out_approval_id));
            // The lookup is keyed by bill number and returns the stored external id. When no row
            // exists, no approval_id is sent and the request proceeds without it.
            Map<Object, Object> billMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(billFilter, "number", "outdataid");
            logger.info("out_approval_id{}", out_approval_id);
            Object approvalId = billMappingMap.get(out_approval_id);
            if (approvalId != null) {
                signMap.put("approval_id", approvalId);
                tripReqObj.put("approval_id", approvalId);
            }
        }
        //3.产生签名
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
        //4、根据第2步拼接所需参数
        tripReqObj.put("client_id", client_id);
        // The signature above uses the supplier's reservedfield1 value as its key, so the same
        // config map must supply both the credentials and the key.
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("access_token",access_token);
        tripReqObj.put("timestamp", timestamp);
        tripReqObj.put("regulation_id", regulation_id);
        tripReqObj.put("out_approval_id", out_approval_id);
        tripReqObj.put("phone", phone);
        tripReqObj.put("approval_type", approval_type);
        tripReqObj.put("type", 1);
        if(budgetCenterId!=null){
            tripReqObj.put("budget_center_id", budgetCenterId);
        }

        tripReqObj.put("reason", reason.trim());
        // The detail is sent as a nested object here, unlike the escaped string that was signed.
        tripReqObj.put("business_trip_detail", jsonObject);
        tripReqObj.put("sign", tripreqSignKey);
        // 日志中不输出token
        JSONObject logReqObj = (JSONObject) tripReqObj.clone();
        logReqObj.put("access_token", "***");
        logger.info("商旅集成,滴滴用车申请单,推送单据,出差单号:"+out_approval_id+",入参数据为:"+JSON.toJSONString(logReqObj));
        logger.info("商旅集成,滴滴用车申请单,推送单据,出差单号:"+out_approval_id+",入参数据为:"+JSON.toJSONString(logReqObj));
        return tripReqObj;
    }

    /**
     * Builds the business_trip_detail object. Type 2 gets a time window, the city pair and a trip
     * count. Type 3 gets only a time window. Any other type yields an empty object.
     */
    private JSONObject convertTravelDetailInfo(DailyVehicleBillModel reqbill, int approval_type) {
        JSONObject travelDetailInfo = new JSONObject();
        Date startDate = reqbill.getStartdate();
        Date endDate = reqbill.getEnddate();

        Calendar calendar = Calendar.getInstance();
        // The end date is moved to 23:59:59 of its own day while keeping its milliseconds, so the
        // window covers the whole last day.
        calendar.setTimeInMillis(endDate.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date time = calendar.getTime();

        if(approval_type ==2) {
            travelDetailInfo.put("start_time", TripCommonUtil.date2TimeStamp(startDate, "yyyy-MM-dd HH:mm:ss"));
            travelDetailInfo.put("end_time", TripCommonUtil.date2TimeStamp(time, "yyyy-MM-dd HH:mm:ss"));
            // Departure and destination are both the bill's single vehicle city, looked up in a
            // map returned for that same city code.
            travelDetailInfo.put("departure_city_id", TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
            travelDetailInfo.put("destination_city_id",TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
            travelDetailInfo.put("departure_city", reqbill.getVehiclecityName());
            travelDetailInfo.put("destination_city", reqbill.getVehiclecityName());
            travelDetailInfo.put("trip_times",reqbill.getVehiclenumber());
        }else if(approval_type ==3){
            // Adding 6 hours and 1 second to 23:59:59 ends the window at 06:00:00 of the next day.
            Calendar instance = Calendar.getInstance();
            instance.setTime(time);
            instance.add(Calendar.HOUR_OF_DAY, 6);
            instance.add(Calendar.SECOND,1);
            Date newEndDate = instance.getTime();
            travelDetailInfo.put("start_time", TripCommonUtil.date2TimeStamp(startDate, "yyyy-MM-dd HH:mm:ss"));
            travelDetailInfo.put("end_time", TripCommonUtil.date2TimeStamp(newEndDate, "yyyy-MM-dd HH:mm:ss"));
        }
        return travelDetailInfo;
    }

    /**
     * Returns "200" on success and "300" on failure.
     */
    @Override
    protected String batPushProcess(Object body) {
        // A null body means conversion produced nothing. It counts as a failure only if conversion
        // set status "B"; otherwise it counts as a no-op success.
        if (body == null) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")){
                code = "300";
            }
            return code;
        }
        // Circular-reference detection is disabled so repeated objects are written out in full
        // rather than as fastjson $ref markers.
        String jsonStr = JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect);
        String url = "";
        String syncStatus = (String)getParams().get("syncStatus");
        // Only "1" and "2" select an endpoint; other values leave the URL empty.
        switch (syncStatus){
            case "1": // 推送单据
                url = (String)ExternalConstants.DIDIURLMAP.get("approvalAddKey");
                break;
            case "2": // 关闭单据
                url = (String)ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
                break;
            default:break;
        }
        tripSyncLogParam.setRequestdata(body);
        tripSyncLogParam.setRequesturl(url);
        //3.发送http请求
        String result = HttpServiceHelper.PostData(url, jsonStr);
        // The raw response is logged before parsing, so an unparseable reply is still recorded.
        tripSyncLogParam.setResponsedata(result);
        JSONObject resultJsonObject = JSONObject.parseObject(result);
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        // fastjson's getIntValue returns 0 for a missing key, so a response object without errno
        // is treated as success. Errno 50506 follows the existing-approval path.
        if(resultJsonObject!=null && (resultJsonObject.getIntValue("errno") == 0 || resultJsonObject.getIntValue("errno") == 50506)) {
            if (resultJsonObject.getIntValue("errno") == 50506){
                logger.info("didi update api");
                String errmsg = resultJsonObject.getString("errmsg");
                if (null == errmsg){
                    logger.info("商旅集成，滴滴用车申请单同步：{}",resultJsonObject.toJSONString());
                    return "300";
                }
                // The id is taken between the last "(" and last ")" of errmsg, keeping only its
                // digits. For example, "...(123456)" gives the substring "(123456", from which
                // "123456" is kept. An errmsg without both brackets makes substring throw.
                errmsg = errmsg.substring(errmsg.lastIndexOf("("),errmsg.lastIndexOf(")"));
                StringBuilder sb = new StringBuilder();
                for (char c : errmsg.toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }

                // Old mapping rows for this bill number are removed before the new one is saved,
                // so at most one stored id is left for the bill.
                deleteDataMappings(jsonStr);
                TripSyncDataMappingModel dataMapping = new TripSyncDataMappingModel(TripSyncDataMappingUtil.DAILYVEHICLE, supplier());
                String outdataid = sb.toString();
                JSONObject reqJson = JSONObject.parseObject(jsonStr);
                String out_approval_id = reqJson.getString("out_approval_id");
                dataMapping.setNumber(out_approval_id);
                // Long.parseLong fails if no digits were found between the brackets.
                dataMapping.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(dataMapping);
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);

                // This must run after the mapping is saved, because the update payload reads the
                // approval id back from that mapping.
                Object updateValue = convertPushBillForUpdate();
                String updateJsonStr = JSON.toJSONString(updateValue, SerializerFeature.DisableCircularReferenceDetect);

                // The update call gets its own log record under the current trace id, so the
                // original push log keeps the push request and response.
                TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
                String updateUrl = (String)ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
                updateTripSyncLogParam.setRequestdata(updateValue);
                updateTripSyncLogParam.setRequesturl(updateUrl);
                String updateResult = HttpServiceHelper.PostData(updateUrl, updateJsonStr);
                updateTripSyncLogParam.setResponsedata(updateResult);
                JSONObject updateResultJsonObject = JSONObject.parseObject(updateResult);
                if(updateResultJsonObject!=null && updateResultJsonObject.getIntValue("errno") == 0) {
                    updateTripSyncLogParam.setStatus("A");
                }else{
                    updateTripSyncLogParam.setStatus("B");
                }
                // The update outcome only sets that record's status; this branch returns "200"
                // whether or not the update succeeded.
                TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
                return "200";
            }else {
                tripSyncLogParam.setStatus("A");
                // Only a push stores a mapping. A successful close leaves the list empty, so the
                // save below receives an empty list.
                if(StringUtils.equals(syncStatus,"1")) {
                    deleteDataMappings(jsonStr);
                    TripSyncDataMappingModel dataMapping = new TripSyncDataMappingModel(TripSyncDataMappingUtil.DAILYVEHICLE, supplier());
                    // data is re-serialised and parsed so it can be read as a JSONObject whatever
                    // type the parser produced. A missing approval_id would make parseLong fail.
                    JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
                    String outdataid = data.getString("approval_id");
                    String billNo = JSON.parseObject(JSON.toJSONString(body)).getString("out_approval_id");
                    dataMapping.setNumber(billNo);
                    dataMapping.setOutdataid(Long.parseLong(outdataid));
                    dataMappingList.add(dataMapping);
                }
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
            }
        }else{
            // A null parse result or any other errno is a failure, and the request is not retried.
            tripSyncLogParam.setStatus("B");
            return "300";
        }
        return "200";
    }
    /**
     * Takes the bill number from the serialised request body.
     */
    private void deleteDataMappings(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject!=null) {
            String applyNumber = jsonObject.getString("out_approval_id");
            // The filter uses only supplier and bill number, not datatype, so every mapping row
            // for this number under DiDi is removed.
            DeleteServiceHelper.delete("er_tripsync_datamapping", new QFilter[]{new QFilter("server", "=", supplier()), new QFilter("number", "=", applyNumber)});
        }
    }

    /**
     * 将大于0xFF的字符转换为\\u形式的转义序列
     */
    private static String toUnicodeEscapes(final String s) {
        StringBuilder buf = new StringBuilder();
        char[] c = s.toCharArray();
        for (char tmp : c) {
            // Chars 0 to 255, including Latin-1 letters, are left as they are.
            if (tmp > 255) {
                buf.append("\\u").append(Integer.toHexString(tmp));
            } else {
                buf.append(tmp);
            }
        }
        return buf.toString();
    }

    /**
     * 封装关闭申请单JSON
     */
    private Object convertCloseBill(Object obj) {
        // Uses the same token failure handling as the push path. Only client_id, access_token,
        // timestamp, company_id and the mapped approval_id are signed and sent.
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel) obj;
        String out_approval_id = reqbill.getBillNo();
        Map<String, String> supplierMap  = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String access_token;
        try {
            access_token = DiDiServiceUtil.getCacheToken(new Date());
        } catch (KDBizException e) {
            tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format("%1$s%2$s",ResManager.loadKDString("执行请求过程中出现异常。", "DiDiTripDailyVehicleBillInvoke_0", "fi-er-business", new Object[0]),e)));
        }
        if (access_token == null){
            tripSyncLogParam.setMessage("商旅集成,用车单号:" + out_approval_id + ",获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String company_id = supplierMap.get("orationid");
        HashMap<String, Object> signMap = new HashMap<>();
        JSONObject tripReqObj = new JSONObject();
        //2.整理请求所需参数，且与签名值一致
        signMap.put("client_id", client_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", timestamp);
        signMap.put("company_id", company_id);
        QFilter updateFilter = new QFilter("server", QCP.equals, supplier());
        updateFilter.and(new QFilter("datatype", QCP.equals, TripSyncDataMappingUtil.DAILYVEHICLE));
        updateFilter.and(new QFilter("number", QCP.equals, out_approval_id));
        // The external id comes from the mapping saved by an earlier successful push. If none
        // exists, the close request is sent without approval_id.
        Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter, "number", "outdataid");
        logger.info("out_approval_id{}", out_approval_id);
        Object approvalId = updateDataOrgMappingMap.get(out_approval_id);
        if (approvalId != null) {
            signMap.put("approval_id", approvalId);
            tripReqObj.put("approval_id", approvalId);
        }
        //3.执行sign算法，产生签名
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap,supplierMap.get("reservedfield1"));
        // The body mirrors signMap plus the sign field; no bill number is sent on close.
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("access_token",access_token);
        tripReqObj.put("timestamp", timestamp);
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("sign", tripreqSignKey);
        return tripReqObj;
    }
    /**
     * Rebuilds a push payload in update mode from getInnerData, whose result is cast to
     * DailyVehicleBillModel inside convertPushBill. It returns null if the token or regulation is
     * unavailable.
     */
    private Object convertPushBillForUpdate() {
        Object innerData = getInnerData();
        return convertPushBill(innerData,true);
    }
}
