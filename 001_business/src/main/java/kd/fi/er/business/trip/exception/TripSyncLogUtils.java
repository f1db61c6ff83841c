/*
 * Builds er_trip_log rows from TripSyncLogParam objects and inserts them in one LogORM batch.
 * genClobJsonStr turns a value into text: a String as is, any other object as fastjson JSON, and
 * null as an empty string. genErrorStr cuts that text to length, and genJsonStr applies both in
 * turn.
 */
package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;

/**
 * Text helpers for er_trip_log rows: normal fields are cut to 255 characters, the _tag fields keep
 * the full text.
 */
public class TripSyncLogUtils {

    private static final int MAX_LENGTH = 255;

    public static String genErrorStr(String str) {
        if (null == str) {
            return "";
        }
        // Example: a 300-character message keeps characters 0 to 254, and null gives "".
        return str.length() > MAX_LENGTH ? str.substring(0, MAX_LENGTH) : str;
    }

    public static String genJsonStr(Object obj) {
        return genErrorStr(genClobJsonStr(obj));
    }

    public static String genClobJsonStr(Object obj) {
        if (null == obj) {
            return "";
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        // With circular-reference detection off, a repeated object is written out in full rather
        // than as a $ref; dates are written in fastjson's default date format.
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * logs must not be null; an empty list gives an empty insert.
     */
    public static void saveErrorLog(List<TripSyncLogParam> logs) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
        List<DynamicObject> list = new ArrayList<>(logs.size());
        for (TripSyncLogParam logParam : logs) {
            DynamicObject triplog = new DynamicObject(entityType);
            triplog.set("traceid", logParam.getTraceid());
            triplog.set("server", logParam.getServer());
            triplog.set("function", logParam.getFunction());
            triplog.set("status", logParam.getStatus());
            triplog.set("message", genErrorStr(logParam.getMessage()));
            // Each text field is written twice: cut in the plain column and whole in the _tag
            // column.
            triplog.set("message_tag", logParam.getMessage());
            // The request URL is stored without cutting.
            triplog.set("requesturl", logParam.getRequesturl());
            triplog.set("requestdata", genJsonStr(logParam.getRequestdata()));
            triplog.set("requestdata_tag", genClobJsonStr(logParam.getRequestdata()));
            triplog.set("responsedata", genJsonStr(logParam.getResponsedata()));
            triplog.set("responsedata_tag", genClobJsonStr(logParam.getResponsedata()));
            triplog.set("billno", genErrorStr(logParam.getBillno()));
            triplog.set("billno_tag", logParam.getBillno());
            list.add(triplog);
        }
        // Goes through LogORM rather than a save service.
        LogORM.create().insert(list);
    }
}
