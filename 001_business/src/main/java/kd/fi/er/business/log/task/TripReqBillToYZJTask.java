/*
 * Pushes pending travel-request sync records to a remote travel sync endpoint and writes each
 * record's outcome back. Records in the not-synced or failed state are loaded oldest first. They
 * are grouped by datano, and one request body is built per record, with its trip entries' date
 * ranges merged. The loop in execute posts the bodies in that order. After a failure,
 * notNeedSyncDatano blocks the rest of that datano for the run, so one bill's records never arrive
 * out of order. Every changed record is gathered in a list and saved in one batch update at the
 * end.
 */
package kd.fi.er.business.log.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.externalsystem.SyncReqBillToYzjNew;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.constant.ErSynTripEntryConstant;
import kd.fi.er.common.constant.ErSynTripReqConstant;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class TripReqBillToYZJTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(TripReqBillToYZJTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 查出要同步的上次同步失败和未同步的数据
        DynamicObject[] formInfos = getFormInfos();
        // 根据查出来的数据做成jsonObj
        ArrayList<Map<Long, JSONObject>> jsonObjs = getJsonObj(formInfos);

        // getJsonObj returns null when no record was loaded, so this covers both the empty and the
        // null case.
        if (jsonObjs == null || jsonObjs.size() == 0) {
            logger.info("出差申请单同步至云之家：jsonObjs为空");
            return;
        }
        String domain =  SyncReqBillToYzjNew.getDomain();
        String eid = SyncReqBillToYzjNew.getEid();
        // An empty domain or eid stops the run before any record is posted or changed, so all
        // records stay pending for the next run.
        if(domain == null || eid == null || "".equals(domain) || "".equals(eid)){
            logger.info("出差申请单同步至云之家：系统参数--第三方参数--云之家参数的地址和eid为空");
            return;
        }
        // 访问云之家的接口地址
        String url = domain + "/gateway/smartatt-core/v2/thirdflow/travel/syncUpdate?accessToken=";
        HashMap<String, Object> yzjMap = SyncReqBillToYzjNew.getTokenNew();
        String accessToken = (String) yzjMap.get("accessToken");
        if (accessToken == null) {
            logger.info("SyncReqBillToYzjSingle accessToken is null");
            return;
        }
        // The url is logged before the token is appended on the next line, so the logged text
        // carries no token.
        logger.info("TripReqBillToYZJTask,url:"+url);
        url += accessToken;
        // 不需要同步的数据
        HashSet<String> notNeedSyncDatano = new HashSet<>();
        // 需要更新状态的数据
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        // Each map in jsonObjs holds exactly one entry, so the inner loop runs once per record and
        // returnObject is reset to null for every record.
        for (Map<Long, JSONObject> jsonObjMap : jsonObjs) {
            // 接口返回的结果
            JSONObject returnObject = null;
            for (Map.Entry<Long, JSONObject> longJSONObjectEntry : jsonObjMap.entrySet()) {
                // 获取此条差旅申请消息数据
                Long id = longJSONObjectEntry.getKey();
                JSONObject jsonObj = longJSONObjectEntry.getValue();
                // 注意这个地方的datano是formInstId
                String datano = jsonObj.getJSONObject("formInfo").getString("formInstId");
                // A skipped record is not added to dynamicObjects, so its state is unchanged and
                // it is loaded again next run.
                if (notNeedSyncDatano.contains(datano)) {
                    continue;
                }
                // Finds the loaded record for this id with a linear scan over formInfos, the same
                // array getJsonObj built the request from.
                Optional<DynamicObject> first =
                        Arrays.stream(formInfos).filter(
                                formInfo -> id.equals(Long.valueOf(formInfo.getString("id")))).findFirst();
                // 找不到对应的数据时直接结束
                if (!first.isPresent()) {
                    return;
                }
                // 访问云之家的接口
                try {
                        logger.info("出差申请单同步至云之家httpPost开始，入参："+jsonObj.toJSONString());
                        returnObject = HttpServiceHelper.httpPost(url, jsonObj, 10000);
                } catch (Exception e) {
                    String errorInfo = ResManager.loadKDString("接口请求异常", "TripReqBillToYZJTask_0",
                            "fi-er-business", new Object[0]);
                    // On a request exception only failmessage changes. synstate keeps its value,
                    // so the record is picked up again next run. Its datano is blocked for the
                    // rest of this run, so the bill's later records keep their order.
                    DynamicObject dynamicObject = first.get();
                    dynamicObject.set("failmessage", errorInfo);
                    dynamicObjects.add(dynamicObject);
                    notNeedSyncDatano.add(datano);
                    String throwableMsg = ThrowableHelper.toString(e);
                    // Keeps at most the first 2000 characters of the stack text in the log.
                    if (throwableMsg.length() > 2000) {
                        throwableMsg = throwableMsg.substring(0, 2000);
                    }
                    logger.info("出差申请单同步至云之家，接口请求异常：{}", throwableMsg);
                }
                // After the request exception above, returnObject is still null, so this block is
                // skipped and only failmessage is saved.
                if (returnObject != null) {
                    logger.info("出差申请单同步至云之家httpPost结束，returnObject："+returnObject.toJSONString());
                    String data = returnObject.getString("data");
                    Integer errorCode = returnObject.getInteger("errorCode");
                    String errorMsg = returnObject.getString("errorMsg");
                    String success = returnObject.getString("success");
                    // 当errorMsg没有数据并且success为true时更新状态，否则这条数据一直停留在同步失败的数据中
                    if (StringUtils.isNotBlank(errorMsg) || !"true".equals(success)) {
                        logger.info("出差申请单同步至云之家,接口返回的数据异常：data：{}，errorCode：{}，errorMsg：{}，sucess：{}",
                                data, errorCode, errorMsg, success);
                        // 改变这条数据的状态
                        DynamicObject dynamicObject = first.get();
                        dynamicObject.set(ErSynTripReqConstant.SYNSTATE, ErSynTripReqConstant.SYNSTATE_FAIL);
                        dynamicObject.set("failmessage", errorMsg);
                        dynamicObject.set("modifytime", new Date());
                        dynamicObjects.add(dynamicObject);
                        // 当同步失败时，不能更新此单号状态链的其它单据，后续的数据更新就暂停了
                        // 由于有些单据没有同步也被放到了集合中，这样的话，为了保持顺序，就中断此单据的本次后续更新
                        notNeedSyncDatano.add(dynamicObject.getString("datano"));
                        continue;
                    }
                    // 改变这条数据的状态
                    DynamicObject dynamicObject = first.get();
                    dynamicObject.set(ErSynTripReqConstant.SYNSTATE, ErSynTripReqConstant.SYNSTATE_YES);
                    dynamicObject.set("modifytime", new Date());
                    dynamicObject.set("failmessage", "");
                    dynamicObjects.add(dynamicObject);
                }
            }
        }
        // One batch save covers every successful, failed and exception record gathered in this
        // run.
        SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /**
     * Loads only records whose synstate is not-synced or failed, in ascending createtime. That
     * order is what keeps each datano's records in sequence when they are grouped.
     */
    private DynamicObject[] getFormInfos() {
        ArrayList<String> needSynState = new ArrayList<>();
        needSynState.add(ErSynTripReqConstant.SYNSTATE_NO);
        needSynState.add(ErSynTripReqConstant.SYNSTATE_FAIL);
        DynamicObject[] formInfos = BusinessDataServiceHelper.load(ErSynTripReqConstant.entityId, "id,datano,travelerid," +
                "optype,synstate,failmessage,createtime,modifytime,entryid", new QFilter[]{new QFilter(ErSynTripReqConstant.SYNSTATE, "in", needSynState)},
                "createtime asc");
        return formInfos;
    }

    /**
     * Returns one single-entry map per record, keyed by the record id, with a body holding
     * formInfo and data. The order is by group, and within a group by createtime.
     */
    private ArrayList<Map<Long, JSONObject>> getJsonObj(DynamicObject[] formInfos) {
        // 如果数据查询为空，直接返回
        if (formInfos.length == 0) {
            return null;
        }
        // 根据原始单据号对查出来的信息进行分组(根据业务单号确定唯一的组)
        Map<String, List<DynamicObject>> datanoToforminfos = Arrays.stream(formInfos).collect(
                Collectors.groupingBy(formInfo1 -> (String) formInfo1.get("datano"), LinkedHashMap::new,
                        Collectors.toList()));
        DynamicObject[] dataEntrys;
        ArrayList<Map<Long, JSONObject>> jsonObjects = new ArrayList<>();
        // 根据组把jsonObj写入的一个数组中，以便后续循环，顺序不变
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : datanoToforminfos.entrySet()) {
            List<DynamicObject> forminfos = stringListEntry.getValue();
            // 从一个组中获取每一条数据，并把数据做成jsonObj
            for (DynamicObject formInfo : forminfos) {
                // formInfo对象
                String action = (String) formInfo.get("optype");
                String creatorOid = (String) formInfo.get("travelerid");
                // 注意这个地方的datano是formInstId
                String formInstId = (String) formInfo.get("datano");
                JSONObject formInfoObject = new JSONObject();
                formInfoObject.put("action", action);
                formInfoObject.put("creatorOid", creatorOid);
                formInfoObject.put("effectOid", creatorOid);
                formInfoObject.put("formInstId", formInstId);
                formInfoObject.put("serialNo", formInstId);
                formInfoObject.put("formSource", "xinghan");
                // 具体的数据
                JSONObject dataObject = new JSONObject();
                // 数据的集合
                ArrayList<Object> list = new ArrayList<>();
                // 将此数据的分录ids拆开，循环遍历获取具体的数据
                String entryid = (String) formInfo.get("entryid");
                // entryid is a comma-separated list of ids, so "11,12" becomes [11, 12]. An empty
                // or non-numeric part makes parseLong throw, which ends the whole build.
                long[] ids =
                        Arrays.stream(entryid.split(",")).mapToLong(Long::parseLong).toArray();
                // 先从er_syntripentry中获取数据，获取startdate和enddate
                dataEntrys = BusinessDataServiceHelper.load(ErSynTripEntryConstant.entityId,
                        "id,cityname,enddate,startdate", new QFilter[] {new QFilter("id", "in", ids)});
                // dates的值为日期数组[[date1, date2], [date3, date4]......]
                Date[][] dates = new Date[dataEntrys.length][2];
                for (int i = 0; i < dataEntrys.length; i++) {
                    dates[i][0] = (Date) dataEntrys[i].get("startdate");
                    dates[i][1] = (Date) dataEntrys[i].get("enddate");
                }
                Date[][] mergeDates = mergeTripentry(dates);
                // When no entries load, mergeDates is empty and this loop does not run, so
                // dataEntrys[0] is never read.
                for (Date[] mergeDate : mergeDates) {
                    JSONObject entryObject = new JSONObject();
                    // 地址取第一条分录的城市
                    String address = (String) dataEntrys[0].get("cityname");
                    entryObject.put("address", address);
                    entryObject.put("endTime", mergeDate[1]);
                    entryObject.put("startTime", mergeDate[0]);
                    list.add(entryObject);
                }
                dataObject.put("formType", "TRAVEL");
                dataObject.put("list", list);
                JSONObject result = new JSONObject();
                result.put("formInfo", formInfoObject);
                result.put("data", dataObject);
                HashMap<Long, JSONObject> map = new HashMap<>();
                // Keys by the id text parsed to Long, matching the id lookup that execute does on
                // formInfos.
                map.put(Long.valueOf(formInfo.get("id").toString()), result);
                jsonObjects.add(map);
            }
        }
        return jsonObjects;
    }

    /**
     * Sorts intervals in place by start, then folds each interval into the last merged one when
     * the two overlap or touch. Days 1–3, 3–5 and 7–8 become 1–5 and 7–8. A null start date makes
     * the sort throw. An empty array returns an empty array.
     */
    public Date[][] mergeTripentry(Date[][] intervals) {
        // 对区间按照左边界进行排序
        Arrays.sort(intervals, new Comparator<Date[]>() {
            @Override
            public int compare(Date[] interval1, Date[] interval2) {
                return interval1[0].compareTo(interval2[0]);
            }
        });
        // 结果区间
        List<Date[]> merged = new ArrayList<Date[]>();
        for (int i = 0; i < intervals.length; ++i) {
            // 归并区间的左边界
            Date start = intervals[i][0];
            // 归并区间的右边界
            Date end = intervals[i][1];
            // 结果区间为空，或者范围不合并
            if (merged.size() == 0 || merged.get(merged.size() - 1)[1].compareTo(start) < 0) {
                merged.add(new Date[]{start, end});
            }else { // 合并
                // Keeps the later of the two ends, so a range that lies fully inside the current
                // one does not shorten it.
                merged.get(merged.size() - 1)[1] = merged.get(merged.size() - 1)[1].after(end) ? merged.get(merged.size() - 1)[1] : end;
            }
        }
        return merged.toArray(new Date[merged.size()][]);
    }
}
