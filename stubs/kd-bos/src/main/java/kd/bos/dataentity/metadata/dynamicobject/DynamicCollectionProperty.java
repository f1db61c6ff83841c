// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property whose value is a collection of rows (entries, multi-select base data). */
public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
