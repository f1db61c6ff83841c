// Stand-in for the platform API, written from the project's calls.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StubStore;

/** Log rows are kept in the same store as all other rows. */
public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        StubStore.save(rows.toArray(new DynamicObject[0]));
    }
}
