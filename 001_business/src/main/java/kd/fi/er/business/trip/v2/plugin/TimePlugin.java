/*
 * Supplies date and time values for trip sync field mappings: each public method taking a map and
 * a TripSyncLogParam returns the current moment, a date read from a bill or record, or a boundary
 * of a query window. The window methods first return an explicit beginDate or endDate from the
 * map's params entry. Otherwise they derive a value from a base moment looked up in
 * ActionLocalCache under one of the key constants and the trace index from TripCommonUtil, so
 * calls for the same trace can work from a common moment. An optional jsonvalue entry gives a day
 * offset that is subtracted from that moment. One shared instance is reached through getInstance.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 时间处理方法
 */
public class TimePlugin {

    private static final Log logger = LogFactory.getLog(TimePlugin.class);

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String COMPACT_DATE_PATTERN = "yyyyMMdd";

    private static final String YEAR_MONTH_PATTERN = "yyyy.MM";

    /**
     * Keys for ActionLocalCache: PARAMS_TIME holds the moment returned by getSoleTime, DS_DATE the
     * base for the monthly DS range, and QUERY_DATE the base for the day-offset start and end
     * methods.
     */
    public final static String PARAMS_TIME = "kd.fi.er.business.trip.v2.plugin.TimePlugin_PARAMS_TIME";

    public final static String DS_DATE = "kd.fi.er.business.trip.v2.plugin.TimePlugin_DS_DATE";

    public final static String QUERY_DATE = "kd.fi.er.business.trip.v2.plugin.TimePlugin_QUERY_DATE";

    /**
     * The holder defers creating the instance until getInstance first touches it, and JVM class
     * initialization runs that creation once.
     */
    private static class TimePluginHolder {
        private static TimePlugin service = new TimePlugin();
    }

    public static TimePlugin getInstance() {
        return TimePluginHolder.service;
    }

