package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.number.TripMappingNumber;
import stub.suppliers.SupplierServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CtripPushJobsTest {

    private SupplierServer server;

    @BeforeEach
    public void start() throws Exception {
        StubStore.reset();
        CacheFactory.clearAll();
        RequestContext.reset(1001L);
        server = SupplierServer.start(0, JSON.parseObject("{\"ctrip\": {\"apps\": [{\"appKey\": \"ak-ct\", \"appSecurity\": \"sec-ct\"}]}}"));
        seedCtrip(server.url("ctrip"));
        StubStore.seed(JSON.parseObject("{\"er_trip_controlsetting\": [{\"company\": 100, \"server\": 1,"
                + " \"domairtrippeoplectrl\": \"0\", \"hoteltrippeoplectrl\": \"1\", \"maxstarclass\": 4, \"dayroomcount\": 2}]}"));
    }

    @AfterEach
    public void stop() {
        server.stop();
    }

    /** Seeds the trip request bills and the Ctrip mappings of ctrip-test.json, pointed at the base URL. */
    public static void seedCtrip(String ctripUrl) throws Exception {
        try (InputStream in = CtripPushJobsTest.class.getResourceAsStream("/ctrip-test.json")) {
            StubStore.seed(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${ctrip}", ctripUrl)));
        }
    }

    @Test
    public void budgetPushKeepsSignedBudgets() {
        List<Map<String, Object>> results = TripCommonUtil.invoke("XIECHENG", "er_tripreqbill", null,
                TripMappingNumber.C_BUDGET.getNumber(), new HashMap<>());

        Assertions.assertEquals(Boolean.TRUE, results.get(0).get("success"));
        JSONObject budgets = ctrip().getJSONObject("budgets");
        Assertions.assertEquals("{\"BudgetNo\":\"SQ-1\",\"Amount\":3000.00}", budgets.getJSONObject("SQ-1").toJSONString());
        Assertions.assertEquals("800.50", budgets.getJSONObject("SQ-2").getString("Amount"));
        Assertions.assertEquals("A", log("C_Budget").getString("status"));
    }

    @Test
    public void approvalPushCarriesTheRequestBill() {
        TripCommonUtil.invoke("XIECHENG", "er_tripreqbill", null, TripMappingNumber.C_REQ.getNumber(), new HashMap<>());

        JSONObject approvals = ctrip().getJSONObject("approvals");
        Assertions.assertEquals(1, approvals.size());
        JSONObject approval = approvals.getJSONObject("SQ-1");
        Assertions.assertEquals("1", approval.getString("Status"));
        Assertions.assertEquals("U001,U002,U001,U003,U001,U003", approval.getString("EmployeeID"));
        JSONObject flight = approval.getJSONArray("FlightEndorsementDetails").getJSONObject(0);
        Assertions.assertEquals("[{\"Name\":\"张三\"},{\"Name\":\"王五\"}]", flight.getString("PassengerList"));
        Assertions.assertEquals("[\"SHA\",\"BJS\",\"TSN\"]", flight.getString("CityCodes"));
        Assertions.assertEquals("2024-05-06", flight.getString("DepartBeginDate"));
        Assertions.assertEquals("2024-05-10", flight.getString("DepartEndDate"));
        JSONObject hotel = approval.getJSONArray("HotelEndorsementDetails").getJSONObject(0);
        Assertions.assertEquals(4, hotel.getIntValue("MaxStarRating"));
        Assertions.assertEquals(2, hotel.getIntValue("RoomCount"));
    }

    /** Without a ticket (wrong app secret) nothing is kept and the run is logged as failed. */
    @Test
    public void approvalPushWithoutTicketFails() {
        StubStore.seed(JSON.parseObject("{\"er_biz_info\": [{\"id\": 1, \"number\": \"XIECHENG\", \"appkey\": \"ak-ct\", \"appsecurity\": \"wrong\"}]}"));

        TripCommonUtil.invoke("XIECHENG", "er_tripreqbill", null, TripMappingNumber.C_REQ.getNumber(), new HashMap<>());

        Assertions.assertTrue(ctrip().getJSONObject("approvals").isEmpty());
        Assertions.assertEquals("B", log("C_req").getString("status"));
    }

    private JSONObject ctrip() {
        return server.state().getJSONObject("ctrip");
    }

    private static DynamicObject log(String mapping) {
        DynamicObject found = null;
        for (DynamicObject row : StubStore.rows("er_trip_log")) {
            if (mapping.equals(row.getString("fieldmappingnumber"))) {
                found = row;
            }
        }
        return found;
    }
}
