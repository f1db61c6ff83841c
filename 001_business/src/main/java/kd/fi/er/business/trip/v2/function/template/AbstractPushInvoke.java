/*
 * Loads records of a configured entity page by page and turns each record, or each row of one of
 * its entries, into flattened JSON keys according to a field-mapping record. It sends that JSON to
 * a configured URL and prunes the reply using the mapping's ignore entries. querycriteria builds a
 * QFilter from the enabled query-condition rows and caches the entity id, filter and paging values
 * in concurrentHashMap; later calls reuse them and move to the next page. fieldmapping turns the
 * loaded array into a request body, batpush sends it, and ignoreex post-processes the reply. Every
 * step reads the mapping record from params under "fieldmap"; configuration errors set status "B"
 * and a message on tripSyncLogParam.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

/**
 *  主动下推接口消息模板处理
 */
public abstract class AbstractPushInvoke<T> extends LogInvoke {

    private static Log logger = LogFactory.getLog(AbstractPushInvoke.class);

    /**
     * Query state shared between calls on this instance, under the keys "function", "qall",
     * "pageIndex" and "pageSize". The presence of "pageIndex" is what switches querycriteria from
     * parsing the configuration to paging, so a fresh instance always starts from the query
     * entries.
     */
    public Map<String, Object> concurrentHashMap = new ConcurrentHashMap<>();

