package kd.fi.er.business.trip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCityInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiOrgAndUserInvokeUtil;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripExceptionUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The older supplier jobs with the Ctrip and DiDi stand-ins and trip/legacy-suppliers-seed.json.
 */
public class LegacySuppliersTest {

    /**
     * Loads the seed file whose ids the tests use: cities 101–106, vehicle bills 501 and 502, orgs
     * 100 and 101, and users U001 and U002.
     */
    @RegisterExtension
    final StandIns standIns = new StandIns("/trip/legacy-suppliers-seed.json");

    /** Flight cities by name (China) or full spell (abroad), hotel cities only among the rest. */
    @Test
    public void ctripCitiesAreWrittenOntoMatchingCities() {
        new CTripCityInvoke().execute(new HashMap<>());

        Map<String, DynamicObject> cities = StandIns.rows("er_city", "id");
        // City 101 is matched as a flight city and gets code, id and pinyin. 103 is matched only
        // as a hotel city, so its code stays null. 104 and 106 match nothing and keep all nulls.
        // 105 is a city abroad.
        Assertions.assertEquals("HGH|17|hangzhou", city(cities.get("101")));
        Assertions.assertEquals("null|39|Urumqi", city(cities.get("103")));
        Assertions.assertEquals("null|null|null", city(cities.get("104")));
        Assertions.assertEquals("NYC|633|niuyue", city(cities.get("105")));
        Assertions.assertEquals("null|null|null", city(cities.get("106")));
        // A single run logs one A.
        Assertions.assertEquals("[A]", StandIns.logStatuses(null).toString());
    }

    /** Error path: a refused ticket leaves every city as it was and logs B. */
    @Test
    public void ctripCitiesAreLeftAloneWhenCtripRefuses() {
        // Replaces the XIECHENG credentials in er_biz_info row 2 with a wrong secret, so the
        // ticket request is refused.
        StubStore.seed(JSON.parseObject("{\"er_biz_info\": [{\"id\": 2, \"number\": \"XIECHENG\", \"appkey\": \"ak-legacy\", \"appsecurity\": \"wrong\"}]}"));

        new CTripCityInvoke().execute(new HashMap<>());

        Assertions.assertEquals("null|null|null", city(StandIns.rows("er_city", "id").get("101")));
        Assertions.assertEquals("[B]", StandIns.logStatuses(null).toString());
    }

    /** Push, push again (50506 -> mapping kept -> update), close; the budget centre of the dept goes along. */
    @Test
    public void dailyVehicleApprovalIsPushedUpdatedAndClosed() {
        // syncStatus "1" pushes the bill and "2" closes it, as this test uses them, and "200" is
        // the returned status. The first push creates an approval that carries the department's
        // budget centre 700001 and maps DV-2024-001 to the approval_id.
        Assertions.assertEquals("200", vehicle(501L, "1"));
        JSONObject approval = approvals().getJSONObject(0);
        Assertions.assertEquals("created", approval.getString("status"));
        Assertions.assertEquals("700001", approval.getString("budget_center_id"));
        Assertions.assertEquals(5, approval.getJSONObject("business_trip_detail").getIntValue("departure_city_id"));
        Assertions.assertEquals("拜访客户", approval.getString("reason"));
        Map<Object, Object> mapping = TripSyncDataMappingUtil.getNumDataMappingMap("DIDI", "er_dailyvehicle");
        Assertions.assertEquals(approval.getLong("approval_id"), mapping.get("DV-2024-001"));

        // Pushing the same bill again draws a 50506 reply. The kept mapping turns that into an
        // update, and the mapping stays unchanged.
        Assertions.assertEquals("200", vehicle(501L, "1"));
        Assertions.assertEquals("updated", approvals().getJSONObject(0).getString("status"));
        Assertions.assertEquals(mapping, TripSyncDataMappingUtil.getNumDataMappingMap("DIDI", "er_dailyvehicle"));

        Assertions.assertEquals("200", vehicle(501L, "2"));
        Assertions.assertEquals("cancelled", approvals().getJSONObject(0).getString("status"));
        // Three calls leave four A entries, so one of the calls logs twice.
        Assertions.assertEquals("[A, A, A, A]", StandIns.logStatuses(null).toString());
    }

    /**
     * Error paths: an applier DiDi does not know has no regulation, so nothing is sent; a bill
     * that does not exist is logged "B" with the reason.
     */
    @Test
    public void dailyVehicleApprovalStopsWithoutRegulation() {
        // Bill 502's applier is unknown to DiDi, so the call returns "300", sends nothing and logs
        // B.
        Assertions.assertEquals("300", vehicle(502L, "1"));
        Assertions.assertTrue(approvals().isEmpty());
        Assertions.assertEquals("[B]", StandIns.logStatuses(null).toString());
        // A bill id that does not exist returns null and logs a second B, whose message names the
        // IndexOutOfBounds failure.
        Assertions.assertNull(vehicle(999L, "1"));
        Assertions.assertEquals("[B, B]", StandIns.logStatuses(null).toString());
        Assertions.assertTrue(StandIns.lastLog(null).getString("message").contains("IndexOutOfBounds"));
    }

