/*
 * Turns a travel request bill into the values a travel-booking sync asks for, one public method
 * per mapped value. The values are city ids and codes, trip start and end dates, passenger lists,
 * skip-field numbers, hotel star and room limits, employee numbers and a company or department id.
 * Each public method reads the bill from params under "bill", and usually a field path under
 * "billfield". Most return null when the bill is absent. Results that several methods share are
 * built once per bill number through ActionLocalCache: the city sets from getIdsAndCodes, the
 * start and end dates, and the trip-control map from getTripSetting.
 */
package kd.fi.er.business.trip.v2.plugin.req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.OrgPlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 商旅集成，申请单映射，自定义方法
 */
public class ReqBillPlugin {
    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);

    /**
     * Cache category for the two-element city list built by getIdsAndCodes; getIdsByBill,
     * getCodesByBill and getCIdStrByBill all look it up with the bill number, so they share one
     * computation per bill.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_ID = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID";



    public static final String REQ_BILL_DYNAMIC_OBJECT_CODE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CODE";


    /**
     * Cache category for the formatted earliest trip date produced by getMinTime.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_STARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STARTDATE";




    /**
     * Cache category for the formatted latest trip date produced by getMaxTime.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_ENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ENDDATE";



    /**
     * Cache category for the trip-control map from getTripSetting, shared by every flight, hotel
     * and car getter that reads control settings or skip-field numbers.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_CRL = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL";


    /**
     * Initialization-on-demand holder: the JVM creates the single instance when getInstance first
     * touches this class, with no explicit locking.
     */
    private static class ReqBillPluginHolder {
        private static ReqBillPlugin service = new ReqBillPlugin();
    }

    /**
     * Returns the one shared instance; the class keeps no per-call state in fields, so all calls
     * go through it.
     */
    public static ReqBillPlugin getInstance() {
        return ReqBillPluginHolder.service;
    }

    /**
     * 商旅集成，通过申请单查询请求城市信息（FCNodes），返回城市id
     */
    public Object getIdsByBill(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        // The cache key is the category plus the bill number only, not billfield, so whichever of
        // the three city getters runs first fixes the sets the others see for that bill.
        List<Set<String>> cityCodeAndIds = (List<Set<String>>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID, req.getString("billno"), () -> getIdsAndCodes(req, params, syncLog));
        // Index 1 of the list from TripCityUtil.getCityCodeAndIds is handed back here;
        // getCodesByBill returns index 0 of the same list.
        return cityCodeAndIds.get(1);
    }

    /**
     * Collects city primary keys from three sources and merges them: the configured billfield, the
     * via-city field when pass-way push is on, and the opposite end of the trip. It then lets
     * TripCityUtil turn the merged keys into the code and id sets.
     */
    private List<Set<String>> getIdsAndCodes(DynamicObject req, Map<String, Object> params, TripSyncLogParam syncLog) {
        String billfield = params.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        Set<Long> billFieldCityIds = new HashSet<>(16);
        Set<Long> viaCityIds = new HashSet<>(16);
        Set<Long> reverseCityIds = new HashSet<>(16);

        // A value whose string form is empty is treated like null, and that source contributes no
        // ids.
        if (fieldValue != null  && !fieldValue.toString().isEmpty()) {
            billFieldCityIds = getCityIdInfo(fieldValue);
        }

        // Via cities from tripentry.mulwayto are added only when the CTRIP_PASSWAY_PUSH sync
        // setting is true.
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.CTRIP_PASSWAY_PUSH);
        // 经停城市
        if (ispasswaypush) {
            Object mulWayValue = TripCommonUtil.getDValueByfield(req, "tripentry.mulwayto.id");
            if (mulWayValue != null  && !mulWayValue.toString().isEmpty()) {
                viaCityIds = getCityIdInfo(mulWayValue);
            }
        }

        // Picks the other end of the trip. If billfield is tripentry.to.id, departure cities are
        // added. For any other billfield, including tripentry.from.id, arrival cities are added.
        // So from and to both end up in the set for either of the two usual billfields.
        String field = "";
        if ("tripentry.to.id".equals(billfield)) {
            field = "tripentry.from.id";
        } else {
            field = "tripentry.to.id";
        }
        Object reverseFieldValue = TripCommonUtil.getDValueByfield(req, field);
        if (reverseFieldValue != null  && !reverseFieldValue.toString().isEmpty()) {
            reverseCityIds = getCityIdInfo(reverseFieldValue);
        }

        // Merging into one set drops a city that appears in several sources. For example, a trip
        // from city 11 to 22 with via city 22 yields the keys {11, 22}.
        Set<Long> ids = new HashSet<>(64);
        ids.addAll(billFieldCityIds);
        ids.addAll(viaCityIds);
        ids.addAll(reverseCityIds);
        // The returned list is read by position: index 0 by getCodesByBill, index 1 by
        // getIdsByBill and getCIdStrByBill.
        return TripCityUtil.getCityCodeAndIds(ids);
    }

    /**
     * Accepts only the array form of a multi-row field value and keeps its Long entries; any other
     * value gives an empty set rather than null.
     */
    private Set<Long> getCityIdInfo(Object fieldValue) {
        if (fieldValue instanceof Object[]) {
            Object[] os = (Object[])fieldValue;
            Set<Long> ids = new HashSet<>(os.length);
            for (Object o : os) {
                // Entries that are not Long, such as null rows, are skipped silently.
                if (o instanceof Long) {
                    ids.add(Long.valueOf(o.toString()));
                }
            }
            return ids;
        }
        // A single non-array value also yields an empty set, so the caller never has to null-check
        // the result.
        return new HashSet<>();
    }

    /**
     * Returns index 0 of the same cached city list that getIdsByBill uses, computed by
     * getIdsAndCodes on the first call for this bill.
     */
    public Object getCodesByBill(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        List<Set<String>> cityCodeAndIds = (List<Set<String>>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID, req.getString("billno"), () -> getIdsAndCodes(req, params, syncLog));
        return cityCodeAndIds.get(0);
    }

    /**
     * 商旅集成，通过申请单查询行程的开始时间
     */
    public Object getStartTime(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        // Cached per bill number; the result of getMinTime is cast to String here.
        return (String) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_STARTDATE, req.getString("billno"), () -> getMinTime(req, params, syncLog));
    }

    /**
     * Reads the dated field named by billfield across all trip entries and keeps the Date values
     * in a set, so repeated dates count once.
     */
    private Object getMinTime(DynamicObject req, Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        String billfield = params.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        Set<Date> dates = new HashSet<>(32);
        // Only an Object[] value is scanned; a scalar or null leaves the set empty.
        if (fieldValue instanceof Object[]) {
            Object[] os = (Object[])fieldValue;
            for (Object o : os) {
                if (o instanceof Date) {
                    dates.add((Date)o);
                }
            }
        }

        // The set must hold at least one Date, because Collections.min throws
        // NoSuchElementException on an empty set. The earliest date is formatted with the
        // yyyy-MM-dd pattern, so 3 May and 1 May give the 1 May date.
        return TripCommonUtil.date2TimeStamp(Collections.min(dates), "yyyy-MM-dd");
    }

    /**
     * 商旅集成，通过申请单查询行程的结束时间
     */
    public Object getEndTime(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());

        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        // Cached per bill number under the end-date category; unlike getStartTime, the cached
        // value is returned without a cast.
        return ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ENDDATE, req.getString("billno"), () -> getMaxTime(req, params, syncLog));
    }

    /**
     * Mirror of getMinTime: scans the same billfield for Date entries but keeps the latest one.
     */
    private Object getMaxTime(DynamicObject req, Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());

        String billfield = params.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        Set<Date> dates = new HashSet<>(32);
        if (fieldValue instanceof Object[]) {
            Object[] os = (Object[])fieldValue;
            for (Object o : os) {
                if (o instanceof Date) {
                    dates.add((Date)o);
                }
            }
        }

        // Same precondition as getMinTime: Collections.max throws NoSuchElementException on an
        // empty set.
        return TripCommonUtil.date2TimeStamp(Collections.max(dates), "yyyy-MM-dd");
    }

    /**
     * Returns the domestic-air round-trip control code from the trip settings, or "2" when no
     * settings exist for the bill's company and server.
     */
    public Object getFlightWay(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());

        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        // The settings map is cached per bill number; getTripSetting runs only on the first
        // settings lookup for this bill, using that caller's params.
        Map<String, Object> tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        // An empty map, which getTripSetting returns on any early exit, fails this check and the
        // fallback below applies.
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            return tripCtrlObject.getString("domairroundtripctrl");
        }
        // Fallback when no control object was found.
        return "2";
    }

    /**
     * Returns the domestic-air discount limit as the string form of its BigDecimal, or null
     * without settings.
     */
    public Object getDiscount(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // The exact text keeps the stored scale, for example a value of 0.80 stays "0.80"
            // rather than "0.8".
            return tripCtrlObject.getBigDecimal("domairdiscountctrl").toString();
        }
        return null;
    }

    /**
     * Builds the flight passenger list from the traveler field named by billfield. The
     * domairtrippeoplectrl code then decides which map shape the sync receives.
     */
    public Object getFPassengerList(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            String billfield = params.getOrDefault("billfield", "").toString();
            Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
            List<Map<String, Object>> listNumber = new ArrayList<>(64);
            List<Map<String, Object>> listName = new ArrayList<>(64);
            List<Map<String, Object>> list = new ArrayList<>(64);

            // Fills the three lists in one pass; list is filled too but is not returned here.
            getUserInfoList(fieldValue, listNumber, listName, list);
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
            // Code "1" returns maps keyed EID with employee numbers. Codes "0" and "2" both return
            // maps keyed Name with display names.
            if (StringUtils.isNotEmpty(domPeopleCtr) && "1".equals(domPeopleCtr)) {
                return listNumber;
            } else if (StringUtils.isNotEmpty(domPeopleCtr) && "0".equals(domPeopleCtr)) {
                return listName;
            } else if (StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)) {
                return listName;
            } else {
                // Any other code, including an empty one, sends no passenger list.
                return null;
            }
        }
        return null;
    }

    /**
     * Walks the multi-row traveler field: each element is a collection of traveler rows, and each
     * row references a user through fbasedataid. Three parallel lists are filled, with one map per
     * unique user in each list.
     */
    private void getUserInfoList(Object fieldValue, List<Map<String, Object>> listNumber, List<Map<String, Object>> listName, List<Map<String, Object>> list) {
        if (fieldValue instanceof Object[]) {
            Object[] os = (Object[])fieldValue;
            // Tracks numbers across all trip entries, so a traveler named in several entries
            // appears once in every list.
            List<String> seenNumbers = new ArrayList<>(64);
            for (Object o : os) {
                // Logs only whether each element has the expected collection type, which shows why
                // a list came back empty.
                logger.info("人员信息：{}", o instanceof DynamicObjectCollection);
                if (o instanceof DynamicObjectCollection) {
                    DynamicObjectCollection travelers = (DynamicObjectCollection)o;
                    for (DynamicObject traveler : travelers) {
                        Map<String, Object> number = new HashMap<>(2);
                        Map<String, Object> name = new HashMap<>(2);
                        Map<String, Object> nameAndNumber = new HashMap<>(2);

                        DynamicObject user =  traveler.getDynamicObject("fbasedataid");
                        // Skips users already seen and users whose number is blank after trimming.
                        // The check runs before the add, so the first occurrence wins.
                        if (!seenNumbers.contains(user.getString("number")) && !user.getString("number").trim().isEmpty()) {
                            seenNumbers.add(user.getString("number"));

                            nameAndNumber.put("Name", user.getString("name"));
                            nameAndNumber.put("EID", user.getString("number"));

                            number.put("EID", user.getString("number"));
                            name.put("Name", user.getString("name"));

                            // All three lists get an entry at the same step, so index i refers to
                            // the same user in each.
                            list.add(nameAndNumber);
                            listNumber.add(number);
                            listName.add(name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the flight skip-field number from the cached settings, adjusted by the
     * people-control code; without settings it returns the base value as a String.
     */
    public Object getFSkipFields(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
            // Stored as a boxed Integer by getTripSetting, so this cast matches only when settings
            // were found.
            Integer flightSkipFields = (Integer) tripControlSettingMap.get("flightSkipFields");
            if (StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)) {
                // Code "2" adds 32. For example, a base of 63553 becomes 63585.
                flightSkipFields = flightSkipFields + 32;
            }
            return flightSkipFields;
        }
        // Fallback is the untouched flight base value, returned as a String while the configured
        // path returns an Integer.
        return "64991";
    }

    public Object getMaxStart(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // Maximum hotel star class from the control settings, read as an int.
            return tripCtrlObject.getInt("maxstarclass");
        }
        return null;
    }

    public Object getMinStart(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            // Minimum hotel star class is read from the property named mixstarclass.
            return tripCtrlObject.getInt("mixstarclass");
        }
        return null;
    }

    public Object getRoomCount(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");

            int dayroomcount = tripCtrlObject.getInt("dayroomcount");

            // Caps the per-day room count at 8. A configured 10 becomes 8, and 3 stays 3.
            dayroomcount = dayroomcount >= 8 ? 8 : dayroomcount;

            return dayroomcount;
        }
        return null;
    }

    /**
     * Hotel counterpart of getFPassengerList, driven by hoteltrippeoplectrl with the same code
     * meanings.
     */
    public Object getHPassengerList(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            String billfield = params.getOrDefault("billfield", "").toString();
            Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
            List<Map<String, Object>> listNumber = new ArrayList<>(64);
            List<Map<String, Object>> listName = new ArrayList<>(64);
            List<Map<String, Object>> list = new ArrayList<>(64);

            getUserInfoList(fieldValue, listNumber, listName, list);
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
            // Code "1" gives EID maps; codes "0" and "2" give Name maps; anything else gives null.
            if (StringUtils.isNotEmpty(hotelPeopleCtr) && "1".equals(hotelPeopleCtr)) {
                return listNumber;
            } else if (StringUtils.isNotEmpty(hotelPeopleCtr) && "0".equals(hotelPeopleCtr)) {
                return listName;
            } else if (StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)) {
                return listName;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the hotel skip-field number from the cached settings, adjusted by the hotel
     * people-control code.
     */
    public Object getHSkipFields(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
            Integer  hotelSkipFields = (Integer) tripControlSettingMap.get("hotelSkipFields");
            if (StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)) {
                // Code "2" adds 16. For example, 10688 becomes 10704.
                hotelSkipFields = hotelSkipFields + 16;
            }
            return hotelSkipFields;
        }
        // Fallback is the hotel base value as a String.
        return "16367";
    }



    /**
     * Builds the shared trip-control map for the bill's company and the integration server in the
     * field mapping. The map holds the control object and the three skip-field numbers derived
     * from it. Every early exit returns an empty map, which callers treat as no settings.
     */
    private Map<String, Object> getTripSetting(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        Map<String, Object> tripControlSettingMap = new HashMap<>(16);
        DynamicObject bill = (DynamicObject) params.get("bill");
        if (null == bill) {
            return tripControlSettingMap;
        }
        Object paramsob = params.get("params");
        // Without a params map, the sync log is set to status "B" with an empty message and no
        // settings are loaded.
        if (!(paramsob instanceof Map)) {
            syncLog.setMessage("");
            syncLog.setStatus("B");
            return tripControlSettingMap;
        }
        Map<String, Object> paramsMap = (Map<String, Object>) paramsob;
        DynamicObject fieldmapping = (DynamicObject)paramsMap.get("fieldmap");
        DynamicObject company = bill.getDynamicObject("company");
        // A bill without a company marks the sync log the same way, because settings are looked up
        // per organization.
        if (null == company){
            syncLog.setMessage("");
            syncLog.setStatus("B");
            return tripControlSettingMap;
        }
        Long orgId = company.getLong("id");
        // The server number comes from the fieldmap object in params, so params must carry a
        // fieldmap whose server reference is set.
        String server = fieldmapping.getDynamicObject("server").getString("number");
        if (orgId != null) {
            // When no control object exists for this org and server, the map stays empty and every
            // settings-based getter falls back to its default.
            DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId, server);

            if (tripCtrlObject != null) {

                // Starting values before any control flags reduce them; the getters' fallbacks
                // return these same numbers as strings.
                int flightSkipFields = 64991;
                int hotelSkipFields = 16367;
                int carSkipFields = 2046;
                // 不同步国内融合
                flightSkipFields = flightSkipFields - 8;
                String datectrl = tripCtrlObject.getString("domairdatectrl");
                // Any value other than "0", including null, removes 2+4+128+256 = 390.
                if (! "0".equals(datectrl)) {
                    // 不同步日期和出发到达时间
                    flightSkipFields = flightSkipFields - 2 - 4 - 128 - 256;
                }

                String cityctrl = tripCtrlObject.getString("domaircityctrl");
                // Any value other than "0" removes 16+1024 = 1040. With both flight checks taken:
                // 64991-8-390-1040 = 63553.
                if (! "0".equals(cityctrl)) {
                    // 不同步城市
                    flightSkipFields = flightSkipFields - 16 - 1024;
                }
                // 酒店
                String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
                // Any value other than "0" removes 1+2+4+8 = 15.
                if (! "0".equals(hoteldatectrl)) {
                    // 不同步入住日期和退房日期不同步
                    hotelSkipFields = hotelSkipFields - 1 - 2 - 4 - 8;
                }

                String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
                // Any value other than "0" removes 32.
                if (! "0".equals(hotelcityctrl)) {
                    // 不同步城市
                    hotelSkipFields = hotelSkipFields - 32;
                }
                // These three subtractions always apply, together 5632. With both hotel checks
                // taken: 16367-15-32-5632 = 10688. With neither: 10735.
                hotelSkipFields = hotelSkipFields - 4096;
                hotelSkipFields = hotelSkipFields - 512;
                hotelSkipFields = hotelSkipFields - 1024;

                // 用车/接送机
                String carcityctrl = tripCtrlObject.getString("carcityctrl");
                // Any value other than "0" removes 2.
                if (! "0".equals(carcityctrl)) {
                    // 不同步城市
                    carSkipFields = carSkipFields - 2;
                }
                String cardatectrl = tripCtrlObject.getString("cardatectrl");
                // Any value other than "0" removes 8+16 = 24. With both car checks taken:
                // 2046-2-24 = 2020.
                if (! "0".equals(cardatectrl)) {
                    // 不同步行程日期和时间
                    carSkipFields = carSkipFields - 8 - 16;
                }

                // The numbers are stored as boxed Integers, which is what the skip-field getters
                // cast to.
                tripControlSettingMap.put("orgId", orgId);
                tripControlSettingMap.put("tripCtrlObject", tripCtrlObject);
                tripControlSettingMap.put("flightSkipFields", flightSkipFields);
                tripControlSettingMap.put("hotelSkipFields", hotelSkipFields);
                tripControlSettingMap.put("carSkipFields", carSkipFields);
            }

        }
        return tripControlSettingMap;
    }

    /**
     * 商旅集成，通过申请单查询请求城市信息（FCNodes），返回逗号分隔的城市id
     */
    public Object getCIdStrByBill(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        List<Set<String>> cityCodeAndIds = (List<Set<String>>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID, req.getString("billno"), () -> getIdsAndCodes(req, params, syncLog));

        // Same cached city ids as getIdsByBill.
        Set<String> ids =  cityCodeAndIds.get(1);
        // Joined with commas, for example "11,22"; the order follows HashSet iteration and is not
        // sorted.
        return StringUtils.join(ids.toArray(), ",");
    }

    /**
     * Car counterpart of getFPassengerList, driven by cartrippeoplectrl with the same code
     * meanings.
     */
    public Object getCPassengerList(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            String billfield = params.getOrDefault("billfield", "").toString();
            Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
            List<Map<String, Object>> listNumber = new ArrayList<>(64);
            List<Map<String, Object>> listName = new ArrayList<>(64);
            List<Map<String, Object>> list = new ArrayList<>(64);

            getUserInfoList(fieldValue, listNumber, listName, list);
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            // Code "1" gives EID maps; codes "0" and "2" give Name maps; anything else gives null.
            if (StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)) {
                return listNumber;
            } else if (StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)) {
                return listName;
            } else if (StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)) {
                return listName;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the car skip-field number from the cached settings, adjusted by the car
     * people-control code.
     */
    public Object getCSkipFields(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        Map<String, Object>  tripControlSettingMap = (Map<String, Object>) ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> getTripSetting(params, syncLog));
        if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject") && tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
            DynamicObject tripCtrlObject = (DynamicObject)tripControlSettingMap.get("tripCtrlObject");
            Integer  carSkipFields = (Integer) tripControlSettingMap.get("carSkipFields");
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            if (StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)) {
                // Code "2" adds 1. For example, 2020 becomes 2021.
                carSkipFields = carSkipFields + 1;
            }
            return carSkipFields;
        }
        // Fallback is the car base value as a String.
        return "2046";
    }

    /**
     * Returns the combined maps carrying both Name and EID for each unique traveler, without
     * consulting trip-control settings.
     */
    public Object getTPassengerList(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        // 如果申请单为空
        if (null == req) {
            return null;
        }
        String billfield = params.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        List<Map<String, Object>> listNumber = new ArrayList<>(64);
        List<Map<String, Object>> listName = new ArrayList<>(64);
        List<Map<String, Object>> list = new ArrayList<>(64);
        getUserInfoList(fieldValue, listNumber, listName, list);
        // An empty list, not null, when the field holds no traveler collections.
        return list;
    }

    /**
     * 商旅集成，通过申请单字段、申请单的创建人、出差人员，查询员工编号
     */
    public Object getEmployeeIDByBill(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        if (null == req) {
            return null;
        }
        // The billfield value seeds the result, so it must be non-null, since its toString is
        // called on the next line.
        String billfield = params.getOrDefault("billfield", "").toString();

        Object billFieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        StringBuilder employeeID = new StringBuilder(billFieldValue.toString());

        Boolean includeCreator = TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.CTRIP_REQBILL_DOCUMENTMAKER);
        // The creator's number is appended only when the CTRIP_REQBILL_DOCUMENTMAKER setting is
        // on.
        if (includeCreator) {
            Object creatorNumber = TripCommonUtil.getDValueByfield(req, "creator.number");
            // Compares against the whole text built so far, which at this point is only the
            // billfield value. So a creator equal to that value is not added twice.
            if (null != creatorNumber && !employeeID.toString().equals(creatorNumber.toString())) {
                employeeID.append(",").append(creatorNumber);
            }

        }

        // When RESERVATION_PERSONNEL_RANGE is on, each traveler number is appended without
        // checking for repeats. For example, a seed "E1", creator "E2" and travelers E1 and E3
        // give "E1,E2,E1,E3".
        boolean includeTravelers = TripSyncConfigUtil.getBoolean(TripSyncConfigUtil.RESERVATION_PERSONNEL_RANGE);
        // 获取出差人员的 number
        if (includeTravelers) {
            Object travelerValues = TripCommonUtil.getDValueByfield(req, "tripentry.travelers.fbasedataid");

            if (travelerValues instanceof Object[]) {
                Object[] os = (Object[])travelerValues;
                for (Object o : os) {
                    if (o instanceof DynamicObject) {
                        DynamicObject traveler = (DynamicObject) o ;
                        employeeID.append(",").append(traveler.getString("number"));
                    }
                }
            }
        }
        return employeeID.toString();
    }

    /**
     * Collects the distinct area codes of the departure and arrival cities of every trip entry,
     * returned as a list.
     */
    public Object getCityAreaCodeByBill(Map<String, Object> params, TripSyncLogParam syncLog){
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        Set<String> cityAreaCodeset = new HashSet<>();
        List<String> cityAreaCodes = new ArrayList<>();
        if(null == req){
            logger.info("getCityAreaCodeByBill req为空");
            return null;
        }

        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        for (DynamicObject entry: tripentry) {
            DynamicObject from = entry.getDynamicObject("from");
            DynamicObject to = entry.getDynamicObject("to");

            // Each entry must have both from and to set. The set drops repeats, so a round trip
            // between two cities yields two codes.
            cityAreaCodeset.add(from.getString("areacode"));
            cityAreaCodeset.add(to.getString("areacode"));
        }

        // The list order follows HashSet iteration, not trip order.
        cityAreaCodes.addAll(cityAreaCodeset);

        return cityAreaCodes;
    }

    /**
     * Resolves a company or department id for the booking. It first uses a request bill found by
     * the OA bill number in jsonvalue. Otherwise it uses the booker's primary department. It
     * returns 0L whenever neither path can be followed.
     */
    public Object getReqCompanyId(Map<String, Object> params, TripSyncLogParam syncLog){
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        Long deptId = 0L;
        // jsonvalue and billfield are cast straight to String, so both must be strings or absent.
        String oaBillNo = (String) params.getOrDefault("jsonvalue", "");
        String billfield = (String) params.getOrDefault("billfield", "");
        if (null == params.get("params")) {
            return deptId;
        }
        Map<String, Object> paramMap = (Map<String, Object>) params.get("params");
        if (null == paramMap.get("billMapping")) {
            return deptId;
        }
        Map<String, DynamicObject> billMappingMap = (Map<String, DynamicObject>)paramMap.get("billMapping");
        DynamicObject bill = billMappingMap.get(oaBillNo);
        // Takes the direct route only for a non-blank OA bill number that maps to a bill having
        // the billfield property.
        if (!org.apache.commons.lang3.StringUtils.isBlank(oaBillNo) && null != bill && bill.containsProperty(billfield)) {
            // A reference field yields the referenced object's id; any other field value is
            // returned as stored.
            if (bill.get(billfield) instanceof DynamicObject) {
                return bill.getDynamicObject(billfield).getLong("id");
            } else {
                return bill.get(billfield);
            }

        }

        DynamicObject dynamicObject = (DynamicObject)params.get("dynamicObject");
        if (null == dynamicObject) {
            return deptId;
        }
        // 如果不存在sourcebookedid字段
        if (! dynamicObject.getDataEntityType().getProperties().containsKey("sourcebookedid")) {
            logger.info("getReqCompanyId : 没有预定人字段");
            return deptId;
        }
        // 如果sourcebookedid字段为空
        if (null == dynamicObject.get("sourcebookedid")) {
            logger.info("getReqCompanyId : 预定人赋值为null");
            return deptId;
        }

        // ErCommonUtils.getPk extracts the primary key from the stored value; a null key ends with
        // 0L.
        Long bookedId = ErCommonUtils.getPk(dynamicObject.get("sourcebookedid"));
        // 如果sourcebookedid的字段id为空
        if (null == bookedId) {
            logger.info("getReqCompanyId : 预定人赋值主键null");
            return deptId;
        }
        UserPlugin userPlugin = UserPlugin.getInstance();
        // Looks up the booker through UserPlugin, passing the same params map.
        DynamicObject user = userPlugin.getUserById(bookedId.toString(), paramMap);
        // 如果预定人不存在
        if (null == user) {
            logger.info("getReqCompanyId : 预定人不存在");
            return deptId;
        }

        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        // 如果预定人的entryentity是空的
        if (null == userEntrys) {
            logger.info("getReqCompanyId : 预定人部门不存在");
            return deptId;
        }
        // Scans every department row and keeps the last one that is not part-time and has a
        // department. If none qualifies, deptId stays 0L.
        for (DynamicObject userEntry : userEntrys) {
            DynamicObject dept = userEntry.getDynamicObject("dpt");
            boolean isPartjob = userEntry.getBoolean("ispartjob");
            // 取非兼职的部门id
            if (!isPartjob && null != dept) {
                deptId = dept.getLong("id");
            }
        }
        // For billfield "org" the department id itself is returned; any other billfield maps the
        // department to its company through OrgPlugin.
        if ("org".equals(billfield)) {
            return deptId;
        } else {
            return OrgPlugin.getCompanyByDeptId(deptId, syncLog.getTraceid());
        }

    }

    /**
     * 获取申请单中的申请人、创建人、出差人员的员工编号
     */
    public Object getEmployeeID(Map<String, Object> params, TripSyncLogParam syncLog) {
        logger.info("商旅集成，字段映射插件执行：{}", syncLog.getTraceid());
        DynamicObject req = (DynamicObject) params.get("bill");
        // 如果申请单为空
        if (null == req) {
            return null;
        }
        // A set, so an applier who is also the creator or a traveler is listed once.
        Set<String> numbers = new HashSet<>(64);
        // 获取申请人和创建人
        DynamicObject applierDynamic = req.getDynamicObject("applier");
        DynamicObject creatorDynamic = req.getDynamicObject("creator");

        // The bill must have both applier and creator set.
        numbers.add(applierDynamic.getString("number"));
        numbers.add(creatorDynamic.getString("number"));

        // 获取出差人员
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");

        // Adds every traveler's number across all trip entries; null collections are skipped.
        if (null != tripentry) {
            for (DynamicObject  trip : tripentry) {
                DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
                if (null != travelers) {
                    for (DynamicObject traveler : travelers) {
                        numbers.add(traveler.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }
        }

        // Comma-joined in HashSet iteration order, for example "E1,E2,E3" in some order.
        return StringUtils.join(numbers.toArray(), ",");

    }
}
