package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubStore;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.suppliers.SupplierServer;

/**
 * The trip jobs J01-J04 through the dispatcher, with the Ctrip stand-in and the seed of
 * trip/trip-core-seed.json (the data of example/scenarios/trip-core.json).
 */
public class TripCoreTest {

    private SupplierServer server;

    @BeforeEach
    public void setUp() throws IOException {
        StubStore.reset();
        CacheFactory.clearAll();
        RequestContext.reset(1001L);
        String seed;
        try (InputStream in = getClass().getResourceAsStream("/trip/trip-core-seed.json")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server = SupplierServer.start(0, JSON.parseObject(seed));
        StubStore.seed(JSON.parseObject(seed.replace("PORT", String.valueOf(server.getPort()))).getJSONObject("data"));
    }

    @AfterEach
    public void tearDown() {
        server.stop();
    }

    /** J01: new orders inserted, the changed one updated by order number, cancelled ones filtered out. */
    @Test
    public void pullSavesOrdersByPrimaryKeyAndEnds() {
        List<Map<String, Object>> result = invoke("C_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");

        Assertions.assertEquals(Boolean.TRUE, result.get(0).get("success"));
        Map<String, DynamicObject> orders = orders();
        Assertions.assertEquals("[CT1001, CT1002]", orders.keySet().toString());
        DynamicObject changed = orders.get("CT1002");
        Assertions.assertEquals(5001L, changed.getLong("id"));
        Assertions.assertEquals(0, changed.getBigDecimal("totalamount").compareTo(new BigDecimal("1300")));
        Assertions.assertTrue(changed.getBoolean("isconfirm"));
        Assertions.assertEquals("2", changed.getString("operationtype"));
        DynamicObject added = orders.get("CT1001");
        Assertions.assertEquals(1001L, added.getDynamicObject("passeger").getLong("id"));
        Assertions.assertEquals(101L, added.getDynamicObject("expcommitdepnum").getLong("id"));
        Assertions.assertEquals(100L, added.getDynamicObject("company").getLong("id"));
        Assertions.assertEquals("[A, A, A]", logStatuses("C_order").toString());
    }

    /** J02: the sample answer is filtered, mapped and saved; no request is made. */
    @Test
    public void testDataIsMappedAndSavedWithoutRequest() {
        JSONObject sample = JSON.parseObject("{\"Data\": {\"Orders\": [{\"OrderID\": \"CT2001\", \"EmployeeID\": \"U004\","
                + " \"Amount\": 450, \"OrderType\": \"R\", \"OrderStatus\": \"Dealt\"},"
                + " {\"OrderID\": \"CT2002\", \"OrderStatus\": \"Cancelled\"}]}}");

        invoke("C_order", "test_data", sample);

        Assertions.assertEquals("[CT1002, CT2001]", orders().keySet().toString());
        Assertions.assertEquals(1004L, orders().get("CT2001").getDynamicObject("passeger").getLong("id"));
        Assertions.assertEquals(0, server.state().getJSONObject("ctrip").getIntValue("ticketsIssued"));
    }

    /** J03: changed users pushed page by page; the accepted answers are cleared and the stamps move. */
    @Test
    public void scheduledPushSendsChangedUsersAndMovesStamps() {
        List<Map<String, Object>> result = invoke("C_employee", "isScheduledTask", Boolean.TRUE);

        Assertions.assertEquals(2, ((List<?>) result.get(0).get("data")).size());
        Assertions.assertEquals("[U001, U002, U004]", employeeIds());
        JSONObject first = server.state().getJSONObject("ctrip").getJSONArray("employees").getJSONObject(0);
        Assertions.assertEquals("101", first.getString("DeptId"));
        Assertions.assertEquals("100", first.getString("CompanyId"));
        Assertions.assertEquals(1001L, first.getLongValue("UserId"));
        Assertions.assertEquals("[A, A]", logStatuses("C_employee").toString());
        DynamicObject bizInfo = StubStore.rows("er_biz_info").get(0);
        Assertions.assertNotEquals("2024-02-01 00:00:00", bizInfo.getString("lastsyncpeopletamp"));
        Assertions.assertEquals(bizInfo.getDate("lastsyncpeopletamp").getTime() / 1000,
                bizInfo.getDynamicObjectCollection("entryentity").get(0).getDate("lastsyncstamp").getTime() / 1000);
    }

    /** J03 error path: each refused page is logged "B"; the stamps stay where they were. */
    @Test
    public void refusedPushIsLoggedAndKeepsStamps() {
        DynamicObject mapping = mapping("C_employee");
        DynamicObject ticketRow = mapping.getDynamicObjectCollection("fieldmapentry").get(1);
        ticketRow.set("maptype", "2");
        ticketRow.set("mapdesign", "expired-ticket");
        SaveServiceHelper.save(new DynamicObject[]{mapping});

        invoke("C_employee", "isScheduledTask", Boolean.TRUE);

        Assertions.assertEquals("[]", employeeIds());
        Assertions.assertEquals("[B, B]", logStatuses("C_employee").toString());
        Assertions.assertEquals("2024-02-01 00:00:00", StubStore.rows("er_biz_info").get(0).getString("lastsyncpeopletamp"));
    }

    /** J04: the ticket scheme gives a ticket; with a wrong secret the run that needs it saves nothing. */
    @Test
    public void ticketSchemeFeedsTheRunThatNeedsIt() {
        List<Map<String, Object>> ticket = invoke("C_ticket");
        Assertions.assertEquals(32, JSON.parseArray(JSON.toJSONString(ticket.get(0).get("data"))).getJSONObject(0)
                .getString("Ticket").length());

        DynamicObject bizInfo = StubStore.rows("er_biz_info").get(0);
        bizInfo.set("appsecurity", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{bizInfo});
        invoke("C_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");

        Assertions.assertEquals("[CT1002]", orders().keySet().toString());
        Assertions.assertEquals("[B]", logStatuses("C_order").toString());
        Assertions.assertEquals(1, server.state().getJSONObject("ctrip").getIntValue("ticketsIssued"));
    }

    /** Only enabled mappings that match every criterion run; a broken one reports failure, a misconfigured one logs "B". */
    @Test
    public void dispatcherRunsMatchingMappingsAndReportsFailures() {
        Assertions.assertNull(TripCommonUtil.invoke("XIECHENG", "er_hotelbill", null, null, new HashMap<>()));
        DynamicObject mapping = mapping("C_ticket");
        mapping.set("invokeclass", "kd.fi.er.business.trip.v2.function.NoSuchInvoke");
        SaveServiceHelper.save(new DynamicObject[]{mapping});

        List<Map<String, Object>> results = TripCommonUtil.invoke("XIECHENG", "er_biz_info", null, null, new HashMap<>());

        Assertions.assertEquals(1, results.size());
        Assertions.assertEquals(Boolean.FALSE, results.get(0).get("success"));
        Assertions.assertTrue(results.get(0).get("message").toString().contains("NoSuchInvoke"));
        mapping.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        Assertions.assertNull(TripCommonUtil.invoke(null, null, null, "C_ticket", new HashMap<>()));

        DynamicObject order = mapping("C_order");
        order.set("server", null);
        SaveServiceHelper.save(new DynamicObject[]{order});
        Assertions.assertEquals(Boolean.TRUE, TripCommonUtil.invoke(null, null, null, "C_order", new HashMap<>()).get(0).get("success"));
        Assertions.assertEquals("[B]", logStatuses("C_order").toString());
    }

    /** A run that finds the lock taken pulls nothing, logs "B" and leaves the lock to its holder. */
    @Test
    public void busyLockStopsTheRunAndStaysTaken() {
        Map<String, Object> params = new HashMap<>();
        params.put("fieldmap", mapping("C_order"));
        String key = TripCommonUtil.getSyncLockKey(params, "pull");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        cache.put(key, key, 1800);

        Object pulled = new PullInvoke().execute(params);

        Assertions.assertEquals(new ArrayList<>(), pulled);
        Assertions.assertEquals(key, cache.get(key));
        Assertions.assertEquals("[B]", logStatuses("C_order").toString());
        Assertions.assertTrue(StubStore.rows("er_trip_log").get(0).getString("message").startsWith("尝试获取锁失败"));
        params.put("test_data", "{}");
        Assertions.assertNull(TripCommonUtil.getSyncLockKey(params, "pull"));
    }

    private static List<Map<String, Object>> invoke(String number, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return TripCommonUtil.invoke("XIECHENG", null, null, number, params);
    }

    private static DynamicObject mapping(String number) {
        for (DynamicObject mapping : StubStore.rows("er_trip_fieldmapping")) {
            if (number.equals(mapping.getString("number"))) {
                return mapping;
            }
        }
        return null;
    }

    private static Map<String, DynamicObject> orders() {
        Map<String, DynamicObject> orders = new TreeMap<>();
        for (DynamicObject order : StubStore.rows("er_planebill")) {
            orders.put(order.getString("ordernum"), order);
        }
        return orders;
    }

    private static List<String> logStatuses(String number) {
        List<String> statuses = new ArrayList<>();
        for (DynamicObject log : StubStore.rows("er_trip_log")) {
            if (number.equals(log.getString("fieldmappingnumber"))) {
                statuses.add(log.getString("status"));
            }
        }
        return statuses;
    }

    private String employeeIds() {
        List<String> ids = new ArrayList<>();
        for (Object employee : server.state().getJSONObject("ctrip").getJSONArray("employees")) {
            ids.add(((JSONObject) employee).getString("EmployeeID"));
        }
        return ids.toString();
    }
}
