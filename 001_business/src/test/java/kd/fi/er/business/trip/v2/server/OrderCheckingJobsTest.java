/*
 * Runs the DiDi and generic order, checking, token, statement and member jobs through
 * StandIns.invoke under server DIDI. It reads the effects back from the stub store (bills,
 * all-order and all-checking copies, messages, stamps) and from the DiDi state that StandIns
 * keeps. Several tests call a job twice to show that a repeated run updates rather than
 * duplicates. isbalanceFollowsStoredCheckingAndOrder instead calls CheckingPlugin directly, with
 * maps of unsaved rows keyed by order number.
 */
package kd.fi.er.business.trip.v2.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.plugin.CheckingPlugin;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Order and checking sync and the DiDi jobs through the dispatcher, with the
 * DiDi stand-in and the seed of trip/didi-seed.json (the DiDi part of example/scenarios/didi.json).
 */
public class OrderCheckingJobsTest {

    /**
     * Loaded with the DiDi seed plus two further arguments: a string prefix and the v2 package
     * name.
     */
    @RegisterExtension
    final StandIns standIns = new StandIns("/trip/didi-seed.json", "V2.", "kd.fi.er.business.trip.v2.");

    /** Orders and their all-order copies saved once, OA bill linked, messages to new orders ("addnew"). */
    @Test
    public void genericOrderSyncLinksBillsAndSendsMessages() {
        // The app parameter decides which orders get messages; addnew limits them to new ones.
        setTripMsgType("addnew");
        JSONObject sample = JSON.parseObject("{\"Orders\": [{\"id\": \"P001\", \"journey\": \"SQ100\", \"amount\": 820.5,"
                + " \"takeoff\": \"2024-03-02 08:30:00\", \"booker\": \"U001\"}, {\"id\": \"P002\", \"journey\": \"SQ999\","
                + " \"amount\": 0, \"booker\": \"U002\"}]}");
        // The same sample runs twice, so the checks below show one row per order and a single
        // notice.
        invoke("P_order", "test_data", sample);
        invoke("P_order", "test_data", sample);

        Map<String, DynamicObject> orders = StandIns.rows("er_planebill", "ordernum");
        Assertions.assertEquals("[P001, P002]", orders.keySet().toString());
        // The sample has no trip id, so 3011 comes from the linked trip bill.
        Assertions.assertEquals(3011L, orders.get("P001").getLong("tripid"));
        Assertions.assertEquals(1, orders.get("P001").getInt("noticetimes"));
        Map<String, DynamicObject> allOrders = StandIns.rows("er_allorderbill", "ordernum");
        Assertions.assertEquals("[P001, P002]", allOrders.keySet().toString());
        // The copy's audit status, and its orderid pointing back at the order row, show the link
        // was made.
        Assertions.assertEquals("审核通过", allOrders.get("P001").getString("billauditstatus"));
        Assertions.assertEquals(orders.get("P001").getLong("id"), allOrders.get("P001").getLong("orderid"));
        // Sorted type@receiver strings, so send order does not matter; receivers 1001 and 1002 are
        // the bookers U001 and U002.
        Assertions.assertEquals("[trip_order_change@1001, trip_order_change@1002, trip_order_confirm@1001]", messages());
    }

    /** Signed pulls paged by last_id; the run by requisition updates, and "update" tells of the changes. */
    @Test
    public void didiOrderSyncPagesAndUpdatesByRequisition() {
        // Pulls are signed and paged by last_id; three orders arrive in all.
        invoke("D_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");

        Map<String, DynamicObject> orders = StandIns.rows("er_vehiclebill", "ordernum");
        Assertions.assertEquals("[1130000001, 1130000002, 1130000003]", orders.keySet().toString());
        Assertions.assertEquals("1", orders.get("1130000001").getString("vehicletype"));
        Assertions.assertEquals("er_tripreqbill", orders.get("1130000001").getString("oabillformid"));
        Assertions.assertEquals(3012L, orders.get("1130000003").getLong("tripid"));
        Assertions.assertEquals("2", orders.get("1130000002").getString("vehicletype"));
        Assertions.assertEquals("审核未通过", StandIns.rows("er_allorderbill", "ordernum").get("1130000002").getString("billauditstatus"));
        Assertions.assertEquals("[trip_order_confirm@1001, trip_order_confirm@1002]", messages());

        // Rerunning by requisition SQ100 updates in place: both counts stay at three, and only
        // change messages to 1001 are added.
        invoke("D_order", "reqnum", "SQ100");

        Assertions.assertEquals(3, StubStore.rows("er_vehiclebill").size());
        Assertions.assertEquals(3, StubStore.rows("er_allorderbill").size());
        Assertions.assertEquals("[trip_order_change@1001, trip_order_change@1001, trip_order_confirm@1001, trip_order_confirm@1002]",
                messages());
    }