    public Object getShortNowDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return shortDateToStr(new Date());
    }


    /**
     * Reads the Date in the bill field named by billfield and formats it as yyyy-MM-dd. A blank
     * field name, a missing bill or a null date each yield an empty string; a non-null bill must
     * be a DynamicObject.
     */
    public Object getShortDateByBill(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String billfield = (String) map.getOrDefault("billfield", "");
        if (StringUtils.isBlank(billfield)) {
            logger.info("TimePlugin-getShortDateByBill---billfield is null");
            return "";
        }
        Object bill = map.get("bill");
        if (bill == null) {
            logger.info("TimePlugin-getShortDateByBill---bill is null");
            return "";
        }
        Date date = ((DynamicObject) bill).getDate(billfield);
        return date == null ? "" : shortDateToStr(date);
    }

    public Object getLongNowDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return longDateToStr(new Date());
    }

    // 当前时间戳字符串 如：1704953857627
    public Object getNowTimeStr(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Expects params in the map. An endDate there is returned as given, in whatever type it
        // holds, in place of the epoch-millisecond string.
        Map<String, Object> params = (Map<String, Object>) map.get("params");

        if (null != params.get("endDate")) {    // 当前时间
            return params.get("endDate");
        }
        return String.valueOf(System.currentTimeMillis());
    }

    public Object getNowTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return System.currentTimeMillis();
    }

    public Object getNowData(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return new Date();
    }

    public String shortDateToStr(Date date) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not safe to share across threads.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        return sdf.format(date);
    }

    public String longDateToStr(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
        return sdf.format(date);
    }

    /**
     * 请求里面获取的时间
     */
    public Object getSoleTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Without params, the fresh moment is returned and not cached. With params, the moment
        // comes from ActionLocalCache under PARAMS_TIME and the trace index, with new Date()
        // supplied for when none is held.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Date date = new Date();
        if (null == params) {
            return date;
        }
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        return (Date) ActionLocalCache.get().get(PARAMS_TIME, index, () -> new Date());
    }

    /**
     * DS拉取数据 起始日期，取当前实际日期的上个月1号
     */
    public Object getDsStartDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // An explicit beginDate in params is returned unchanged. Otherwise the result is the first
        // day of the month before the base moment, formatted as yyyyMMdd.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params.get("beginDate")) {  // 开始时间
            return params.get("beginDate");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(COMPACT_DATE_PATTERN);
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Date baseDate = (Date) ActionLocalCache.get().get(DS_DATE, index, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        //月份减一
        cal.add(Calendar.MONTH, -1);
        //重置日期为1号
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Moving back a month first clamps the day where needed, so the 31st goes to the last day
        // of a shorter previous month. Day 1 is then set, so any base in March gives the first of
        // February.
        return sdf.format(cal.getTime());
    }

    /**
     * DS制定结束日期，取当前实际日期的上个月最后一天
     */
    public Object getDsEndDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params.get("endDate")) {  // 结束时间
            return params.get("endDate");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(COMPACT_DATE_PATTERN);
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Date baseDate = (Date) ActionLocalCache.get().get(DS_DATE, index, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        //月份减一
        cal.add(Calendar.MONTH, -1);
        // getActualMaximum is read after the month shift, so the end day follows the previous
        // month's length: a base in March gives 28 or 29 depending on the year, and a base in June
        // gives 31.
        int days = cal.getActualMaximum(Calendar.DATE);
        //重置日期为当月最后一天
        cal.set(Calendar.DAY_OF_MONTH, days);
        return sdf.format(cal.getTime());
    }

    /**
     * 起始时间字符串 yyyy-MM-dd HH:mm:ss
     */
    public Object getStartDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // An explicit beginDate is returned as given. Otherwise jsonvalue, when it is a plain
        // digit string, sets how many days to go back, with a default of 3. Signs, blanks and
        // decimals fail isDigits and keep the default, and digit strings beyond int range make
        // Integer.valueOf throw.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params.get("beginDate")) {  // 开始时间
            return params.get("beginDate");
        }
        Integer jsonvalue = 3;
        if (null != map.get("jsonvalue") && NumberUtils.isDigits(map.get("jsonvalue").toString())) {
            jsonvalue = Integer.valueOf(map.get("jsonvalue").toString());
        }

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        // Uses the same QUERY_DATE key and trace index as the other start and end methods, and the
        // result keeps the base moment's hours, minutes and seconds.
        Date baseDate = (Date) ActionLocalCache.get().get(QUERY_DATE, index, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        // The Calendar from getInstance is lenient, so a day below 1 rolls into the previous
        // month. A base on the 10th with offset 3 gives the 7th; a base on the 2nd gives day -1,
        // which is the second-to-last day of the prior month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - jsonvalue);
        return sdf.format(cal.getTime());
    }

    /**
     * 结束时间字符串 yyyy-MM-dd HH:mm:ss
     */
    public Object getEndDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params.get("endDate")) {  // 结束时间
            return params.get("endDate");
        }
        // Follows the same flow as getStartDate, but the default offset is 0, so with no jsonvalue
        // the end is the base moment itself.
        Integer jsonvalue = 0;
        if (null != map.get("jsonvalue") && NumberUtils.isDigits(map.get("jsonvalue").toString())) {
            jsonvalue = Integer.valueOf(map.get("jsonvalue").toString());
        }

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Date baseDate = (Date) ActionLocalCache.get().get(QUERY_DATE, index, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - jsonvalue);
        return sdf.format(cal.getTime());
    }

    public Object getStartTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params.get("beginDate")) {  // 开始时间
            // Returns epoch milliseconds instead of text. Unlike getStartDate, the explicit
            // beginDate must be a Date here, because it is cast before getTime.
            return ((Date) (params.get("beginDate"))).getTime();
        }
        Integer jsonvalue = 3;
        if (null != map.get("jsonvalue") && NumberUtils.isDigits(map.get("jsonvalue").toString())) {
            jsonvalue = Integer.valueOf(map.get("jsonvalue").toString());
        }

        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Date baseDate = (Date) ActionLocalCache.get().get(QUERY_DATE, index, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - jsonvalue);
        return cal.getTime().getTime();
    }

    public Object getEndTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null != params.get("endDate")) {  // 结束时间
            return ((Date) (params.get("endDate"))).getTime();
        }
        Integer jsonvalue = 0;
        if (null != map.get("jsonvalue") && NumberUtils.isDigits(map.get("jsonvalue").toString())) {
            jsonvalue = Integer.valueOf(map.get("jsonvalue").toString());
        }

        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Date baseDate = (Date) ActionLocalCache.get().get(QUERY_DATE, index, () -> new Date());
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - jsonvalue);
        return cal.getTime().getTime();
    }

    public Object getShortStartDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        Date baseDate;
        Integer jsonvalue = 0;
        // Unlike the methods above, an explicit beginDate is not returned as it is but is
        // formatted as yyyy-MM-dd with offset 0. Only the cached base gets the jsonvalue offset,
        // which defaults to 3.
        if (null != params.get("beginDate")) {  // 开始时间
            baseDate = (Date) params.get("beginDate");
        } else {
            jsonvalue = 3;
            if (null != map.get("jsonvalue") && NumberUtils.isDigits(map.get("jsonvalue").toString())) {
                jsonvalue = Integer.valueOf(map.get("jsonvalue").toString());
            }

            String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
            baseDate = (Date) ActionLocalCache.get().get(QUERY_DATE, index, () -> new Date());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - jsonvalue);
        return sdf.format(cal.getTime());
    }

    public Object getShortEndDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        Date baseDate;
        Integer jsonvalue = 0;
        if (null != params.get("endDate")) {  // 结束时间
            baseDate = (Date) params.get("endDate");
        } else {
            jsonvalue = 3;
            if (null != map.get("jsonvalue") && NumberUtils.isDigits(map.get("jsonvalue").toString())) {
                jsonvalue = Integer.valueOf(map.get("jsonvalue").toString());
            }
            // An empty jsonvalue fails isDigits and would keep the default of 3; this check turns
            // it into 0, so the end date is the base day itself. A non-empty value that is not all
            // digits still gives 3.
            if (map.containsKey("jsonvalue") && map.get("jsonvalue") != null && StringUtils.isEmpty(map.get("jsonvalue").toString())) {
                jsonvalue = 0;
            }

            String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
            baseDate = (Date) ActionLocalCache.get().get(QUERY_DATE, index, () -> new Date());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - jsonvalue);
        return sdf.format(cal.getTime());
    }


    /**
     * 兼容处理：期间没有获取到时，取结算发生时间
     */
    public Object getPeriod(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("dynamicObject")) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == dynamicObject) {
            return null;
        }
        // Formats happenddate as yyyy.MM, so a happenddate in March of some year gives that year
        // followed by .03.
        if (dynamicObject.containsProperty("happenddate") && null != dynamicObject.get("happenddate")) {
            SimpleDateFormat sdf = new SimpleDateFormat(YEAR_MONTH_PATTERN);
            return sdf.format(dynamicObject.getDate("happenddate"));
        }

        // 结算发生时间缺失时，将同步日志标记为失败并记录提示
        if (TripSyncConfigUtil.getBoolean("ttrip_period_value", true)) {
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，结算发生时间为空或者未提前获取，请检查字段映射【结算发生时间】，并保证在【期间】前面执行。",
                    "CheckingPlugin_09", "fi-er-business", new Object[0]);
            tripSyncLogParam.setMessage(msg);
        }
        return null;
    }
}
