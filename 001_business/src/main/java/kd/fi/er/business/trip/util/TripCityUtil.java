/*
 * Helpers that connect trip city records (er_city) to supplier city data. They save matched
 * cities, look up one supplier city id through the sync data mapping, and read supplier city codes
 * and ids for a set of cities.
 */
package kd.fi.er.business.trip.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

public class TripCityUtil {

    /**
     * 保存携程匹配后的差旅城市,同一城市只保存一次
     */
    public static void saveTripCityData(List<DynamicObject> cityList) {
        // Null or empty input saves nothing.
        if (cityList == null || cityList.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> cityMap = new LinkedHashMap<>();
        // Keyed by primary key: a later object with the same key replaces the earlier one but
        // keeps its first position, e.g. [A(1), B(2), A'(1)] saves A' and B.
        cityList.forEach(city -> cityMap.put(city.getPkValue(), city));
        SaveServiceHelper.update(cityMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 差旅城市id -> 滴滴城市id,取自滴滴的城市映射(er_tripsync_datamapping, datatype er_city)
     */
    public static Map<Object, Object> getDiDiCityId(Long cityId) {
        // The three conditions are joined with and; the mapping helper is given innerdataid and
        // outdataid as the field pair for the result map.
        QFilter filter = new QFilter("server", "=", Supplier.DIDI.name());
        filter.and(new QFilter("datatype", "=", "er_city"));
        filter.and(new QFilter("innerdataid", "=", cityId));
        return TripSyncDataMappingUtil.getDataMappingMapByFilter(filter, "innerdataid", "outdataid");
    }

    /**
     * 差旅城市id -> [携程城市编码, 携程城市id],空值不取
     */
    public static List<Set<String>> getCityCodeAndIds(Set<Long> cityIds) {
        Set<String> codes = new LinkedHashSet<>();
        Set<String> ids = new LinkedHashSet<>();
        DynamicObject[] cities = BusinessDataServiceHelper.load("er_city", "id,code,cityid",
                new QFilter[]{new QFilter("id", "in", cityIds)});
        for (DynamicObject city : cities) {
            // Blank values are skipped and the sets drop duplicates, so the two sets may differ in
            // size and do not line up by position.
            if (StringUtils.isNotBlank(city.getString("code"))) {
                codes.add(city.getString("code"));
            }
            if (StringUtils.isNotBlank(city.getString("cityid"))) {
                ids.add(city.getString("cityid"));
            }
        }
        // Index 0 holds codes and index 1 ids; the list has a fixed size.
        return Arrays.asList(codes, ids);
    }
}
