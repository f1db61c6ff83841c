// Stand-in for the outside servers: the access tokens one supplier has issued, each held for an
// owner (app, client, team or user) until it expires.
package stub.suppliers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class Tokens {

    /** token -> {owner, expiry (ms)} */
    private final Map<String, Object[]> held = new LinkedHashMap<>();
    private int issued;

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new token for the owner, valid for lifeSeconds. */
    String issue(String owner, long lifeSeconds) {
        issued++;
        String token = newToken();
        hold(token, owner, lifeSeconds);
        return token;
    }

    /** Holds a token issued before the run. */
    void hold(String token, String owner, long lifeSeconds) {
        held.put(token, new Object[]{owner, System.currentTimeMillis() + lifeSeconds * 1000L});
    }

    /** The owner of a held token that has not expired, else null. */
    String owner(String token) {
        Object[] entry = token == null ? null : held.get(token);
        return entry == null || (Long) entry[1] < System.currentTimeMillis() ? null : (String) entry[0];
    }

    /** True for a held token, not expired, of that owner. */
    boolean valid(String token, String owner) {
        String holder = owner(token);
        return holder != null && holder.equals(owner);
    }

    void remove(String token) {
        held.remove(token);
    }

    int issued() {
        return issued;
    }
}
