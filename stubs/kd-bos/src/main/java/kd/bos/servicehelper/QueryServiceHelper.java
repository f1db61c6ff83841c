// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubStore;

public class QueryServiceHelper {

    /** Plain rows keyed by the selected field strings; base data comes back as its pk. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StubStore.query(entityName, selectFields, filters, null);
    }
}
