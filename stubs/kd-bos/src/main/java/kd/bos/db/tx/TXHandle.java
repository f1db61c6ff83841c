// Stand-in for the platform API, written from the project's calls.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;

/** A transaction over the store: marked for rollback, close restores the rows it started with. */
public class TXHandle implements AutoCloseable {

    private final Map<String, LinkedHashMap<Object, DynamicObject>> snapshot;

    private boolean rollback;

    TXHandle(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            StubStore.restore(snapshot);
        }
    }
}
