package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Standard configuration: values of er_stdconfig by key.
 */
public class ErStdConfig {

    /**
     * The configured value of the key, or null when there is none.
     */
    public static String get(String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_stdconfig", "key,value",
                new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }
}
