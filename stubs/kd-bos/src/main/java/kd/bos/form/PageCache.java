// Stand-in for the platform API, written from the project's calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** The String cache of one open form. */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
