/*
 * Read access to a form data model. Most getters return the model's values directly. The entry
 * collection and the entity type are passed through ObjectUtils.clone, so callers receive what
 * that call produces rather than the model's own reference.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang.ObjectUtils;

public class DataModelProxy {
    /**
     * Protected so subclasses such as AfterDataModelProxy can forward writes to the same model.
     */
    protected IDataModel dataModel;

    public DataModelProxy(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        // The result comes from ObjectUtils.clone instead of the live collection, and is cast back
        // to DynamicObjectCollection.
        return (DynamicObjectCollection)ObjectUtils.clone(dataModel.getEntryEntity(entryName));
    }

    public Object getValue(String propName) {
        return dataModel.getValue(propName);
    }

    public Object getValue(String propName, int rowIndex) {
        return dataModel.getValue(propName, rowIndex);
    }

    public Object getValue(String propName, int rowIndex, int parentIndex) {
        return dataModel.getValue(propName, rowIndex, parentIndex);
    }

    public int getEntryRowCount(String entryName) {
        return dataModel.getEntryRowCount(entryName);
    }

    public IDataEntityProperty getProperty(String propName) {
        return dataModel.getProperty(propName);
    }

    /**
     * Unlike getDataEntityType, this returns the field map straight from the entity type without
     * cloning it.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        return dataModel.getDataEntityType().getAllFields();
    }

    public String getEntityName() {
        return dataModel.getDataEntityType().getName();
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType)ObjectUtils.clone(dataModel.getDataEntityType());
    }
}