    /**
     * Checkings saved once; one header per bill and trip type with its sum (a header of another type is left
     * alone); orders reconciled on the verifying run.
     */
    @Test
    public void didiCheckingSyncGroupsAndReconciles() {
        // A type 2 header for B202404-3 is seeded first. The job has to leave it alone while
        // creating a type 3 header with the same bill number.
        StubStore.seed(JSON.parseObject("{\"er_checkingbill\": [{\"id\": 4002, \"billnum\": \"B202404-3\", \"operationtype\": \"2\","
                + " \"server\": \"DIDI\"}]}"));
        invoke("D_order", "beginDate", "2024-03-01 00:00:00", "endDate", "2024-03-31 23:59:59");
        // The first checking run saves checkings but does not yet reconcile order 1130000001.
        invoke("D_checking", "operationtype", "3");
        Assertions.assertFalse(StandIns.rows("er_vehiclebill", "ordernum").get("1130000001").getBoolean("isreconciliation"));

        // The second run shows checkings are not duplicated, and it reconciles the order.
        invoke("D_checking", "operationtype", "3");

        Map<String, DynamicObject> checkings = StandIns.rows("er_vehiclecheckingbill", "ordernum");
        Assertions.assertEquals(3, checkings.size());
        Assertions.assertEquals(3, StubStore.rows("er_allcheckingbill").size());
        DynamicObject first = checkings.get("1130000001");
        Assertions.assertEquals("B202403-3", first.getString("checkingbillnum"));
        Assertions.assertEquals("1", first.getString("isbalance"));
        Assertions.assertEquals(StandIns.rows("er_allorderbill", "ordernum").get("1130000001").getLong("id"), first.getLong("allorderid"));
        // Amounts keep two decimals: order tax 1.59 plus service tax 0.11 gives the total 1.70.
        Assertions.assertEquals("1.59/0.11/1.70", first.getBigDecimal("orderamounttax") + "/"
                + first.getBigDecimal("serviceamounttax") + "/" + first.getBigDecimal("totaltax"));
        Assertions.assertTrue(StandIns.rows("er_vehiclebill", "ordernum").get("1130000001").getBoolean("isreconciliation"));
        Assertions.assertTrue(StandIns.rows("er_allorderbill", "ordernum").get("1130000001").getBoolean("isreconciliation"));
        Assertions.assertFalse(StandIns.rows("er_vehiclebill", "ordernum").get("1130000002").getBoolean("isreconciliation"));
        // Each header is rendered as billnum:type:sum with trailing zeros stripped, then sorted.
        // B202403-3 type 3 sums to 86.5, the seeded type 2 header stays at 0, and a new type 3
        // header for B202404-3 holds 40.
        Assertions.assertEquals("[B202403-3:3:86.5, B202404-3:2:0, B202404-3:3:40]", StubStore.rows("er_checkingbill").stream()
                .map(b -> b.getString("billnum") + ":" + b.getString("operationtype") + ":"
                        + b.getBigDecimal("settlementamount").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList()).toString());
    }

