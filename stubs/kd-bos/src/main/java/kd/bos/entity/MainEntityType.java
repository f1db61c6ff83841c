// Stand-in for the platform API, written from the project's calls.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType implements Cloneable {

    public MainEntityType(String name) {
        super(name);
    }

    /** Table name. */
    public String getAlias() {
        return "t_" + getName();
    }

    /** A copy sharing the same properties. */
    @Override
    public MainEntityType clone() {
        try {
            return (MainEntityType) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every field of the header and of all entries, by name (case-insensitive). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        addFields(this, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            fields.putIfAbsent(property.getName(), property);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addFields(((EntryProp) property).getDynamicCollectionItemPropertyType(), fields);
            }
        }
    }
}
