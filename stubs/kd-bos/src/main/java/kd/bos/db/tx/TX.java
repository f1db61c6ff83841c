// Stand-in for the platform API, written from the project's calls.
package kd.bos.db.tx;

import kd.bos.stub.StubStore;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(StubStore.snapshot());
    }
}