    /** The reconciliation flag: "1" only for an equal stored checking, a closed one, never for paytype 2 of type 2. */
    @Test
    public void isbalanceFollowsStoredCheckingAndOrder() {
        // Order and checking are unsaved rows for 1130000001 with the same amount, 56.5.
        DynamicObject order = newRow("er_vehiclebill", "56.5");
        DynamicObject checking = newRow("er_vehiclecheckingbill", "56.5");
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("params", params);
        map.put("pkvalue", "1130000001");
        params.put("orderMapping", singleton(order));
        // With no stored checking the flag is 2.
        params.put("checkingMapping", new HashMap<>());
        CheckingPlugin plugin = CheckingPlugin.getInstance();
        Assertions.assertEquals("2", plugin.getIsbalance(map, null));

        // An equal stored checking gives 1 regardless of its own isbalance of 2, and it reconciles
        // the order.
        params.put("checkingMapping", singleton(checking));
        checking.set("isbalance", "2");
        Assertions.assertEquals("1", plugin.getIsbalance(map, null));
        Assertions.assertEquals(Boolean.TRUE, plugin.getIsreconciliation(map, null));
        // An amount of 30 against 56.5 is unequal, so 2; billstatus C then gives 1 despite the
        // difference.
        checking.set("totalamount", new BigDecimal("30"));
        Assertions.assertEquals("2", plugin.getIsbalance(map, null));
        checking.set("billstatus", "C");
        Assertions.assertEquals("1", plugin.getIsbalance(map, null));
        // Back to status A with an equal amount, but producttype 2 with servicefeepaytype 2 still
        // gives 2.
        checking.set("billstatus", "A");
        checking.set("totalamount", new BigDecimal("56.50"));
        checking.set("producttype", "2");
        checking.set("servicefeepaytype", "2");
        Assertions.assertEquals("2", plugin.getIsbalance(map, null));
    }

    /** The statement list comes back once per trip type (not car or meal); nothing is saved. */
    @Test
    public void statementListIsExpandedPerTripType() {
        // Without operationtype the answer lists one record per trip type; with 6, only the train
        // record remains.
        JSONArray all = firstAnswer(invoke("D_check")).getJSONObject("data").getJSONArray("records");
        JSONArray train = firstAnswer(invoke("D_check", "operationtype", "6")).getJSONObject("data").getJSONArray("records");

        // The five types must come in this order.
        Assertions.assertEquals("[2, 4, 1, 5, 6]", all.stream().map(r -> ((JSONObject) r).getString("operationtype"))
                .collect(Collectors.toList()).toString());
        Assertions.assertEquals("er_traincheckingbill", train.getJSONObject(0).getString("formid"));
        Assertions.assertEquals(1, train.size());
        // Listing saves no checking header.
        Assertions.assertEquals(0, StubStore.rows("er_checkingbill").size());
    }

    /** One token is issued and then served from the cache. */
    @Test
    public void tokenIsFetchedOnceAndCached() {
        // The second call has to reuse the cached token: the same value, and only one token
        // issued.
        String first = firstAnswer(invoke("D_token")).getString("access_token");
        String second = firstAnswer(invoke("D_token")).getString("access_token");

        Assertions.assertEquals(32, first.length());
        Assertions.assertEquals(first, second);
        Assertions.assertEquals(1, standIns.state("didi").getIntValue("tokensIssued"));
    }

    /**
     * A mapping without request method and an error answer are not cached, so the next call asks
     * again; a mapping without server is logged "B".
     */
    @Test
    public void tokenErrorIsNotCachedAndMissingServerIsLogged() {
        // An empty request method is logged, yet the run still reports success.
        StandIns.update("er_trip_fieldmapping", "D_token", "method", "");
        Assertions.assertEquals(Boolean.TRUE, invoke("D_token").get(0).get("success"));
        Assertions.assertTrue(StandIns.lastLog("D_token").getString("message").contains("未设置请求方式"));
        StandIns.update("er_trip_fieldmapping", "D_token", "method", "POST");
        // A wrong secret gives no data. Restoring it fetches a fresh 32-character token, so the
        // failure was not cached.
        StandIns.update("er_biz_info", "DIDI", "appsecurity", "wrong-secret");
        Assertions.assertNull(invoke("D_token").get(0).get("data"));
        StandIns.update("er_biz_info", "DIDI", "appsecurity", "didi-secret");
        Assertions.assertEquals(32, firstAnswer(invoke("D_token")).getString("access_token").length());

        // Without a server the dispatcher still succeeds and logs the missing server.
        StandIns.update("er_trip_fieldmapping", "D_token", "server", null);
        Assertions.assertEquals(Boolean.TRUE, TripCommonUtil.invoke(null, null, null, "D_token", new HashMap<>()).get(0).get("success"));
        Assertions.assertTrue(StandIns.lastLog("D_token").getString("message").contains("未设置服务商"));
    }

