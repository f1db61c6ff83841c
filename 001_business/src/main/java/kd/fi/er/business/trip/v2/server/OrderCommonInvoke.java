/*
 * Turns travel-supplier order data into order records, saves them, copies each one into the shared
 * all-orders entity ("er_allorderbill") and then notifies users. The inherited pull flow calls
 * fieldmapping, which first runs beforeOrderQuery to batch-load the matching users, request bills
 * and existing all-order rows into params. saveInfos then saves the mapped orders and their
 * all-order copies in one new transaction. After that it sends change and confirmation messages on
 * a pool thread. The lookup maps in params are shared state, so beforeOrderQuery must run before
 * saveAllOrder and the message senders read them.
 */
package kd.fi.er.business.trip.v2.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 订单字段映射数据生成类
 */

public class OrderCommonInvoke extends PullInvoke {

    private static final Log logger = LogFactory.getLog(OrderCommonInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        // After the inherited run, the user and bill lookup maps that beforeOrderQuery put into
        // params are removed; allorderMapping stays in params.
        Object execute = super.execute(params);
        this.params.remove("userMapping");
        this.params.remove("billMapping");
        return execute;
    }

    @Override
    protected Object fieldmapping(Object data) {
        Long time = System.currentTimeMillis();
        // Preloading happens before the inherited mapping, so params already holds userMapping,
        // billMapping and allorderMapping when super.fieldmapping runs.
        beforeOrderQuery(data);
        logger.info("字段映射保存全部订单基础数据查询耗费：{}", (System.currentTimeMillis() - time));
        return super.fieldmapping(data);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        Long time = System.currentTimeMillis();
        List<DynamicObject> list = null;
        // TX.requiresNew opens a separate transaction, so the order save and the all-order copy
        // commit or roll back together, apart from any caller transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                list = super.saveInfos(infos);
                /**保存订单**/
                saveAllOrder(list);
            } catch (Exception e) {
                // Any failure in either save marks the whole new transaction for rollback before
                // rethrowing, so no half-copied orders remain.
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        logger.info("字段映射保存全部订单耗费：{}", (System.currentTimeMillis() - time));
        // An effectively final copy is needed for the anonymous Runnable. saveAllOrder may already
        // have removed duplicate-key orders from this same list.
        List<DynamicObject> finalList = list;
        // Messages go out on a pool thread after the transaction block has closed, so a messaging
        // failure cannot roll back the saved orders.
        ThreadPools.executeOnce("sendordermsg", new Runnable() {
            @Override
            public void run() {
                logger.info("字段映射发送消息traceid ：{}", tripSyncLogParam.getTraceid());
                /**订单发生变化发送消息提醒报销人**/
                sendMessageToReimburser(finalList);
                /**发送订单确认消息**/
                sendConfirmMessage(finalList);
            }
        });
        return list;
    }

    /**
     * Sends "trip_order_change" messages for saved orders. The "tripmsgtype" parameter of the root
     * org decides which orders qualify, checked against the all-order rows loaded before the save.
     * Exceptions are logged and swallowed.
     */
    private void sendMessageToReimburser(List<DynamicObject> list) {
        try {
            if (list == null || list.size() < 1) {
                return;
            }
            Map<String, DynamicObject> allOrder = new HashMap<>(list.size());
            // allorderMapping holds the all-order rows that existed before this save, keyed by
            // order number. If it is absent, the empty map makes every order count as new.
            if (null != params.get("allorderMapping")) {
                allOrder = (Map) params.get("allorderMapping");
            }
            //判断参数中是否开启
            String msgTime = (String) ErCommonUtils.getEMParameter(OrgUnitServiceHelper.getRootOrgId(), "tripmsgtype");
            // A missing parameter counts as "none" and turns messaging off.
            msgTime = msgTime == null ? "none" : msgTime;
            if ("none".equals(msgTime)) {
                return;
            }
            for (DynamicObject dynamicObject : list) {
                logger.info("商旅集成,订单保存,发送消息的订单ordernum:" + dynamicObject.getString("ordernum"));
                // "update" sends only for orders already in allorderMapping, and "addnew" only for
                // orders not in it. Any other non-"none" value sends for every order. For example,
                // with "addnew" and order numbers A and B where only A existed before, only B gets
                // a message.
                if (("update".equals(msgTime) && null == allOrder.get(dynamicObject.getString("ordernum")))
                        || ("addnew".equals(msgTime) && null != allOrder.get(dynamicObject.getString("ordernum")))) {
                    continue;
                }
                ErMessageServiceHelper.sendMessageByBillDO("trip_order_change", dynamicObject.getDataEntityType().getName(), new DynamicObject[]{dynamicObject},
                        "sourceBookedId");
            }
        } catch (Exception e) {
            logger.error("商旅集成,订单保存,发送消息失败:", e);
        }
    }

