package kd.fi.er.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.JSONReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.LocalScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.StubStore;
import stub.suppliers.SupplierServer;

/**
 * Does the platform's part for one scenario file (see README, "Run a scenario"): seeds the store,
 * starts the supplier stand-in, runs the steps (scheduled task, call of a public method, form with
 * its plug-in and events) and prints, as JSON, each step's result and what "show" names.
 */
public class HostRunner {

    private static long user;

    /** The views that call steps name, by form id: later steps get the same view and page cache. */
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        StubStore.reset();
        CacheFactory.clearAll();
        user = scenario.getLongValue("user");
        JSONObject suppliers = scenario.getJSONObject("suppliers");
        SupplierServer server = suppliers == null ? null : SupplierServer.start(suppliers.getIntValue("port"), suppliers);
        try {
            if (scenario.containsKey("data")) {
                StubStore.seed(scenario.getJSONObject("data"));
            }
            JSONArray results = new JSONArray();
            for (Object step : list(scenario, "steps")) {
                results.add(run((JSONObject) step));
            }
            JSONObject show = new JSONObject(new LinkedHashMap<>());
            for (Object name : list(scenario, "show")) {
                show.put((String) name, "suppliers".equals(name) ? (server == null ? null : server.state())
                        : "schedules".equals(name) ? LocalScheduleManager.getDisabledSchedules() : StubStore.dump((String) name));
            }
            JSONObject out = new JSONObject(new LinkedHashMap<>());
            out.put("steps", results);
            out.put("show", show);
            System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.DisableCircularReferenceDetect));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static JSONObject run(JSONObject step) {
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        // each step is a request of its own; the store and the caches that outlive a request stay
        RequestContext.reset(user);
        try {
            if (step.containsKey("task")) {
                result.put("task", step.getString("task"));
                AbstractTask task = (AbstractTask) Class.forName(step.getString("task")).getDeclaredConstructor().newInstance();
                JSONObject params = step.getJSONObject("params");
                task.execute(RequestContext.get(), params == null ? new HashMap<>() : new HashMap<>(params));
                result.put("result", "done");
            } else if (step.containsKey("call")) {
                result.put("call", step.getString("call"));
                // "view": a plain view of that form id (the same one for every step naming it), handed to
                // the call as its view, model and page cache parameters and in its params map under "view"
                FormView view = step.getString("view") == null ? null : VIEWS.computeIfAbsent(step.getString("view"), FormView::open);
                result.put("result", call(step.getString("call"), list(step, "args"), view));
                if (view != null) {
                    result.put("record", view.record());
                }
            } else {
                result.put("form", step.getString("form"));
                runForm(step, result);
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            result.put("exception", String.valueOf(cause));
        }
        return result;
    }

    /**
     * Calls "pkg.Class.method" (static, else on a new instance) with the arguments converted to its
     * parameter types. A void method gives its arguments as they are after the call.
     */
    private static Object call(String spec, JSONArray args, FormView view) throws Exception {
        Class<?> clazz = Class.forName(spec.substring(0, spec.lastIndexOf('.')));
        String name = spec.substring(spec.lastIndexOf('.') + 1);
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    if (view != null && viewPart(type)) {
                        values[i] = type == IFormView.class ? view : type == IDataModel.class ? view.getModel() : view.getPageCache();
                        continue;
                    }
                    values[i] = convert(args.get(i), method.getGenericParameterTypes()[i]);
                    if (type == Map.class) {
                        values[i] = longs(values[i]);
                        if (view != null && values[i] instanceof Map) {
                            ((Map<String, Object>) values[i]).put("view", view);
                        }
                    }
                }
            } catch (RuntimeException e) {
                continue;
            }
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance(clazz), values);
            for (int i = 0; i < values.length; i++) {
                if (view != null && method.getParameterTypes()[i] == Map.class && values[i] instanceof Map) {
                    ((Map<?, ?>) values[i]).remove("view");
                }
            }
            if (method.getReturnType() != void.class) {
                return result;
            }
            List<Object> after = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                after.add(viewPart(method.getParameterTypes()[i]) ? null : values[i]);
            }
            return after;
        }
        throw new NoSuchMethodException(spec + " taking " + args);
    }

    /** A parameter that a call step's view fills: the view, its model or its page cache. */
    private static boolean viewPart(Class<?> type) {
        return type == IFormView.class || type == IDataModel.class || type == IPageCache.class;
    }

    /**
     * JSON to the parameter type by fastjson; a Class is read from its name, a type without a
     * no-arg constructor (a log entry, a mapping model) is filled field by field and an abstract
     * one (a filter column) is made as its "@type" names.
     */
    private static Object convert(Object value, Type type) {
        String text = JSON.toJSONString(value);
        try {
            return JSON.parseObject(text, type);
        } catch (RuntimeException e) {
            return com.alibaba.fastjson2.JSON.parseObject(text, type, JSONReader.Feature.SupportClassForName,
                    JSONReader.Feature.FieldBased, JSONReader.Feature.SupportAutoType);
        }
    }

    /** A new instance, else the one a static no-arg method of the class gives (getInstance, get). */
    private static Object instance(Class<?> clazz) throws Exception {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException e) {
            for (Method method : clazz.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0 && method.getReturnType() == clazz) {
                    return method.invoke(null);
                }
            }
            throw e;
        }
    }

    private static void runForm(JSONObject step, JSONObject result) throws Exception {
        AbstractFormPlugin plugin = step.getString("plugin") == null ? null
                : (AbstractFormPlugin) Class.forName(step.getString("plugin")).getDeclaredConstructor().newInstance();
        FormView parent = step.getString("parent") == null ? null : FormView.open(step.getString("parent"));
        FormView view = FormView.open(step.getString("form"), plugin, parent, longs(step.get("pk")),
                (Map<String, Object>) longs(step.get("customParams")));
        List<String> failures = new ArrayList<>();
        for (Object event : list(step, "events")) {
            String kind = ((JSONObject) event).keySet().iterator().next();
            Object arg = longs(((JSONObject) event).get(kind));
            List<Object> list = arg instanceof List ? (List<Object>) arg : null;
            try {
                if ("click".equals(kind)) {
                    view.click((String) arg);
                } else if ("setValue".equals(kind)) {
                    view.setValue((String) list.get(0), list.get(1), list.size() > 2 ? ((Number) list.get(2)).intValue() : -1);
                } else if ("closeChild".equals(kind)) {
                    view.closeChild(arg);
                } else if ("deleteRow".equals(kind)) {
                    view.deleteRow((String) list.get(0), ((Number) list.get(1)).intValue());
                } else if ("setFilter".equals(kind)) {
                    view.setFilter();
                } else if ("rowClick".equals(kind)) {
                    view.rowClick(arg);
                } else {
                    throw new IllegalArgumentException("unknown event " + kind);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                failures.add(kind + ": " + e);
            }
        }
        result.put("record", view.record());
        if (!failures.isEmpty()) {
            result.put("exceptions", failures);
        }
    }

    private static JSONArray list(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /** JSON integers as Long, as the platform hands ids and numbers to plug-ins. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new JSONObject(new LinkedHashMap<>());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), longs(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new JSONArray();
            for (Object item : (List<?>) value) {
                list.add(longs(item));
            }
            return list;
        }
        return value;
    }
}
