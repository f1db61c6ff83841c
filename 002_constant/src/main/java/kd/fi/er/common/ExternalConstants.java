/*
 * Holds the DiDi API paths by key and turns each into a full URL on lookup. On every call, get
 * reads the prefix from the er_tripsync_setting record numbered didi_api_url. It uses the built-in
 * default host when that value is blank or the record is missing.
 */
package kd.fi.er.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ExternalConstants {

    /**
     * 滴滴接口地址:地址前缀取商旅集成参数 didi_api_url(er_tripsync_setting),未配置时为滴滴企业版地址
     */
    public static final Map<String, Object> DIDIURLMAP = new HashMap<String, Object>() {
        @Override
        public Object get(Object key) {
            Object path = super.get(key);
            // Unknown keys return null before any setting is loaded.
            if (path == null) {
                return null;
            }
            DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_tripsync_setting", "value",
                    new QFilter[]{new QFilter("number", "=", "didi_api_url")});
            String base = setting == null ? null : setting.getString("value");
            // Only get adds the prefix; iterating entries or values yields the bare paths such as
            // /river/Auth/authorize.
            return (StringUtils.isBlank(base) ? "https://api.es.xiaojukeji.com" : base) + path;
        }
    };

    static {
        DIDIURLMAP.put("authorizeKey", "/river/Auth/authorize");
        DIDIURLMAP.put("approvalAddKey", "/river/Approval/create");
        DIDIURLMAP.put("approvalUpdateKey", "/river/Approval/update");
        DIDIURLMAP.put("approvalCancelKey", "/river/Approval/cancel");
        DIDIURLMAP.put("memberDetailKey", "/river/Member/detail");
        DIDIURLMAP.put("regulationKey", "/river/Regulation/get");
    }
}
