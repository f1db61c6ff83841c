/*
 * Pulls settlement records from a travel service provider and stores them along with the records
 * derived from them. Before the inherited field mapping runs, it scans the incoming JSON for trip
 * bill numbers, user numbers and order numbers. It batch-loads the matching trip bills, users,
 * orders, all-order and all-checking index records and existing statement bills, and puts them as
 * lookup maps into the shared params map. On save, one new transaction writes the mapped
 * settlement records, mirrors each into er_allcheckingbill and sets the reconciliation flag on
 * matched orders. Afterwards the records are grouped by the subclass-supplied key from getChecknum
 * into er_checkingbill statements. When execute finishes, it removes the lookup maps from params.
 */
package kd.fi.er.business.trip.v2.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 账单创建抽象类
 */
public abstract class CheckingCommonInvoke extends PullInvoke {
    /**
     * Logger used here only for timing figures and for notes about skipped or updated data.
     */
    private final static Log logger = LogFactory.getLog(CheckingCommonInvoke.class);

    /**
     * 服务商发票设置的缓存键
     */
    public static final String SERVER_INVOICE_MAP = "kd.fi.er.business.trip.util.TripCommonUtil.SERVER_INVOICE_MAP";

    /**
     * No setup of its own; params, tripSyncLogParam and the pull flow all come from PullInvoke.
     */
    public CheckingCommonInvoke() {
    }

    /**
     * Runs the inherited pull, then removes the seven lookup maps that beforeCheckingQuery put
     * into params. This stops a later run on the same instance from reusing stale lookups. The
     * invoiceSetting and fieldmap entries are left in place.
     */
    @Override
    public Object execute(Map<String, Object> params) {
        // The whole pull happens here, including fieldmapping and saveInfos below, so the maps
        // exist only while this call runs.
        Object execute = super.execute(params);
        this.params.remove("userMapping");
        this.params.remove("billMapping");
        this.params.remove("allorderMapping");
        this.params.remove("allcheckingMapping");
        this.params.remove("orderMapping");
        this.params.remove("checkingMapping");
        this.params.remove("checkMapping");
        return execute;
    }

    @Override
    protected Object fieldmapping(Object data) {
        // Times only the lookup queries; the inherited mapping is timed separately by whoever
        // calls it.
        Long time = System.currentTimeMillis();
        // Must run first so that the lookup maps are already in params when the inherited mapping
        // starts.
        beforeCheckingQuery(data);
        logger.info("字段映射保存结算单基础数据查询耗费：{}", (System.currentTimeMillis() - time));
        return super.fieldmapping(data);
    }

