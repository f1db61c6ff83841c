package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.gtrip.GtripPlugin;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The Gaode jobs through the dispatcher and the Gaode stand-in, with the seed
 * of trip/gaode-seed.json (the data of example/scenarios/gaode.json).
 */
public class GaodeJobsTest {

    private static final String KEY_SIGN_ROWS = "{\"maptargetfield\":\"key\",\"maptype\":\"4\",\"mapdesign\":"
            + "\"@plugin.BizInfoPlugin.getAppKey\"},{\"maptargetfield\":\"sign\",\"maptype\":\"4\",\"mapdesign\":"
            + "\"@plugin.BizInfoPlugin.getReservedfield1\"}";

    private static final Object[] WINDOW = {"beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59"};

    // the seed spells repeated mapping parts short: key/sign rows, ignore rows, status "1", packages
    @RegisterExtension
    final StandIns standIns = new StandIns("/trip/gaode-seed.json", "\"KEYSIGN\"", KEY_SIGN_ROWS,
                "{\"maptargetfield\"", "{\"mapstatus\":\"1\",\"maptargetfield\"",
                "{\"queryfield\"", "{\"querystatus\":\"1\",\"queryfield\"",
                "\"IGNORE\"", "[{\"exstatus\":\"1\",\"exfield\":\"code\",\"exnumber\":\"1\"}]",
                "@plugin.", "kd.fi.er.business.trip.v2.plugin.", "@gtrip.", "kd.fi.er.business.trip.v2.server.gtrip.");

    /** The login page of the current user opens with a fresh token. */
    @Test
    public void loginOpensPageWithToken() {
        GtripFieldMappingInvoke.syncUser("G_user", new HashMap<>());

        JSONArray urls = login("G_login").getJSONArray("urls");

        Assertions.assertEquals(1, urls.size());
        Assertions.assertTrue(urls.getString(0).matches("http://127\\.0\\.0\\.1:\\d+/gaode/sso\\?token=\\w{32}"));
    }

    /** Failures: a tip per Gaode code, and a generic tip (and log) for a mapping without URL. */
    @Test
    public void loginFailuresShowTips() {
        GtripFieldMappingInvoke.syncUser("G_user", new HashMap<>());
        RequestContext.reset(1004L);
        Assertions.assertEquals("[人员未同步给商旅平台，请联系相关人员进行处理。]", login("G_login").getString("tips"));
        RequestContext.reset(1002L);
        Assertions.assertEquals("[当前用户未维护手机号，请联系相关人员进行处理。]", login("G_login").getString("tips"));

        RequestContext.reset(1001L);
        StandIns.update("er_trip_fieldmapping", "G_login", "url", " ");
        JSONObject record = login("G_login");

        Assertions.assertEquals("[登陆异常，请联系管理员。]", record.getString("tips"));
        Assertions.assertTrue(record.getJSONArray("urls").isEmpty());
        Assertions.assertEquals("B", StandIns.lastLog("G_login").getString("status"));
    }

    /** Orders of the time window (status 8) saved with the JSON-text fields parsed; one order by its id. */
    @Test
    public void orderSyncSavesWindowAndSingleOrder() {
        StandIns.invoke("GAODE", "G_order", WINDOW);

        Map<String, DynamicObject> orders = StandIns.rows("er_vehiclebill", "ordernum");
        Assertions.assertEquals("[GD1001, GD1002, GD1003]", orders.keySet().toString());
        Assertions.assertEquals("SQ7001", orders.get("GD1001").getString("oabillnum"));
        Assertions.assertEquals(1001L, orders.get("GD1001").getDynamicObject("passeger").getLong("id"));

        RequestContext.reset(1001L);
        StandIns.invoke("GAODE", "G_order", "ordernum", "GD0901");

        Assertions.assertTrue(StandIns.rows("er_vehiclebill", "ordernum").containsKey("GD0901"));
    }

    /** Checkings saved, one statement per checking bill number and settlement company (setting 1). */
    @Test
    public void checkingSyncGroupsBySettlementCompany() {
        StandIns.invoke("GAODE", "G_checking", WINDOW);

        Assertions.assertEquals(3, StubStore.rows("er_vehiclecheckingbill").size());
        Assertions.assertEquals("{20243-3-100=30.5, 20243-3-200=97}", statements());
    }

    /** With Gtrip_bill_collection 2: grouped by the company instead, one statement. */
    @Test
    public void checkingSyncGroupsByCompany() {
        StandIns.update("er_tripsync_setting", "Gtrip_bill_collection", "value", "2");

        StandIns.invoke("GAODE", "G_checking", WINDOW);

        Assertions.assertEquals("{20243-3-100=127.5}", statements());
    }

    /** Only granted users are pushed; a page with no granted user does not end the push. */
    @Test
    public void userPushSendsGrantedUsersOnly() {
        GtripFieldMappingInvoke.syncUser("G_user", new HashMap<>());

        Assertions.assertEquals("[U001, U002, U005]", supplierIds("users", "userId").toString());
    }