    /** A signed generic pull saves the statements, with the period split by the plug-in. */
    @Test
    public void signedPullSavesStatements() {
        // The plug-in splits the statement period into start and end dates.
        invoke("D_statement");

        DynamicObject bill = StandIns.rows("er_checkingbill", "billnum").get("B202403");
        // %tF prints each date as yyyy-MM-dd.
        Assertions.assertEquals("2024-03-01/2024-03-31", String.format("%tF/%tF", bill.getDate("periodstartdate"), bill.getDate("periodenddate")));
        Assertions.assertEquals(0, new BigDecimal("86.5").compareTo(bill.getBigDecimal("settlementamount")));
    }

    /** Changed users become DiDi members and the stamp moves; a wrong sign key is refused. */
    @Test
    public void usersArePushedSignedAndStampsMove() {
        invoke("D_member", "isScheduledTask", Boolean.TRUE, "access_token", "tok-before-run");

        // Only U001 and U002 become members, with one log row each.
        Assertions.assertEquals("[U001, U002]", members());
        Assertions.assertEquals("[A, A]", StandIns.logStatuses("D_member").toString());
        Assertions.assertNotEquals("2024-03-01 00:00:00", StubStore.rows("er_biz_info").get(0).getString("lastsyncpeopletamp"));

        // A wrong sign key, together with the reset stamp, makes the next push resend the same
        // users under a bad signature.
        StandIns.update("er_biz_info", "DIDI", "reservedfield1", "wrong-key");
        StandIns.update("er_biz_info", "DIDI", "lastsyncpeopletamp", "2024-03-01 00:00:00");
        // A new trace, so state cached by the first run does not carry over.
        RequestContext.reset(1001L);
        // The DiDi state answers the refused signature with errno 50002.
        Assertions.assertEquals(50002, firstAnswer(invoke("D_member", "access_token", "tok-before-run")).getIntValue("errno"));
    }

    /**
     * Sets the value of the first seeded app parameter row and saves it.
     */
    private static void setTripMsgType(String value) {
        DynamicObject parameter = StubStore.rows("bos_appparam").get(0);
        parameter.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{parameter});
    }

    /**
     * Builds an unsaved row of the given entity for order 1130000001, server DIDI, type 3.
     */
    private static DynamicObject newRow(String entity, String amount) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        row.set("ordernum", "1130000001");
        row.set("totalamount", new BigDecimal(amount));
        row.set("server", "DIDI");
        row.set("operationtype", "3");
        return row;
    }

    /**
     * Keys the row by its ordernum, matching the pkvalue the plugin looks up.
     */
    private static Map<String, DynamicObject> singleton(DynamicObject row) {
        Map<String, DynamicObject> map = new HashMap<>();
        map.put(row.getString("ordernum"), row);
        return map;
    }

    private static List<Map<String, Object>> invoke(String number, Object... keyValues) {
        return StandIns.invoke("DIDI", number, keyValues);
    }

    /** The first supplier answer of the (single) mapping run. */
    private static JSONObject firstAnswer(List<Map<String, Object>> result) {
        // Serialises data and re-parses it as a JSON array, so the first answer can be read as a
        // JSONObject whatever type the data had.
        return JSON.parseArray(JSON.toJSONString(result.get(0).get("data"))).getJSONObject(0);
    }

    /**
     * Sorted, so the string does not depend on the order messages were saved in.
     */
    private static String messages() {
        return StubStore.rows("bos_message").stream()
                .map(m -> m.getString("messagetype") + "@" + m.getDynamicObject("receiver").getLong("id")).sorted()
                .collect(Collectors.toList()).toString();
    }

    /**
     * The employee_number of each member in the DiDi state, in stored order.
     */
    private String members() {
        return standIns.state("didi").getJSONArray("members").stream()
                .map(m -> ((JSONObject) m).getString("employee_number")).collect(Collectors.toList()).toString();
    }
}
