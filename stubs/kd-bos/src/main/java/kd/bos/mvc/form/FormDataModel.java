// Stand-in for the platform API, written from the project's calls.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The data of one form: a DynamicObject of the form's entity. A field name is looked up in the
 * header and in every entry (names are unique across them); entry collections are live. Value
 * changes and row deletions are told to the form's plug-in, except between beginInit and endInit.
 */
public class FormDataModel implements IDataModel {

    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    AbstractFormPlugin plugin;
    private boolean initializing;

    public FormDataModel(MainEntityType type, DynamicObject data) {
        this.type = type;
        this.data = data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.getAllFields().get(name);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entryRows(entryKey, -1);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    public Object getValue(String name, int rowIndex) {
        return getValue(name, rowIndex, -1);
    }

    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        DynamicObject target = target(field(name), rowIndex, parentRowIndex);
        return target == null ? null : target.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        IDataEntityProperty property = field(name);
        DynamicObject target = target(property, rowIndex, parentRowIndex);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + rowIndex + " for " + name);
        }
        int row = entryOf(property) == null ? 0 : (rowIndex < 0 ? current(entryOf(property)) : rowIndex);
        change(property, target, row, value);
    }

    public void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
        String entry = entryOf(property);
        change(property, dataEntity, entry == null ? 0 : Math.max(0, getEntryEntity(entry).indexOf(dataEntity)), value);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(rowData);
        return rows.size() - 1;
    }

    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        getEntryEntity(entryKey).add(rowIndex, rowData);
        return rowIndex;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return batchInsertEntryRow(entryKey, getEntryRowCount(entryKey), rowCount);
    }

    public int[] batchInsertEntryRow(String entryKey, int startIndex, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            // Each new row is a blank DynamicObject and no plug-in hook fires, while the platform
            // fills field defaults and raises an after-add-row event.
            rows.add(startIndex + i, new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = startIndex + i;
        }
        return indexes;
    }

    public int insertEntryRow(String entryKey, int rowIndex) {
        return batchInsertEntryRow(entryKey, rowIndex, 1)[0];
    }

    public void deleteEntryData(String entryKey) {
        int[] all = new int[getEntryRowCount(entryKey)];
        Arrays.setAll(all, i -> i);
        deleteEntryRows(entryKey, all);
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        if (plugin != null && !initializing && sorted.length > 0) {
            // These event args carry no entry name or row indexes, unlike the platform's, which
            // report the deleted rows.
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs());
        }
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    private void change(IDataEntityProperty property, DynamicObject target, int row, Object value) {
        Object old = target.get(property.getName());
        target.set(property.getName(), value);
        Object now = target.get(property.getName());
        if (plugin != null && !initializing && !Objects.equals(old, now)) {
            plugin.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, now)}));
        }
    }

    private IDataEntityProperty field(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return property;
    }

    /** The object holding the field: the header, or the row (current row when < 0) of its entry. */
    private DynamicObject target(IDataEntityProperty property, int rowIndex, int parentRowIndex) {
        String entry = entryOf(property);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = entryRows(entry, parentRowIndex);
        int row = rowIndex < 0 ? current(entry) : rowIndex;
        return row < rows.size() ? rows.get(row) : null;
    }

    /** Name of the entry declaring the property, null for a header field. */
    private String entryOf(IDataEntityProperty property) {
        String parent = property.getParent().getName();
        return parent.equalsIgnoreCase(type.getName()) ? null : parent;
    }

    private int current(String entry) {
        Integer row = currentRows.get(entry.toLowerCase());
        return row == null ? 0 : row;
    }

    /** Rows of an entry, or of a sub-entry within row parentRowIndex (current when < 0) of its entry. */
    private DynamicObjectCollection entryRows(String entry, int parentRowIndex) {
        EntryProp[] path = entryPath(entry);
        if (path[1] == null) {
            return data.getDynamicObjectCollection(entry);
        }
        String parent = path[1].getName();
        int row = parentRowIndex < 0 ? current(parent) : parentRowIndex;
        return data.getDynamicObjectCollection(parent).get(row).getDynamicObjectCollection(entry);
    }

    /** The entry's property and, for a sub-entry, the property of the entry holding it. */
    private EntryProp[] entryPath(String entry) {
        IDataEntityProperty property = type.getProperties().get(entry);
        if (property instanceof EntryProp) {
            return new EntryProp[]{(EntryProp) property, null};
        }
        for (IDataEntityProperty parent : type.getProperties()) {
            if (parent instanceof EntryProp) {
                IDataEntityProperty sub = ((EntryProp) parent).getDynamicCollectionItemPropertyType().getProperties().get(entry);
                if (sub instanceof EntryProp) {
                    return new EntryProp[]{(EntryProp) sub, (EntryProp) parent};
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no entry " + entry);
    }
}
