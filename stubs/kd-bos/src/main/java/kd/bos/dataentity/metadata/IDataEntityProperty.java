// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    /** The type that declares this property (the main type or an entry's row type). */
    DynamicObjectType getParent();
}
