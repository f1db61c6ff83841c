/*
 * Works out field values while trip orders are synced, from a map that carries "params" lookup
 * tables, "pkvalue" and the "dynamicObject" being filled, plus a TripSyncLogParam that gets status
 * "B" and a message when a needed input is missing. The balance and reconciliation methods match a
 * checking record against an order for the same key. The rate and tax methods read invoice
 * settings grouped by operation type. Call order matters: operationtype, servicefee, totalamount
 * and servicefeepaytype must already be on the dynamicObject before the two tax methods run, and
 * both tax fields must be set before getTotaltax. One shared instance is handed out through
 * getInstance.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripVerifyComparator;

public class CheckingPlugin {
    private static final Log logger = LogFactory.getLog(CheckingPlugin.class);

    /**
     * Holder idiom: the JVM creates the nested class, and so the single instance, the first time
     * getInstance runs, with no explicit locking.
     */
    private static class CheckingPluginHolder {
        private static CheckingPlugin service = new CheckingPlugin();
    }

    /**
     * Each inner array names one property handed to TripVerifyComparator; getIsbalance treats any
     * nonzero comparison over these properties as a mismatch.
     */
    private static final String[][] compareProps = new String[][]{{"ordernum"}, {"totalamount"}, {"server"}, {"operationtype"}};

    private static final TripVerifyComparator verifyComparator = new TripVerifyComparator(compareProps);

    public static CheckingPlugin getInstance() {
        return CheckingPluginHolder.service;
    }

    /**
     * 获取是否出账
     */
    public Object getIsbalance(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Hands back the string "1" or "2" produced by the private overload below.
        return getIsbalance(map);
    }

    /**
     * Starts from "2" and returns "1" only if params, orderMapping, the order for pkvalue,
     * checkingMapping and the checking record all exist. After that, either the checking record
     * has billstatus "C", or it has a non-empty isbalance, is not producttype "2" with
     * servicefeepaytype "2", and compares equal to the order.
     */
    private String getIsbalance(Map<String, Object> map) {
        String isBalance = "2";
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("orderMapping")) {
            return isBalance;
        }
        // pkvalue must be a String here; another type fails the cast.
        String pkvalue = (String) map.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) params.get("orderMapping");
        DynamicObject order = orderMapping.get(pkvalue);
        if (null == order) {
            return isBalance;
        }
        if (null == params.get("checkingMapping")) {
            return isBalance;
        }
        Map<String, DynamicObject> checkingMapping = (Map<String, DynamicObject>) params.get("checkingMapping");
        DynamicObject checking = checkingMapping.get(pkvalue);
        if (null == checking) {
            return isBalance;
        }
        // This test runs before the isbalance and comparator tests, so a "C" record counts as
        // balanced even if its amounts differ from the order.
        if ("C".equalsIgnoreCase(checking.getString("billstatus"))) {
            return "1";
        }

        if (null == checking.get("isbalance") || "".equals(checking.getString("isbalance"))) {
            return isBalance;
        }
        // This product and service-fee combination is always reported as "2", even when every
        // compared field matches.
        if ("2".equalsIgnoreCase(checking.getString("producttype")) && "2".equalsIgnoreCase(checking.getString("servicefeepaytype"))) {
            return isBalance;
        }
        // For example, a checking totalamount that differs from the order's makes the comparator
        // nonzero, so the result stays "2".
        if (verifyComparator.compare(checking, order) != 0) {
            return isBalance;
        }
        return "1";
    }

    /**
     * Returns the Long id of the allorderMapping entry for pkvalue, or 0L when params, the mapping
     * or the entry is missing.
     */
    public Object allOrderId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("allorderMapping")) {
            return 0L;
        }
        // This runs after the mapping check, so a missing allorderMapping returns 0L silently,
        // even when pkvalue is also absent. A missing pkvalue alone flags "B", because the
        // primary-key mapping has to run first.
        if(null== map.get("pkvalue")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，主键为空或者未提前获取，请保证主键在字段映射优先执行。", "CheckingPlugin_01", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return 0L;
        }
        String pkvalue = (String) map.get("pkvalue");
        Map<String, DynamicObject> orderMapping = (Map<String, DynamicObject>) params.get("allorderMapping");
        DynamicObject allorder = orderMapping.get(pkvalue);
        if (null == allorder) {
            return 0L;
        }
        return allorder.getLong("id");
    }

    /**
     * 获取是否业务对账
     */
    public Object getIsreconciliation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        // True exactly when the balance logic yields "1"; every other outcome gives false.
        String isbalance = getIsbalance(map);
        return "1".equals(isbalance);
    }


    /**
     * 商务集成,根据订单类型获取开票设置信息,是否可抵扣
     */
    public Boolean getIsdeductible(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // True if any invoice setting for the order's operation type has isdeductible that parses
        // as true. Once true, later entries are skipped. Boolean.parseBoolean gives false for null
        // or anything but "true" in any case.
        Boolean isdeductible = false;
        // A null list, meaning no settings or no matching operation type, leaves the result false.
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(map, tripSyncLogParam);
        if(invoiceSetByOperation!=null){
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                //只要其中一个服务项目是抵扣的，那么可抵扣
                if(!isdeductible){
                    isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                    logger.info("商旅集成,根据订单类型获取开票设置信息,getInvoiceInfoByOperation isdeductible:" + isdeductible);
                }
            }
        }
        return isdeductible;
    }


    /**
     * 根据订单类型获取开票设置信息
     */
    private List<Map<String, String>> getInvoiceSetByOperation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Returns the invoice settings whose "operationtype" equals the dynamicObject's
        // operationtype, or null when params, invoiceSetting, the dynamicObject or a matching
        // group is missing. Only a missing operationtype also flags "B".
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("invoiceSetting")) {
            return null;
        }
        List<Map<String, String>> invoiceSetting = (List<Map<String, String>>) params.get("invoiceSetting");
        if (null == invoiceSetting) {
            return null;
        }
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }
        if (!dynamicObject.containsProperty("operationtype") || null == dynamicObject.getString("operationtype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，并保证在【是否可抵扣】前面执行。",
                    "CheckingPlugin_02", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return null;
        }
        // The grouping is rebuilt on every call. Collectors.groupingBy throws NullPointerException
        // if any setting lacks "operationtype", because it rejects null keys.
        Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
        return invoiceSetGroup.get(dynamicObject.getString("operationtype"));

    }

    /**
     * 机票抵扣率
     */
    public BigDecimal getOrderdeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Uses the settings whose service item is ITINERARY; the result is zero when none has a
        // positive rate.
        return getDeductrate(map, tripSyncLogParam, Serviceitem.ITINERARY);
    }

    /**
     * 机票价抵扣税额
     */
    public BigDecimal getOrderamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Fare tax = (totalamount − fee) × rate / (1 + rate), rounded half-up to 2 places. Example
        // with totalamount 1060, servicefee 60, paytype "1" and rate 0.06: 1000 × 0.06 / 1.06 =
        // 56.60. With any other paytype the fee is not subtracted: 1060 × 0.06 / 1.06 = 60.00.
        BigDecimal orderamounttax = BigDecimal.ZERO;
        // The rate is looked up before the field checks, so a missing operationtype can already
        // have set status "B". A zero rate makes the tax zero.
        BigDecimal deductrate = getOrderdeductrate(map, tripSyncLogParam);
        if (null == map.get("dynamicObject")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，星瀚对接功能对象未生成，请联系管理员检查。", "CheckingPlugin_08", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (!dynamicObject.containsProperty("servicefee") || null == dynamicObject.getString("servicefee")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费为空或者未提前获取，请检查字段映射【服务费】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_03", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        if (!dynamicObject.containsProperty("totalamount") || null == dynamicObject.getString("totalamount")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，结算金额为空或者未提前获取，请检查字段映射【结算金额】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_04", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype") || null == dynamicObject.get("servicefeepaytype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费类型为空或者未提前获取，请检查字段映射【服务费类型】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_05", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        // Only servicefeepaytype "1" takes the fee off the settlement amount; any other value
        // leaves the full totalamount taxable.
        BigDecimal servicefee = "1".equals(dynamicObject.getString("servicefeepaytype")) ? dynamicObject.getBigDecimal("servicefee") : BigDecimal.ZERO;
        //票价税额＝（结算金额－服务费）×费率/（1 ＋费率）
        orderamounttax = dynamicObject.getBigDecimal("totalamount").subtract(servicefee).multiply(deductrate)
                .divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP);
        return orderamounttax;
    }

    /**
     * 服务费抵扣率
     */
    public BigDecimal getServicedeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return getDeductrate(map, tripSyncLogParam, Serviceitem.SERVICE);
    }

    /**
     * 获取抵扣率
     */
    private BigDecimal getDeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, Serviceitem item) {
        // Scans the operation type's settings and keeps the last positive deductrate whose
        // serviceitem matches item, or zero if none matches. A non-numeric deductrate string makes
        // new BigDecimal throw NumberFormatException.
        BigDecimal deductrate = BigDecimal.ZERO;
        List<Map<String, String>> invoiceSetByOperation = getInvoiceSetByOperation(map, tripSyncLogParam);
        if(invoiceSetByOperation!=null){
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                BigDecimal rate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                // 服务项目一致，且抵扣率大于0，多个时取最后一个
                if (item.equals(serviceItem) && BigDecimal.ZERO.compareTo(rate) < 0) {
                    deductrate = rate;
                }
            }
        }
        return deductrate;
    }

    /**
     * 服务费抵扣税额
     */
    public BigDecimal getServiceamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Service tax = fee × rate / (1 + rate), half-up to 2 places, and needs no totalamount.
        // Example: servicefee 106, paytype "1", rate 0.06 gives 6.36 / 1.06 = 6.00.
        BigDecimal serviceamounttax = BigDecimal.ZERO;
        BigDecimal deductrate = getServicedeductrate(map, tripSyncLogParam);
        if (null == map.get("dynamicObject")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，星瀚对接功能对象未生成，请联系管理员检查。", "CheckingPlugin_08", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (!dynamicObject.containsProperty("servicefee") || null == dynamicObject.getString("servicefee")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费为空或者未提前获取，请检查字段映射【服务费】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_03", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }
        if (!dynamicObject.containsProperty("servicefeepaytype") || null == dynamicObject.get("servicefeepaytype")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费类型为空或者未提前获取，请检查字段映射【服务费类型】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_05", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }
        // With any paytype other than "1" the fee counts as zero, so the service tax is 0.00
        // whatever the rate.
        BigDecimal servicefee = "1".equals(dynamicObject.getString("servicefeepaytype")) ? dynamicObject.getBigDecimal("servicefee") : BigDecimal.ZERO;
        //服务费税额＝服务费×费率/（1 ＋费率）
        serviceamounttax = servicefee.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP);
        return serviceamounttax;
    }

    /**
     * 可抵扣税额
     */
    public BigDecimal getTotaltax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Adds the two tax fields that earlier mappings stored, for example 56.60 + 6.00 = 62.60,
        // with no further rounding. A missing dynamicObject returns zero without flagging "B",
        // unlike the two tax methods.
        BigDecimal totaltax = BigDecimal.ZERO;
        if (null == map.get("dynamicObject")) {
            return totaltax;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == dynamicObject) {
            return totaltax;
        }
        if (!dynamicObject.containsProperty("serviceamounttax") || null == dynamicObject.getString("serviceamounttax")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费税额为空或者未提前获取，请检查字段映射【服务费税额】，并保证在【可抵扣税额】前面执行。",
                    "CheckingPlugin_06", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return totaltax;
        }
        if (!dynamicObject.containsProperty("orderamounttax") || null == dynamicObject.getString("orderamounttax")) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，票价税额为空或者未提前获取，请检查字段映射【票价税额】，并保证在【可抵扣税额】前面执行。",
                    "CheckingPlugin_07", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
            return totaltax;
        }
        totaltax = dynamicObject.getBigDecimal("serviceamounttax").add(dynamicObject.getBigDecimal("orderamounttax"));
        return totaltax;
    }


}
