// Stand-in for the outside server Ctrip (corporate travel open API), the part CtripStub hands on:
// the flight city list and the hotel cities of one country, both behind the ticket in "Auth".
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiPredicate;

class CtripCityPart {

    /** cityID, name, name_En, namePinyin, countryID, countryName, code, poiType */
    private final List<JSONObject> flightCities = new ArrayList<>();
    /** City, CityName, CityEName, CountryId, CountryName */
    private final List<JSONObject> hotelCities = new ArrayList<>();

    void seed(JSONObject data) {
        add(flightCities, data.getJSONArray("flightCities"));
        add(hotelCities, data.getJSONArray("hotelCities"));
    }

    private static void add(List<JSONObject> into, JSONArray list) {
        for (int i = 0; list != null && i < list.size(); i++) {
            into.add(list.getJSONObject(i));
        }
    }

    /** The answer, or null when the path is not one of this part's. */
    Reply handle(String path, JSONObject in, BiPredicate<String, String> validTicket) {
        boolean flight = "/flightBaseData/queryCity".equals(path);
        if (!flight && !"/corpopenapi/HotelCity/GetCountryCityExtend".equals(path)) {
            return null;
        }
        JSONObject auth = in.getJSONObject("Auth");
        boolean valid = auth != null && validTicket.test(auth.getString("AppKey"), auth.getString("Ticket"));
        String code = valid ? "0" : String.valueOf(CtripStub.ERR_TICKET);
        String message = valid ? "Success" : "Ticket无效或已过期";
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        if (flight) {
            JSONObject status = new JSONObject(new LinkedHashMap<String, Object>());
            status.put("errorCode", code);
            status.put("errorMessage", message);
            o.put("status", status);
            if (valid) {
                o.put("datas", new JSONArray(new ArrayList<Object>(flightCities)));
            }
            return Reply.json(o);
        }
        JSONObject status = new JSONObject(new LinkedHashMap<String, Object>());
        status.put("Success", valid);
        status.put("ErrorCode", code);
        status.put("Message", message);
        o.put("Status", status);
        if (valid) {
            JSONArray data = new JSONArray();
            for (JSONObject city : hotelCities) {
                if (city.getIntValue("CountryId") == in.getIntValue("CountryId")) {
                    data.add(city);
                }
            }
            o.put("Data", data);
        }
        return Reply.json(o);
    }
}