    /**
     * 保存预订单，结算单，结算账单信息
     */
    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // The elapsed time logged at the end covers the transaction and the statement-bill save.
        Long time = System.currentTimeMillis();
        List<DynamicObject> list = null;
        // The settlement save, the all-checking mirror and the order flag update share one new
        // transaction, so they commit or roll back together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The records returned here are the input to both follow-up steps; saveAllChecking
                // runs before saveOrder, and neither reads the other's results.
                list = super.saveInfos(infos);
                //结算单转换成all结算单
                saveAllChecking(list);
                //修改预订单的核销状态
                saveOrder(list);
            } catch (Exception e) {
                // Any failure in the three steps marks the whole transaction for rollback before
                // it is rethrown, so no partial mirror or flag change is kept.
                tx.markRollback();
                throw new RuntimeException(e);
            }

        } catch (Exception e) {
            // Also catches the RuntimeException thrown just above, so callers receive it wrapped a
            // second time.
            throw new RuntimeException(e);
        }
        //根据生成的结算单 保存结算账单
        saveCheckBill(list);
        logger.info("字段映射保存结算单全部耗费：{}", (System.currentTimeMillis() - time));
        return list;
    }

    /**
     * 结算单基础查询
     *
     * @param data 外部数据对象
     */
    public void beforeCheckingQuery(Object data) {
        // If the field-mapping setup check fails, the method returns before any map is stored;
        // saveOrder copes with the missing maps through its null checks.
        if (!checkFieldmap(data, tripSyncLogParam, params)) {
            return;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        String function = dfunction.getString("id");
        // The entity type of the target function; it is used to build a scratch object per record
        // and to convert the ordernum value.
        MainEntityType type = EntityMetadataCache.getDataEntityType(function);
        //获取主键
        String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
        //判断主键是否为空
        if (null == primarykey) {
            // Without a primary-key mapping, records cannot be split apart, so the method sets
            // status "B" with a message and stores no lookup maps.
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
                    "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }
        String lastkey = "";
        //去除head.bodylist[0]中括号的key
        String pkey = JsonHelper.getZeroKey(primarykey);
        // A key with an index marker names a field inside a list. lastkey is the path before the
        // last ".["; for "data.[0].orderNo" it becomes "data". A key holding "]" but no ".[" would
        // make substring throw.
        if (pkey.contains("]")) {
            //去除bodylist[0]中括号的key
            lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
        }
        //解析结算单json 放入map
        Map<String, Object> jsonToMap = new LinkedHashMap<>();
        //解析json
        JsonHelper.convertJsonToMap(data, "", jsonToMap);
        //映射键值null判断
        if (null == jsonToMap.get(pkey)) {
            // The first record's primary key is missing from the flattened JSON, so there is
            // nothing to scan; status "B" is set and no maps are stored.
            logger.info("字段映射的数据内容，不含主键:{}", pkey);
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据。",
                    "AbstractPullInvoke_14",
                    "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return;
        }
        //存oa单据号set
        Set<Object> oaBillNoSet = new HashSet<>();
        //存user编号set
        Set<Object> userNumSet = new HashSet<>();
        //存ordernum set
        Set<Object> orderNumSet = new HashSet<>();
        //更新map中的key值，取多条数据
        do {
            //是否取消拉取
            if (discontinue()) {
                // A cancelled pull returns before any lookup is queried, which leaves params
                // without the maps.
                return;
            }
            // A fresh scratch object per record. Only the ordernum case writes to it, so the value
            // goes through the same getDvalue and type conversion as in the real mapping.
            DynamicObject dynamicObject = new DynamicObject(type);
            // 主键值
            Object pkValue = "";
            // Each active mapping entry is checked against the current record, with field paths
            // resolved relative to the current pkey.
            for (DynamicObject fieldmap : fieldmapentry) {
                // Only entries whose mapstatus is "1" take part; all others are ignored here just
                // as in the mapping.
                if (!"1".equals(fieldmap.getString("mapstatus"))) {
                    continue;
                }
                String maptargetfield = fieldmap.getString("maptargetfield");
                String mapsourcefield = fieldmap.getString("mapsourcefield");
                String maptype = fieldmap.getString("maptype");
                //存在扩展字段字段，走扩展分录，替换掉原有的字段映射关系
                if ((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty()) ||
                        null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext").isEmpty()) {
                    // A non-empty extension type or extension source replaces the source path with
                    // mapsourcefieldext. If only the type is set, the path becomes that (possibly
                    // empty) extension source.
                    mapsourcefield = fieldmap.getString("mapsourcefieldext");
                }

                //目标字段为空，映射字段类型为常量，值为空的继续执行
                if (StringUtils.isEmpty(maptargetfield) || ("1".equals(maptype)
                        && StringUtils.isBlank(mapsourcefield))) {
                    // Entries without a target field are skipped, and so are constant-type entries
                    // ("1") with a blank value, since they cannot point into the JSON.
                    continue;
                }
                // Only trip bill numbers, person numbers and order numbers are collected; every
                // other target field is left to the inherited mapping.
                switch (maptargetfield) {
                    //行程单编号
                    case "oabillnum":
                        // Builds the flattened-map key of the source field for the record at the
                        // current pkey.
                        String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                        Object dvalue = jsonToMap.get(field);
                        // Only non-blank string values are kept, trimmed; numbers or other types
                        // are not collected as bill numbers.
                        if (dvalue instanceof String && StringUtils.isNotBlank(((String) dvalue).trim())) {
                            oaBillNoSet.add(((String) dvalue).trim());
                        }
                        break;
                    //人员OA编号，预定人
                    case "passeger":
                    // Passenger, traveller and booker all resolve against bos_user numbers, so
                    // they share one set.
                    case "sourcetravelerid":
                    case "sourcebookedid":
                        field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                        dvalue = jsonToMap.get(field);
                        if (dvalue instanceof String && StringUtils.isNotBlank(((String) dvalue).trim())) {
                            userNumSet.add(((String) dvalue).trim());
                        }
                        break;
                    //关联预订单
                    case "ordernum":
                        // Order numbers go through getDvalue, the same path as the real mapping,
                        // instead of a direct JSON read.
                        dvalue = getDvalue(lastkey, pkey, jsonToMap, pkValue, dynamicObject, fieldmap);
                        // Converts the raw value to the target property's type before it is set on
                        // the scratch object.
                        Object v = getObjectByType(type, maptargetfield, dvalue);
                        dynamicObject.set(maptargetfield, v);
                        // Unlike the other cases, the value is added untrimmed, so it must match
                        // stored order numbers exactly.
                        if (dvalue instanceof String && StringUtils.isNotBlank((String) dvalue)) {
                            orderNumSet.add(dvalue);
                        }
                        break;
                }
            }
            //更新map中的key，开始循环取下一个key值的数据
            pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
        } while (null != pkey && !pkey.isEmpty());

        // The record loop above ends when getAddKey yields no next key; the maps below are filled
        // from the collected sets. All are keyed by string, and a later entry with the same key
        // replaces an earlier one.
        Map<String, DynamicObject> userMapping = new HashMap<>();
        Map<String, DynamicObject> billMapping = new HashMap<>();
        Map<String, DynamicObject> allorderMapping = new HashMap<>();
        Map<String, DynamicObject> orderMapping = new HashMap<>();
        Map<String, DynamicObject> allcheckingMapping = new HashMap<>();
        Map<String, DynamicObject> checkingMapping = new HashMap<>();
        Map<String, DynamicObject> checkMapping = new HashMap<>();

        //获取预订单相关信息
        if (!orderNumSet.isEmpty()) {
            //按订单号过滤
            QFilter qFilter = new QFilter("ordernum", "in", orderNumSet);
            //查询 All 预订单
            DynamicObject[] allorderbills = ErOrm.load("er_allorderbill", new QFilter[]{qFilter});
            // These queries run only when at least one order number was collected; otherwise
            // orderMapping and the other order maps stay empty.
            if (null != allorderbills) {
                //以order编号为key，order为value
                for (DynamicObject orderbill : allorderbills) {
                    // er_allorderbill works as an index: each row names in orderformid the entity
                    // that holds the actual order.
                    allorderMapping.put(orderbill.getString("ordernum"), orderbill);
                }
                //依据订单单据id分组
                Arrays.stream(allorderbills).collect(Collectors.groupingBy(dynamic -> dynamic.get("orderformid")))
                        .forEach((key, dynamicObjects) -> {
                            //依据预订单单据id查询预订单
                            DynamicObject[] orders = ErOrm.load((String) key, new QFilter[]{qFilter});
                            //以订单编号为key，order为value
                            for (DynamicObject order : orders) {
                                // Orders are loaded from each entity named in orderformid with the
                                // same order-number filter and keyed by their orderNum. An order
                                // number present in two entities keeps the last one loaded.
                                orderMapping.put(order.getString("orderNum"), order);
                            }
                        });
            }
            // Same index lookup for settlement records: checkingformid names the entity of each
            // stored settlement, as written by saveAllChecking.
            DynamicObject[] allcheckingbills = ErOrm.load("er_allcheckingbill", new QFilter[]{qFilter});
            if (null != allcheckingbills) {
                //以order编号为key，checking为value
                for (DynamicObject checkingbill : allcheckingbills) {
                    // Keyed by ordernum, so only one all-checking row is kept per order number.
                    allcheckingMapping.put(checkingbill.getString("ordernum"), checkingbill);
                }
                //依据结算单单据id分组
                Arrays.stream(allcheckingbills).collect(Collectors.groupingBy(dynamic -> dynamic.getString("checkingformid")))
                        .forEach((key, dynamicObjects) -> {
                            //依据结算单单据id查询结算单
                            DynamicObject[] checkings = ErOrm.load(key, new QFilter[]{qFilter});
                            //以结算单订单编号为key，checking为value
                            for (DynamicObject checking : checkings) {
                                // Keyed by ordernum; saveOrder and the inherited mapping can look
                                // up an earlier settlement of the same order through this key.
                                checkingMapping.put(checking.getString("ordernum"), checking);
                            }
                        });
            }
        }

        //根据服务商查询账单
        QFilter qFilter = new QFilter("server", "=", server.getString("number"));
        // Adds an operationtype condition only for a TripType whose checking code equals the
        // function number and whose operation type equals params operationtype.
        for (TripType value : TripType.values()) {
            if (value.getChecking().equals(dfunction.getString("number")) && null != params.get("operationtype")
                    && value.getOperationtype().equals(params.get("operationtype").toString())) {
                qFilter.and("operationtype", "=", value.getOperationtype());
            }
        }
        // bill_id is matched as a prefix, so "B01" also finds "B0123".
        if (null != params.get("bill_id")) {
            qFilter.and("billnum", "like", params.get("bill_id") + "%");
        }
        // beginDate must equal the stored period start exactly; no range is applied.
        if (null != params.get("beginDate")) {
            qFilter.and("periodstartdate", "=", params.get("beginDate"));
        }
        // Existing statement bills of this provider, loaded whether or not any order number was
        // found.
        DynamicObject[] checkbills = ErOrm.load("er_checkingbill", new QFilter[]{qFilter});
        if (null != checkbills && checkbills.length > 0) {
            //以结算账单编号为key，结算账单为value
            for (DynamicObject checkbill : checkbills) {
                // Keyed by billnum, the same value saveCheckBill writes from checkingbillnum.
                checkMapping.put(checkbill.getString("billnum"), checkbill);
            }
        }

        //获取对应的行程单
        if (!oaBillNoSet.isEmpty()) {
            //按单据号过滤
            qFilter = new QFilter("billno", "in", oaBillNoSet);
            //查询国内行程
            DynamicObject[] reqbills = ErOrm.load("er_tripreqbill", new QFilter[]{qFilter});
            //处理可能属于国内行程的行程单号
            if (null != reqbills) {
                //以单号为key，reqbill为value
                for (DynamicObject reqbill : reqbills) {
                    // Trip request bills go in first. The bill types loaded after this can replace
                    // an entry with the same number, because each put overwrites.
                    billMapping.put(reqbill.getString("billno"), reqbill);
                    oaBillNoSet.remove(reqbill.getString("billno"));
                }
            }
            //查询日常用车行程
            DynamicObject[] dailyVehicleBills = ErOrm.load("er_dailyvehiclebill", new QFilter[]{qFilter});
            if (null != dailyVehicleBills) {
                //以单号为key，单据为value
                for (DynamicObject dailyVehicleBill : dailyVehicleBills) {
                    // Blank bill numbers are skipped so they cannot create an entry under an empty
                    // key.
                    if (StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
                        billMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
                        oaBillNoSet.remove(dailyVehicleBill.getString("billno"));
                    }
                }
            }
            //查询日常申请单
            DynamicObject[] dailyApplyBills = ErOrm.load("er_dailyapplybill", new QFilter[]{qFilter});
            if (null != dailyApplyBills) {
                //以单号为key，单据为value
                for (DynamicObject dailyApplybill : dailyApplyBills) {
                    // Same handling as the vehicle bills; a number matching both types ends up
                    // mapped to the daily application bill.
                    if (StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
                        billMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
                        oaBillNoSet.remove(dailyApplybill.getString("billno"));
                    }
                }
            }
            //查询用餐申请单
            DynamicObject[] mealApplyBills = ErOrm.load("er_mealapplication_bill", new QFilter[]{qFilter});
            if (null != mealApplyBills) {
                //以单号为key，单据为value
                for (DynamicObject mealApplyBill : mealApplyBills) {
                    // Meal applications are added to the map, but their numbers are not removed
                    // from oaBillNoSet.
                    if (StringUtils.isNotBlank(mealApplyBill.getString("billno"))) {
                        billMapping.put(mealApplyBill.getString("billno"), mealApplyBill);
                    }
                }
            }
            //再次查询日常申请单
            DynamicObject[] applyBills = ErOrm.load("er_dailyapplybill", new QFilter[]{qFilter});
            // Reloads er_dailyapplybill with the same filter and writes the same keys, so a daily
            // application bill takes precedence over a meal application bill with the same number.
            if (null != applyBills) {
                //以单号为key，单据为value
                for (DynamicObject applyBill : applyBills) {
                    if (StringUtils.isNotBlank(applyBill.getString("billno"))) {
                        billMapping.put(applyBill.getString("billno"), applyBill);
                    }
                }
            }
        }

        //获取员工信息
        if (!userNumSet.isEmpty()) {
            // Looks users up by number, since the collected values come from the provider's person
            // fields.
            QFilter userQFilter = new QFilter("number", "in", userNumSet);
            DynamicObject[] users = ErOrm.load("bos_user", new QFilter[]{userQFilter});
            // Each user is stored under two keys, so mappings can find it by number or by id.
            if (null != users) {
                //以用户编号和id为key，user为value
                for (DynamicObject user : users) {
                    //bos_user编号
                    userMapping.put(user.getString("number"), user);
                    // The id string is used as a second key; a number that equals another user's
                    // id would replace that entry.
                    userMapping.put(user.getString("id"), user);
                }
            }
        }

        //存查询到的用户
        params.put("userMapping", userMapping);
        //存查询到的行程单
        params.put("billMapping", billMapping);
        //存查询到的allorder
        params.put("allorderMapping", allorderMapping);
        //存查询到的allchecking
        params.put("allcheckingMapping", allcheckingMapping);
        //存查询到的预订单
        params.put("orderMapping", orderMapping);
        //存查询到的结算单
        params.put("checkingMapping", checkingMapping);
        //存服务商发票设置
        List<Map<String, String>> invoiceSetting = (List<Map<String, String>>) ActionLocalCache.get().get(SERVER_INVOICE_MAP,
                server.getString("number") + tripSyncLogParam.getTraceid(),
                () -> GenerateInvoicerAssistant.getInvoiceSetting(server.getString("number"), null));
        // Invoice settings are fetched once per provider number plus trace id through
        // ActionLocalCache, so repeated batches in the same trace reuse the first result.
        params.put("invoiceSetting", invoiceSetting);
        //存查询到的结算账单
        params.put("checkMapping", checkMapping);
    }

    /**
     * 修改预订单的核销状态
     *
     * @param list
     */
    public void saveOrder(List<DynamicObject> list) {
        // Both maps can be null if beforeCheckingQuery returned early; each is null-checked before
        // use.
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) params.get("orderMapping");
        Map<String, DynamicObject> allorderMapping = (Map<String, DynamicObject>) params.get("allorderMapping");
        // With no saved records nothing is flagged or saved, not even the loaded orders.
        if (null == list || list.isEmpty()) {
            return;
        }
        // The flag follows isbalance each time: "1" sets it true, and any other value, including
        // null, sets it false.
        for (DynamicObject checking : list) {
            if (null != orderMapping) {
                DynamicObject order = orderMapping.get(checking.getString("ordernum"));
                // Records whose order number was not loaded are skipped without error.
                if (null != order) {
                    //核销订单
                    order.set("isreconciliation", "1".equals(checking.getString("isbalance")));
                }
            }
            if (null != allorderMapping) {
                DynamicObject order = allorderMapping.get(checking.getString("ordernum"));
                if (null != order) {
                    //核销 allorder
                    order.set("isreconciliation", "1".equals(checking.getString("isbalance")));
                }
            }
        }

        // Saves every loaded order, not only the ones just flagged.
        if (null != orderMapping) {
            SaveServiceHelper.save(orderMapping.values().toArray(new DynamicObject[0]));
        }
        if (null != allorderMapping) {
            // Saves all loaded index rows in the same way, inside the transaction opened by
            // saveInfos.
            SaveServiceHelper.save(allorderMapping.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据结算 保存 结算单
     *
     * @param list
     */
    public List<DynamicObject> saveAllChecking(List<DynamicObject> list) {
        // Each missing setup item sets status "B", logs a message and returns an empty list
        // without saving anything.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return new ArrayList<>();
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。", "AbstractPullInvoke_11",
                    "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12",
                    "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        //校验数据类型
        if (!(list instanceof List)) {
            logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
            return new ArrayList<>();
        }
        //获取主键,根据主键筛选是否已有该数据
        String primarykey = null;
        // The primary key here is a target field name, not a JSON path. If several active entries
        // are flagged, the last one wins.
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
        //判断主键是否为空
        if (null == primarykey) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01",
                    "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        // An empty batch returns before ids are generated or anything is queried.
        if (list.isEmpty()) {
            logger.info("商旅字段映射{}，字段映射数据为空。", number);
            return new ArrayList<>();
        }
        // Primary-key values of the batch, in list order, used to find rows already stored for
        // this provider.
        List<String> keys = new ArrayList<>(list.size());
        for (DynamicObject dynamicObject : list) {
            keys.add(dynamicObject.getString(primarykey));
        }

        // The table alias is needed to reserve ids in the right sequence.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_allcheckingbill");
        String tableName = type.getAlias();
        //生成id
        long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
        //已存在的数据，更新而不是新增
        DynamicObject[] dy = ErOrm.load("er_allcheckingbill", new QFilter[]{
                new QFilter(primarykey, "in", keys),
                new QFilter("server", "=", server.getString("number"))});
        //存entity
        List<DynamicObject> saves = new ArrayList<>(list.size());
        // Index i matches ids[i], so each new row uses the id reserved for its position.
        for (int i = 0; i < list.size(); i++) {
            DynamicObject allchecking = new DynamicObject(type);
            DynamicObject checking = list.get(i);
            DataEntityPropertyCollection allCheckingProperties = allchecking.getDataEntityType().getProperties();
            // Copies every property of the all-checking type that the settlement also has. A
            // reference property gets both name and name_id from the source's name value. Any
            // other name ending in "_id" reads the base name, so "org_id" reads "org".
            for (IDataEntityProperty checkingProperty : allCheckingProperties) {
                String propName = checkingProperty.getName();
                // The check uses the target name, so an "_id" property is copied only if the
                // source also has that exact name.
                if (!checking.containsProperty(propName)) {
                    continue;
                }
                //如果是基础资料类型，name + [id] 的形式去存值
                if (allchecking.getDataEntityType().getProperties().get(propName) instanceof BasedataProp) {
                    allchecking.set(propName, checking.get(propName));
                    allchecking.set(propName + "_id", checking.get(propName));
                } else {
                    allchecking.set(propName,
                            checking.get(propName.endsWith("_id") ? propName.replace("_id", "")
                                    : propName));
                }
            }
            // Stores the source entity name; beforeCheckingQuery groups by this value to reload
            // the settlements from the right entity.
            allchecking.set("checkingformid", checking.getDynamicObjectType().getName());
            // Links the index row to the settlement's own id.
            allchecking.set("checkingid", checking.get("id"));
            // With no stored row for these keys, every record is inserted with its reserved id.
            if (dy == null || dy.length == 0) {
                allchecking.set("id", ids[i]);
                saves.add(allchecking);
            } else {
                //更新标记
                Boolean isUpdate = Boolean.FALSE;
                // Finds the stored row with the same primary-key value; null values on either side
                // never match.
                for (DynamicObject object : dy) {
                    if (null == object.getString(primarykey) || null == allchecking.getString(primarykey)
                            || !object.getString(primarykey).equals(allchecking.getString(primarykey))) {
                        continue;
                    }
                    logger.info("商旅集成字段映射-{}-{}-修改id:{},primarykey:{}",
                            object.getDataEntityType().getName(), allchecking.getDataEntityType().getName(),
                            object.get("id"), allchecking.getString(primarykey));
                    for (IDataEntityProperty property : allCheckingProperties) {
                        String propertyName = property.getName();
                        // Only non-null new values are copied, and NotCopyField entries are
                        // skipped, so stored data is not cleared by gaps in the new record.
                        if (!TripCommonUtil.NotCopyField.contains(propertyName) && object.containsProperty(propertyName) && allchecking.get(propertyName) != null) {
                            //如果是基础资料类型，name + [id] 的形式去存值
                            if (object.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp) {
                                object.set(propertyName, allchecking.get(propertyName));
                                object.set(propertyName + "_id", allchecking.get(propertyName));
                            } else {
                                object.set(propertyName,
                                        allchecking.get(
                                                propertyName.endsWith("_id") ? propertyName.replace("_id", "") : propertyName));
                            }
                        }
                    }
                    // The stored row is saved instead of the new object, which keeps its id; only
                    // the first match is updated.
                    saves.add(object);
                    isUpdate = Boolean.TRUE;
                    break;
                }
                // No stored row matched, so the new object is inserted with its reserved id.
                if (!isUpdate) {
                    allchecking.set("id", ids[i]);
                    saves.add(allchecking);
                }
            }
        }
        // Inserts and updates are saved in one call.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        return saves;
    }

    /**
     * 根据结算，按分组字段进行拆分，保存 结算账单
     *
     * @param list
     */
    public List<DynamicObject> saveCheckBill(List<DynamicObject> list) {
        // Null or empty input returns at once, which is also what happens after saveInfos when
        // nothing was saved.
        if (null == list || list.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return new ArrayList<>();
        }
        String number = fieldmapping.getString("number");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置服务商。", "AbstractPullInvoke_12",
                    "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        //存checking编号
        Set<String> checknums = new HashSet<>(list.size());
        //按分组字段存结算单
        Map<String, List<DynamicObject>> checkmap = new HashMap<>(list.size());
        for (DynamicObject dynamicObject : list) {
            // The group key comes from the subclass, while the lookup of stored bills and totals
            // uses checkingbillnum.
            String checkingbillnum = dynamicObject.getString("checkingbillnum");
            String checknum = getChecknum(dynamicObject);
            // Records with the same group key are collected in input order; the first becomes the
            // template for the statement.
            if (null != checkmap.get(checknum)) {
                checkmap.get(checknum).add(dynamicObject);
            } else {
                List<DynamicObject> fcheckings = new ArrayList<>();
                fcheckings.add(dynamicObject);
                checkmap.put(checknum, fcheckings);
            }
            checknums.add(checkingbillnum);
        }
        if (checkmap.isEmpty()) {
            return new ArrayList<>();
        }
        // Id reservation matches the record count, which is never less than the number of groups.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_checkingbill");
        String tableName = type.getAlias();
        //生成id
        long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
        //已存在的数据，更新而不是新增
        DynamicObject[] dy = ErOrm.load("er_checkingbill", new QFilter[]{
                new QFilter("billnum", "in", checknums),
                new QFilter("server", "=", server.getString("number"))});
        // Reads only three columns of every stored index row for these statement numbers, to total
        // their amounts.
        DynamicObjectCollection allcheckinglist = QueryServiceHelper.query("er_allcheckingbill", "id,checkingbillnum,totalamount",
                new QFilter[]{
                        new QFilter("checkingbillnum", "in", checknums),
                        new QFilter("server", "=", server.getString("number"))});
        //存checkintbillnum对应的all.totalamount
        Map<String, BigDecimal> allcheckingamountMap = new HashMap<>(allcheckinglist.size());
        // Sums amounts per statement number; rows of 100.00 and 50.50 under "S01" give 150.50.
        if (!allcheckinglist.isEmpty()) {
            for (DynamicObject dynamicObject : allcheckinglist) {
                String checkingbillnum = dynamicObject.getString("checkingbillnum");
                BigDecimal totalamount = dynamicObject.getBigDecimal("totalamount");
                if (null != allcheckingamountMap.get(checkingbillnum)) {
                    allcheckingamountMap.put(checkingbillnum, allcheckingamountMap.get(checkingbillnum).add(totalamount));
                } else {
                    allcheckingamountMap.put(checkingbillnum, totalamount);
                }
            }
        }
        //存entity
        List<DynamicObject> saves = new ArrayList<>(list.size());
        // One statement is built per group; HashMap order decides which reserved id each group
        // receives.
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = checkmap.entrySet().iterator();
        // All statements in this batch share one timestamp for createtime and modifytime.
        Date date = new Date();
        // Starts at -1 and is raised before use, so the first group takes ids[0].
        Integer i = -1;
        while (iterator.hasNext()) {
            i = i + 1;
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            String key = next.getKey();
            List<DynamicObject> dynamicObjects = checkmap.get(key);
            // Defensive check; every list added above holds at least one record.
            if (null == dynamicObjects || dynamicObjects.isEmpty()) {
                continue;
            }
            DynamicObject check = new DynamicObject(type);
            DynamicObject fchecking = dynamicObjects.get(0);
            DataEntityPropertyCollection checkProperties = check.getDataEntityType().getProperties();
            // Same copy rule as saveAllChecking, from the group's first record into the statement.
            for (IDataEntityProperty checkingProperty : checkProperties) {
                String propName = checkingProperty.getName();
                if (!fchecking.containsProperty(propName)) {
                    continue;
                }
                //如果是基础资料类型，name + [id] 的形式去存值
                if (check.getDataEntityType().getProperties().get(propName) instanceof BasedataProp) {
                    check.set(propName, fchecking.get(propName));
                    check.set(propName + "_id", fchecking.get(propName));
                } else {
                    check.set(propName,
                            fchecking.get(propName.endsWith("_id") ? propName.replace("_id", "")
                                    : propName));
                }
            }

            // Creator and modifier are the current request user, not a value from the provider.
            check.set("creator", RequestContext.get().getCurrUserId());
            check.set("createtime", date);
            check.set("modifier", RequestContext.get().getCurrUserId());
            check.set("modifytime", date);
            // A new statement starts with billstatusname "1"; on update this value is copied only
            // if the field is not in NotCopyField.
            check.set("billstatusname", "1");
            // billno and billnum both take the first record's checkingbillnum, which is the key
            // used to find stored statements.
            check.set("billno", fchecking.getString("checkingbillnum"));
            check.set("billnum", fchecking.getString("checkingbillnum"));
            //将合计金额设置到结算金额
            check.set("settlementamount", allcheckingamountMap.getOrDefault(fchecking.getString("checkingbillnum"), BigDecimal.ZERO));
            // Both period dates come from the first record's happenddate through TripCommonUtil,
            // formatted and then parsed as yyyy-MM-dd.
            check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(fchecking.getDate("happenddate")), "yyyy-MM-dd"));
            check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(fchecking.getDate("happenddate")), "yyyy-MM-dd"));
            // With no stored statement for these numbers, each group is inserted with its reserved
            // id.
            if (dy == null || dy.length == 0) {
                check.set("id", ids[i]);
                saves.add(check);
            } else {
                //更新标记
                Boolean isUpdate = Boolean.FALSE;
                for (DynamicObject object : dy) {
                    // A stored statement matches when the group key starts with its billnum and
                    // the operation types are equal; key "S01-A" matches billnum "S01".
                    if (!key.startsWith(object.getString("billnum")) || !fchecking.getString("operationtype").equals(object.getString("operationtype"))) {
                        continue;
                    }
                    for (IDataEntityProperty property : checkProperties) {
                        String propertyName = property.getName();
                        // Non-null values are copied, and NotCopyField entries are skipped, so the
                        // stored id and other protected fields stay as they are.
                        if (!TripCommonUtil.NotCopyField.contains(propertyName) && object.containsProperty(propertyName) && check.get(propertyName) != null) {
                            //如果是基础资料类型，name + [id] 的形式去存值
                            if (object.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp) {
                                object.set(propertyName, check.get(propertyName));
                                object.set(propertyName + "_id", check.get(propertyName));
                            } else {
                                object.set(propertyName,
                                        check.get(propertyName.endsWith("_id") ? propertyName.replace("_id", "")
                                                : propertyName));
                            }
                        }
                    }
                    // Only the first matching stored statement is updated for each group.
                    saves.add(object);
                    isUpdate = Boolean.TRUE;
                    break;
                }
                // No stored statement matched, so the group becomes a new statement.
                if (!isUpdate) {
                    check.set("id", ids[i]);
                    saves.add(check);
                }
            }
        }
        // Saved in one call, outside the transaction of saveInfos.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        return saves;
    }

    /**
     * 获取checking账单分组字段
     *
     * @param checking
     * @return
     */
    public abstract String getChecknum(DynamicObject checking);
}
