// Stand-in for the platform API, written from the project's calls.
package kd.bos.orm;

import kd.bos.stub.StubStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return StubStore.genIds(1)[0];
    }
}