    /** An org and a user are added with DiDi's ids; a user DiDi already has counts as added. */
    @Test
    public void orgAndUsersArePushedWithTheirDiDiIds() {
        // success is shared by both postChangeData calls and is expected to stay true. logs
        // collects the entries from both calls.
        AtomicReference<Boolean> success = new AtomicReference<>(true);
        List<TripSyncLogParam> logs = new ArrayList<>();
        JSONArray orgs = JSON.parseArray("[{\"client_id\": \"didi-legacy\", \"company_id\": \"1122\", \"name\": \"总公司\", \"out_budget_id\": \"100\"}]");
        List<TripSyncDataMappingModel> orgMappings = DiDiOrgAndUserInvokeUtil.postChangeData(success, "add", "bos_org", orgs,
                standIns.server().url("didi") + "/river/BudgetCenter/add", "DIDI", new TripSyncLogParam("t", "DIDI", "org"), logs, "didi-sign");
        JSONArray users = JSON.parseArray("[{\"client_id\": \"didi-legacy\", \"company_id\": \"1122\", \"data\": {\"employee_number\": \"U002\", \"phone\": \"13800000002\"}},"
                + "{\"client_id\": \"didi-legacy\", \"company_id\": \"1122\", \"data\": {\"employee_number\": \"U001\", \"phone\": \"13800000001\"}}]");
        List<TripSyncDataMappingModel> userMappings = DiDiOrgAndUserInvokeUtil.postChangeData(success, "add", "bos_user", users,
                standIns.server().url("didi") + "/river/Member/single", "DIDI", new TripSyncLogParam("t", "DIDI", "user"), logs, "didi-sign");

        Assertions.assertTrue(success.get());
        // The org's out_budget_id 100 becomes the inner id, and DiDi's answer 800001 becomes the
        // outer id.
        Assertions.assertEquals(100L, orgMappings.get(0).getInnerdataid());
        Assertions.assertEquals(800001L, orgMappings.get(0).getOutdataid());
        Assertions.assertEquals("U002", userMappings.get(0).getNumber());
        // U002 is new and gets 1001. U001 already exists in DiDi, still counts as added, and gets
        // 7001. There are three log entries in all, one org and two users.
        Assertions.assertEquals(1001L, userMappings.get(0).getOutdataid());
        Assertions.assertEquals(7001L, userMappings.get(1).getOutdataid());
        Assertions.assertEquals(3, logs.size());
        Assertions.assertEquals("A", logs.get(2).getStatus());
    }

    /** Error path: a refused user fails the run, also when a user DiDi already has comes after it. */
    @Test
    public void aRefusedUserFailsTheRun() {
        AtomicReference<Boolean> success = new AtomicReference<>(true);
        JSONArray users = JSON.parseArray("[{\"client_id\": \"didi-legacy\", \"company_id\": \"1122\", \"data\": {\"employee_number\": \"E34\"}},"
                + "{\"client_id\": \"didi-legacy\", \"company_id\": \"1122\", \"data\": {\"employee_number\": \"U001\", \"phone\": \"13800000001\"}}]");
        List<TripSyncDataMappingModel> mappings = DiDiOrgAndUserInvokeUtil.postChangeData(success, "add", "bos_user", users,
                standIns.server().url("didi") + "/river/Member/single", "DIDI", new TripSyncLogParam("t", "DIDI", "user"), new ArrayList<>(), "didi-sign");

        Assertions.assertFalse(success.get());
        Assertions.assertEquals(7001L, mappings.get(0).getOutdataid());
    }

    /** Errors recorded per form (blank text -> timeout message, long text cut), one form's cleared. */
    @Test
    public void exceptionsAreRecordedAndCleared() {
        List<Map<String, Object>> errors = new ArrayList<>();
        // Blank error text is replaced by the connection-timeout message.
        TTripExceptionUtil.buildErrorMap("er_tripreqbill", "push", errors, "");
        char[] longText = new char[2500];
        Arrays.fill(longText, 'x');
        // 2500 characters are cut to 2000 when the error is saved.
        TTripExceptionUtil.buildErrorMap("er_dailyvehiclebill", "close", errors, new String(longText));
        TTripExceptionUtil.saveExceptionInfo(errors);
        // Deletes only the er_tripreqbill errors, leaving the er_dailyvehiclebill row.
        TTripExceptionUtil.deleteLastExceptionInfo("er_tripreqbill");

        List<DynamicObject> left = StubStore.rows("er_exceptioninfo");
        Assertions.assertEquals(1, left.size());
        Assertions.assertEquals("er_dailyvehiclebill", left.get(0).getString("formid"));
        Assertions.assertEquals(2000, left.get(0).getString("messageinfo").length());
        Assertions.assertEquals("连接超时，请检查服务商配置信息是否正确", errors.get(0).get("messageinfo"));
    }

