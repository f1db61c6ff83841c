/*
 * Sends GET and POST requests through HttpURLConnection and returns the answer as text or as
 * fastjson objects. Every public method ends in request. request sets the method and timeouts and
 * writes a UTF-8 body when one is given. It reads the success or error stream and turns an HTTP
 * status of 400 or more, or any IOException, into IllegalStateException. encode builds form and
 * query strings from maps.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP calls with the JDK. Failures (I/O, HTTP status >= 400) throw, except PostData, which gives
 * null.
 */
public class HttpServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * Used for both the connect and the read timeout, in milliseconds, so 30 seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    private static final String FORM_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";

    public static String httpPost(String url, JSONObject body) {
        // body must not be null; its JSON text is sent and the raw answer is returned unparsed.
        return request("POST", url, JSON_TYPE, body.toJSONString(), DEFAULT_TIMEOUT);
    }

    /**
     * A JSONObject is sent as a JSON body, any other map as form fields. Returns the parsed answer.
     */
    public static JSONObject httpPost(String url, Map<String, Object> params, int timeout) {
        String result;
        // A fastjson JSONObject is itself a Map, so this test is what tells a JSON body from form
        // fields.
        if (params instanceof JSONObject) {
            result = request("POST", url, JSON_TYPE, ((JSONObject) params).toJSONString(), timeout);
        } else {
            result = request("POST", url, FORM_TYPE, encode(params), timeout);
        }
        return JSON.parseObject(result);
    }

    public static String httpGet(String url, Map<String, Object> params) {
        String query = encode(params);
        if (!query.isEmpty()) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        return request("GET", url, null, null, DEFAULT_TIMEOUT);
    }

    public static String PostData(String url, String json) {
        try {
            return request("POST", url, JSON_TYPE, json, DEFAULT_TIMEOUT);
        } catch (RuntimeException e) {
            logger.error("PostData " + url, e);
            return null;
        }
    }

    public static Map<String, Object> doPost(String url, String json) {
        return JSON.parseObject(request("POST", url, JSON_TYPE, json, DEFAULT_TIMEOUT));
    }

    private static String encode(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        if (null == params) {
            return "";
        }
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // A null value drops the whole pair, so its key is not sent at all.
                if (null == entry.getValue()) {
                    continue;
                }
                Object value = entry.getValue();
                // Non-strings are sent as JSON text: {n: 5} gives n=5, and a list [1,2] gives
                // l=%5B1%2C2%5D.
                String text = value instanceof String ? (String) value : JSON.toJSONString(value);
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(text, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The JDK always supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    private static String request(String method, String url, String contentType, String body, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // GET passes a null body, so no output stream is opened and no Content-Type is set.
            if (null != body) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // On an error status the error stream is used, which may be null; read then gives an
            // empty string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String result = read(in);
            // The error body is read before the throw so that it appears in the exception message.
            if (status >= 400) {
                throw new IllegalStateException("HTTP " + status + " " + url + ": " + result);
            }
            return result;
        } catch (IOException e) {
            // Covers connect and read timeouts too, with the URL appended to the message.
            throw new IllegalStateException(e.getMessage() + " " + url, e);
        } finally {
            // Runs on success and on every failure, after the body has been fully read.
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (null == in) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Loops until end of stream, where read returns -1.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded in one go, so a multi-byte character split across two
            // 4096-byte chunks stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
