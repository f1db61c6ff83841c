// Stand-in for the outside servers (DiDi, Gaode, Ctrip, YZJ, invoice cloud): one HTTP server on
// 127.0.0.1, a path prefix per supplier, each served by the SupplierStub named in PARTS.
package stub.suppliers;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SupplierServer {

    /** prefix -> class of its part; a part whose class is not there is left out. */
    private static final String[][] PARTS = {
            {"ctrip", "stub.suppliers.CtripStub"},
            {"didi", "stub.suppliers.DidiStub"},
            {"gaode", "stub.suppliers.GaodeStub"},
            {"yzj", "stub.suppliers.YzjStub"},
            {"invoicecloud", "stub.suppliers.InvoiceCloudStub"}};

    private final HttpServer server;
    private final Map<String, SupplierStub> stubs = new LinkedHashMap<>();

    private SupplierServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the port (0: a free one) with each supplier's seed from {@code seed}. */
    public static SupplierServer start(int port, JSONObject seed) throws IOException {
        // Answers go out at once, not after the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        SupplierServer s = new SupplierServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        for (String[] part : PARTS) {
            SupplierStub stub;
            try {
                stub = (SupplierStub) Class.forName(part[1]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                continue;
            }
            JSONObject data = seed == null ? null : seed.getJSONObject(part[0]);
            stub.seed(data == null ? new JSONObject() : data);
            s.stubs.put(part[0], stub);
            s.server.createContext("/" + part[0] + "/", ex -> s.serve(part[0], stub, ex));
        }
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL of a supplier, e.g. http://127.0.0.1:18080/didi */
    public String url(String supplier) {
        return "http://127.0.0.1:" + getPort() + "/" + supplier;
    }

    public JSONObject state() {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        synchronized (this) {
            for (Map.Entry<String, SupplierStub> e : stubs.entrySet()) {
                o.put(e.getKey(), e.getValue().state());
            }
        }
        return o;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String prefix, SupplierStub stub, HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().contains("application/x-www-form-urlencoded")) {
                parse(body, params);
            }
            String path = ex.getRequestURI().getPath().substring(prefix.length() + 1);
            synchronized (this) {
                reply = stub.handle(new Request(path, params, body));
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "{\"error\":\"" + e + "\"}");
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
