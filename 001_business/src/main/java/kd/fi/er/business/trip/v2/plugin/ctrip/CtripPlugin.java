/*
 * Supplies Ctrip-specific values to the trip sync through one shared instance: a status read from
 * the nested params map, and a budget signature built from the bill and the supplier's configured
 * app secret.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * ctrip接口专用逻辑实现类
 */
public class CtripPlugin {
    private static final Log logger = LogFactory.getLog(CtripPlugin.class);

    /**
     * Holder idiom: class initialization creates the single instance on the first getInstance
     * call.
     */
    private static class CtripPluginHolder {
        private static CtripPlugin service = new CtripPlugin();
    }

    public static CtripPlugin getInstance() {
        return CtripPluginHolder.service;
    }

    /**
     * Gives "1" when the nested map is absent or lacks a status key; a status key holding null
     * yields null.
     */
    public Object getStatusByParams(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> map = ((Map<String, Object>) params.get("params"));
        if (null == map) {
            return "1";
        }
        return map.getOrDefault("status", "1");
    }

    /**
     * 创建预算sign
     */
    public Object createBudgetSign(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // 取appsecurity
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        // Without XIECHENG service info there is no secret to sign with, so null is returned.
        if (corpMap == null) {
            return null;
        }
        String appSecurity = corpMap.get("appsecurity");
        DynamicObject bill = (DynamicObject) params.get("bill");
        String billno = bill.getString("billno");
        BigDecimal approveAmount = bill.getBigDecimal("approveamount");
        // The signature hashes twice: the secret is hashed first, appended after billno, the fixed
        // "543" and the amount text, then the whole string is hashed.
        String key = billno + "543" + approveAmount + DigestUtils.sha1Hex(appSecurity);
        return DigestUtils.sha1Hex(key);
    }
}
