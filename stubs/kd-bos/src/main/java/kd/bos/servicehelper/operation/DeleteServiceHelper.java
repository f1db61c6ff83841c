// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return StubStore.delete(entityName, filters);
    }
}
