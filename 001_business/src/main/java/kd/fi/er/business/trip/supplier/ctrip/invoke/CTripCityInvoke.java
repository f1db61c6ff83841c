/*
 * Pulls city lists from the Ctrip flight and hotel endpoints, matches them against local er_city
 * records, and hands the updated records on for saving. process posts the authentication object to
 * both endpoints and bundles the two parsed replies under "plane" and "hotel". convert runs the
 * flight matching first; it sets code, cityid and namepinyin on matched records and places every
 * record it did not match into a shared list. The hotel matching then looks only at that leftover
 * list. The flight matching builds lookup maps once, then reads them from pool threads, each of
 * which handles a partition of the Ctrip cities.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class CTripCityInvoke extends InPutFunctionTemp<JSONObject> {

    private static Log logger = LogFactory.getLog(CTripCityInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ?> params) throws TripException {
        JSONObject postJson = new JSONObject();
        postJson.put("Auth", CorpSync.getAuthentification());
        logger.info("商旅集成,携程获取城市,接口上送数据:" + postJson.toJSONString());
        String planeUrl = StringUtils.defaultIfBlank(TripSyncConfigUtil.getTripsyncSettingByKey("ctrip_city_plane_url"), "https://corpsz.ctrip.com/flightBaseData/queryCity");
        // Only the flight request and its response are recorded in tripSyncLogParam; the hotel
        // call below is not logged there.
        tripSyncLogParam.setRequesturl(planeUrl);
        tripSyncLogParam.setRequestdata(postJson);
        String result = HttpServiceHelper.PostData(planeUrl, postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);
        //返回的数据
        JSONObject planeJson = JSONObject.parseObject(result);

        // The same postJson is reused, so the flight request carried only Auth while the hotel
        // request carries Auth plus CountryId.
        postJson.put("CountryId", 1);//酒店国家ID

        String hotelUrl = StringUtils.defaultIfBlank(TripSyncConfigUtil.getTripsyncSettingByKey("ctrip_city_hotel_url"), "https://ct.ctrip.com/corpopenapi/HotelCity/GetCountryCityExtend");
        String hotelStr = HttpServiceHelper.PostData(hotelUrl, postJson.toJSONString());
        JSONObject hotelJson = JSONObject.parseObject(hotelStr);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("plane", planeJson);
        jsonObject.put("hotel", hotelJson);
        return jsonObject;
    }

    @Override
    protected Object convert(JSONObject jsonObject) throws TripException {
        // Only a null bundle is handled here; planeJson and hotelJson are read from it as they
        // are.
        if (jsonObject == null) {
            tripSyncLogParam.setMessage("商旅日志集成,获取携程城市返回数据为空.");
            return null;
        }
        JSONArray corpCityJsonArray = new JSONArray();
        JSONObject planeJson = (JSONObject) jsonObject.get("plane");
        JSONObject hotelJson = (JSONObject) jsonObject.get("hotel");
        //保留不匹配到的数据重新匹配
        List<DynamicObject> restCityList = Lists.newArrayListWithCapacity(planeJson.size());
        //携程获取城市数据,完成城市同步
        List<DynamicObject> cityDynamicObjectList = matchPlaneCityNew(planeJson, corpCityJsonArray, restCityList);
        //匹配“酒店城市”，进行城市数据同步
        JSONArray corpHotelCityJsonArray = new JSONArray();
        // This call must follow matchPlaneCityNew, because restCityList is filled only by that
        // call. A null result means neither source matched any record.
        cityDynamicObjectList.addAll(matchHotelCity(hotelJson, corpHotelCityJsonArray, restCityList));
        if(CollectionUtils.isEmpty(cityDynamicObjectList)){
            return null;
        }
        return cityDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        // Relies on convert returning either null or the List<DynamicObject> built there.
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>) infos;
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
    }


    /**
     * 酒店城市数据匹配
     */
    private List<DynamicObject> matchHotelCity(final JSONObject jsonObject, JSONArray corpHotelCityJsonArray, List<DynamicObject> restCityList) {
        logger.info("酒店城市开始匹配" + System.currentTimeMillis());
        // The hotel reply uses "Status"/"ErrorCode" with capital letters, unlike the flight
        // reply's "status"/"errorCode". Any code other than "0" yields an empty list.
        JSONObject jsonStatusObject = jsonObject.getJSONObject("Status");
        logger.info("剩余未匹配城市大小" + restCityList.size());
        if (jsonStatusObject.getString("ErrorCode").equals("0")) {
            logger.info("Line 197 代码进入");
            JSONArray currDataArray = jsonObject.getJSONArray("Data");
            if (currDataArray != null) {
                corpHotelCityJsonArray.addAll(currDataArray);
                logger.info("酒店数据大小" + corpHotelCityJsonArray.size());
            }
            //返回匹配上的差旅城市集合数据
            List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
            //找到当前国家下面剩余未匹配的城市
            List<DynamicObject> finalRestCityList = new ArrayList<>();
            if (corpHotelCityJsonArray != null && corpHotelCityJsonArray.size() > 0) {
                if(corpHotelCityJsonArray.get(0) != null){
                    // Keeps only leftover records whose country name starts with the CountryName
                    // of the first hotel entry, so every hotel entry is treated as belonging to
                    // that one country.
                    finalRestCityList = restCityList.stream()
                            .filter(city -> StringUtils.isNotEmpty(city.getString("admindivisionid.country.name")) && city.getString("admindivisionid.country.name").startsWith(((JSONObject)corpHotelCityJsonArray.get(0)).getString("CountryName")))
                            .collect(Collectors.toList());
                }
            }
            if (finalRestCityList.size() > 0) {
                int restSize = finalRestCityList.size();
                logger.info("Line 212 代码进入" + restSize);
                // Maps each normalized local city name to the position where it first appears in
                // finalRestCityList. If two records share a name, only the first can be updated.
                HashMap<String,Integer> tmpMap = new HashMap<>(restSize);
                for(int i=0;i< restSize;i++){
                    //记录每个城市名称首次出现的位置
                    DynamicObject dynamicObject = finalRestCityList.get(i);
                    String adminName = dynamicObject.getString("admindivisionid.name");
                    // With the default resource text, a name such as 北京市 has its last character
                    // dropped and becomes 北京 before trimming.
                    if(judgeCityName(adminName)){
                        adminName = adminName.substring(0,adminName.length()-1);
                    }
                    adminName = adminName.trim();
                    if(!tmpMap.containsKey(adminName)) {
                        tmpMap.put(adminName,i);
                    }
                }
                for (int i=0;i<corpHotelCityJsonArray.size();i++) {
                    final JSONObject hotelCity = (JSONObject)corpHotelCityJsonArray.get(i);
                    String cityName = hotelCity.getString("CityName");
                    String cityId = hotelCity.getString("City");
                    String cityEnName = hotelCity.getString("CityEName");
                    // The Ctrip CityName is only trimmed, with no suffix removed, so it matches
                    // only when it already equals the shortened local name.
                    cityName = cityName.trim();
                    if(tmpMap.containsKey(cityName)){
                        Integer index = tmpMap.get(cityName);
                        if(index < restSize){
                            DynamicObject dynamicObject = finalRestCityList.get(index);
                            dynamicObject.set("cityid", cityId);
                            dynamicObject.set("namepinyin", cityEnName);
                            // Several hotel entries with the same CityName add the same record
                            // more than once; the later entry's cityid and namepinyin overwrite
                            // the earlier ones.
                            cityDynamicObjectList.add(dynamicObject);
                        }
                    }
                }
            }
            logger.info("酒店城市结束匹配" + System.currentTimeMillis());
            return cityDynamicObjectList;
        }
        return new ArrayList<>();
    }

    /**
     * 入参：cityName 判断城市名称是否以市或自治州结尾
     */
    private static boolean judgeCityName(String cityName) {
        // Loads both localized suffixes on every call. cityName must not be null.
        return cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business", new Object[0]))||
                cityName.endsWith(ResManager.loadKDString("自治州", "CitySuffix_4", "fi-er-business", new Object[0]));
    }


    /**
     * Returns a new array with every element equal to delEle removed; the array passed in is left
     * as it was.
     */
    private DynamicObject[] removeArrEle(DynamicObject[] cityObjMaps, DynamicObject delEle) {
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(cityObjMaps));
        list.removeAll(Collections.singletonList(delEle));
        cityObjMaps = list.toArray(new DynamicObject[0]);
        return cityObjMaps;
    }

    /**
     * An immutable holder of four values. dealJson and dealCityObjMaps fill its slots with
     * different meanings, as their javadocs give.
     */
    static class FourTuple<A, B, C, D> {
        public final A first;
        public final B second;
        public final C third;
        public final D fourth;

        public FourTuple(A first, B second, C third, D fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }
    }



    /**
     * 处理返回的json串从jsonarray转内存结构化数据
     *
     * @param corpCityJsonArray 返回的json
     * @return Integer:cityID  String:国家id#国家名称#名称#code  String:namePinyin  String:去除标点的英文名称
     */
    private List<FourTuple<Integer, String, String,String>> dealJson(JSONArray corpCityJsonArray) {
        List<FourTuple<Integer, String, String,String>> resultDatas = Lists.newArrayListWithCapacity(corpCityJsonArray.size());
        Iterator<Object> iterator = corpCityJsonArray.iterator();
        while (iterator.hasNext()) {
            JSONObject corpCity = (JSONObject) iterator.next();
            String name_En = corpCity.getString("name_En");
            // Removes Unicode and ASCII punctuation, so "St. Louis" becomes "St Louis"; the result
            // is later lowercased and compared with local full spellings.
            String name_EnStr = name_En.replaceAll("[\\pP\\p{Punct}]", "");
            String countryId = corpCity.getString("countryID");
            Integer poiType = corpCity.getInteger("poiType");
            String name = corpCity.getString("name");
            String countryName = corpCity.getString("countryName");
            String code = corpCity.getString("code");
            //只保留城市(poiType为5)
            if (poiType != 5) {
                continue;
            }
            //国家id#国家名称#名称#code
            String flagStr = countryId + "#" + countryName + "#" + name + "#" + code;
            resultDatas.add(new FourTuple<>(corpCity.getIntValue("cityID"), flagStr, corpCity.getString("namePinyin"),name_EnStr));
        }
        return resultDatas;
    }

    /**
     * 获取原来的差旅城市
     * @param cityObjMaps
     * @param countryFullSpellSet 需要匹配拼接名称的全拼名称
     * @param adminNameAndIndexMap 名称以及对应cityObjMaps的index
     * @param fullSpellAndIndexMap 全拼名称以及对应cityObjMaps的index
     * @return
     */
    private List<FourTuple<String, String, DynamicObject,String>> dealCityObjMaps(DynamicObject[] cityObjMaps,
                                                                                                          Set<String> countryFullSpellSet, Map<String, List<Integer>> adminNameAndIndexMap,
                                                                                                          Map<String, List<Integer>> fullSpellAndIndexMap) {
        // Only the set is cleared here; both maps are filled as they are passed in.
        countryFullSpellSet.clear();
        List<FourTuple<String, String, DynamicObject,String>> needCycleData =  Lists.newArrayListWithCapacity(16);
        // The HashSet drops duplicate records, and its iteration order fixes the index each record
        // receives.
        Set<DynamicObject> tmpSet = Sets.newHashSetWithExpectedSize(cityObjMaps.length);
        Collections.addAll(tmpSet, cityObjMaps);
        Iterator<DynamicObject> iterator = tmpSet.iterator();
        // index advances only for records that reach needCycleData. Records skipped by a continue
        // take no index, so every value stored in the two maps is a valid position in the returned
        // list.
        int index = 0;
        while (iterator.hasNext()) {
            DynamicObject cityDynamicObject = iterator.next();
            String countryName = cityDynamicObject.getString("admindivisionid.country.name");
            if (StringUtils.isEmpty(countryName)) {
                continue;
            }
            String adminName = cityDynamicObject.getString("admindivisionid.name");
            if (StringUtils.isEmpty(adminName)) {
                continue;
            }
            // Records whose country starts with 中国 are keyed by their shortened admin name. All
            // other records are keyed by their lowercased full spelling.
            if (countryName.startsWith(ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0]))) {
                if(judgeCityName(adminName)){
                    adminName = adminName.substring(0, adminName.length()-1);
                }
                if(adminNameAndIndexMap.containsKey(adminName)){
                    List<Integer> dataIndex = adminNameAndIndexMap.get(adminName);
                    dataIndex.add(index++);
                }else{
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    adminNameAndIndexMap.put(adminName,dataIndexs);
                }
            }else{
                String tmpFullSpell = cityDynamicObject.getString("admindivisionid.fullspell");
                if (StringUtils.isEmpty(tmpFullSpell)) {
                    continue;
                }
                // replaceAll removes these words anywhere in the string, so "New York City"
                // becomes "new york" and "Kansas City Area" becomes "kansas".
                String fullSpell = tmpFullSpell.replaceAll(" City", "").replaceAll(" city", "")
                            .replaceAll(" Area", "").replaceAll(" area", "").replaceAll(" County", "").replaceAll(" county", "")
                            .replaceAll(" District", "").replaceAll(" district", "");
                String fullSpellLowerCase = fullSpell.toLowerCase();
                countryFullSpellSet.add(fullSpellLowerCase);
                if(fullSpellAndIndexMap.containsKey(fullSpellLowerCase)){
                    List<Integer> dataIndexs = fullSpellAndIndexMap.get(fullSpellLowerCase);
                    dataIndexs.add(index++);
                }else{
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    fullSpellAndIndexMap.put(fullSpellLowerCase,dataIndexs);
                }
            }
            // Reduces any country name that begins with 中国 to exactly 中国, because setValue
            // compares country names with equals.
            if (countryName.startsWith(ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0]))) {
                countryName = countryName.replaceAll(countryName, ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0]));
            }
            // Slot one holds the normalized name, slot two is unused, slot three holds the record,
            // and slot four holds the country name that setValue compares.
            FourTuple<String, String, DynamicObject,String> fourTuple = new FourTuple<>(adminName, "",cityDynamicObject,countryName);
            needCycleData.add(fourTuple);
        }
        return needCycleData;
    }




    /**
     * 内存匹配机票城市
     */
    private List<DynamicObject> matchPlaneCityNew(final JSONObject jsonObject, JSONArray corpCityJsonArray, final List<DynamicObject> restCityList) {
        JSONObject jsonStatusObject = jsonObject.getJSONObject("status");
        // Sets status "A" when the reply reports success and "B" otherwise; in the failure case
        // nothing is matched and restCityList stays empty.
        if (jsonStatusObject.getString("errorCode").equals("0")) {
            this.tripSyncLogParam.setStatus("A");
            JSONArray currDataArray = jsonObject.getJSONArray("datas");
            if (currDataArray != null) {
                corpCityJsonArray.addAll(currDataArray);
            }
            String selectProperties = "id,nameen,admindivisionid.name,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin";
            // Loads every er_city record with no filter; this array is both the matching source
            // and the base for the leftover list.
            DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", selectProperties, new QFilter[0]);
            Set<String> countryFullSpellSet = Sets.newHashSetWithExpectedSize(16);
            Map<String, List<Integer>> adminNameAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<Integer>> fullSpellAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            List<FourTuple<Integer, String, String,String>> resultDatas = dealJson(corpCityJsonArray);
            List<FourTuple<String, String, DynamicObject,String>> needCycleDatas = dealCityObjMaps(cityObjMaps,countryFullSpellSet,adminNameAndIndexMap,fullSpellAndIndexMap);
            // Splits the Ctrip cities into chunks of 1000. For example, 2500 cities give three
            // partitions (1000, 1000 and 500) and a latch of 3. With no cities the latch starts at
            // 0 and await returns at once.
            List<List<FourTuple<Integer, String, String,String>>> partition = Lists.partition(resultDatas,1000);
            int size = partition.size();
            final CountDownLatch countDownLatch = new CountDownLatch(size);
            logger.info("partitionList size {}", size);
            // The caller's RequestContext is passed to each execute call, so the tasks run in that
            // context.
            RequestContext context = RequestContext.get();
            final int fixedThreads = getFixedThreads();
            // 多个子线程并发合并结果
            final List<DynamicObject> cityDynamicObjectList = Collections.synchronizedList(new ArrayList<>());
            ThreadPool executorService = ThreadPools.newFixedThreadPool("matchPlaneCity", fixedThreads);
            try {
                for(int i=0;i<size;i++){
                    int finalI = i;
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<DynamicObject> tmpCityDynamicObject = Lists.newArrayListWithCapacity(16);
                                final List<FourTuple<Integer, String, String,String>> cityTuples = partition.get(finalI);
                                int jsonSize = cityTuples.size();
                                for(int i=0;i<jsonSize;i++) {
                                    //FourTuple<cityID，国家id#国家名称#名称#code，拼音，英文名称>
                                    FourTuple<Integer, String, String, String> fourTuple = cityTuples.get(i);
                                    String[] flagArr = fourTuple.second.split("#");
                                    String countryId = flagArr[0];
                                    String countryName = flagArr[1];
                                    //判断此地是否有城市匹配
                                    String name = flagArr[2];
                                    // Ctrip country id "1" is matched by Chinese name against
                                    // adminNameAndIndexMap. Every other country is matched by its
                                    // lowercased, punctuation-free English name against the
                                    // full-spelling map.
                                    if ("1".equals(countryId)) {
                                        if(judgeCityName(name)){
                                            name = name.substring(0,name.length()-1);
                                        }
                                        if(adminNameAndIndexMap.containsKey(name)) {
                                            Integer cityId = fourTuple.first;
                                            List<Integer> matchDataIndex = adminNameAndIndexMap.get(name);
                                            setValue(fourTuple,flagArr[3],countryName,cityId,matchDataIndex,needCycleDatas,tmpCityDynamicObject);
                                        }
                                    }else{
                                        String cityEnName = fourTuple.fourth;
                                        cityEnName = cityEnName.toLowerCase();
                                        if(countryFullSpellSet.contains(cityEnName)&&fullSpellAndIndexMap.containsKey(cityEnName)) {
                                            Integer cityId = fourTuple.first;
                                            List<Integer> matchDataIndex = fullSpellAndIndexMap.get(cityEnName);
                                            setValue(fourTuple,flagArr[3],countryName,cityId,matchDataIndex,needCycleDatas,tmpCityDynamicObject);
                                        }
                                    }
                                }
                                //合并结构
                                if(CollectionUtils.isNotEmpty(tmpCityDynamicObject)){
                                    cityDynamicObjectList.addAll(tmpCityDynamicObject);
                                }
                            }catch (Exception e){
                                logger.error("execute sub thread error",e);
                            }finally {
                                countDownLatch.countDown();
                            }
                        }

                    },context);
                }
                // Blocks until every partition has counted down. The pool is closed in finally
                // whether or not the wait was interrupted.
                countDownLatch.await();
            }catch (Exception e){
                logger.error("main thread error",e);
            }finally {
                executorService.close();
            }
            logger.info("need update datas{}",cityDynamicObjectList.size());
            List<DynamicObject> cityList = Arrays.stream(cityObjMaps).collect(Collectors.toList());
            // removeAll drops every record that was matched at least once, and the rest become the
            // hotel matcher's input. cityDynamicObjectList itself can hold a record more than once
            // if several Ctrip cities matched it.
            cityList.removeAll(cityDynamicObjectList);
            restCityList.addAll(cityList);
            return cityDynamicObjectList;
        }
        this.tripSyncLogParam.setStatus("B");
        return new ArrayList<>();
    }

    private void setValue(FourTuple<Integer, String, String,String> fourTuple,String code,String countryName,
                          Integer cityId,List<Integer> matchDataIndex,List<FourTuple<String, String, DynamicObject,String>> needCycleDatas,
                          List<DynamicObject> cityDynamicObjectList){
        // Walks every local record filed under the name and updates only those whose normalized
        // country equals the Ctrip country. When several Ctrip entries hit the same record, the
        // last write decides its values.
        int indexSize = matchDataIndex.size();
        for(int index = 0;index<indexSize;index++){
            FourTuple<String, String, DynamicObject, String> matchData = needCycleDatas.get(matchDataIndex.get(index));
            String tmpCountryName = matchData.fourth;
            //国家名称匹配即可
            if(countryName.equals(tmpCountryName)) {
                DynamicObject city = matchData.third;
                // Tasks of other partitions may match the same record, so its three fields are
                // set together.
                synchronized (city) {
                    city.set("code", code);
                    city.set("cityid", cityId);
                    city.set("namepinyin", fourTuple.third);
                }
                cityDynamicObjectList.add(city);
            }
        }
    }


    private int getFixedThreads(){
        int cpus = Runtime.getRuntime().availableProcessors();
        // One thread more than the processor count; for example, 8 processors give a pool of 9
        // threads.
        int fixedThreads = cpus+1;
        logger.info("current thread nums {}",fixedThreads);
        return fixedThreads;
    }
}