    /**
     * 根据查询条件进行查询
     */
    public Object querycriteria() {
        // Defaults used when no query row overrides them: the "1 = 1" filter matches every record,
        // and paging starts at page 0 with 10 records per page.
        String function = null;
        QFilter qall = new QFilter("1", "=", 1);
        Integer pageSize = 10;
        Integer pageIndex = 0;
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        //翻页
        if (null != concurrentHashMap.get("pageIndex")) {
            // Paging branch: the cached index is advanced by one and stored back before loading.
            // The first call loads page 0, the next call loads page 1, and so on. The "-1" default
            // cannot apply here because the key was just found to be present. The cached entity id
            // and filter are reused, so the query rows are not parsed again.
            pageIndex = Integer.parseInt(concurrentHashMap.getOrDefault("pageIndex", "-1").toString()) + 1;
            concurrentHashMap.put("pageIndex", pageIndex);
            pageSize = Integer.parseInt(concurrentHashMap.getOrDefault("pageSize", "10").toString());
            function = concurrentHashMap.getOrDefault("function", "").toString();
            qall = (QFilter) concurrentHashMap.getOrDefault("qall", new QFilter("1", "=", 1));
        } else {
            // First call: the filter is assembled from the query rows below. A missing collection
            // or a missing target function ends the step with status "B".
            DynamicObjectCollection queryentry = fieldmapping.getDynamicObjectCollection("queryentry");
            if (null == queryentry) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。", "AbstractPushInvoke_02", "fi-er-business", number));
                return null;
            }
            DynamicObject dfunction = fieldmapping.getDynamicObject("function");
            if (null == dfunction) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星瀚对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business", number));
                return null;
            }
            function = dfunction.getString("id");
            MainEntityType type = MetadataServiceHelper.getDataEntityType(function);
            // bracketMap holds the filter of the currently open parenthesised group under the key
            // "<i>bracket", where i counts the left brackets seen so far. iandMap holds, under the
            // same index, the logic that joins that group to the outer filter.
            Map<String, QFilter> bracketMap = new HashMap<>(queryentry.size());
            //上一行的and|or逻辑缓存
            Map<String, String> andMap = new HashMap<>(queryentry.size());
            //括号组与外部条件的and|or逻辑缓存
            Map<String, String> iandMap = new HashMap<>(queryentry.size());
            int i = 0;
            for (DynamicObject dynamicObject : queryentry) {
                // Only rows whose querystatus is "1" take part. Disabled rows skip the logic
                // bookkeeping below as well.
                String querystatus = dynamicObject.getString("querystatus");
                if (!"1".equals(querystatus)) {
                    continue;
                }
                String querycondition = dynamicObject.getString("querycondition");
                String queryfield = dynamicObject.getString("queryfield");
                String queryleftbracket = dynamicObject.getString("queryleftbracket");
                String queryrightbracket = dynamicObject.getString("queryrightbracket");
                String querylogic = dynamicObject.getString("querylogic");
                String queryvalue = dynamicObject.getString("queryvalue");
                // Each row is joined with the querylogic of the previous enabled row, not its own;
                // the first row uses "and". With rows A(or), B(and), C the combination is 1=1 and
                // A, then or B, then and C, applied left to right.
                String logic = andMap.getOrDefault("andor", "and");
                andMap.put("andor", querylogic);
                //分页
                if (queryfield.equals("pageIndex")) {
                    // The pseudo field "pageIndex" sets the page instead of producing a filter.
                    // Its querylogic was already stored above, so it still decides how the next
                    // row is joined.
                    pageIndex = Integer.parseInt(queryvalue);
                    concurrentHashMap.put("pageIndex", pageIndex);
                    continue;
                }
                // The pseudo field "pageSize" sets the number of records per page and produces no
                // filter condition.
                if (queryfield.equals("pageSize")) {
                    pageSize = Integer.parseInt(queryvalue);
                    concurrentHashMap.put("pageSize", queryfield);
                    continue;
                }
                // Every other row becomes one condition. Its value comes from the configured text
                // or from a plugin class.
                QFilter q = buildQFilter(queryfield, querycondition, dynamicObject, type);

                //左括号
                if (queryleftbracket != null && !queryleftbracket.isEmpty() && queryleftbracket.equals("(")) {
                    // A row whose left bracket is "(" opens a new group and starts it with its own
                    // condition. The logic inherited from the previous row is stored as the link
                    // between the group and the outer filter, and the row is not added to the
                    // outer filter yet.
                    i++;
                    bracketMap.put(i + "bracket", q);
                    iandMap.put(i + "andor", logic);
                    continue;
                }
                //内括号的筛选条件
                if (null != bracketMap.get(i + "bracket")) {
                    // While a group is open, each further row is merged into the group with its
                    // inherited logic. This includes the row that carries ")".
                    QFilter bracket = bracketMap.get(i + "bracket");
                    bracket = andorQuery(bracket, logic, q);
                    bracketMap.put(i + "bracket", bracket);
                }
                //右括号
                if (queryrightbracket != null && !queryrightbracket.isEmpty() && queryrightbracket.equals(")")) {
                    // The closing row joins the finished group to qall with the logic stored when
                    // the group opened. For example, rows X(and), (Y(or), Z) give qall = 1=1 and X
                    // and (Y or Z). Clearing bracketMap closes the group so later rows go back to
                    // the outer filter; i keeps counting, so the next group gets a new key.
                    QFilter bracket = bracketMap.get(i + "bracket");
                    qall = andorQuery(qall, iandMap.get(i + "andor"), bracket);
                    bracketMap.clear();
                    continue;
                }
                // Rows inside a still-open group were already merged above and must not also be
                // added to the outer filter.
                if (null != bracketMap.get(i + "bracket")) {
                    continue;
                }
                //外部条件
                qall = andorQuery(qall, logic, q);
            }
            // A filter passed in params under "qall" replaces everything built from the rows. The
            // paging values taken from the rows still apply.
            if (params.get("qall") != null) {
                qall = (QFilter) params.get("qall");
            }
            // Cached so that later calls take the paging branch with the same entity, filter and
            // page size.
            concurrentHashMap.put("function", function);
            concurrentHashMap.put("qall", qall);
            concurrentHashMap.put("pageIndex", pageIndex);
            concurrentHashMap.put("pageSize", pageSize);
        }
        logger.info("商旅集成，AbstractPushInvoke,function:{},qall:{},pageIndex:{},pageSize:{}", function, qall, pageIndex, pageSize);
        // Loads one page of records of the configured entity. The first argument is a fixed name
        // identifying this caller.
        DynamicObject[] datas = ErOrm.load(
                "kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke.querycriteria",
                function,
                new QFilter[]{qall}, null, pageIndex, pageSize
        );
        // An empty page is not marked as a failure. On page 0 the message reports that no data
        // matched. On later pages the message is cleared, because running past the last page is
        // the normal end of paging. In both cases null is returned.
        if (null == datas || datas.length == 0) {
            if (0 == pageIndex) {
                tripSyncLogParam.setMessage(
                        String.format(ResManager.loadKDString(
                                "%1$s商旅字段映射[%2$s],根据查询条件，查询星瀚对接功能，未查询到数据。",
                                "AbstractPushInvoke_04",
                                "fi-er-business"), number, function));
            } else {
                tripSyncLogParam.setMessage("");
            }
            return null;
        }
        return datas;
    }

    /**
     * Resolves the field name through isMulBasedataProp and builds the typed value. If the
     * condition says "is null" or "is not null" but the value is not the marker text itself, the
     * condition becomes "=" or "!=" and is compared with the built value, such as
     * QEmptyValue.value. Date-time fields keep the marker text as their value, so their condition
     * is left unchanged.
     */
    private QFilter buildQFilter(String queryfield, String querycondition, DynamicObject dynamicObject, MainEntityType type) {
        queryfield = TripCommonUtil.isMulBasedataProp(type, queryfield);
        Object queryValue = buildQueryValue(dynamicObject, type);
        //值不是空值标记时，is null 按 = 处理，is not null 按 != 处理
        if (!queryValue.toString().contains("is null") &&
                querycondition.contains("is null")) {
            querycondition = "=";
        }
        if (!queryValue.toString().contains("is not null") &&
                querycondition.contains("is not null")) {
            querycondition = "!=";
        }
        return new QFilter(queryfield, querycondition, queryValue);
    }

    /**
     * 根据字段类型格式化查询值
     */
    private Object buildValue(Object queryValue, DynamicProperty property) {
        // Converts configured text into the type the property compares with. The markers "is null"
        // and "is not null" become QEmptyValue.value for every listed type except DateTimeProp,
        // which returns the marker text unchanged. Text that cannot be parsed as a number for
        // DecimalProp, LongProp or BasedataProp throws NumberFormatException.
        if (property instanceof TextProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            } else {
                return queryValue;
            }
        } else if (property instanceof DecimalProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            } else {
                return new BigDecimal(queryValue.toString());
            }
        } else if (property instanceof LongProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            } else {
                return Long.parseLong(queryValue.toString());
            }
        } else if (property instanceof BooleanProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            } else {
                // Only "true" or "1" give TRUE; any other text, such as "yes" or "0", gives FALSE.
                if (queryValue.toString().equals("true") || queryValue.toString().equals("1")) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        } else if (property instanceof ComboProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            } else {
                return queryValue;
            }
        } else if (property instanceof DateTimeProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return queryValue;
            } else {
                // Non-marker date values are expected in the pattern yyyy-MM-dd HH:mm:ss.
                return DateUtils.dateFomat(queryValue.toString(), "yyyy-MM-dd HH:mm:ss");
            }
        } else if (property instanceof BasedataProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            } else {
                // Base data is compared by its numeric id, so the text must parse as a long.
                return Long.parseLong(queryValue.toString());
            }
        } else {
            // Properties of any other type, or a field not found on the entity, pass the raw value
            // through unchanged.
            return queryValue;
        }
    }

    /**
     * 根据逻辑运算符组合筛选条件
     */
    private QFilter andorQuery(QFilter fq, String logic, QFilter q) {
        // With no existing filter the new condition is returned as it is. Otherwise the existing
        // filter is extended and returned, so callers must reassign the result. Any logic other
        // than "or", including null, is treated as "and".
        if (null == fq) {
            return q;
        }
        if ("or".equals(logic)) {
            fq.or(q);
        } else {
            fq.and(q);
        }
        return fq;
    }

    /**
     * 设置查询条件值
     */
    private Object buildQueryValue(DynamicObject dynamicObject, DynamicObjectType type) {
        // The value of one query row is either computed by a plugin class or parsed from the
        // configured text.
        String querypluginvalueext = dynamicObject.getString("querypluginvalueext");
        String querypluginvalue = dynamicObject.getString("querypluginvalue");
        String queryvalue = dynamicObject.getString("queryvalue");
        String querycondition = dynamicObject.getString("querycondition");
        String queryfield = dynamicObject.getString("queryfield");
        queryfield = TripCommonUtil.isMulBasedataProp(type, queryfield);
        DynamicProperty property = TripCommonUtil.getDataTye(type, queryfield);
        // A non-empty extension plugin name takes precedence over the standard plugin name.
        if (null != querypluginvalueext && !querypluginvalueext.isEmpty()) {
            querypluginvalue = querypluginvalueext;
        }
        if (null != querypluginvalue && !querypluginvalue.isEmpty()) {
            // Arguments for the plugin: the query row, the resolved field, the configured value
            // and the shared params. setQueryMap runs first so a subclass can add or change
            // entries.
            Map<String, Object> map = new HashMap<>(8);
            map.put("fieldmap", dynamicObject);
            //当前映射字段
            map.put("billfield", queryfield);
            map.put("billvalue", queryvalue);
            map.put("params", params);
            setQueryMap(map);
            Object object = TripClassUtil.invokeClass(querypluginvalue, queryfield, map, tripSyncLogParam);
            // If the plugin reports status "B", the whole query step is aborted with a
            // KDBizException carrying the mapping number and the plugin's message.
            if (tripSyncLogParam.getStatus().equals("B")) {
                throw new KDBizException(ResManager.loadKDString(
                        "商旅字段映射[%s],查询条件-字段映射存在业务异常：",
                        "AbstractPushInvoke_06",
                        "fi-er-business", ((DynamicObject) params.get("fieldmap")).getString("number"))
                        + tripSyncLogParam.getMessage());
            }
            // For "in", a plain string from the plugin is split on commas and each part is typed
            // like configured text. Any other result is used exactly as returned.
            if ("in".equals(querycondition) && object instanceof String) {
                String[] qvs = object.toString().split(",");
                List<Object> ls = new ArrayList<>(qvs.length);
                for (String qv : qvs) {
                    ls.add(buildValue(qv, property));
                }
                return ls;
            }
            return object;
        } else {
            if ("in".equals(querycondition)) {
                // Without a plugin, "in" splits the configured text on commas and types each part.
                // For example, "1,2,3" on a LongProp field gives [1L, 2L, 3L].
                String[] qvs = queryvalue.split(",");
                List<Object> ls = new ArrayList<>(qvs.length);
                for (String qv : qvs) {
                    ls.add(buildValue(qv, property));
                }
                return ls;
            } else if ("is null".equals(querycondition) || "is not null".equals(querycondition)) {
                // For null tests the condition text itself is passed as the value, so buildValue
                // receives the marker and maps it to QEmptyValue.value or, for dates, keeps the
                // text.
                return buildValue(querycondition, property);
            } else {
                return buildValue(queryvalue, property);
            }
        }

    }

    /**
     * Subclass hook, called just before a query-value plugin is invoked. The map already holds
     * "fieldmap" (the query row), "billfield", "billvalue" and "params", and the subclass may add
     * or change entries.
     */
    protected abstract void setQueryMap(Map<String, Object> map);

    /**
     * 下推字段映射
     */
    public Object fieldmapping(Object datas) {
        // Expects the DynamicObject array returned by querycriteria. checkFieldmap validates the
        // input and the configuration first.
        if (!checkFieldmap(datas, tripSyncLogParam, params)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        String function = dfunction.getString("id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(function);
        //主键
        String primarykey = "";
        String primarykeySourceField = "";
        //获取映射主键，值映射时用
        for (DynamicObject dynamicObject : fieldmapentry) {
            if (!"1".equals(dynamicObject.getString("mapstatus"))) {
                continue;
            }
            String field = dynamicObject.getString("maptargetfield");
            Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
            if (mapprimarykey) {
                primarykey = field;
                primarykeySourceField = dynamicObject.getString("mapsourcefield");
            }
        }
        if (null == primarykey || primarykey.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String lastkey = "";
        // lastkey is the prefix of the zero-indexed primary-key path, up to and including ".[".
        // For a zero key such as "data.[0].id" it becomes "data.[". Each output element's keys are
        // then built from this prefix with its own index.
        String pkey = JsonHelper.getZeroKey(primarykey);
        if (pkey.contains("]")) {
            lastkey = pkey.substring(0, pkey.lastIndexOf(".[") + 2);
        }
        //主键标识
        String entryname = primarykeySourceField.split("\\.")[0];
        DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
        //返回的参数
        Map<String, Object> ret = new LinkedHashMap<>();
        // i numbers output elements across all bills. Two bills with 3 and 2 entry rows produce
        // elements 0 to 4.
        int i = 0;
        StringBuilder billNoBuilder = new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            // The builder is shared across the loop, so the log's bill number lists every loaded
            // record.
            setLogBillNo(billNoBuilder, bill);
            //表单转单据分录，一个单据下推多个json单据
            if (type.getProperties().containsKey(entryname) && bill.get(entryname) instanceof DynamicObjectCollection) {
                int rowCount = bill.getDynamicObjectCollection(entryname).size();
                //分录行
                for (int row = 0; row < rowCount; row++) {
                    fieldmappingRow(fieldmapping, fieldmapentry, lastkey, ret, i++, row, bill);
                }
            } else {
                fieldmappingRow(fieldmapping, fieldmapentry, lastkey, ret, i++, 0, bill);
            }
        }
        // The flattened path-to-value map is rebuilt into nested JSON as the request body.
        return JsonHelper.convertMapToJson(ret);
    }

    /**
     * 下推字段映射
     */
    private void fieldmappingRow(DynamicObject fieldmapping, DynamicObjectCollection fieldmapentry, String lastkey,
                              Map<String, Object> ret, int i, int row, DynamicObject bill) {
        // Maps every enabled entry of the configuration into the keys of element i. The row index
        // selects values from entry-level arrays.
        for (DynamicObject fieldmap : fieldmapentry) {
            String field = fieldmap.getString("maptargetfield");
            String key = JsonHelper.getKey(lastkey, i, field);
            String mapstatus = fieldmap.getString("mapstatus");
            if (!mapstatus.equals("1")) {
                continue;
            }
            buildJsonMap(fieldmapping, key, ret, row, bill, fieldmap);
        }
    }

    /**
     * 记录单号、编码
     */
    private void setLogBillNo(StringBuilder billNoBuilder, DynamicObject bill) {
        //单号
        if (bill.getDataEntityType().getProperties().containsKey("billno")) {
            // Appends the bill number and the code, each followed by a comma. For the
            // organisation-structure entity the code is taken from its "org" reference instead.
            // The trailing comma is dropped each time the log is updated, so after bills B1 and B2
            // the log holds "B1,B2".
            billNoBuilder.append(bill.getString("billno"));
            billNoBuilder.append(",");
        }
        //编码
        String entityName = bill.getDataEntityType().getName();
        if (bill.getDataEntityType().getProperties().containsKey("number") && !"bos_org_structure".equals(entityName)) {
            billNoBuilder.append(bill.getString("number"));
            billNoBuilder.append(",");
        }
        if ("bos_org_structure".equals(entityName)) {
            billNoBuilder.append(bill.getDynamicObject("org").getString("number"));
            billNoBuilder.append(",");
        }
        String billnos = billNoBuilder.toString();
        if (null != billnos && billnos.length() > 0) {
            tripSyncLogParam.setBillno(billnos.substring(0, billnos.length() - 1));
        }
    }

    private void buildJsonMap(DynamicObject fieldmapping, String key, Map<String, Object> ret, int row, DynamicObject bill, DynamicObject fieldmap) {
        //映射类型，1：实体字段，2：映射值，3：公式，4：映射值转换，5：方案
        String maptype = fieldmap.getString("maptype");
        //映射值
        String mapdesign = fieldmap.getString("mapdesign");
        //映射来源字段
        String mapsourcefield = fieldmap.getString("mapsourcefield");
        //目标字段
        String maptargetfield = fieldmap.getString("maptargetfield");
        // If any of the three extension fields is filled, all three extension values replace the
        // standard ones together, including extension fields that are empty.
        if ((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty())
                || (null != fieldmap.getString("mapdesignext") && !fieldmap.getString("mapdesignext").isEmpty())
                || (null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext").isEmpty())) {
            maptype = fieldmap.getString("maptypeext");
            mapdesign = fieldmap.getString("mapdesignext");
            mapsourcefield = fieldmap.getString("mapsourcefieldext");
        }
        logger.info("商旅集成，字段映射key:{},mapsourcefield:{},mapdesign:{},maptype:{}", key, mapsourcefield, mapdesign, maptype);
        // Map types: "1" reads the source field, "2" uses mapdesign as a constant, "3" reads the
        // field path given in mapdesign, "4" calls a converter class, and "5" calls a scheme and
        // reads one attribute of its result. Unknown types add no key.
        switch (maptype) {
            case "1": {

                Object expressionValue = TripCommonUtil.getDValueByfield(bill, mapsourcefield);

                // An array result holds one value per entry row, and index row picks the current
                // row. Localized text is reduced to its current-locale value.
                if (expressionValue instanceof Object[]) {
                    Object[] os = (Object[]) expressionValue;
                    if (os[row] instanceof OrmLocaleValue) {
                        ret.put(key, ((OrmLocaleValue) os[row]).getLocaleValue());
                    } else {
                        ret.put(key, os[row]);
                    }
                } else if (expressionValue instanceof OrmLocaleValue) {
                    ret.put(key, ((OrmLocaleValue) expressionValue).getLocaleValue());
                } else {
                    ret.put(key, expressionValue);
                }
                break;
            }
            case "2": {
                // The configured text is sent as is, the same for every element.
                ret.put(key, mapdesign);
                break;
            }
            case "3": {
                // The same field lookup as type "1", but the path comes from mapdesign and the
                // result is stored without the per-row or locale unwrapping.
                Object expressionValue = TripCommonUtil.getDValueByfield(bill, mapdesign);
                ret.put(key, expressionValue);
                break;
            }
            case "4": {
                //此处引用的类，绑定映射类
                Map<String, Object> map = new HashMap<>(8);
                //构建调用方法的参数
                map.put("bill", bill);
                // Arguments for the converter class named by mapdesign: the bill, this mapping
                // row, the source and target field names, and the shared params.
                map.put("fieldmap", fieldmap);
                map.put("billfield", mapsourcefield);
                map.put("jsonfield", maptargetfield);
                map.put("params", params);
                Object object = TripClassUtil.invokeClass(mapdesign, maptargetfield, map, tripSyncLogParam);
                logger.info("商旅集成，字段映射vaule:{}", object);
                // Any status other than "A" after the converter runs throws, which aborts mapping
                // for all remaining fields and bills.
                if (!tripSyncLogParam.getStatus().equals("A")) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "%1$s%2$s%3$s商旅字段映射[%4$s],查询条件-字段映射存在业务异常；",
                            "AbstractPushInvoke_03",
                            "fi-er-business"),
                            fieldmapping.getString("number"), ",", maptargetfield, tripSyncLogParam.getMessage()));
                }
                ret.put(key, object);
                break;
            }
            case "5": {
                //方案
                String targetfield = "";
                // The attribute to read from the scheme result is the last dot-separated segment
                // of the key; e.g. "data.[0].code" gives "code".
                if (!key.isEmpty() && key.contains(".")) {
                    String[] fields = key.split("\\.");
                    //获得最后一个字段名称
                    targetfield = fields[fields.length - 1];
                }
                // This local map shadows the params field, so the scheme is invoked with an empty
                // argument map.
                Map<String, Object> params = new HashMap<>();
                Object list = TripCommonUtil.invoke(null, null, null, mapdesign, params);
                // The scheme must return a non-empty list whose first map has "success" true and a
                // non-null "data". Data is expected as a JSON array, and the first object must
                // hold a non-empty value for the target attribute. Each failing check sets status
                // "B" and leaves this key out, but mapping of the other fields continues.
                if (null == list || !(list instanceof List) || ((List) list).isEmpty()) {
                    logger.info("商旅集成,方案返回数据异常");
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString(
                            "%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s",
                            "AbstractPullInvoke_30",
                            "fi-er-business"),
                            fieldmapping.getString("number"),
                            ",",
                            maptargetfield,
                            null == list ? "" : JSON.toJSONString(list)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }
                List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                Map<String, Object> result = ls.get(0);
                if (null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)) {
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString(
                            "%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s",
                            "AbstractPullInvoke_30",
                            "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, null == ls ? "" : JSON.toJSONString(ls)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }
                Object success = result.get("success");
                Object data = result.get("data");
                if (null == success || !(success instanceof Boolean) || null == data) {
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString(
                            "%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s%5$s", "AbstractPullInvoke_00", "fi-er-business"),
                            fieldmapping.getString("number"), ",", maptargetfield, " :result:", null == result ? "" : JSON.toJSONString(result)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }
                // The data is serialized and parsed back so that it can be read as a JSON array
                // regardless of its Java type.
                JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                JSONObject json = jsona.getJSONObject(0);
                logger.info("商旅集成,方案返回:{},获取值key:{},{}", json, key, targetfield);
                if (null == json.getString(targetfield) || json.getString(targetfield).isEmpty()) {
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString(
                            "%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s%5$s", "AbstractPullInvoke_00", "fi-er-business"),
                            fieldmapping.getString("number"), ",", maptargetfield, " :json:", null == json ? "" : JSON.toJSONString(json)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }
                ret.put(key, json.getString(targetfield));
                break;
            }
            default:
                break;
        }
    }


    public Object batpush(Object o) {
        // The request is recorded in the log before any validation, so even rejected calls keep
        // their payload.
        tripSyncLogParam.setRequestdata(null == o ? "" : JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat));
        JSONObject backJson = new JSONObject();
        if (null == o) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("请求参数为空。", "AbstractPullInvoke_10", "fi-er-business"));
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        String method = fieldmapping.getString("method");
        if (null == method || method.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置请求方式。", "AbstractPullInvoke_04", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String url = fieldmapping.getString("url");
        if (null == url || url.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置URL。", "AbstractPullInvoke_13", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String jsonStr = JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
        logger.info("商旅集成，推送，请求参数{}", jsonStr);
        // In development mode no HTTP call is made, and the mapping's stored sample text is used
        // as the response.
        if (TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.TRIP_ISDEV)) {
            String datajson_tag = fieldmapping.getString("datajson_tag");
            tripSyncLogParam.setResponsedata(datajson_tag);
            backJson = JSON.parseObject(null == datajson_tag ? "" : datajson_tag);
        } else {
            // The method must be exactly "POST" or "GET". Any other value makes no call and
            // returns the empty JSONObject created above.
            if ("POST".equals(method)) {
                try {
                    String result = httpPost(url, o);
                    tripSyncLogParam.setResponsedata(result);
                    backJson = JSON.parseObject(result);
                } catch (Exception e) {
                    logger.info("商旅集成，接口请求异常：{}", ThrowableHelper.toString(e));
                    tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
                    tripSyncLogParam.setStatus("B");
                    return backJson;
                }
            }
            if ("GET".equals(method)) {
                try {
                    String result = httpGet(url, o);
                    tripSyncLogParam.setResponsedata(result);
                    backJson = JSON.parseObject(result);
                } catch (Exception e) {
                    logger.info("商旅集成，接口请求异常：{}", ThrowableHelper.toString(e));
                    tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
                    tripSyncLogParam.setStatus("B");
                    return backJson;
                }
            }
        }
        return backJson;
    }

    public String httpGet(String url, Object o) {
        // The body is serialized, with dates formatted, and parsed back into a Map that is passed
        // to the GET helper.
        return HttpServiceHelper.httpGet(url, JSON.parseObject(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat), Map.class));
    }

    public String httpPost(String url, Object o) {
        // The same serialization as httpGet, but parsed into a JSONObject for the POST helper.
        return HttpServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat)));
    }

    /**
     * Returns null for a null or non-JSONObject reply. Without a mapping or an ignore entry
     * collection, it returns a copy of the reply made by serializing and parsing it again.
     */
    public JSONObject ignoreex(Object result) {
        if (null == result) {
            return null;
        }
        if (!(result instanceof JSONObject)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            return JSON.parseObject(JSON.toJSONString(result));
        }
        DynamicObjectCollection ignoreexentry = fieldmapping.getDynamicObjectCollection("ignoreexentry");
        if (null == ignoreexentry) {
            return JSON.parseObject(JSON.toJSONString(result));
        }
        List<Map<String, String>> filters = new ArrayList<>();
        Map<String, Object> jsonToMap = new LinkedHashMap<>();
        JsonHelper.convertJsonToMap(result, "", jsonToMap);
        // Each enabled ignore row becomes a filter pairing exfield with exnumber under the
        // condition "!=" and the logic "or". TripCommonUtil.filter applies these filters.
        for (int j = 0; j < ignoreexentry.size(); j++) {
            DynamicObject dynamicObject = ignoreexentry.get(j);
            if (!"1".equals(dynamicObject.getString("exstatus"))) {
                continue;
            }
            Map<String, String> filter = new HashMap<>(8);
            String field = dynamicObject.getString("exfield");
            String value = dynamicObject.getString("exnumber");
            filter.put("field", field);
            filter.put("value", value);
            filter.put("condition", "!=");
            filter.put("logic", "or");
            filters.add(filter);
        }
        // The filter works on a fresh parse of the reply, together with the flattened map of the
        // original. The changed JSON is then flattened again and rebuilt into the returned object.
        JSONObject json = JSON.parseObject(result.toString());
        TripCommonUtil.filter(jsonToMap, filters, json);
        jsonToMap = new LinkedHashMap<>();
        JsonHelper.convertJsonToMap(json, "", jsonToMap);
        return JsonHelper.convertMapToJson(jsonToMap);
    }
}
