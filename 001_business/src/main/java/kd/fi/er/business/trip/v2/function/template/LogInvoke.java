/*
 * Builds and saves the sync log entries of a travel-integration call, driven by the field mapping
 * stored in params under "fieldmap". A caller sets params, then calls initSyncLogParamList and
 * initSyncLogParam. initSyncLogParam either fills the current entry from the mapping's function,
 * server and url, or marks it status "B" with a message. handleErrorLog writes a copy of
 * tripSyncLogParamList to er_trip_log on a pool thread. For scheduled runs with no "B" entry,
 * updateLastsyncTamp stores the earliest entry sync time on the server record. Static helpers
 * check a mapping, read the discontinue flag and supply query field lists.
 */
package kd.fi.er.business.trip.v2.function.template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.utils.ThrowableHelper;

public class LogInvoke {
    private static Log logger = LogFactory.getLog(LogInvoke.class);
    // 保存的日志记录
    protected List<TripSyncLogParam> tripSyncLogParamList = null;
    // 当前同步日志
    protected TripSyncLogParam tripSyncLogParam = null;

    // 方法初始化参数
    protected Map params;

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    /**
     * Must run before handleErrorLog or updateLastsyncTamp, which iterate tripSyncLogParamList
     * without a null check.
     */
    public void initSyncLogParamList() {
        tripSyncLogParamList = new LinkedList<>();
    }