    /** Settings with their defaults, and the budget centre chosen by budget_center_id. */
    @Test
    public void settingsAndBudgetCentre() {
        // Sets the group size to 2, sets one flag, and names two receivers, one of whom, U404,
        // does not match a user.
        StubStore.seed(JSON.parseObject("{\"er_tripsync_setting\": [{\"number\": \"trip_sync_org_user_size\", \"value\": \"2\"},"
                + "{\"number\": \"ttrip_period_value\", \"value\": \"yes\"}, {\"number\": \"reqbillsyncmsg_receiver\", \"value\": \"U002,U404\"}]}"));

        // An absent setting falls back to the given default of 7, and absent trip_isdev reads as
        // false.
        Assertions.assertEquals(7, TripSyncConfigUtil.getIntValue("ttrip_sync_orderbill_size", 7));
        Assertions.assertFalse(TripSyncConfigUtil.getBoolean("trip_isdev"));
        Assertions.assertTrue(TripSyncConfigUtil.getBoolean("ttrip_period_value", true));
        // Only U002 resolves, to user id 1002, and U404 is dropped.
        Assertions.assertEquals(Arrays.asList(1002L), TripSyncConfigUtil.getReqSyncMsgReceiverIds());
        // Five items in groups of the configured size 2 give three groups: 2, 2 and 1.
        Assertions.assertEquals(3, TripSyncConfigUtil.groupPostDataMap(JSON.parseArray("[1,2,3,4,5]")).size());

        DailyVehicleBillModel bill = new DailyVehicleBillModel(BusinessDataServiceHelper.load("er_dailyvehiclebill", "id",
                new QFilter[]{new QFilter("id", "=", 501L)})[0]);
        Map<Object, Object> orgs = TripSyncDataMappingUtil.getIdDataMappingMap("DIDI", "bos_org");
        // With no budget_center_id setting, bill 501's org mapping yields budget centre 700001.
        Assertions.assertEquals(700001L, TripSyncDataMappingUtil.getBudgetCenterId(bill, null, orgs));
        StubStore.seed(JSON.parseObject("{\"er_tripsync_setting\": [{\"id\": 905, \"number\": \"budget_center_id\", \"value\": \"1\"}]}"));
        // Once budget_center_id is set to 1, the same bill and mappings yield null.
        Assertions.assertNull(TripSyncDataMappingUtil.getBudgetCenterId(bill, null, orgs));
    }

    /**
     * Mapping upsert: a known number or inner id updates its row (createtime kept), a new one is added; a model
     * with both is matched by its number alone.
     */
    @Test
    public void mappingsAreUpsertedByNumberOrInnerId() {
        // Inserts U001 with 7001. The next call updates U001 to 7002 and adds U002 with 1001.
        TripSyncDataMappingUtil.saveTripSyncDataMapping(Arrays.asList(mapping("bos_user", "U001", null, 7001L)));
        TripSyncDataMappingUtil.saveTripSyncDataMapping(Arrays.asList(mapping("bos_user", "U001", null, 7002L), mapping("bos_user", "U002", null, 1001L)));
        // The upsert by inner id maps org 101 to 800009 and org 100 to 800010.
        TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(Arrays.asList(mapping("bos_org", null, 101L, 800009L), mapping("bos_org", null, 100L, 800010L)));
        // This model has both a number and an inner id, and it is matched by U001 alone, moving
        // U001 to 7003.
        TripSyncDataMappingUtil.saveTripSyncDataMapping(Arrays.asList(mapping("bos_user", "U001", 1001L, 7003L)));

        // The row updated to 7003 still has its createtime.
        Assertions.assertNotNull(StandIns.rows("er_tripsync_datamapping", "outdataid").get("7003").getDate("createtime"));
        Assertions.assertEquals("{U002=1001, U001=7003}", TripSyncDataMappingUtil.getNumDataMappingMap("DIDI", "bos_user").toString());
        Assertions.assertEquals("{100=800010, 101=800009}", TripSyncDataMappingUtil.getIdDataMappingMap("DIDI", "bos_org").toString());
        // The count includes rows from the seed file, so any duplicate insert by an upsert would
        // raise it.
        Assertions.assertEquals(5, StubStore.rows("er_tripsync_datamapping").size());
    }

    /**
     * Runs the DiDi daily-vehicle job for one bill and returns its status string.
     */
    private String vehicle(long billId, String syncStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("billId", billId);
        params.put("syncStatus", syncStatus);
        return new DiDiTripDailyVehicleBillInvoke().execute(params);
    }

    /**
     * Builds a DIDI mapping model. Either number or innerId may be null, depending on which upsert
     * is being tested.
     */
    private static TripSyncDataMappingModel mapping(String datatype, String number, Long innerId, Long outId) {
        TripSyncDataMappingModel model = new TripSyncDataMappingModel(datatype, "DIDI");
        model.setNumber(number);
        model.setInnerdataid(innerId);
        model.setOutdataid(outId);
        return model;
    }

    private JSONArray approvals() {
        return standIns.state("didi").getJSONArray("approvals");
    }

    /**
     * Joins code, cityid and namepinyin with "|", so missing values show as "null".
     */
    private static String city(DynamicObject city) {
        return city.getString("code") + "|" + city.getString("cityid") + "|" + city.getString("namepinyin");
    }

}
