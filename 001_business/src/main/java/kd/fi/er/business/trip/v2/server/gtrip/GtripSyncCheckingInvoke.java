/*
 * Pulls settlement checking data from the supplier. execute first reads the bill-collection
 * setting and then runs the inherited pull, in which batpull signs each request and httpPost sends
 * it as form parameters. getChecknum builds the key of a checking record from that setting, so it
 * sees the configured value only after execute has run on the same instance.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;

public class GtripSyncCheckingInvoke extends CheckingCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncCheckingInvoke.class);

    /**
     * Per-instance state that defaults to 1 until execute loads the config value.
     */
    Integer billCollection = 1;

    @Override
    public Object execute(Map<String, Object> params) {
        billCollection = TripSyncConfigUtil.getIntValue(TripSyncConfigUtil.Gtrip_bill_collection, 1);
        return super.execute(params);
    }

    @Override
    protected Object fieldmapping(Object data) {
        return super.fieldmapping(data);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        return super.saveInfos(infos);
    }

    @Override
    public Object batpull(Object t) {
        // Signs the request the same way as the push side: the incoming "sign" value is the key
        // and is replaced by the computed signature. Unlike GtripCommonInvoke, no
        // DisableCircularReferenceDetect is used.
        Map<String,Object> signMap = JSON.parseObject(t.toString(),Map.class);
        String signkey = signMap.getOrDefault("sign","").toString();
        signMap.put("sign",GaoDeServiceUtil.genSign(signMap,signkey));
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String,Object> resultMap = HttpServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

    @Override
    public String getChecknum(DynamicObject dynamicObject) {
        String checkingbillnum = dynamicObject.getString("checkingbillnum");
        Long company= dynamicObject.getLong("company_id");
        Long settlemain= dynamicObject.getLong("settlemain_id");
        String operationtype=dynamicObject.getString("operationtype");
        StringBuilder checkingnum = new StringBuilder();
        // Setting 1 groups records by settlement entity; any other value groups them by company.
        // The parts are joined without separators, so bill "C01", settlemain 5 and type "A" give
        // "C015A".
        if(1==billCollection.intValue()){
            checkingnum.append(checkingbillnum).append(settlemain).append(operationtype);
        }else {
            checkingnum.append(checkingbillnum).append(company).append(operationtype);
        }
        return checkingnum.toString();
    }

}
