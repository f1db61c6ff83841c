// Stand-in for the outside server Ctrip (corporate travel open API), the part CtripStub hands on:
// the flight city list and the hotel cities of one country, both behind the ticket in "Auth".
package stub.suppliers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CtripCityPart {

    /** cityID, name, name_En, namePinyin, countryID, countryName, code, poiType */
    private List<JSONObject> flightCities;
    /** City, CityName, CityEName, CountryId, CountryName */
    private List<JSONObject> hotelCities;

    void seed(JSONObject data) {
        flightCities = SupplierStub.rows(data, "flightCities");
        hotelCities = SupplierStub.rows(data, "hotelCities");
    }

    /** The answer (valid: the ticket in "Auth" is), or null when the path is not one of this part's. */
    Reply handle(String path, JSONObject in, boolean valid) {
        boolean flight = "/flightBaseData/queryCity".equals(path);
        if (!flight && !"/corpopenapi/HotelCity/GetCountryCityExtend".equals(path)) {
            return null;
        }
        String code = valid ? "0" : String.valueOf(CtripStub.ERR_TICKET);
        String message = valid ? "Success" : "Ticket无效或已过期";
        if (flight) {
            JSONObject o = Reply.object("status", Reply.object("errorCode", code, "errorMessage", message));
            if (valid) {
                o.put("datas", new JSONArray(new ArrayList<Object>(flightCities)));
            }
            return Reply.json(o);
        }
        JSONObject o = Reply.object("Status", Reply.object("Success", valid, "ErrorCode", code, "Message", message));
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
