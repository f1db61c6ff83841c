/*
 * Stores values in the "er" app cache as text and reads them back into a requested type with
 * fastjson. Also normalizes base data or numbers to a Long primary key and reads an org's er app
 * parameter through the system parameter service.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ErCommonUtils {

    private static final int APP_CACHE_TIMEOUT = 3600;

    /**
     * The app cache holds text: a value put as an Integer reads back as "3" with String.class.
     */
    public static void putKeyValueToAppCache(String key, Object value) {
        // Strings are stored as they are, so that they are not quoted. Any other value is stored
        // as JSON, so a list 1, 2 is stored as "[1,2]".
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        AppCache.get("er").put(key, text, APP_CACHE_TIMEOUT);
    }

    public static <T> T getKeyValueFromAppCache(String key, Class<T> type) {
        String text = AppCache.get("er").get(key, String.class);
        // A missing key gives null for any type. For String the raw text comes back without
        // parsing, which keeps unquoted strings readable.
        if (null == text || String.class.equals(type)) {
            return type.cast(text);
        }
        // For example, "3" read with Integer.class parses to 3, and "[1,2]" read with List.class
        // gives a two-element list.
        return JSON.parseObject(text, type);
    }

    public static Long getPk(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Number) {
            // longValue drops any fraction, so 3.9 gives 3. Anything else, including digit text
            // such as "123", gives null.
            return ((Number) obj).longValue();
        }
        return null;
    }

    /**
     * Expense management (er) app parameter of the org.
     */
    public static Object getEMParameter(Long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId("er");
        appParam.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
