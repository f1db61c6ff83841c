/*
 * Write-capable wrapper around a form data model for invoice import. Each mutating call logs its
 * arguments under the import tag and then forwards them unchanged to the wrapped model. Reads are
 * inherited from DataModelProxy. Because every overload logs before it delegates, the log shows
 * each change in call order even when the model call throws.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AfterDataModelProxy extends DataModelProxy {
    private static final Log log = LogFactory.getLog(AfterDataModelProxy.class);
    /**
     * The model is kept by DataModelProxy, and all writes go through that protected field.
     */
    public AfterDataModelProxy(IDataModel dataModel) {
        super(dataModel);
    }

    public void setValue(String propName, Object value) {
        log.info("【发票导入】AfterDataModelProxy赋值   propName："+propName +"，value："+value);
        dataModel.setValue(propName, value);
    }

    public void setValue(String propName, Object value, int rowIndex) {
        log.info("【发票导入】AfterDataModelProxy赋值 propName："+propName+"，rowIndex："+rowIndex+"，value："+value);
        dataModel.setValue(propName, value, rowIndex);
    }

    public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
        log.info("【发票导入】AfterDataModelProxy赋值 propName："+propName+"，rowIndex："+rowIndex+"，parentRowIndex："+parentRowIndex+"，value："+value);
        dataModel.setValue(propName, value, rowIndex, parentRowIndex);
    }

    /**
     * Only the property name is logged, and prop must be non-null because getName is called before
     * the delegate.
     */
    public void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        log.info("【发票导入】AfterDataModelProxy赋值 propName："+prop.getName()+"，value："+value);
        dataModel.setValue(prop, dataEntity, value);
    }

    public void setEntryCurrentRowIndex(String entryKey, int index) {
        log.info("【发票导入】AfterDataModelProxy 更新分录索引 entryKey："+entryKey+"，index："+index);
        dataModel.setEntryCurrentRowIndex(entryKey, index);
    }

    public void deleteEntryData(String entryKey) {
        log.info("【发票导入】AfterDataModelProxy 删除分录数据 deleteEntryData："+entryKey);
        dataModel.deleteEntryData(entryKey);
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        log.info("【发票导入】AfterDataModelProxy 删除分录数据 deleteEntryRows："+entryKey+"，rows："+Arrays.toString(rows));
        dataModel.deleteEntryRows(entryKey, rows);
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        log.info("【发票导入】AfterDataModelProxy 删除分录数据 deleteEntryRow："+entryKey+"，rowIndex："+rowIndex);
        dataModel.deleteEntryRow(entryKey, rowIndex);
    }

    public void createNewEntryRow(String entryKey) {
        log.info("【发票导入】AfterDataModelProxy 创建分录行 createNewEntryRow："+entryKey);
        dataModel.createNewEntryRow(entryKey);
    }

    public void createNewEntryRow(String entryKey, DynamicObject dynamicObject) {
        // The whole row object is serialised to JSON for the log line on every call, so its size
        // affects logging cost.
        log.info("【发票导入】AfterDataModelProxy 创建分录行 createNewEntryRow："+entryKey+"，dynamicObject："+ JSON.toJSONString(dynamicObject));
        dataModel.createNewEntryRow(entryKey, dynamicObject);
    }

    public void createNewEntryRow(String entryKey, int rowIndex, DynamicObject dynamicObject) {
        log.info("【发票导入】AfterDataModelProxy 创建分录行 createNewEntryRow："+entryKey+"，rowIndex："+rowIndex+"，dynamicObject："+JSON.toJSONString(dynamicObject));
        dataModel.createNewEntryRow(entryKey, rowIndex, dynamicObject);
    }

    /**
     * rowCount is passed through unchecked, so the model decides how zero or negative counts are
     * handled.
     */
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        log.info("【发票导入】AfterDataModelProxy 批量创建分录行 batchCreateNewEntryRow："+entryKey+"，rowCount："+rowCount);
        dataModel.batchCreateNewEntryRow(entryKey, rowCount);

    }

    public void batchInsertEntryRow(String entryKey, int startIndex, int rowCount) {
        log.info("【发票导入】AfterDataModelProxy 批量插入分录行 batchInsertEntryRow："+entryKey+"，startIndex："+startIndex+"，rowCount："+rowCount);
        dataModel.batchInsertEntryRow(entryKey, startIndex, rowCount);
    }

    public void insertEntryRow(String entryKey, int rowIndex) {
        log.info("【发票导入】AfterDataModelProxy 批量插入分录行 insertEntryRow："+entryKey+"，rowIndex："+rowIndex);
        dataModel.insertEntryRow(entryKey, rowIndex);
    }

    /**
     * Forwards beginInit. The log text marks it as the start of suspended value linkage, which
     * endInit below closes.
     */
    public void beginInit() {
        log.info("【发票导入】AfterDataModelProxy 取消值联动begin");
        dataModel.beginInit();
    }

    /**
     * Forwards endInit, which is logged as the end of the span opened by beginInit.
     */
    public void endInit() {
        log.info("【发票导入】AfterDataModelProxy 取消值联动end");
        dataModel.endInit();
    }
}
