/*
 * Reads string settings from the er_tripsync_setting entity, where each record's number is the key
 * and its value field holds the text, and converts them into ints, booleans, user id lists and
 * batch sizes. Every typed getter goes through getTripsyncSettingByKey, which loads one record
 * with BusinessDataServiceHelper.loadSingleFromCache and gives null when no record matches. The
 * public string constants are the keys callers pass to these getters. groupPostDataMap uses the
 * trip_sync_org_user_size setting to split a JSON array into numbered batches before sending.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @类名： TripSyncConfigUtil
 */
public class TripSyncConfigUtil {
    /**
     * Used only by getReqSyncMsgReceiverIds to record the resolved receiver ids.
     */
    private static Log logger = LogFactory.getLog(TripSyncConfigUtil.class);
    /**
     * Entity that holds the settings; getTripsyncSettingByKey matches its number field against the
     * key and reads only its value field.
     */
    private static final String ER_TRIPSYNC_SETTING = "er_tripsync_setting";
    /**
     * 是否保留所有请求/回参数据到log
     */
    public static final String KEEP_ALL_LOG_SIGN = "keep_all_log";

    /**
     * 保留多少天数据的到log
     */
    public static final String KEEP_LOG_DAYS_SIGN = "keep_log_days";

    /**
     * 是否必填校验：反查中的订单标志是否为是
     */
    public static final String IS_MUST_SIGN = "trip_sync_orderbill_isverify_mustinput";

    /**
     * 订单查询的天数配置
     */
    public static final String CTRIP_GETTRAIN_SIGN = "ctrip_getTrainOrderT2_daycount";
    public static final String CTRIP_GETPLANE_SIGN = "ctrip_getPlaneOrderT2_daycount";
    public static final String CTRIP_GETCAR_SIGN = "ctrip_getCarOrderT2_daycount";
    public static final String CTRIP_GETHOTEL_SIGN = "ctrip_getHotelOrderT2_daycount";

    /**
     * 批量发送 人员/部门/行程 数据到集成平台：部门/人员数据可能量比较大，分批次发送
     */
    public static final String TRIP_USERSIZE_SIGN = "trip_sync_org_user_size";
    // 每次申请单单据获取数据的上限配置
    public static final String TTRIP_ORDERSIZE_SIGN = "ttrip_sync_orderbill_size";

    //申请单集成，申请单集成消息推送失败之后的消息接收用户
    public static final String REQBILLMSG_RECEIVER_SIGN = "reqbillsyncmsg_receiver";

    public static final String ZTRIP_SYNC_ORG_USER_SIGN = "ztrip_sync_org_user";

    // 同步部门是请求参数
    public static final String TTRIP_ISSYNCORG_NUM = "ttrip_issyncorg_num";

    // 超过几天消费定时删除
    public static final String TTRIP_PERIOD_VALUE = "ttrip_period_value";

    public static final String TTRIP_IMAGE_INFO_TIME = "ctrip_image_info_time";

    public static final String TTRIP_ORDERBILL_CONFIRM = "ttrip_orderbill_confirm";

    // 获取飞机酒店信息开始日期
    public static final String DTRIP_ORDERBILL_STARTDATE = "dtrip_orderbill_startdate";

    // 获取飞机酒店信息结束日期
    public static final String DTRIP_ORDERBILL_ENDDATE = "dtrip_orderbill_enddate";

    // 订单确认时间
    public static final String TTRIP_ORDER_CONFIRM_DATE = "order_confirm_date";

    // 价格和税拆分
    public static final String TTRIP_PRICE_TAX_SEPARATED = "ttrip_Price&Tax_Separated";

    // 申请单没有填写申请人,默认值
    public static final String CTRIP_REQBILL_DOCUMENTMAKER = "ctrip_reqbill_DocumentMaker";

    // 线路如何推送
    public static final String CTRIP_PASSWAY_PUSH = "ctrip_PassWay_Push";

    // 获取token的方式
    public static final String CTRIP_LOGIN_MODE = "ctrip_login_mode";

    // 部门回写订单
    public static final String TRIP_ORG_WRITEBACK_ORDER = "trip_org_writeback_order";

    // 检查未来N天差旅单据
    public static final String CHECKING_EXP_LIST_PERIOD = "checking_exp_list_period";

    // 记录集成日志时，记录错误日志
    public static final String TRIP_LOG_ERROR_MSG = "trip_log_error_msg";

    public static final String MTRIP_ORDERBILL_STARTDATE = "mtrip_orderbill_startdate";

    // 根据单号进行数据校验
    public static final String CHECKINGDATA_BY_BILLNO = "checkingdata_by_billno";

    // 预定差标默认使用的人员范围
    public static final String RESERVATION_PERSONNEL_RANGE = "Reservation_ personnel_range";

    // 同步已确认单据，是否同步已有字段的变更
    public static final String CONFIRMED_DATA_MODIFIED = "confirmed_data_modified";

    // 如果数据中的人员等级不存在系统中，则使用如下配置的人员等级ID
    public static final String ctrip_personnel_rank = "ctrip_personnel_rank";

    // 携程参数：拆分酒店结算方式
    public static final String SPLIT_HOTEL_SETTLEMENT = "Split_hotel_settlement";

