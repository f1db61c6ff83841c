package kd.fi.er.business.log.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import stub.suppliers.SupplierServer;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class TripReqBillToYZJTaskTest {

    @RegisterExtension
    final StandIns standIns = new StandIns();

    private SupplierServer server;

    @BeforeEach
    public void start() throws Exception {
        server = standIns.start(JSON.parseObject(
                "{\"yzj\": {\"eid\": \"10109\", \"secret\": \"s1\", \"users\": [\"oid-zhang\", \"oid-li\"]}}"));
        // Entries 11 (6–8 May) and 12 (7–10 May) overlap, while 13 (15–16 May) stands apart; the
        // entryid lists passed to row refer to these ids.
        seed("{\"bos_appparam\": [{\"key\": \"yzjurl\", \"value\": \"" + server.url("yzj") + "\"}, {\"key\": \"eid\", \"value\": \"10109\"}],"
                + "\"er_stdconfig\": [{\"id\": 1, \"key\": \"yzj_attendance_secret\", \"value\": \"s1\"}],"
                + "\"er_syntripentry\": ["
                + "{\"id\": 11, \"startdate\": \"2024-05-06\", \"enddate\": \"2024-05-08\", \"cityname\": \"上海\"},"
                + "{\"id\": 12, \"startdate\": \"2024-05-07\", \"enddate\": \"2024-05-10\", \"cityname\": \"苏州\"},"
                + "{\"id\": 13, \"startdate\": \"2024-05-15\", \"enddate\": \"2024-05-16\", \"cityname\": \"杭州\"}]}");
    }

    @Test
    public void pushesPendingRecordsAndMarksThem() {
        // Record 2 starts as "fail" but is still picked up, and it gets its failmessage from this
        // run.
        seed("{\"er_syntripreq\": ["
                + row(1, "SQ-1", "oid-zhang", "PASS", "no", "2024-05-01 10:00:00", "11,12,13") + ","
                + row(2, "SQ-2", "oid-wang", "PASS", "fail", "2024-05-01 11:00:00", "13") + "]}");

        new TripReqBillToYZJTask().execute(RequestContext.get(), new HashMap<>());

        Assertions.assertEquals("yes", record(1).getString("synstate"));
        Assertions.assertEquals("fail", record(2).getString("synstate"));
        Assertions.assertEquals("人员不存在：oid-wang", record(2).getString("failmessage"));
        JSONObject form = forms().getJSONObject("SQ-1");
        Assertions.assertEquals("oid-zhang", form.getString("effectOid"));
        // Entries 11 and 12 merge into 6–10 May, and 13 stays separate. Both ranges carry the
        // address 上海, the city of entry 11, not each entry's own city, and times are written at
        // midnight.
        Assertions.assertEquals("[{\"address\":\"上海\",\"startTime\":\"2024-05-06 00:00:00\",\"endTime\":\"2024-05-10 00:00:00\"},"
                + "{\"address\":\"上海\",\"startTime\":\"2024-05-15 00:00:00\",\"endTime\":\"2024-05-16 00:00:00\"}]",
                form.getJSONArray("list").toJSONString());
    }

    /** Overlapping and touching ranges merge, whatever their order; separate ones stay apart. */
    @Test
    public void mergesOverlappingAndTouchingRanges() throws Exception {
        // The input is unsorted. Ordered by start, 1–3, 2–5, 3–4 and 5–6 chain into 1–6, with 5–6
        // only touching 2–5 at day 5. The range 8–9 stays on its own.
        Date[][] merged = new TripReqBillToYZJTask().mergeTripentry(new Date[][]{
                {day(8), day(9)}, {day(2), day(5)}, {day(1), day(3)}, {day(5), day(6)}, {day(3), day(4)}});
        Assertions.assertEquals(2, merged.length);
        Assertions.assertArrayEquals(new Date[]{day(1), day(6)}, merged[0]);
        Assertions.assertArrayEquals(new Date[]{day(8), day(9)}, merged[1]);
    }

    /** After a refused record, the later records of that bill wait; other bills go on in order. */
    @Test
    public void laterRecordsOfARefusedBillWait() {
        // Rows are seeded out of creation order. SQ-1's earlier record 1 (unknown oid-wang) fails,
        // so record 2 stays "no". SQ-3's record 4 (1 May, state "fail") runs before its DELETE,
        // record 3, and both end "yes". The later DELETE leaves no form for SQ-3.
        seed("{\"er_syntripreq\": ["
                + row(3, "SQ-3", "oid-li", "DELETE", "no", "2024-05-03 10:00:00", "13") + ","
                + row(1, "SQ-1", "oid-wang", "PASS", "no", "2024-05-01 10:00:00", "11") + ","
                + row(2, "SQ-1", "oid-zhang", "PASS", "no", "2024-05-02 10:00:00", "12") + ","
                + row(4, "SQ-3", "oid-li", "PASS", "fail", "2024-05-01 09:00:00", "13") + "]}");

        new TripReqBillToYZJTask().execute(RequestContext.get(), new HashMap<>());

        Assertions.assertEquals("fail", record(1).getString("synstate"));
        Assertions.assertEquals("no", record(2).getString("synstate"));
        Assertions.assertEquals("yes", record(4).getString("synstate"));
        Assertions.assertEquals("yes", record(3).getString("synstate"));
        Assertions.assertTrue(forms().isEmpty());
    }

    /** A request that fails (HTTP 500) keeps its record for the next run and holds back the bill's later ones. */
    @Test
    public void aFailedRequestHoldsBackTheBill() throws Exception {
        List<String> sent = new ArrayList<>();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            if (ex.getRequestURI().getPath().endsWith("syncUpdate")) {
                sent.add(JSON.parseObject(body).getJSONObject("formInfo").getString("formInstId"));
                // Only the first syncUpdate gets status 500, and its formInstId is still recorded;
                // later calls get 200.
                status = sent.size() == 1 ? 500 : 200;
            }
            byte[] out = "{\"success\": true, \"data\": {\"accessToken\": \"t1\", \"expireIn\": 7200}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        front.start();
        // yzjurl is repointed at the front server and saved, so the task sends its requests there.
        for (DynamicObject param : StubStore.rows("bos_appparam")) {
            if ("yzjurl".equals(param.getString("key"))) {
                param.set("value", "http://127.0.0.1:" + front.getAddress().getPort());
                SaveServiceHelper.save(new DynamicObject[]{param});
            }
        }
        // SQ-1 has a PASS followed by a DELETE, and SQ-3 is an unrelated bill.
        seed("{\"er_syntripreq\": ["
                + row(1, "SQ-1", "oid-zhang", "PASS", "no", "2024-05-01 10:00:00", "11") + ","
                + row(2, "SQ-1", "oid-zhang", "DELETE", "no", "2024-05-02 10:00:00", "11") + ","
                + row(3, "SQ-3", "oid-li", "PASS", "no", "2024-05-03 10:00:00", "13") + "]}");

        new TripReqBillToYZJTask().execute(RequestContext.get(), new HashMap<>());
        front.stop(0);

        // SQ-1 is sent only once: its failed PASS holds back the DELETE, while SQ-3 is still sent
        // afterwards.
        Assertions.assertEquals("[SQ-1, SQ-3]", sent.toString());
        Assertions.assertEquals("no", record(1).getString("synstate"));
        Assertions.assertEquals("接口请求异常", record(1).getString("failmessage"));
        Assertions.assertEquals("no", record(2).getString("synstate"));
        Assertions.assertEquals("yes", record(3).getString("synstate"));
    }

    /** Without a token (wrong secret) nothing is sent and no record changes. */
    @Test
    public void wrongSecretSendsNothing() {
        StubStore.seed(JSON.parseObject("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"yzj_attendance_secret\", \"value\": \"wrong\"}]}"));
        seed("{\"er_syntripreq\": [" + row(1, "SQ-1", "oid-zhang", "PASS", "no", "2024-05-01 10:00:00", "11") + "]}");

        new TripReqBillToYZJTask().execute(RequestContext.get(), new HashMap<>());

        Assertions.assertEquals("no", record(1).getString("synstate"));
        // A tokensIssued value of zero shows that no token request succeeded.
        Assertions.assertEquals(0, server.state().getJSONObject("yzj").getIntValue("tokensIssued"));
    }

    /**
     * Builds one er_syntripreq row as JSON by concatenation. Values are inserted unescaped, so
     * they must not contain double quotes or backslashes.
     */
    private static String row(long id, String datano, String traveler, String optype, String synstate, String createtime, String entryid) {
        return "{\"id\": " + id + ", \"datano\": \"" + datano + "\", \"travelerid\": \"" + traveler + "\", \"optype\": \"" + optype
                + "\", \"synstate\": \"" + synstate + "\", \"createtime\": \"" + createtime + "\", \"entryid\": \"" + entryid + "\"}";
    }

    private static void seed(String json) {
        StubStore.seed(JSON.parseObject(json));
    }

    /**
     * Scans the rows linearly by id and returns null when none matches, so a getString call
     * chained onto the result would throw.
     */
    private static DynamicObject record(long id) {
        for (DynamicObject row : StubStore.rows("er_syntripreq")) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }

    private JSONObject forms() {
        return server.state().getJSONObject("yzj").getJSONObject("forms");
    }

    /**
     * The day is appended after "2024-05-0", so only 1 to 9 give the yyyy-MM-dd shape.
     */
    private static Date day(int day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-0" + day);
    }
}
