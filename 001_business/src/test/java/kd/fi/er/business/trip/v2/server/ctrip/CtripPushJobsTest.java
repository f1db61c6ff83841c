/*
 * Exercises the Ctrip push jobs end to end. Each test calls TripCommonUtil.invoke with the
 * XIECHENG server number, the er_tripreqbill entity and a TripMappingNumber. It then reads what
 * was pushed from the state the StandIns extension keeps under "ctrip", and the newest sync log of
 * that mapping. The extension loads /trip/ctrip-seed.json and a control-setting row is seeded
 * before each test, so every test starts from the same data.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.number.TripMappingNumber;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class CtripPushJobsTest {

    @RegisterExtension
    final StandIns standIns = new StandIns("/trip/ctrip-seed.json");

    @BeforeEach
    public void seedControlSetting() {
        // The approval test traces these values: maxstarclass 4 comes out as MaxStarRating 4 and
        // dayroomcount 2 as RoomCount 2 in the hotel details.
        StubStore.seed(JSON.parseObject("{\"er_trip_controlsetting\": [{\"company\": 100, \"server\": 1,"
                + " \"domairtrippeoplectrl\": \"0\", \"hoteltrippeoplectrl\": \"1\", \"maxstarclass\": 4, \"dayroomcount\": 2}]}"));
    }

    @Test
    public void budgetPushKeepsSignedBudgets() {
        // The first result map carries the success flag checked below.
        List<Map<String, Object>> results = TripCommonUtil.invoke("XIECHENG", "er_tripreqbill", null,
                TripMappingNumber.C_BUDGET.getNumber(), new HashMap<>());

        Assertions.assertEquals(Boolean.TRUE, results.get(0).get("success"));
        JSONObject budgets = ctrip().getJSONObject("budgets");
        // Compared as serialized text, so the key order and the two decimals of 3000.00 both have
        // to match.
        Assertions.assertEquals("{\"BudgetNo\":\"SQ-1\",\"Amount\":3000.00}", budgets.getJSONObject("SQ-1").toJSONString());
        Assertions.assertEquals("800.50", budgets.getJSONObject("SQ-2").getString("Amount"));
        // A successful run leaves status A on its latest log, while the failing test below expects
        // B.
        Assertions.assertEquals("A", StandIns.lastLog("C_Budget").getString("status"));
    }

    @Test
    public void approvalPushCarriesTheRequestBill() {
        TripCommonUtil.invoke("XIECHENG", "er_tripreqbill", null, TripMappingNumber.C_REQ.getNumber(), new HashMap<>());

        JSONObject approvals = ctrip().getJSONObject("approvals");
        Assertions.assertEquals(1, approvals.size());
        JSONObject approval = approvals.getJSONObject("SQ-1");
        Assertions.assertEquals("1", approval.getString("Status"));
        // Ids are joined with commas in their order and repeats are kept, so U001 appears three
        // times.
        Assertions.assertEquals("U001,U002,U001,U003,U001,U003", approval.getString("EmployeeID"));
        JSONObject flight = approval.getJSONArray("FlightEndorsementDetails").getJSONObject(0);
        Assertions.assertEquals("[{\"Name\":\"张三\"},{\"Name\":\"王五\"}]", flight.getString("PassengerList"));
        // The city codes must come out in exactly this order.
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
        // Gives the XIECHENG row of er_biz_info a wrong app secret, so no ticket can be obtained.
        StubStore.seed(JSON.parseObject("{\"er_biz_info\": [{\"id\": 1, \"number\": \"XIECHENG\", \"appkey\": \"ak-ct\", \"appsecurity\": \"wrong\"}]}"));

        TripCommonUtil.invoke("XIECHENG", "er_tripreqbill", null, TripMappingNumber.C_REQ.getNumber(), new HashMap<>());

        Assertions.assertTrue(ctrip().getJSONObject("approvals").isEmpty());
        Assertions.assertEquals("B", StandIns.lastLog("C_req").getString("status"));
    }

    private JSONObject ctrip() {
        return standIns.state("ctrip");
    }
}