    /**
     * Picks unconfirmed orders that have not been notified yet and sends them one batch of
     * confirmation messages. The entity name of the first order stands for the whole list.
     */
    private void sendConfirmMessage(List<DynamicObject> list) {
        if (list == null || list.isEmpty()) {
            logger.info("没有需要发送消息的订单");
            return;
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(list.size());
        // The key is taken only once, so the list is expected to hold a single order entity type;
        // every element is tested against this one name.
        String key = list.get(0).getDataEntityType().getName();
        for (DynamicObject dynamicObject : list) {
            if ("er_planebill".equals(key) || "er_hotelbill".equals(key) || "er_vehiclebill".equals(key)) {
                // Plane, hotel and vehicle orders also need a non-null total that differs from
                // ConvertUtil.getOrderAmountInit(). compareTo is used, so amounts that differ only
                // in scale count as equal and are skipped.
                if (dynamicObject.getBigDecimal("totalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(dynamicObject.getBigDecimal("totalamount")) != 0 && !dynamicObject.getBoolean("isconfirm") && dynamicObject.getInt("noticetimes") < 1) {
                    dynamicObjects.add(dynamicObject);
                }
            } else {
                // Other order types need only isconfirm to be false and noticetimes to be below 1.
                if (!dynamicObject.getBoolean("isconfirm") && dynamicObject.getInt("noticetimes") < 1) {
                    dynamicObjects.add(dynamicObject);
                }
            }
        }
        logger.info("发送订单确认消息{}", dynamicObjects.size());
        if (dynamicObjects.size() > 0) {
            ErMessageServiceHelper.sendTripOrderConfrimMessage(dynamicObjects.toArray(new DynamicObject[]{}), key, true, true);
        } else {
            logger.info("没有需要发送消息的订单");
        }
    }

    /**
     * 处理前必要的基础数据查询
     */
    public void beforeOrderQuery(Object data) {
        // If checkFieldmap rejects the data, nothing is put into params. When discontinue() stops
        // the loop early, the later lookups and params entries are skipped too.
        if (!checkFieldmap(data, tripSyncLogParam, params)) {
            return;
        }
        // The mapping's function id names the order entity type that the scratch objects below are
        // built from.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        String function = dfunction.getString("id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(function);
        // Without a primary-key source field the records cannot be walked, so the sync log is set
        // to status "B".
        String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
        if (null == primarykey) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
                    "AbstractPullInvoke_01", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }
        String lastkey = "";
        String pkey = JsonHelper.getZeroKey(primarykey);
        // For array paths, lastkey is the prefix before the last ".[". For example,
        // "data.[0].orderId" gives "data", which getJkey uses to resolve sibling fields of the
        // same record.
        if (pkey.contains("]")) {
            lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
        }
        Map<String, Object> jsonToMap = new LinkedHashMap<>();
        // The nested data is flattened into path-to-value pairs in a LinkedHashMap, so lookups
        // below are plain key reads.
        JsonHelper.convertJsonToMap(data, "", jsonToMap);
        // A missing first primary key means the data has no records, which is logged as status
        // "B".
        if (null == jsonToMap.get(pkey)) {
            logger.info("字段映射的数据内容，不含主键:{}", pkey);
            tripSyncLogParam.setMessage(ResManager.loadKDString(
                    "商旅字段映射[%s]，没有查询到符合条件的数据。", "AbstractPullInvoke_14", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }
        Set<Object> oaBillNoSet = new HashSet<>();
        Set<Object> userNumSet = new HashSet<>();
        Set<Object> orderNumSet = new HashSet<>();

        // Each pass reads one record at the current pkey path, then getAddKey moves to the next
        // record's path. The loop ends when that returns null or empty.
        do {
            if (discontinue()) {
                return;
            }
            DynamicObject dynamicObject = new DynamicObject(type);
            Object pkValue = "";
            for (DynamicObject fieldmap : fieldmapentry) {
                // Only entries whose mapstatus is "1" take part.
                if (!"1".equals(fieldmap.getString("mapstatus"))) {
                    continue;
                }
                String maptargetfield = fieldmap.getString("maptargetfield");
                String mapsourcefield = fieldmap.getString("mapsourcefield");
                String maptype = fieldmap.getString("maptype");
                // A non-empty maptypeext or mapsourcefieldext switches the source to
                // mapsourcefieldext, even when only maptypeext is set.
                if ((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty())
                        || (null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext").isEmpty())) {
                    mapsourcefield = fieldmap.getString("mapsourcefieldext");
                }
                if (StringUtils.isEmpty(maptargetfield)) {
                    continue;
                }
                // For maptype "1", a blank source field means there is nothing to read.
                if ("1".equals(maptype) && StringUtils.isBlank(mapsourcefield)) {
                    continue;
                }
                // Only bill numbers, user identifiers and order numbers are gathered here. Each
                // set holds trimmed non-blank strings, which dedupes records that share a value.
                switch (maptargetfield) {
                    case "oabillnum":
                        String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                        Object dvalue = jsonToMap.get(field);
                        if (dvalue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank(((String) dvalue).trim())) {
                            oaBillNoSet.add(((String) dvalue).trim());
                        }
                        break;
                    // All three traveler fields feed one set, because they are matched against
                    // bos_user numbers and ids together.
                    case "sourcebookedid":
                    case "passeger":
                    case "sourcetravelerid":
                        field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                        dvalue = jsonToMap.get(field);
                        if (dvalue instanceof String && org.apache.commons.lang3.StringUtils.isNotBlank(((String) dvalue).trim())) {
                            userNumSet.add(((String) dvalue).trim());
                        }
                        break;
                    case "ordernum":
                        // The order number goes through getDvalue and is set on a scratch object
                        // so it is converted like a normal mapping. Only non-blank String results
                        // are collected.
                        dvalue = getDvalue(lastkey, pkey, jsonToMap, pkValue, dynamicObject, fieldmap);
                        Object v = getObjectByType(type, maptargetfield, dvalue);
                        dynamicObject.set(maptargetfield, v);
                        if (null != dvalue && ((dvalue instanceof String) && org.apache.commons.lang3.StringUtils.isNotBlank((String) dvalue))) {
                            orderNumSet.add(dvalue);
                        }
                        break;
                    default:
                        break;
                }
            }
            // getPatch derives the index part of the current key, and getAddKey returns the next
            // record's key, or empty once none is left in jsonToMap.
            pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
        } while (null != pkey && !pkey.isEmpty());
        //查询报销人
        Map<String, DynamicObject> userMapping = new HashMap<>();
        //查询OA申请号
        Map<String, DynamicObject> billMapping = new HashMap<>();
        // 已存在的订单信息
        Map<String, DynamicObject> allorderMapping = new HashMap<>();
        // Each lookup runs one IN query per set, instead of one query per record, and is skipped
        // when its set is empty.
        if (!orderNumSet.isEmpty()) {
            QFilter qFilter = new QFilter("ordernum", "in", orderNumSet);
            DynamicObject[] allorderbills = ErOrm.load("er_allorderbill", new QFilter[]{qFilter});
            if (null != allorderbills) {
                for (DynamicObject orderbill : allorderbills) {
                    allorderMapping.put(orderbill.getString("ordernum"), orderbill);
                }
            }
        }
        // The same bill-number filter is run against four request entities. On a duplicate billno,
        // a later entity overwrites the earlier entry in billMapping.
        if (!oaBillNoSet.isEmpty()) {
            QFilter qFilter = new QFilter("billno", "in", oaBillNoSet);
            DynamicObject[] reqbills = ErOrm.load("er_tripreqbill", new QFilter[]{qFilter});
            if (null != reqbills) {
                for (DynamicObject reqbill : reqbills) {
                    billMapping.put(reqbill.getString("billno"), reqbill);
                    oaBillNoSet.remove(reqbill.getString("billno"));
                }
            }
            // Daily vehicle bills are only added when their billno is non-blank.
            DynamicObject[] dailyVehicleBills = ErOrm.load("er_dailyvehiclebill", new QFilter[]{qFilter});
            if (null != dailyVehicleBills) {
                for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
                        billMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
                        oaBillNoSet.remove(dailyVehicleBill.getString("billno"));
                    }
                }
            }
            // Meal application bills are added to billMapping the same way.
            DynamicObject[] mealApplyBills = ErOrm.load("er_mealapplication_bill", new QFilter[]{qFilter});
            if (null != mealApplyBills) {
                for (DynamicObject mealApplyBill : mealApplyBills) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(mealApplyBill.getString("billno"))) {
                        billMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
                    }
                }
            }
            // Daily apply bills are added last, so they win any billno clash with the entities
            // loaded before them.
            DynamicObject[] applyBills = ErOrm.load("er_dailyapplybill", new QFilter[]{qFilter});
            if (null != applyBills) {
                for (DynamicObject applyBill : applyBills) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(applyBill.getString("billno"))) {
                        billMapping.put(applyBill.getString("billno"), applyBill);
                    }
                }
            }
        }
        if (!userNumSet.isEmpty()) {
            QFilter userQFilter = new QFilter("number", "in", userNumSet);
            DynamicObject[] users = ErOrm.load("bos_user", new QFilter[]{userQFilter});
            if (null != users) {
                for (DynamicObject user : users) {
                    // Each user is stored under both number and id, so a source value may be
                    // either one.
                    userMapping.put(user.getString("number"), user);
                    userMapping.put(user.getString("id"), user);
                }
            }
        }
        // All three maps are always stored, even when empty, and later steps read them from
        // params.
        params.put("userMapping", userMapping);
        params.put("billMapping", billMapping);
        params.put("allorderMapping", allorderMapping);
    }

    /**
     * 保存全部订单
     */
    public List<DynamicObject> saveAllOrder(List<DynamicObject> list) {
        // Each null check records a status "B" message and returns an empty list, so nothing is
        // copied.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
                    "AbstractPullInvoke_07", "fi-er-business"));
            return new ArrayList<>();
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(ResManager.loadKDString(
                    "商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。",
                    "AbstractPullInvoke_12", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        // Here the instanceof test only fails for a null list.
        if (!(list instanceof List)) {
            logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
            return new ArrayList<>();
        }
        String primarykey = null;
        // If several active entries are marked as the primary key, the last one wins.
        for (DynamicObject dynamicObject : fieldmapentry) {
            if (!"1".equals(dynamicObject.getString("mapstatus"))) {
                continue;
            }
            String field = dynamicObject.getString("maptargetfield");
            Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
            if (mapprimarykey) {
                primarykey = field;
            }
        }
        if (null == primarykey) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
                    "AbstractPullInvoke_01", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        if (list.isEmpty()) {
            logger.info("商旅字段映射{}，字段映射数据为空。", number);
            return new ArrayList<>();
        }

        // Orders are deduped in place on the shared list, keeping the first order per key value; a
        // second null key is also dropped. The ids array below is sized after this, so ids[i]
        // matches list index i.
        Set<String> keys = new HashSet<>(list.size());
        for (Iterator<DynamicObject> iterator = list.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();
            if (keys.contains(dynamicObject.getString(primarykey))) {
                iterator.remove();
                continue;
            }
            keys.add(dynamicObject.getString(primarykey));
        }
        Map<String, DynamicObject> billMapping = (Map<String, DynamicObject>) params.get("billMapping");
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_allorderbill");
        String tableName = type.getAlias();
        long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
        // Existing all-order rows are matched by primary key and by the server's number, so the
        // same key from another server creates a new row.
        DynamicObject[] existingRows = ErOrm.load("er_allorderbill", new QFilter[]{new QFilter(primarykey, "in", keys), new QFilter("server", "=", server.getString("number"))});
        List<DynamicObject> saves = new ArrayList<>(list.size());
        // Each order is copied into a fresh all-order object, which is either saved new or merged
        // into the matching existing row.
        for (int i = 0; i < list.size(); i++) {
            DynamicObject allorder = new DynamicObject(type);
            DynamicObject order = list.get(i);
            DataEntityPropertyCollection allOrderProperties = allorder.getDataEntityType().getProperties();
            for (IDataEntityProperty orderProperty : allOrderProperties) {
                String orderPropName = orderProperty.getName();
                if (!order.containsProperty(orderPropName)) {
                    continue;
                }
                // Basedata properties are set under both the name and the name with "_id"
                // appended, from the same order value.
                if ((allorder.getDataEntityType().getProperties().get(orderPropName) instanceof BasedataProp)) {
                    allorder.set(orderPropName, order.get(orderPropName));
                    allorder.set(orderPropName + "_id", order.get(orderPropName));
                } else {
                    // A target property ending in "_id" reads the order property without "_id".
                    // For example, "currency_id" is filled from order.get("currency"); replace
                    // removes every "_id" in the name.
                    allorder.set(orderPropName, order.get(orderPropName.endsWith("_id") ? orderPropName.replace("_id", "") : orderPropName));
                }
            }
            // orderformid and orderid record which order entity and row the copy came from.
            allorder.set("orderformid", order.getDynamicObjectType().getName());
            allorder.set("orderid", order.get("id"));
            // The audit status comes from the bill found under the trimmed oabillnum value.
            // Billstatus "E" maps to approved, and any other value to not approved.
            if (null != billMapping && null != order.getString("oabillnum") && !"".equals(order.getString("oabillnum").trim()) && null != billMapping.get(order.getString("oabillnum").trim())) {
                DynamicObject bill = billMapping.get(order.getString("oabillnum").trim());
                allorder.set("billauditstatus", "E".equals(bill.get("billstatus")) ? ResManager.loadKDString("审核通过", "AbstractOrderDao_1", "fi-er-business") : ResManager.loadKDString("审核未通过", "AbstractOrderDao_2", "fi-er-business"));
            }
            // The department is taken from expcommitdepnum whether it is stored as a plain Long or
            // as a basedata object.
            if(order.get("expcommitdepnum") instanceof Long){//若单据体结构为字段
                allorder.set("dept", order.getLong("expcommitdepnum"));
            }
            if(order.get("expcommitdepnum") instanceof DynamicObject){//若单据体结构为基础资料
                allorder.set("dept", order.getDynamicObject("expcommitdepnum").getLong("id"));
            }

            // With no existing rows, every order gets a newly generated id.
            if (null == existingRows || existingRows.length == 0) {
                allorder.set("id", ids[i]);
                saves.add(allorder);
                continue;
            }
            Boolean isUpdate = Boolean.FALSE;
            // Only the first existing row with an equal, non-null primary key is updated. An
            // updated row keeps its own id, and ids[i] goes unused.
            for (DynamicObject object : existingRows) {
                if (null != object.getString(primarykey) && null != allorder.getString(primarykey) && object.getString(primarykey).equals(allorder.getString(primarykey))) {
                    logger.info("商旅集成字段映射-{}-{}-修改id:{},primarykey:{}", object.getDataEntityType().getName(), allorder.getDataEntityType().getName(), object.get("id"), allorder.getString(primarykey));
                    for (IDataEntityProperty property : allOrderProperties) {
                        String propertyName = property.getName();
                        // Fields in TripCommonUtil.NotCopyField are never overwritten on an
                        // existing row.
                        if (TripCommonUtil.NotCopyField.contains(propertyName)) {
                            continue;
                        }
                        if (!object.containsProperty(propertyName)) {
                            continue;
                        }
                        // Null values are skipped, so a merge never clears a field that the
                        // existing row already has.
                        if (null == allorder.get(propertyName)) {
                            continue;
                        }
                        if ((object.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp)) {
                            object.set(propertyName, allorder.get(propertyName));
                            object.set(propertyName + "_id", allorder.get(propertyName));
                        } else {
                            object.set(propertyName, allorder.get(propertyName.endsWith("_id") ? propertyName.replace("_id", "") : propertyName));
                        }
                    }
                    saves.add(object);
                    isUpdate = Boolean.TRUE;
                    break;
                }
            }
            // If no existing row matches, the order is inserted as new with its generated id.
            if (!isUpdate) {
                allorder.set("id", ids[i]);
                saves.add(allorder);
            }
        }
        // New and updated rows are saved in one call, inside the transaction opened by saveInfos.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[]{}));
        return saves;
    }

}
