// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.stub.StubStore;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return StubStore.genIds(count);
    }
}