    /** The granted users of one department are pushed and the department's stamp moves. */
    @Test
    public void userPushByOrgStampsTheOrg() {
        Map<String, Object> params = new HashMap<>();
        params.put("entryentity.dpt.id", 102L);

        GtripFieldMappingInvoke.syncUser("G_userbyorg", params);

        Assertions.assertEquals("[U005]", supplierIds("users", "userId").toString());
        DynamicObject entry = StubStore.rows("er_biz_info").get(0).getDynamicObjectCollection("entryentity").get(0);
        Assertions.assertTrue(entry.getDate("lastsyncstamp").getTime() > System.currentTimeMillis() - 60000L);
    }

    /** Departments pushed with their parents; a scheduled run stamps the org sync time. */
    @Test
    public void orgPushKeepsDepartments() {
        Map<String, Object> params = new HashMap<>();
        params.put("isScheduledTask", Boolean.TRUE);

        GtripFieldMappingInvoke.syncOrg("G_org", params);

        Assertions.assertEquals("[ORG, D01, D02]", supplierIds("departments", "departmentId").toString());
        Assertions.assertEquals("ORG", gaode().getJSONArray("departments").getJSONObject(2).getString("parentId"));
        Assertions.assertNotNull(StubStore.rows("er_biz_info").get(0).getString("lastsyncorgtamp"));
    }

    /** The mapping row is kept on push and dropped on delete; the regulations also through GtripPlugin.getRegulation. */
    @Test
    public void requisitionPushKeepsThenDropsMapping() {
        GtripFieldMappingInvoke.syncUser("G_user", new HashMap<>());
        Map<String, Object> params = new HashMap<>();
        params.put("id", "7001");
        params.put("billno", "SQ7001");

        GtripFieldMappingInvoke.syncReqBill("G_req", null, params);

        JSONObject apply = gaode().getJSONArray("applies").getJSONObject(0);
        Assertions.assertEquals("R-TRIP-1", apply.getString("regulationId"));
        DynamicObject mapping = StubStore.rows("er_tripsync_datamapping").get(0);
        Assertions.assertEquals(apply.getLongValue("id"), mapping.getLong("outdataid"));
        Assertions.assertEquals(7001L, mapping.getLong("innerdataid"));
        Assertions.assertEquals("SQ7001", mapping.getString("number"));

        params.put("status", "0");
        GtripFieldMappingInvoke.syncReqBill("G_reqdel", null, params);

        Assertions.assertTrue(gaode().getJSONArray("applies").isEmpty());
        Assertions.assertTrue(StubStore.rows("er_tripsync_datamapping").isEmpty());
    }

    /** The regulations of a user and scene. */
    @Test
    public void regulationOfUserAndScene() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "U001");
        params.put("sceneType", "2");

        Map<String, Object> result = GtripFieldMappingInvoke.getRegulation("G_regulation", params);

        JSONObject answer = JSON.parseArray(JSON.toJSONString(result.get("data"))).getJSONObject(0);
        Assertions.assertEquals("R-DAILY-1", answer.getJSONArray("data").getJSONObject(0).getString("regulationId"));
    }

    /** A token for a given user and, through GtripPlugin, for the current user. */
    @Test
    public void tokenForUser() {
        GtripFieldMappingInvoke.syncUser("G_user", new HashMap<>());
        Map<String, Object> params = new HashMap<>();
        params.put("number", "U001");

        Object result = GtripFieldMappingInvoke.getToken("G_usertoken", params);
        String token = GtripPlugin.getInstance().getToken(new HashMap<>(), new TripSyncLogParam("t", "GAODE", "token"));

        String answer = JSON.toJSONString(result);
        Assertions.assertTrue(answer.contains("\"code\":\"1\"") && answer.contains("\"token\":\""), answer);
        Assertions.assertEquals(32, token.length());
        Assertions.assertEquals(2, gaode().getIntValue("tokens"));
    }

    /** A request signed with a wrong key is refused: nothing kept, the run logged as failed. */
    @Test
    public void wrongSignKeyIsRefused() {
        StandIns.update("er_biz_info", "GAODE", "reservedfield1", "wrong");

        GtripFieldMappingInvoke.syncOrg("G_org", new HashMap<>());

        Assertions.assertTrue(gaode().getJSONArray("departments").isEmpty());
        Assertions.assertEquals("B", StandIns.lastLog("G_org").getString("status"));
        Assertions.assertTrue(StandIns.lastLog("G_org").getString("responsedata").contains("10001"));
    }

    private static JSONObject login(String mapping) {
        FormView view = FormView.open("er_trip_login");
        Map<String, Object> params = new HashMap<>();
        params.put("view", view);
        TripCommonUtil.invoke("GAODE", "bos_user", null, mapping, params);
        return view.record();
    }

    /** billnum -> settlement amount of the checking statements */
    private static String statements() {
        Map<String, String> statements = new TreeMap<>();
        for (DynamicObject bill : StubStore.rows("er_checkingbill")) {
            statements.put(bill.getString("billnum"), bill.getBigDecimal("settlementamount").stripTrailingZeros().toPlainString());
        }
        return statements.toString();
    }

    private JSONObject gaode() {
        return standIns.state("gaode");
    }

    private List<String> supplierIds(String list, String idField) {
        List<String> ids = new ArrayList<>();
        JSONArray rows = gaode().getJSONArray(list);
        for (int i = 0; i < rows.size(); i++) {
            ids.add(rows.getJSONObject(i).getString(idField));
        }
        return ids;
    }
}
