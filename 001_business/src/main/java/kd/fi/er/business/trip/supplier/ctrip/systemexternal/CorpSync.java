/*
 * Builds the Auth object for supplier API calls: it reads appkey and appsecurity from the
 * Supplier.XIECHENG record, posts them to the ticket endpoint, and pairs the returned Ticket with
 * the appkey.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程开放接口认证
 */
public class CorpSync {

    private static final String TICKET_URL = "https://ct.ctrip.com/SwitchAPI/Order/Ticket";

    /**
     * 携程接口上送的 Auth:{AppKey, Ticket},Ticket 由 er_biz_info(XIECHENG) 的 appkey/appsecurity 换取
     */
    public static Object getAuthentification() {
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        JSONObject ticketReq = new JSONObject();
        ticketReq.put("appKey", corpMap.get("appkey"));
        ticketReq.put("appSecurity", corpMap.get("appsecurity"));
        // A non-blank value of this setting replaces the built-in endpoint.
        String url = TripSyncConfigUtil.getTripsyncSettingByKey("ctrip_ticket_url");
        String result = HttpServiceHelper.PostData(StringUtils.isBlank(url) ? TICKET_URL : url, ticketReq.toJSONString());
        JSONObject auth = new JSONObject();
        auth.put("AppKey", corpMap.get("appkey"));
        // A null response leaves Ticket null instead of failing; a new ticket is requested on
        // every call and nothing is cached.
        auth.put("Ticket", result == null ? null : JSONObject.parseObject(result).getString("Ticket"));
        return auth;
    }
}
