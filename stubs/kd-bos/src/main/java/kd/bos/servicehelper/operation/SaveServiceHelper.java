// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.StubStore;

public class SaveServiceHelper {

    /** Inserts (pk 0 gets a new id, set on the object) or replaces by pk. */
    public static Object[] save(DynamicObject[] dataEntities) {
        StubStore.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        return save(objects);
    }

    /** Writes the values set on each object onto the stored row with the same pk. */
    public static void update(DynamicObject[] dataEntities) {
        StubStore.update(dataEntities);
    }
}