    // 携程参数：获取完整携程接口
    public static final String CTRIP_OBTAIN_FULL_INTERFACE = "Ctrip_obtain_full_Interface";
    // 携程开票方式
    public static final String CTRIP_BILLING_METHOD = "Ctrip_Billing_method";
    public static final String BUDGET_CENTER_ID = "budget_center_id";
    public static final String DTRIP_USE_COMPANY_MONEY = "dtrip_use_company_money";
    public static final String TRIP_ISDEV = "trip_isdev";
    public static final String TRIP_DISCONTINUE = "trip_discontinue";
    public static final String TRIP_NOLOCK_FORM = "trip_nolock_form";
    public static final String CTRIP_BUDGET_INTERFACE = "Ctrip_budget_interface";
    //获取所有集团公费账单信息
    public static final String Gtrip_bill_collection = "Gtrip_bill_collection";

    //分供方:携程（参数为空时），显示公司
    public static final String CTRIP_COMPANY_DISPLAY = "Ctrip_company_display";

    /**
     * 发票抵扣金额使用 应付金额-总价（总价相关税拆分）
     */
    public static final String Invoice_DeductibleTax_Difference = "invoice_deductibleTax_difference";

    //同步申请单的人员等级
    public static final String DTRIP_PERSONNEL_RANK = "dtrip_personnel_rank";
    
    //携程按纸质票匹配还款
    public static final String PAPER_INVOICE_MATCHING = "Paper_invoice_matching";

    /**
     * 获取int整形值配置
     *
     * @param key 配置主键
     * @param defaultValue 默认值
     * @return int
     */
    public static int getIntValue(String key,int defaultValue){
        // StringUtils.isNumeric accepts only digits, so "-5", " 7" or "3.0" return the default
        // while "20" returns 20. A digit string beyond int range reaches Integer.parseInt and
        // throws NumberFormatException.
        String value= getTripsyncSettingByKey(key);
        if (StringUtils.isBlank(value)) return defaultValue;
        if (StringUtils.isNumeric(value)) return Integer.parseInt(value);
        return defaultValue;
    }

    /**
     * 获取boolean布尔配置，默认false
     *
     * @param key 配置主键
     * @return boolean
     */
    public static boolean getBoolean(String key) {
        // A missing setting gives false. Boolean.parseBoolean is true only for "true" in any
        // letter case, so "yes", "1" or " true" also give false.
        String value = getTripsyncSettingByKey(key);
        if(value == null)
            return false;
        return Boolean.parseBoolean(value);
    }

    /**
     * Splits the reqbillsyncmsg_receiver setting on commas and loads the bos_user records whose
     * number matches any part. It returns their ids, and numbers with no user are dropped without
     * notice. Parts are not trimmed, so "u1, u2" looks up " u2". The cast in the loop needs the
     * cache map's keys to be Long.
     */
    public static List<Long> getReqSyncMsgReceiverIds(){
        List<Long> userIds= new ArrayList<>();
        String value = getTripsyncSettingByKey(REQBILLMSG_RECEIVER_SIGN);
        // A missing or blank setting returns the empty list without querying users.
        if(StringUtils.isBlank(value))  return userIds;
        String[] userNos = value.split(",");
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(TripSyncDataMappingUtil.USER, "id", new QFilter[]{new QFilter("number","in",userNos)});
        userMap.forEach((k,v) -> userIds.add((Long) k));
        logger.info("商旅集成,申请单集成失败时消息接收用户:"+userIds);
        return userIds;
    }

    /**
     * Returns null when no setting record has this number; the typed getters treat null as "not
     * configured" and use their defaults.
     */
    public static  String getTripsyncSettingByKey(String key) {
        String value = null;
        QFilter filter = new QFilter("number", "=", key);
        QFilter[] qFilters = new QFilter[]{filter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ER_TRIPSYNC_SETTING, "value", qFilters);
        if (dynamicObject != null) {
            value = dynamicObject.getString("value");
        }
        return value;
    }

    /**
     * 处理把消费和申请单同步到集成平台时，进行分组发送
     *
     * @param value 待发送数据
     * @return 分组序号到该组数据的映射
     */
    public static Map groupPostDataMap(JSONArray value){
        // Falls back to 10 items per batch. The divisions below need eachLen to be at least 1.
        int eachLen = getIntValue(TRIP_USERSIZE_SIGN,10);
        // Ceiling division: 25 items with eachLen 10 give 25/10 = 2 plus 1 for the remainder 5, so
        // 3 groups. An empty array gives 0 groups and an empty map.
        int size = value.size()/eachLen + (value.size()%eachLen>0 ? 1 : 0);
        Map<Integer, List<JSONObject>> map = new HashMap<>(size);
        // Every group list is created up front so the fill loop can call map.get(index) without a
        // null check.
        for(int i=0;i<size;i++){
            map.put(i, new ArrayList<>(eachLen));
        }
        for(int i=0;i<value.size();i++){
            // Element i goes to group i/eachLen, so with 10 per group items 0–9 fill group 0 and
            // 20–24 fill group 2. Only the last group can be short.
            int index = i/eachLen;
            map.get(index).add(value.getJSONObject(i));
        }
        return map;
    }

    /**
     * 获取参数
     * @param key 配置主键
     * @param defaultValue 默认值
     * @return Boolean
     */
    public static Boolean getBoolean(String key, boolean defaultValue) {
        // Unlike the one-argument getBoolean, this overload returns the default for a missing or
        // empty setting and for any text other than true or false. For example, "yes" with default
        // true yields true, while "FALSE" yields false.
        String value = TripSyncConfigUtil.getTripsyncSettingByKey(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }
}
