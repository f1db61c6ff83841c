package kd.fi.er.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubStore;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import stub.suppliers.SupplierServer;

/**
 * The set-up of the business tests: before each test a clean store, caches and context (user 1001)
 * and, if a seed resource is given, the supplier stand-in started and seeded from it; the supplier
 * stand-in is stopped after each test.
 */
public class StandIns implements BeforeEachCallback, AfterEachCallback {

    private final String resource;

    private final String[] replacements;

    private SupplierServer server;

    public StandIns() {
        this(null);
    }

    /**
     * The seed resource holds the suppliers' parts and the store's "data", where PORT stands for the
     * port; the pairs (text, replacement) are replaced in it first.
     */
    public StandIns(String resource, String... replacements) {
        this.resource = resource;
        this.replacements = replacements;
    }

    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        StubStore.reset();
        CacheFactory.clearAll();
        RequestContext.reset(1001L);
        if (resource == null) {
            return;
        }
        String seed;
        try (InputStream in = StandIns.class.getResourceAsStream(resource)) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            seed = seed.replace(replacements[i], replacements[i + 1]);
        }
        start(JSON.parseObject(seed));
        StubStore.seed(JSON.parseObject(seed.replace("PORT", String.valueOf(server.getPort()))).getJSONObject("data"));
    }

    @Override
    public void afterEach(ExtensionContext context) {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the supplier stand-in on a free port with the suppliers' parts of the seed. */
    public SupplierServer start(JSONObject suppliers) throws IOException {
        server = SupplierServer.start(0, suppliers);
        return server;
    }

    public SupplierServer server() {
        return server;
    }

    /** The state the supplier's stand-in holds. */
    public JSONObject state(String supplier) {
        return server.state().getJSONObject(supplier);
    }

    /** Runs the supplier's mapping of that number through the dispatcher, with the params given as key, value, ... */
    public static List<Map<String, Object>> invoke(String supplier, String number, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return TripCommonUtil.invoke(supplier, null, null, number, params);
    }

    /** The stored rows of the entity by the text of a field, sorted. */
    public static Map<String, DynamicObject> rows(String entity, String key) {
        Map<String, DynamicObject> rows = new TreeMap<>();
        for (DynamicObject row : StubStore.rows(entity)) {
            rows.put(row.getString(key), row);
        }
        return rows;
    }

    /** Sets one field of the stored row whose number is given. */
    public static void update(String entity, String number, String field, Object value) {
        DynamicObject row = rows(entity, "number").get(number);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The statuses of the trip log rows of the mapping number (null: rows without one), in order. */
    public static List<String> logStatuses(String number) {
        return logs(number).stream().map(log -> log.getString("status")).collect(Collectors.toList());
    }

    /** The last trip log row of the mapping number. */
    public static DynamicObject lastLog(String number) {
        List<DynamicObject> logs = logs(number);
        return logs.get(logs.size() - 1);
    }

    private static List<DynamicObject> logs(String number) {
        return StubStore.rows("er_trip_log").stream()
                .filter(log -> Objects.equals(number, log.getString("fieldmappingnumber"))).collect(Collectors.toList());
    }
}
