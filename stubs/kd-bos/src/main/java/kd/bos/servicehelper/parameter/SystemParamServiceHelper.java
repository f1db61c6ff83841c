// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** App parameters are rows (key, value) of the stand-in entity bos_appparam. */
public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_appparam", new QFilter[]{new QFilter("key", "=", key)});
        return param == null ? null : param.get("value");
    }
}
