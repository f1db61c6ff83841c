/*
 * Resolves and runs a field-mapping plug-in by reflection. Every failure is turned into a logged
 * error and a null result, and is recorded on the given log entry.
 */
package kd.fi.er.business.trip.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * Calls a field-mapping plug-in named "fully.qualified.Class.method": the instance comes from the
 * class's static getInstance() (else its no-arg constructor), the method takes
 * (Map, TripSyncLogParam).
 */
public class TripClassUtil {

    private static final Log logger = LogFactory.getLog(TripClassUtil.class);

    public static Object invokeClass(String spec, String field, Map<String, Object> map, TripSyncLogParam log) {
        try {
            // The class name is everything before the last dot, e.g. "a.b.Rule.map" gives class
            // a.b.Rule and method map; a spec with no dot throws and ends in the catch.
            int dot = spec.lastIndexOf('.');
            Class<?> clazz = Class.forName(spec.substring(0, dot).trim());
            Method method = clazz.getMethod(spec.substring(dot + 1).trim(), Map.class, TripSyncLogParam.class);
            Object instance;
            try {
                // getInstance must be public, and invoking it with null only works for a static
                // method. Only a missing getInstance falls back to the constructor; one that
                // exists but fails makes the whole call fail.
                instance = clazz.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                instance = clazz.getDeclaredConstructor().newInstance();
            }
            return method.invoke(instance, map, log);
        } catch (Exception e) {
            // Unwraps the reflection wrapper so the log shows the plug-in's own exception.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            logger.error("商旅集成,插件调用失败:" + spec, cause);
            log.setStatus("B");
            // field is used only here, to show which mapped field the failure belongs to.
            log.setMessage(String.format("%s[%s]: %s", spec, field, ThrowableHelper.toString(cause)));
            return null;
        }
    }
}
