/*
 * Drives the Ctrip trip jobs end to end through StandIns.invoke. It dispatches a field-mapping
 * number under server XIECHENG with key/value run parameters and returns one result map per
 * mapping run. Effects are read back from the stub store (bills, log statuses, sync stamps) and
 * from the Ctrip state that StandIns keeps, such as pushed employees and issued-ticket counts.
 * Several tests edit a mapping row and save it before invoking, so the run reads the saved
 * mapping. The lock tests use the distributed sessionless cache directly, with keys from
 * TripCommonUtil.getSyncLockKey.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.ParamsPlugin;
import kd.fi.er.business.trip.v2.plugin.TimePlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The trip jobs through the dispatcher, with the Ctrip stand-in and the seed of
 * trip/trip-core-seed.json (the data of example/scenarios/trip-core.json, U002 in a second department).
 */
public class TripCoreTest {

    /**
     * An instance field, so JUnit registers the extension on each test instance. With the default
     * per-method lifecycle, every test gets its own StandIns loaded with this seed.
     */
    @RegisterExtension
    final StandIns standIns = new StandIns("/trip/trip-core-seed.json");

    /** New orders inserted, the changed one updated by order number, cancelled ones filtered out. */
    @Test
    public void pullSavesOrdersByPrimaryKeyAndEnds() {
        // The key/value varargs become the run parameters; the window covers one calendar month.
        List<Map<String, Object>> result = invoke("C_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");

        Assertions.assertEquals(Boolean.TRUE, result.get(0).get("success"));
        Map<String, DynamicObject> orders = StandIns.rows("er_planebill", "ordernum");
        Assertions.assertEquals("[CT1001, CT1002]", orders.keySet().toString());
        // CT1002 is already in the seed: it is present in the next test, where no request is made.
        // Keeping id 5001 therefore shows the pulled order updated the stored row rather than
        // adding one.
        DynamicObject changed = orders.get("CT1002");
        Assertions.assertEquals(5001L, changed.getLong("id"));
        // Uses compareTo rather than equals, since BigDecimal.equals also compares scale and 1300
        // would not equal 1300.00.
        Assertions.assertEquals(0, changed.getBigDecimal("totalamount").compareTo(new BigDecimal("1300")));
        Assertions.assertTrue(changed.getBoolean("isconfirm"));
        Assertions.assertEquals("2", changed.getString("operationtype"));
        DynamicObject added = orders.get("CT1001");
        // Passenger 1001, department 101 and company 100 are the same ids the push test reads for
        // U001, so the new order's references were resolved to seeded rows.
        Assertions.assertEquals(1001L, added.getDynamicObject("passeger").getLong("id"));
        Assertions.assertEquals(101L, added.getDynamicObject("expcommitdepnum").getLong("id"));
        Assertions.assertEquals(100L, added.getDynamicObject("company").getLong("id"));
        // One log row per step of the run, all with status A; the failure tests below expect B
        // instead.
        Assertions.assertEquals("[A, A, A]", StandIns.logStatuses("C_order").toString());
    }

    /** The sample answer is filtered, mapped and saved; no request is made. A decimal goes into a long field. */
    @Test
    public void testDataIsMappedAndSavedWithoutRequest() {
        // The added row reads TripID from each element of Data.Orders. The sample's 3005.0 is a
        // decimal that has to land in the long field tripid.
        addPlainRow(StandIns.rows("er_trip_fieldmapping", "number").get("C_order"), "tripid", "Data.Orders.[].TripID");
        JSONObject sample = JSON.parseObject("{\"Data\": {\"Orders\": [{\"OrderID\": \"CT2001\", \"EmployeeID\": \"U004\","
                + " \"Amount\": 450, \"OrderType\": \"R\", \"OrderStatus\": \"Dealt\", \"TripID\": 3005.0},"
                + " {\"OrderID\": \"CT2002\", \"OrderStatus\": \"Cancelled\"}]}}");

        // test_data makes the run use this answer in place of a request.
        invoke("C_order", "test_data", sample);

        // CT2001 is added and CT2002, marked Cancelled, is dropped. No CT1001 appears, since no
        // pull reached the Ctrip orders.
        Assertions.assertEquals("[CT1002, CT2001]", StandIns.rows("er_planebill", "ordernum").keySet().toString());
        // EmployeeID U004 resolves to the user row with id 1004.
        Assertions.assertEquals(1004L, StandIns.rows("er_planebill", "ordernum").get("CT2001").getDynamicObject("passeger").getLong("id"));
        Assertions.assertEquals(3005L, StandIns.rows("er_planebill", "ordernum").get("CT2001").getLong("tripid"));
        // A request would need a ticket first, so zero tickets issued shows none was made.
        Assertions.assertEquals(0, standIns.state("ctrip").getIntValue("ticketsIssued"));
    }

