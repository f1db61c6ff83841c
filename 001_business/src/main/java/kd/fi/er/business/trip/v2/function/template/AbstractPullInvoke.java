/*
 * Pulls records from a remote trip service that a field-mapping configuration describes, then
 * filters them, turns them into entity objects and saves them, updating existing rows that share a
 * mapped primary key. querycriteria builds request parameters from the enabled query rows. batpull
 * sends a parameter object by POST or GET and parses the JSON reply. filterdata applies the
 * enabled filter rows to that JSON, and fieldmapping flattens it and builds one DynamicObject per
 * record. saveInfos removes duplicate keys and merges the list with stored rows before saving.
 * Every method reads the mapping from the shared params under "fieldmap" and reports problems
 * through tripSyncLogParam: status "B" with a message for errors, and "A" for no-data results.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 拉取，核心
 */
public abstract class AbstractPullInvoke<T> extends LogInvoke {

    /**
     * Shared by every instance; it logs request parameters, plugin names and values, and update
     * decisions.
     */
    private static final Log logger = LogFactory.getLog(AbstractPullInvoke.class);

    /**
     * @description 查询条件
     */
    protected JSONObject querycriteria() {
        // The mapping configuration comes from the inherited params map; when it is absent the
        // status is set to "B" and null is returned, so the caller gets no criteria at all rather
        // than an empty object.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。",
                    "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        //查询条件
        DynamicObjectCollection queryentry = fieldmapping.getDynamicObjectCollection("queryentry");
        // Only a null query collection stops here; an empty one passes and produces an empty JSON
        // object.
        if (null == queryentry) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。",
                    "AbstractPushInvoke_02", "fi-er-business", number));
            return null;
        }
        //功能
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        // The function is only tested for presence here; this method does not read it further.
        if (null == dfunction) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星瀚对接功能未配置。",
                    "AbstractPullInvoke_09", "fi-er-business", number));
            return null;
        }
        // A LinkedHashMap keeps keys in the order of the query rows, so the JSON keys follow the
        // configured order.
        Map<String, Object> ret = new LinkedHashMap<>();
        //分录
        for (DynamicObject query : queryentry) {
            //启用
            if (!"1".equals(query.getString("querystatus"))) {
                continue;
            }
            String field = query.getString("queryfield");
            String querypluginvalueext = query.getString("querypluginvalueext");
            String querypluginvalue = query.getString("querypluginvalue");
            // setFilterValue can throw KDBizException when a plugin reports status "B", which ends
            // building the whole criteria rather than skipping one row.
            String queryvalue = query.getString("queryvalue");
            //返回值为java对象
            Object object = setFilterValue(field, querypluginvalueext, querypluginvalue, queryvalue);
            //保留不为空的方案返回值
            if (null != object) {
                // Null results are dropped, so that field is absent from the request; a later row
                // with the same field overwrites the earlier value but keeps its first position.
                ret.put(field, object);
            }
        }

        // The ordered map becomes the JSONObject that callers send as the request body or query
        // parameters.
        return JsonHelper.convertMapToJson(ret);
    }

    public Object batpull(Object o) {
        // The request is logged before any check, so even an early return leaves the sent data (or
        // "" for null) in the sync log.
        tripSyncLogParam.setRequestdata(null == o ? "" : JSON.toJSONString(o));
        // backJson starts as an empty object, so a failed HTTP call returns {} rather than null;
        // if method is neither exactly "POST" nor "GET", no request is made and the empty object
        // goes on to the primary-key check.
        JSONObject backJson = new JSONObject();
        if (null == o) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("请求参数为空。",
                    "AbstractPullInvoke_10", "fi-er-business"));
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
                    "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        //接口相关设置
        String method = fieldmapping.getString("method");
        // The method text is later compared case-sensitively, so only upper-case "POST" or "GET"
        // triggers a call.
        if (null == method || method.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置请求方式。",
                    "AbstractPullInvoke_04", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        String url = fieldmapping.getString("url");
        if (null == url || url.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，字段映射未设置URL。",
                    "AbstractPullInvoke_13", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        //参数:POST使用超文本传输，务必要JSON化，GET使用键值对
        logger.info("商旅集成，推送，请求参数{}", JSON.toJSONString(o));
        // With the development flag on, no HTTP call is made and the mapping's stored datajson_tag
        // text is logged and parsed as if it were the response.
        if (TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.TRIP_ISDEV)) {
            String datajson_tag = fieldmapping.getString("datajson_tag");
            tripSyncLogParam.setResponsedata(datajson_tag);
            backJson = JSON.parseObject(null == datajson_tag ? "" : datajson_tag);
        } else {
            if ("POST".equals(method)) {
                try {
                    // On a POST failure the message is prefixed with the mapping number; the GET
                    // branch below records only the exception text.
                    String result = httpPost(url, o);
                    tripSyncLogParam.setResponsedata(result);
                    backJson = JSON.parseObject(result);
                } catch (Exception e) {
                    logger.info("商旅集成，商旅字段映射{},接口请求异常：{}", number, ThrowableHelper.toString(e));
                    tripSyncLogParam.setMessage(number + ThrowableHelper.toString(e));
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
                    logger.info("商旅集成，商旅字段映射{},接口请求异常：{}", number, ThrowableHelper.toString(e));
                    tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
                    tripSyncLogParam.setStatus("B");
                    return backJson;
                }
            }
        }

        //接收数据
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        // When mapping rows exist, the reply is flattened into path keys and the primary-key path
        // is looked up; a missing value sets status "A" (no data) instead of "B", and backJson is
        // still returned.
        if (null != fieldmapentry && !fieldmapentry.isEmpty()) {
            String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
            // A null key from getPkeyByMapsource is treated as a mapping with no primary key
            // configured.
            if (null == primarykey) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
                        "AbstractPullInvoke_01", "fi-er-business", number));
                tripSyncLogParam.setStatus("B");
                return backJson;
            }
            String pkey = JsonHelper.getZeroKey(primarykey);
            Map<String, Object> jsonToMap = new LinkedHashMap<>();
            // convertJsonToMap fills jsonToMap in place, starting with an empty prefix.
            JsonHelper.convertJsonToMap(backJson, "", jsonToMap);
            if (null == jsonToMap.get(pkey)) {
                tripSyncLogParam.setMessage(
                        ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据。",
                                "AbstractPullInvoke_14", "fi-er-business", number));
                //无数据标识
                tripSyncLogParam.setStatus("A");
                return backJson;
            }
        }
        return backJson;
    }

    public String httpGet(String url, Object o) {
        // o is serialized with circular-reference detection off and dates written with the date
        // format, then parsed back into a Map; a Date field therefore reaches the query string as
        // formatted text rather than milliseconds.
        return HttpServiceHelper.httpGet(url, (Map<String, Object>) JSON.parseObject(JSON.toJSONString(o,
                        SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat),
                Map.class));
    }

    public String httpPost(String url, Object o) {
        // This does the same round trip as httpGet but produces a JSONObject body, so any bean or
        // map is sent as plain JSON.
        return HttpServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(o,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat)));
    }

    /**
     * @description 取值
     * @param field
     * @param querypluginvalueext
     * @param querypluginvalue
     * @param queryvalue
     * @return
     */
    public Object setFilterValue(String field, String querypluginvalueext, String querypluginvalue,
            String queryvalue) {
        // A non-empty extended plugin name replaces the normal one; for example, ext "" and plugin
        // "x.Y" invokes x.Y, and both empty returns queryvalue as a constant.
        if (null != querypluginvalueext && !querypluginvalueext.isEmpty()) {
            querypluginvalue = querypluginvalueext;
        }
        if (null != querypluginvalue && !querypluginvalue.isEmpty()) {
            logger.info("商旅集成,plugin:{}", querypluginvalue);
            // The plugin receives the field name, the configured value and the whole params map in
            // one argument map.
            Map<String, Object> map = new HashMap<>(8);
            map.put("jsonfield", field);
            map.put("jsonvalue", queryvalue);
            map.put("params", params);
            //获取字段映射插件反射返回值
            Object object = TripClassUtil.invokeClass(querypluginvalue, field, map, tripSyncLogParam);
            // Plugins report failure by setting status "B" on the shared log param; that is turned
            // into an exception carrying the plugin's message, so the failure is not mistaken for
            // a null value.
            if (tripSyncLogParam.getStatus().equals("B")) {
                throw new KDBizException(ResManager.loadKDString("商旅字段映射[%s],查询条件-字段映射存在业务异常：",
                        "AbstractPushInvoke_06", "fi-er-business", ((DynamicObject) params.get("fieldmap")).getString("number"))
                        + tripSyncLogParam.getMessage());
            }
            return object;
        } else {
            return queryvalue;
        }
    }

    /**
     * @description 数据过滤
     * @param data
     * @return
     */
    protected Object filterdata(Object data) {
        // Null input returns null without touching the log status.
        if (null == data) {
            return null;
        }
        logger.info("字段映射，数据过滤");
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。",
                    "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection filterentry = fieldmapping.getDynamicObjectCollection("filterentry");
        // With no filter rows, the data passes through unchanged.
        if (null == filterentry || filterentry.isEmpty()) {
            return data;
        } else {
            DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
            // Missing mapping rows set status "B" but still return the unfiltered data, while a
            // missing primary key below returns null; callers see different results for these two
            // configuration errors.
            if (null == fieldmapentry || fieldmapentry.isEmpty()) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。",
                        "AbstractPullInvoke_11", "fi-er-business", number));
                tripSyncLogParam.setStatus("B");
                return data;
            }
            String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
            if (null == primarykey) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。",
                        "AbstractPullInvoke_01", "fi-er-business", number));
                tripSyncLogParam.setStatus("B");
                return null;
            }
            String pkey = JsonHelper.getZeroKey(primarykey);
            List<Map<String, String>> filters = new ArrayList<>();
            Map<String, Object> jsonToMap = new LinkedHashMap<>();
            JsonHelper.convertJsonToMap(data, "", jsonToMap);
            // Only rows with filterstatus "1" become filter maps with the keys leftbracket,
            // rightbracket, field, value, condition and logic, in row order, which
            // TripCommonUtil.filter consumes.
            for (int j = 0; j < filterentry.size(); j++) {
                DynamicObject dynamicObject = filterentry.get(j);
                if ("1".equals(dynamicObject.getString("filterstatus"))) {
                    Map<String, String> filter = new HashMap<>(8);
                    String filterleftbracket = dynamicObject.getString("filterleftbracket");
                    String filterrightbracket = dynamicObject.getString("filterrightbracket");
                    String field = dynamicObject.getString("filterfield");
                    String filtervalue = dynamicObject.getString("filtervalue");
                    String filtercondition = dynamicObject.getString("filtercondition");
                    String filterlogic = dynamicObject.getString("filterlogic");
                    filter.put("leftbracket", filterleftbracket);
                    filter.put("rightbracket", filterrightbracket);
                    filter.put("field", field);
                    filter.put("value", filtervalue);
                    filter.put("condition", filtercondition);
                    filter.put("logic", filterlogic);
                    filters.add(filter);
                }
            }
            // data must give JSON object text through toString; filter receives the flattened
            // original plus this separately parsed copy, and only the copy is read afterwards.
            JSONObject json = JSON.parseObject(data.toString());
            TripCommonUtil.filter(jsonToMap, filters, json);
            // A fresh map is needed so that keys flattened before filtering do not survive into
            // the result.
            jsonToMap = new LinkedHashMap<>();
            JsonHelper.convertJsonToMap(json, "", jsonToMap);
            JSONObject j = JsonHelper.convertMapToJson(jsonToMap);
            // If the primary-key path has no value after filtering, status "A" marks the no-data
            // case and null is returned instead of an empty object.
            if (null == jsonToMap.get(pkey)) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，响应数据过滤后，数据为空。",
                        "AbstractPullInvoke_15", "fi-er-business", number));
                tripSyncLogParam.setStatus("A");//无数据标识
                return null;
            }
            return j;
        }
    }

    /**
     * @description 字段映射
     * @param data
     * @return
     */
    protected Object fieldmapping(Object data) {
        // checkFieldmap is the only guard here; the code below assumes the mapping, its rows, its
        // function and a primary key are all present.
        if (!checkFieldmap(data, tripSyncLogParam, params)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        // The function's id is used as the entity type name here, whereas saveInfos uses the
        // function's number.
        String function = dfunction.getString("id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(function);
        String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
        // lastkey stays empty for a plain path; for an array path it is the prefix before the last
        // ".[". For example, "data.[0].no" gives "data". A pkey containing "]" must also contain
        // ".[", or substring receives -1.
        String lastkey = "";//没有]
        String pkey = JsonHelper.getZeroKey(primarykey);
        if (pkey.contains("]")) {
            //]不被包含，不参与运算
            lastkey = pkey.substring(0, pkey.lastIndexOf(".["));
        }
        Map<String, Object> jsonToMap = new LinkedHashMap<>();
        JsonHelper.convertJsonToMap(data, "", jsonToMap);
        // Here a reply without the first key is an error ("B"), whereas batpull and filterdata
        // record the same situation as "A".
        if (null == jsonToMap.get(pkey)) {
            logger.info("字段映射的数据内容，不含主键:{}", pkey);
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据。",
                    "AbstractPullInvoke_14", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        List<DynamicObject> relist = new ArrayList<>();
        // Each pass builds one entity for the current record; getAddKey then moves pkey to the
        // next record, and the loop ends when it returns null or empty. Because the first key was
        // checked above, at least one object is built.
        do {
            //用户申请中断,多次校验
            if (discontinue()) {
                return null;
            }
            //获取数据实体
            DynamicObject dynamicObject = new DynamicObject(type);
            // pkValue starts as "" and is passed through the rows in order, so plugin rows placed
            // before the primary-key row receive "" as pkvalue.
            Object pkValue = "";
            for (DynamicObject fieldmap : fieldmapentry) {
                if (!"1".equals(fieldmap.getString("mapstatus"))) {
                    continue;
                }
                pkValue = buildDynamicObject(lastkey, pkey, type, jsonToMap, dynamicObject, fieldmap, pkValue);
            }
            // Records are appended in the order the key walk visits them.
            relist.add(dynamicObject);
            //有数据继续获取
            pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
        } while (null != pkey && !pkey.isEmpty());

        return relist;
    }

    private Object buildDynamicObject(String lastkey, String pkey, MainEntityType type,
            Map<String, Object> jsonToMap, DynamicObject dynamicObject, DynamicObject fieldmap, Object pkValue) {
        // The raw value is converted to the target property's type before being set, and the
        // converted value becomes the new pkValue only for the primary-key row; other rows pass
        // the incoming pkValue through.
        String maptargetfield = fieldmap.getString("maptargetfield");
        Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
        //获取映射值
        Object dvalue = getDvalue(lastkey, pkey, jsonToMap, pkValue, dynamicObject, fieldmap);
        Object v = getObjectByType(type, maptargetfield, dvalue);
        if (mapprimarykey) {
            pkValue = v;
        }
        dynamicObject.set(maptargetfield, v);
        return pkValue;
    }


    /**
     * @description 获取映射值
     * @param lastkey
     * @param pkey
     * @param jsonToMap
     * @param pkValue
     * @param dynamicObject
     * @param fieldmap
     * @return
     */
    public Object getDvalue(String lastkey, String pkey, Map<String, Object> jsonToMap, Object pkValue,
            DynamicObject dynamicObject, DynamicObject fieldmap) {
        // The mapping number is read only for log and error messages.
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        Object dvalue = null;
        //映射类型：1字段，2常量，3公式，4插件，5取值方案
        String maptype = fieldmap.getString("maptype");
        //常量
        String mapdesign = fieldmap.getString("mapdesign");
        //传入字段
        String mapsourcefield = fieldmap.getString("mapsourcefield");
        //映射字段
        String maptargetfield = fieldmap.getString("maptargetfield");
        //取第二处数据
        if (null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty()
                || null != fieldmap.getString("mapdesignext") && !fieldmap.getString("mapdesignext")
                .isEmpty()
                || null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext")
                .isEmpty()) {
            // All three extended settings replace the base ones as soon as any one of them is
            // non-empty, so a row with only mapdesignext filled also takes maptype from the
            // possibly empty maptypeext.
            maptype = fieldmap.getString("maptypeext");
            mapdesign = fieldmap.getString("mapdesignext");
            mapsourcefield = fieldmap.getString("mapsourcefieldext");
        }
        logger.info("商旅字段映射{},商旅集成，字段映射mapsourcefield:{},mapdesign:{},maptype:{}", number, mapsourcefield,
                mapdesign, maptype);
        // An unrecognized type leaves dvalue null, which getObjectByType then turns into the
        // type's default.
        switch (maptype) {
            case "1":
                // getJkey resolves the source field relative to the current record's key, so each
                // pass of the record loop reads its own record's value.
                String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                dvalue = jsonToMap.get(field);
                break;
            case "2":
                dvalue = mapdesign;
                break;
            case "3":
                //使用Excel的公式方法
                BOSExpression bosExpression = new BOSExpression(mapdesign);
                Set<String> vars = bosExpression.getVars();
                Map<String, Object> ctx = new HashMap<>(vars.size());
                for (String var : vars) {
                    String v = JsonHelper.getJkey(lastkey, pkey, var);
                    Object c = jsonToMap.get(v);
                    if (c instanceof Integer) {
                        c = new BigDecimal(c.toString());
                    }
                    ctx.put(var, c);
                }
                dvalue = FormulaEngine.execExcelFormula(mapdesign, ctx);
                break;
            case "4":
                Map<String, Object> map = new HashMap<>(8);
                map.put("fieldmap", fieldmap);
                Object jsonvalue = "";
                // Comma-separated sources are joined with commas. For example, "a,b" with values 1
                // and a missing b gives "1,null", because string concatenation writes null as
                // "null"; an empty source leaves jsonvalue "".
                if (StringUtils.isNotEmpty(mapsourcefield)) {
                    //多字段拼接
                    if (mapsourcefield.contains(",")) {
                        String[] sourceFields = mapsourcefield.split(",");
                        for (int i = 0; i < sourceFields.length; i++) {
                            String sourceField = sourceFields[i];
                            field = JsonHelper.getJkey(lastkey, pkey, sourceField);
                            if (i == 0) {
                                jsonvalue = jsonToMap.get(field);
                            } else {
                                jsonvalue = jsonvalue + "," + jsonToMap.get(field);
                            }
                        }
                    } else {
                        field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
                        jsonvalue = jsonToMap.get(field);
                    }
                }
                map.put("billfield", maptargetfield);
                map.put("jsonfield", mapsourcefield);
                map.put("jsonvalue", jsonvalue);
                // The plugin also gets the current primary-key value and the partly filled entity,
                // so it can depend on fields mapped by earlier rows.
                map.put("pkvalue", pkValue);
                map.put("dynamicObject", dynamicObject);
                map.put("params", this.params);
                dvalue = TripClassUtil.invokeClass(mapdesign, maptargetfield, map, tripSyncLogParam);
                logger.info("商旅集成，字段映射vaule:{}", dvalue);

                // After the plugin call the status must be exactly "A"; any other status is thrown
                // with the target field. This is stricter than setFilterValue, which rejects only
                // "B".
                if (!tripSyncLogParam.getStatus().equals("A")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("商旅字段映射[%1$s,%2$s],查询条件-字段映射存在业务异常：%3$s",
                            "AbstractPullInvoke_22", "fi-er-business"), number, maptargetfield,
                            tripSyncLogParam.getMessage()));
                }
                break;
            case "5":
                String targetfield = "";
                // The last dot segment names the value to read from the scheme result; for
                // example, "scheme.code" gives "code", and a source without a dot gives "".
                if (!mapsourcefield.isEmpty() && mapsourcefield.contains(".")) {
                    String[] fields = mapsourcefield.split("\\.");
                    targetfield = fields[fields.length - 1];
                }
                Map<String, Object> schemeParams = new HashMap<>();
                // The scheme runs with an empty parameter map, so no record data reaches it; each
                // record gets the result of the same call.
                Object list = TripCommonUtil.invoke(null, null, null, mapdesign, schemeParams);

                // Unlike the plugin case, scheme failures set status "B" and break with dvalue
                // null instead of throwing, so mapping continues with a default value.
                if (!(list instanceof List) || ((List) list).isEmpty()) {
                    logger.info("商旅集成,方案返回数据异常");
                    tripSyncLogParam.setMessage(String.format(
                            ResManager.loadKDString("%1$s商旅字段映射按编码获取异常%2$s", "AbstractPullInvoke_21",
                                    "fi-er-business"), number, JSON.toJSONString(list)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }

                List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                // Only the first map is read.
                Map<String, Object> result = ls.get(0);
                if (null == result || !((Boolean) result.getOrDefault("success", Boolean.FALSE))) {
                    tripSyncLogParam.setMessage(
                            String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常%3$s",
                                            "AbstractPullInvoke_20", "fi-er-business"), number, maptargetfield,
                                    JSON.toJSONString(ls)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }

                Object success = result.get("success");
                // The first map must hold a Boolean success of true and non-null data; otherwise
                // the field stays null.
                Object dataob = result.get("data");
                if (!(success instanceof Boolean) || null == dataob) {
                    tripSyncLogParam.setMessage(String.format(
                            ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :result:%3$s", "AbstractPullInvoke_19",
                                    "fi-er-business"), number, maptargetfield, JSON.toJSONString(result)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }

                // data is re-serialized and parsed as an array so that any list form works; only
                // the first element's target field is used, and an empty string counts as failure.
                JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
                JSONObject json = jsona.getJSONObject(0);
                logger.info("商旅集成,方案返回:{},获取值key:{},{}", json, maptargetfield, targetfield);
                if (null == json.getString(targetfield) || json.getString(targetfield).isEmpty()) {
                    tripSyncLogParam.setMessage(
                            String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :json:%3$s",
                                            "AbstractPullInvoke_18", "fi-er-business"), number, maptargetfield,
                                    JSON.toJSONString(json)));
                    tripSyncLogParam.setStatus("B");
                    break;
                }
                dvalue = json.getString(targetfield);
                break;
            default:
                break;

        }
        return dvalue;
    }

    /**
     * @description 根据类型获取对象
     * @param type
     * @param maptargetfield
     * @param dvalue
     * @return
     */
    public Object getObjectByType(MainEntityType type, String maptargetfield, Object dvalue) {
        // The target property type selects the conversion. Without a special type, v is the
        // value's string form, or null.
        DynamicProperty dataType = TripCommonUtil.getDataTye(type, maptargetfield);
        Object v = dvalue;
        if (null != dvalue) {
            v = dvalue.toString();
        }
        //按目标字段类型转换取值
        if (dataType instanceof DateTimeProp) {
            // A Date is kept as is; any other non-null value goes through convertToDate, and null
            // stays null.
            if (dvalue != null) {
                if (dvalue instanceof Date) {
                    v = dvalue;
                } else {
                    v = TripCommonUtil.convertToDate(dvalue.toString());
                }
            } else {
                v = null;
            }
        }

        if (dataType instanceof BasedataProp) {
            // Number text converts through BigDecimal, so "1.5" gives 1L and "1E3" gives 1000L.
            // Null or non-numeric text becomes 0L.
            if (dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
                v = new BigDecimal(dvalue.toString()).longValue();
            } else {
                v = 0L;
            }
        }
        if (dataType instanceof DecimalProp) {
            // Non-numeric or null input becomes BigDecimal.ZERO, and numeric text keeps its scale,
            // so "3.50" stays 3.50.
            if (dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
                v = new BigDecimal(dvalue.toString());
            } else {
                v = BigDecimal.ZERO;
            }
        }

        if (dataType instanceof LongProp) {
            // The same truncating rule as for base data applies; for example, "12.9" gives 12 and
            // "abc" gives 0.
            if (dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
                v = new BigDecimal(dvalue.toString()).longValue();
            } else {
                v = 0L;
            }
        }

        if (dataType instanceof BooleanProp) {
            // Only the exact strings "true" and "1" give "1"; "TRUE", "yes" or null all give "0".
            if (dvalue != null && ("true".equals(dvalue.toString()) || "1".equals(dvalue.toString()))) {
                v = "1";
            } else {
                v = "0";
            }
        }
        return v;
    }

    /**
     * @description 保存映射数据
     * @param infos
     * @return
     */
    protected List<DynamicObject> saveInfos(Object infos) {
        // Each configuration error sets status "B" and returns an empty list, so the caller always
        // receives a list.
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
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置字段映射分录。",
                    "AbstractPullInvoke_11", "fi-er-business", number));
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
        // A non-list input is only logged; the status is left unchanged.
        if (!(infos instanceof List)) {
            logger.info("商旅字段映射，字段映射数据类型不匹配。", number);
            return new ArrayList<>();
        }
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        if (null == dfunction) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置星瀚对接功能。",
                    "AbstractPullInvoke_02", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }
        // The function number names both the entity to load existing rows from and the type used
        // for id generation.
        String function = dfunction.getString("number");
        //找主键
        String primarykey = null;
        // Only enabled rows count, and if several are flagged as primary key, the last one wins.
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
        List<DynamicObject> list = (List<DynamicObject>) infos;
        if (list.isEmpty()) {
            logger.info("商旅字段映射{}，字段映射数据为空。", number);
            return new ArrayList<>();
        }

        //获取主键，并去除主键重复的数据
        Set<String> keys = new HashSet<>(list.size());
        // The list passed in is modified: later items whose key was already seen are removed and
        // the first is kept. Items with a null or blank key are never added to keys, so every one
        // of them stays.
        for (Iterator<DynamicObject> iterator = list.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();
            if (keys.contains(dynamicObject.getString(primarykey))) {
                iterator.remove();
                continue;
            }
            String key = dynamicObject.getString(primarykey);
            if (null == key || key.trim().isEmpty()) {
                continue;
            }
            keys.add(key);
        }

        MainEntityType type = EntityMetadataCache.getDataEntityType(function);
        String tableName = type.getAlias();
        DataEntityPropertyCollection properties = type.getProperties();
        // Ids are generated for every remaining item by position, but ids[i] is used only for rows
        // that end up inserted.
        long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
        //按主键加载已存在的数据
        DynamicObject[] existingRows = null;
        // When no item has a usable key, no query runs and every item is inserted as new.
        if (!keys.isEmpty()) {
            existingRows = ErOrm.load(function, new QFilter[]{new QFilter(primarykey, "in", keys)});
        }
        List<DynamicObject> saves = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            DynamicObject dynamicObject = list.get(i);
            if (existingRows == null || existingRows.length == 0) {
                dynamicObject.set("id", ids[i]);
                saves.add(dynamicObject);
                continue;
            }
            Boolean isUpdate = Boolean.FALSE;
            // An incoming item matches a loaded row when their primary-key strings are equal, and
            // only the first match is used.
            for (DynamicObject object : existingRows) {
                if (null == object.getString(primarykey) || null == dynamicObject.getString(primarykey)) {
                    continue;
                }
                if (!object.getString(primarykey).equals(dynamicObject.getString(primarykey))) {
                    continue;
                }
                for (IDataEntityProperty property : properties) {
                    String propertyName = property.getName();
                    // Properties in NotCopyField, properties the stored row lacks, and properties
                    // that are null on the incoming item are skipped, so null incoming values
                    // never overwrite stored ones.
                    if (TripCommonUtil.NotCopyField.contains(propertyName)
                            || !object.containsProperty(propertyName)
                            || dynamicObject.get(propertyName) == null) {
                        continue;
                    }
                    //数据实体类型
                    if (object.getDataEntityType().getProperties()
                            .get(propertyName) instanceof BasedataProp) {
                        // A base-data property is written under both its own name and name + "_id"
                        // so the reference and its id stay consistent.
                        object.set(propertyName, dynamicObject.get(propertyName));
                        object.set(propertyName + "_id", dynamicObject.get(propertyName));
                        continue;
                    }
                    // Names ending in "_id" read the value from their base name; for example,
                    // "org_id" takes the incoming "org" value.
                    object.set(propertyName,
                            dynamicObject.get(propertyName.endsWith("_id") ? propertyName.substring(0,
                                    propertyName.length() - 3) : propertyName));
                }
                logger.info("商旅集成字段映射-{}-{}-修改id:{},primarykey:{}",
                        object.getDataEntityType().getName(),
                        dynamicObject.getDataEntityType().getName(),
                        object.get("id"),
                        dynamicObject.getString(primarykey)
                );
                // The loaded row is saved instead of the incoming object, so it keeps its existing
                // id.
                saves.add(object);
                isUpdate = Boolean.TRUE;
                break;
            }
            // Unmatched items become inserts with their pre-generated id.
            if (!isUpdate) {
                dynamicObject.set("id", ids[i]);
                saves.add(dynamicObject);
            }
        }
        // All inserts and updates are saved in one call, and the returned list mixes loaded and
        // newly created objects.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[]{}));
        return saves;
    }

}
