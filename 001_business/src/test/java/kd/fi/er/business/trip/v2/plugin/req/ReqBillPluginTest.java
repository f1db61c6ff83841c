/*
 * Calls the request-bill value plugin's getters directly with a hand-built parameter map. They run
 * first with no control setting and then after settings seeds one, checking the skip masks, star
 * limits, room count, flight way and passenger list the plugin reads.
 */
package kd.fi.er.business.trip.v2.plugin.req;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.stub.StubStore;
import kd.fi.er.business.StandIns;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class ReqBillPluginTest {

    /**
     * The shared instance; its per-action cache is why settings begins a new trace before seeding.
     */
    private final ReqBillPlugin plugin = ReqBillPlugin.getInstance();

    @RegisterExtension
    final StandIns standIns = new StandIns("/trip/ctrip-seed.json");

    /** Each control clears its bits of the start masks; people control "2" sets one extra bit. */
    @Test
    public void skipMasksFollowTheControls() {
        // Without settings the masks come back as strings; after seeding, as numbers. assertEquals
        // with an int and an object compares boxed Integers, so the return type is pinned as well.
        Assertions.assertEquals("64991", plugin.getFSkipFields(params(null), log()));
        Assertions.assertEquals("16367", plugin.getHSkipFields(params(null), log()));
        Assertions.assertEquals("2046", plugin.getCSkipFields(params(null), log()));

        // With every control set to "0", F drops by 8 and C keeps 2046.
        settings("0", "0", 5, 3, 2);
        Assertions.assertEquals(64983, plugin.getFSkipFields(params(null), log()));
        Assertions.assertEquals(10735, plugin.getHSkipFields(params(null), log()));
        Assertions.assertEquals(2046, plugin.getCSkipFields(params(null), log()));

        // People "2" with controls "1" changes all three masks, C included.
        settings("2", "1", 5, 3, 2);
        Assertions.assertEquals(63585, plugin.getFSkipFields(params(null), log()));
        Assertions.assertEquals(10704, plugin.getHSkipFields(params(null), log()));
        Assertions.assertEquals(2021, plugin.getCSkipFields(params(null), log()));
        // The travelers come back as objects that carry only Name.
        Assertions.assertEquals("[{\"Name\":\"张三\"},{\"Name\":\"王五\"}]",
                JSON.toJSONString(plugin.getFPassengerList(params("tripentry.travelers"), log())));
    }

    /** Star limits come from the settings; the room count is capped at 8. */
    @Test
    public void starLimitsAndRoomCount() {
        // With no setting, both a star limit and the room count are null.
        Assertions.assertNull(plugin.getMaxStart(params(null), log()));
        Assertions.assertNull(plugin.getRoomCount(params(null), log()));

        // A requested 10 rooms is capped at 8, while 3 passes through unchanged.
        settings("1", "1", 5, 3, 10);
        Assertions.assertEquals(5, plugin.getMaxStart(params(null), log()));
        Assertions.assertEquals(3, plugin.getMinStart(params(null), log()));
        Assertions.assertEquals(8, plugin.getRoomCount(params(null), log()));

        settings("1", "1", 5, 3, 3);
        Assertions.assertEquals(3, plugin.getRoomCount(params(null), log()));
    }

    /** The round-trip flag is the setting's value, "2" without settings. */
    @Test
    public void roundTripFlag() {
        // Without settings the flight way defaults to "2"; with domairroundtripctrl "1" it is "1".
        Assertions.assertEquals("2", plugin.getFlightWay(params(null), log()));
        settings("1", "1", 5, 3, 2);
        Assertions.assertEquals("1", plugin.getFlightWay(params(null), log()));
    }

    private static void settings(String people, String control, int maxStar, int minStar, int rooms) {
        // a new trace: the plug-in's per-action cache starts empty
        RequestContext.reset(1001L);
        // %1$s fills all three people controls and %2$s the round-trip and every date and city
        // control. The star limits and room count take the three ints.
        StubStore.seed(JSON.parseObject(String.format("{\"er_trip_controlsetting\": [{\"id\": 1, \"company\": 100, \"server\": 1,"
                + " \"domairroundtripctrl\": \"%2$s\", \"domairdiscountctrl\": 0.9, \"domairtrippeoplectrl\": \"%1$s\","
                + " \"hoteltrippeoplectrl\": \"%1$s\", \"cartrippeoplectrl\": \"%1$s\", \"domairdatectrl\": \"%2$s\","
                + " \"domaircityctrl\": \"%2$s\", \"hoteldatectrl\": \"%2$s\", \"hotelcityctrl\": \"%2$s\", \"carcityctrl\": \"%2$s\","
                + " \"cardatectrl\": \"%2$s\", \"maxstarclass\": %3$d, \"mixstarclass\": %4$d, \"dayroomcount\": %5$d}]}",
                people, control, maxStar, minStar, rooms)));
    }

    /**
     * Each call reads the first seeded request bill and the C_req mapping; billfield names the
     * field the getter reads.
     */
    private static Map<String, Object> params(String billfield) {
        Map<String, Object> runParams = new HashMap<>();
        runParams.put("fieldmap", StandIns.rows("er_trip_fieldmapping", "number").get("C_req"));
        Map<String, Object> params = new HashMap<>();
        params.put("bill", StubStore.rows("er_tripreqbill").get(0));
        params.put("billfield", billfield);
        params.put("params", runParams);
        return params;
    }

    /**
     * The log takes the current trace id, so after settings it follows the new trace.
     */
    private static TripSyncLogParam log() {
        return new TripSyncLogParam(RequestContext.get().getTraceId(), "XIECHENG", "er_tripreqbill");
    }
}