    /** Changed users pushed page by page; the accepted answers are cleared and the stamps move. */
    @Test
    public void scheduledPushSendsChangedUsersAndMovesStamps() {
        List<Map<String, Object>> result = invoke("C_employee", "isScheduledTask", Boolean.TRUE);

        // Two answers carry the three users, and each answer is logged, hence the two A statuses
        // below.
        Assertions.assertEquals(2, ((List<?>) result.get(0).get("data")).size());
        Assertions.assertEquals("[U001, U002, U004]", employees("EmployeeID"));
        // The first pushed record is U001, carrying department 101, company 100, user 1001 and
        // currency 7.
        JSONObject first = standIns.state("ctrip").getJSONArray("employees").getJSONObject(0);
        Assertions.assertEquals("101", first.getString("DeptId"));
        Assertions.assertEquals("100", first.getString("CompanyId"));
        Assertions.assertEquals(1001L, first.getLongValue("UserId"));
        Assertions.assertEquals(7L, first.getLongValue("Currency"));
        Assertions.assertEquals("[A, A]", StandIns.logStatuses("C_employee").toString());
        DynamicObject bizInfo = StubStore.rows("er_biz_info").get(0);
        // A successful push replaces the seeded stamp.
        Assertions.assertNotEquals("2024-02-01 00:00:00", bizInfo.getString("lastsyncpeopletamp"));
        // Divided by 1000, so the header stamp and the first entry row's stamp are compared in
        // whole seconds, ignoring milliseconds.
        Assertions.assertEquals(bizInfo.getDate("lastsyncpeopletamp").getTime() / 1000,
                bizInfo.getDynamicObjectCollection("entryentity").get(0).getDate("lastsyncstamp").getTime() / 1000);
    }

    /**
     * Error path: each refused page is logged "B"; the stamps stay where they were. A mapping without
     * primary key is logged with that reason.
     */
    @Test
    public void refusedPushIsLoggedAndKeepsStamps() {
        // The second entry row is switched to maptype 2 with design expired-ticket and saved,
        // which makes the pushed pages fail.
        DynamicObject mapping = StandIns.rows("er_trip_fieldmapping", "number").get("C_employee");
        DynamicObject ticketRow = mapping.getDynamicObjectCollection("fieldmapentry").get(1);
        ticketRow.set("maptype", "2");
        ticketRow.set("mapdesign", "expired-ticket");
        SaveServiceHelper.save(new DynamicObject[]{mapping});

        invoke("C_employee", "isScheduledTask", Boolean.TRUE);

        // Nothing reached Ctrip, both pages are logged B, and the stamp keeps its seeded value.
        Assertions.assertEquals("[]", employees("EmployeeID"));
        Assertions.assertEquals("[B, B]", StandIns.logStatuses("C_employee").toString());
        Assertions.assertEquals("2024-02-01 00:00:00", StubStore.rows("er_biz_info").get(0).getString("lastsyncpeopletamp"));

        // With no row marked as primary key, the run stops and logs the missing-key message.
        mapping.getDynamicObjectCollection("fieldmapentry").forEach(row -> row.set("mapprimarykey", false));
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        invoke("C_employee");
        Assertions.assertTrue(StandIns.lastLog("C_employee").getString("message").contains("未设置主键"));

        // A row marked as key but with an empty target field still counts as no key.
        mapping.getDynamicObjectCollection("fieldmapentry").get(2).set("mapprimarykey", true);
        mapping.getDynamicObjectCollection("fieldmapentry").get(2).set("maptargetfield", "");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        invoke("C_employee");
        Assertions.assertTrue(StandIns.lastLog("C_employee").getString("message").contains("未设置主键"));
    }

    /** Value plugins: a decimal parameter stays as given, an empty bill date gives "", and the current user is found beside a user mapping. */
    @Test
    public void valuePluginsKeepDecimalsEmptyDatesAndFindTheCurrentUser() {
        Map<String, Object> params = new HashMap<>();
        params.put("amount", "12.5");
        DynamicObject user = StandIns.rows("bos_user", "number").get("U004");
        // The map holds U004 under both its number and its id string. The HashMap copy makes it
        // mutable, which a Map.of result is not.
        params.put("userMapping", new HashMap<>(Map.of("U004", user, "1004", user)));
        Map<String, Object> map = new HashMap<>();
        map.put("params", params);
        map.put("billfield", "amount");
        Assertions.assertEquals("12.5", ParamsPlugin.getInstance().getValueByParams(map, null));

        map.put("billfield", "startdate");
        // A new, unsaved planebill has no startdate, so the short date is empty.
        map.put("bill", new DynamicObject(EntityMetadataCache.getDataEntityType("er_planebill")));
        Assertions.assertEquals("", TimePlugin.getInstance().getShortDateByBill(map, null));

        // U001 is not a key in userMapping, so the current user's number does not come from that
        // map.
        Assertions.assertEquals("U001", UserPlugin.getInstance().getCurrentUserNumber(map, null));
    }