    /**
     * params must be set first, since the mapping is read from it. The checks run in order, and
     * the first missing part decides the message.
     */
    public void initSyncLogParam() {
        // A new entry first, so that the early exits below have one to mark.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), null, null, null);
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            // 字段映射未配置
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business", new Object[] {}));
            return;
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection queryentry = fieldmapping.getDynamicObjectCollection("queryentry");
        if (null == queryentry) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。", "AbstractPushInvoke_02",
                "fi-er-business", new Object[] {number}));
            return;
        }
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        if (null == dfunction) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                ResManager.loadKDString("商旅字段映射[%s]，星瀚对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business",
                    new Object[] {number}));
            return;
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12",
                "fi-er-business", new Object[] {number}));
            return;
        }
        // Function and server are non-null here because the checks above returned otherwise.
        String functionname = fieldmapping.getDynamicObject("function").getString("name");
        // The function's number (an entity id such as er_biz_info) is its type for the log.
        String functiontype = fieldmapping.getDynamicObject("function").getString("number");
        String servername = fieldmapping.getDynamicObject("server").getString("name");
        // Replaces the placeholder entry, and only this path sets the request url and sync time.
        tripSyncLogParam =
            new TripSyncLogParam(RequestContext.get().getTraceId(), servername, functionname, functiontype);
        tripSyncLogParam.setRequesturl(fieldmapping.getString("url"));
        tripSyncLogParam.setSynctime(new Date());
    }

    /**
     * Affects only the current entry and overwrites any message it already had.
     */
    public void setErrorMsg(Exception e) {
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
    }

    /**
     * 处理异常日志
     */
    public void handleErrorLog() {
        // 异步保存同步记录
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // Without a mapping nothing is written, even if the list holds entries.
        if (null == fieldmapping) {
            return;
        }

        // A mapping without function (logged "B" by initSyncLogParam) has no id to save under.
        String function = null == fieldmapping.getDynamicObject("function") ? null : fieldmapping.getDynamicObject("function").getString("id");
        // The copy is taken on the calling thread, so adding to or clearing the list later does
        // not change which entries the task writes; the entry objects themselves are shared.
        List<TripSyncLogParam> loglist = new ArrayList<>();
        loglist.addAll(tripSyncLogParamList);

        // The work is handed to ThreadPools, so this method returns before any row is inserted,
        // and its failures never reach the caller.
        ThreadPools.executeOnce("savetriplog", new Runnable() {
            @Override
            public void run() {
                // An empty list ends the task before the info line is logged.
                if (null == loglist || loglist.size() < 1) {
                    return;
                }
                logger.info("商旅集成，日志保存：loglist:{},traceid:{}", loglist.size(), loglist.get(0).getTraceid());
                // With no function id the count is logged but no rows are built.
                if (null == function || function.isEmpty()) {
                    return;
                }

                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
                List<DynamicObject> list = new ArrayList<>();
                for (TripSyncLogParam logParam : loglist) {
                    DynamicObject triplog = new DynamicObject(entityType);
                    // Example: an entry with function type "er_biz_info" and status "A" is
                    // skipped, while the same type with "B" is written. Entries of any other type
                    // are written whatever their status.
                    if ("er_biz_info".equals(logParam.getFunctiontype())
                        && logParam.getStatus().equals("A")) { // 服务商功能成功的日志不记录
                        continue;
                    }
                    triplog.set("traceid", logParam.getTraceid());
                    triplog.set("server", logParam.getServer());
                    triplog.set("function", logParam.getFunction());
                    triplog.set("status", logParam.getStatus());
                    // Each text value goes into two columns: a form built by TripSyncLogUtils in
                    // the plain column and the raw or clob form in the matching "_tag" column.
                    triplog.set("message", TripSyncLogUtils.genErrorStr(logParam.getMessage()));
                    triplog.set("message_tag", logParam.getMessage());
                    triplog.set("requesturl", logParam.getRequesturl());
                    triplog.set("requestdata", TripSyncLogUtils.genJsonStr(logParam.getRequestdata()));
                    triplog.set("requestdata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getRequestdata()));
                    triplog.set("responsedata", TripSyncLogUtils.genJsonStr(logParam.getResponsedata()));
                    triplog.set("responsedata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getResponsedata()));
                    triplog.set("billno", TripSyncLogUtils.genErrorStr(logParam.getBillno()));
                    triplog.set("billno_tag", logParam.getBillno());
                    triplog.set("username", "");
                    triplog.set("opname", "");
                    // Reads back the billno just set, so opdesc holds the genErrorStr form rather
                    // than the raw bill number.
                    triplog.set("opdesc", triplog.getString("billno"));
                    triplog.set("fieldmappingnumber", fieldmapping.getString("number"));
                    triplog.set("fieldmappingname", fieldmapping.getString("name"));
                    list.add(triplog);
                }

                // All rows go in one insert. If it throws, the error is only logged at info level
                // and the rows are lost. When every entry was skipped, the list passed is empty.
                LogORM logORM = LogORM.create();
                try {
                    logORM.insert(list);
                } catch (Exception e) {
                    logger.info("商旅集成,日志保存异常：{}", ThrowableHelper.toString(e));
                }

            }
        });

    }

    /**
     * 差量同步成功，则更新 服务商最后同步时间戳
     */
    protected void updateLastsyncTamp() {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        logger.info("字段映射,updateLastsyncTamp----开始");
        if (null == fieldmapping) {
            logger.info("字段映射,updateLastsyncTamp----filemapping为空");
            return;

        }

        // A missing flag counts as false, so only callers that put isScheduledTask = true get the
        // update.
        Boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
        if (!isScheduledTask) {
            logger.info("字段映射,updateLastsyncTamp---非调度不进行更新");
            return;// 非调度不进行更新
        }

        Date syncTime = null;

        // One "B" entry anywhere in the list stops the update, even after earlier entries were
        // read.
        for (TripSyncLogParam syncLogParam : tripSyncLogParamList) {
            if ("B".equals(syncLogParam.getStatus())) {
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                return;// 存在失败不更新时间戳
            }
            if (null == syncTime) {
                syncTime = syncLogParam.getSynctime();
            }
            // Keeps the earliest time. Example: entries at 10:00 and 09:30, neither "B", give
            // syncTime 09:30.
            if (null != syncTime && syncLogParam.getSynctime().before(syncTime)) {
                // 取最早的时间戳
                syncTime = syncLogParam.getSynctime();
            }
        }

        // An empty list leaves syncTime null, so nothing is loaded or saved.
        if (null != syncTime) {
            // This assumes the mapping has both function and server set.
            String functionNumber = fieldmapping.getDynamicObject("function").getString("number");
            Long serverId = fieldmapping.getDynamicObject("server").getLong("id");
            // The server record is loaded again from er_biz_info by id, so the save works on
            // stored data and not on the mapping's reference.
            DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info",
                new QFilter[] {new QFilter("id", "=", serverId)});
            // 当前需要同步时间戳
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(syncTime);
            logger.info(String.format("最后差量同步%1$s时间戳lastsynctamp = %2$s",
                fieldmapping.getDynamicObject("function").getString("name"), currentTime));
            // "bos_user" sets the people stamp and every entry row's stamp, and
            // "bos_org_structure" sets the org stamp. For any other number nothing changes, yet
            // the server is still saved.
            switch (functionNumber) {
                case "bos_user":
                    server.set("lastsyncpeopletamp", currentTime);
                    DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
                    // 同时更新分录的同步时间戳
                    for (DynamicObject dynamicObject : entryentity) {
                        dynamicObject.set("lastsyncstamp", syncTime);
                    }
                    break;
                case "bos_org_structure":
                    server.set("lastsyncorgtamp", currentTime);
                    break;
                default:
                    break;
            }
            SaveServiceHelper.save(new DynamicObject[] {server});
        }
    }

    /**
     * Returns TRUE when every check passes, and FALSE when the source data, mapping, mapping
     * entries, function or primary key is missing. Every FALSE result also marks the entry with
     * status B and a message.
     */
    public static Boolean checkFieldmap(Object datas, TripSyncLogParam tripSyncLogParam, Map params) {
        // Only null is rejected here, so an empty data object passes.
        if (null == datas) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射源单数据为空。", "AbstractPullInvoke_16",
                "fi-er-business", new Object[] {}));
            return Boolean.FALSE;
        }
        // Unlike initSyncLogParam, this checks "fieldmapentry" instead of "queryentry" and does
        // not check the server.
        if (null == params.get("fieldmap")) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business", new Object[] {}));
            return Boolean.FALSE;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                ResManager.loadKDString("商旅字段映射[%s],字段映射分录未配置。", "AbstractPullInvoke_17", "fi-er-business",
                    new Object[] {number}));
            return Boolean.FALSE;
        }
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        if (null == dfunction) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                ResManager.loadKDString("商旅字段映射[%s]，星瀚对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business",
                    new Object[] {number}));
            return Boolean.FALSE;
        }
        // 判断primarykey
        String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
        if (null == primarykey) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
                "fi-er-business", new Object[] {number}));
            tripSyncLogParam.setStatus("B");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns the TRIP_DISCONTINUE setting as read through TripSyncConfigUtil.
     */
    public static Boolean discontinue() {
        return TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.TRIP_DISCONTINUE);
    }

    /**
     * Comma-separated select list. The "tripentry." prefix selects fields of the trip entry rows,
     * so each bill is read with its entries and travelers.
     */
    public static String selectReqFields() {
        return "billno, company, org,costcompany,costdept, currency, tripentry, tripentry.from, tripentry.to, tripentry.startdate, tripentry.enddate,tripentry.travelers";
    }

    /**
     * Same head fields as the other lists, plus vehicle type and bill status.
     */
    public static String selectVehicleFields() {
        return "billno, company, org,costcompany,costdept,  vehicletype,billstatus";
    }

    /**
     * Same head fields plus currency and reimburse type.
     */
    public static String selectApplyFields() {
        return "billno, company, org,costcompany,costdept, currency, reimbursetype";
    }

    /**
     * Same head fields plus currency and dinner scene.
     */
    public static String selectMealFields() {
        return "billno, company, org,costcompany,costdept, currency, dinnerscene";
    }

    /**
     * Selects user id, number and name together with each entry row's position, department and
     * part-job flag.
     */
    public static String userSelectFields() {
        return "id,number,name,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
    }

}