    /**
     * A row reading the user's entry (department number) takes each user's own entry row, both when
     * the records are the users and when, keyed by that row, they are the entry rows.
     */
    @Test
    public void pushedRecordsTakeTheirOwnEntryRow() {
        DynamicObject mapping = StandIns.rows("er_trip_fieldmapping", "number").get("C_employee");
        // entryentity.dpt.number reads through the user's entry rows to the department number.
        DynamicObject deptRow = addPlainRow(mapping, "Data.[].DeptNo", "entryentity.dpt.number");

        invoke("C_employee");
        Assertions.assertEquals("[U001, U002, U004]", employees("EmployeeID"));
        // U002 sits in the second department, so D02 shows each user took its own entry row, not
        // the first user's.
        Assertions.assertEquals("[D01, D02, D01]", employees("DeptNo"));

        // Making the entry-row field the key switches the records from users to their entry rows.
        // The returned row is edited in place and saved again.
        deptRow.set("maptargetfield", "Data.[].DeptCode");
        deptRow.set("mapprimarykey", true);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        invoke("C_employee");

        Assertions.assertEquals("[D01, D02, D01]", employees("DeptCode"));
        Assertions.assertEquals("[A, A, A, A]", StandIns.logStatuses("C_employee").toString());
    }

    /** The ticket scheme gives a ticket; with a wrong secret the run that needs it saves nothing. */
    @Test
    public void ticketSchemeFeedsTheRunThatNeedsIt() {
        // The data is serialised and re-parsed to reach the Ticket field, whatever type it came
        // back as.
        List<Map<String, Object>> ticket = invoke("C_ticket");
        Assertions.assertEquals(32, JSON.parseArray(JSON.toJSONString(ticket.get(0).get("data"))).getJSONObject(0)
                .getString("Ticket").length());

        // A wrong app secret makes the ticket request inside the order pull fail.
        StandIns.update("er_biz_info", "XIECHENG", "appsecurity", "wrong");
        invoke("C_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");

        // Only the seeded CT1002 remains, the pull logs B, and the ticket count stays at the one
        // from the C_ticket run.
        Assertions.assertEquals("[CT1002]", StandIns.rows("er_planebill", "ordernum").keySet().toString());
        Assertions.assertEquals("[B]", StandIns.logStatuses("C_order").toString());
        Assertions.assertEquals(1, standIns.state("ctrip").getIntValue("ticketsIssued"));
    }

    /** Only enabled mappings that match every criterion run; a broken one reports failure, a misconfigured one logs "B". */
    @Test
    public void dispatcherRunsMatchingMappingsAndReportsFailures() {
        // No enabled mapping matches XIECHENG with er_hotelbill, and the dispatcher then returns
        // null rather than an empty list.
        Assertions.assertNull(TripCommonUtil.invoke("XIECHENG", "er_hotelbill", null, null, new HashMap<>()));
        // Pointing invokeclass at a class that does not exist turns that run into a failed result
        // whose message names the class.
        StandIns.update("er_trip_fieldmapping", "C_ticket", "invokeclass", "kd.fi.er.business.trip.v2.function.NoSuchInvoke");

        // One result, and its message names NoSuchInvoke, so dispatching by server and er_biz_info
        // selected the C_ticket mapping alone.
        List<Map<String, Object>> results = TripCommonUtil.invoke("XIECHENG", "er_biz_info", null, null, new HashMap<>());

        Assertions.assertEquals(1, results.size());
        Assertions.assertEquals(Boolean.FALSE, results.get(0).get("success"));
        Assertions.assertTrue(results.get(0).get("message").toString().contains("NoSuchInvoke"));
        StandIns.update("er_trip_fieldmapping", "C_ticket", "enable", false);
        // Once disabled, even a lookup by its number finds nothing and returns null.
        Assertions.assertNull(TripCommonUtil.invoke(null, null, null, "C_ticket", new HashMap<>()));

        // A missing server is not a dispatch failure: the run still reports success and the
        // problem is logged as B.
        StandIns.update("er_trip_fieldmapping", "C_order", "server", null);
        Assertions.assertEquals(Boolean.TRUE, TripCommonUtil.invoke(null, null, null, "C_order", new HashMap<>()).get(0).get("success"));
        Assertions.assertEquals("[B]", StandIns.logStatuses("C_order").toString());

        // With no function set the run also succeeds, and afterwards the pull lock key is absent
        // from the cache.
        StandIns.update("er_trip_fieldmapping", "C_order", "function", null);
        Assertions.assertEquals(Boolean.TRUE, TripCommonUtil.invoke(null, null, null, "C_order", new HashMap<>()).get(0).get("success"));
        Map<String, Object> params = new HashMap<>();
        params.put("fieldmap", StandIns.rows("er_trip_fieldmapping", "number").get("C_order"));
        Assertions.assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(TripCommonUtil.getSyncLockKey(params, "pull")));
    }

    /**
     * A pull or push that finds the lock taken does nothing, logs "B" and leaves the lock to its holder; a
     * run whose ticket run was held back logs "B" for want of a ticket.
     */
    @Test
    public void busyLockStopsTheRunAndStaysTaken() {
        // The key is built from the C_order mapping in params and the direction "pull".
        Map<String, Object> params = new HashMap<>();
        params.put("fieldmap", StandIns.rows("er_trip_fieldmapping", "number").get("C_order"));
        String key = TripCommonUtil.getSyncLockKey(params, "pull");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Taking the key first makes the pull find its lock held; 1800 is the expiry passed to the
        // cache.
        cache.put(key, key, 1800);

        Object pulled = new PullInvoke().execute(params);

        // The blocked pull returns an empty list, leaves the holder's entry in place and logs B
        // with the lock-failure message.
        Assertions.assertEquals(new ArrayList<>(), pulled);
        Assertions.assertEquals(key, cache.get(key));
        Assertions.assertEquals("[B]", StandIns.logStatuses("C_order").toString());
        Assertions.assertTrue(StubStore.rows("er_trip_log").get(0).getString("message").startsWith("尝试获取锁失败"));
        // The same check for the push direction, with the employee mapping.
        params.put("fieldmap", StandIns.rows("er_trip_fieldmapping", "number").get("C_employee"));
        String pushKey = TripCommonUtil.getSyncLockKey(params, "push");
        cache.put(pushKey, pushKey, 1800);
        Assertions.assertEquals(new ArrayList<>(), new PushInvoke().execute(params));
        Assertions.assertEquals(pushKey, cache.get(pushKey));
        Assertions.assertEquals("[B]", StandIns.logStatuses("C_employee").toString());

        // Holding the C_ticket push lock while freeing the pull lock lets the order pull start but
        // holds back its ticket run. The order run then fails for want of a ticket.
        params.put("fieldmap", StandIns.rows("er_trip_fieldmapping", "number").get("C_ticket"));
        cache.put(TripCommonUtil.getSyncLockKey(params, "push"), "busy", 1800);
        cache.remove(key);
        invoke("C_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");
        Assertions.assertTrue(StandIns.lastLog("C_order").getString("message").contains("按编码获取异常"));
        // With test_data present there is no lock key at all, so sample runs take no lock.
        params.put("test_data", "{}");
        Assertions.assertNull(TripCommonUtil.getSyncLockKey(params, "pull"));
    }

    /** Adds an enabled row copying the source field (maptype 1) and saves the mapping. */
    private static DynamicObject addPlainRow(DynamicObject mapping, String target, String source) {
        // addNew appends to the mapping's own entry collection, so saving the mapping stores the
        // row; mapstatus 1 enables it. The row is returned for later edits, which need another
        // save.
        DynamicObject row = mapping.getDynamicObjectCollection("fieldmapentry").addNew();
        row.set("mapstatus", "1");
        row.set("maptargetfield", target);
        row.set("mapsourcefield", source);
        row.set("maptype", "1");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return row;
    }

    private static List<Map<String, Object>> invoke(String number, Object... keyValues) {
        // Every call here targets server XIECHENG.
        return StandIns.invoke("XIECHENG", number, keyValues);
    }

    /** The field of each employee the Ctrip stand-in holds. */
    private String employees(String field) {
        // Reads the employee list from the Ctrip state in stored order.
        List<String> values = new ArrayList<>();
        for (Object employee : standIns.state("ctrip").getJSONArray("employees")) {
            values.add(((JSONObject) employee).getString(field));
        }
        return values.toString();
    }
}
