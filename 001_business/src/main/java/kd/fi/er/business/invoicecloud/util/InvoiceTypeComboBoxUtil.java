/*
 * Fills invoice-type drop-downs on forms and list filters with the enabled records of
 * er_invoicetype, and returns sets of invoice-type numbers selected by flag columns. Both
 * construct methods first resolve the entity id through ErEntityTypeUtils. They then look up the
 * invoice-type fields configured for that entity in MetaDataInvoiceTypeEntryEnum and set items
 * from loadInvoiceTypesComboItems on the matching controls or filter columns.
 * loadInvoiceTypesComboItems queries number and name and builds either ComboItem or ValueMapItem
 * objects. Each load...InvoiceTypes method queries only the number field.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;

public class InvoiceTypeComboBoxUtil {

    private static String ER_INVOICE_TYPE = "er_invoicetype";

    private InvoiceTypeComboBoxUtil() {
    }

    public static void constructFormInvoiceTypeComboBox(IDataModel model, IFormView view) {
        // Maps the view's entity id to the first id of its entity type, so different forms of one
        // type share one configuration.
        String entityId = getEntityId(view.getEntityId());
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode = MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);
        // The notification does not stop the method; with no configured fields the loop below
        // simply does nothing.
        if (invoiceTypeNode.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。","InvoiceTypeComboBoxUtil_1","fi-er-business", new Object[0]));
        }
        // Loaded once and shared by every matching control on the form.
        List loadInvoiceTypesComboItems = loadInvoiceTypesComboItems(1);
        for (MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            // Configured fields that have no ComboEdit control on this view are skipped.
            ComboEdit comboEdit = (ComboEdit) view.getControl(metaData.getFieldName());
            if (comboEdit != null) {
                comboEdit.setComboItems(loadInvoiceTypesComboItems);
            }
        }

    }

    public static void constructListFilterInvoiceTypeComboBox(IDataModel model, IFormView view, List<FilterColumn> filterColumns) {
        String entityId;
        // A ListView is resolved by the bill form it lists rather than by its own entity id.
        if (view instanceof ListView) {
            entityId = getEntityId(((ListView) view).getBillFormId());
        } else {
            entityId = getEntityId(view.getEntityId());
        }
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode = MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);
        if (invoiceTypeNode.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。","InvoiceTypeComboBoxUtil_1","fi-er-business", new Object[0]));
        }
        for (MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            // Takes the first filter column whose field name equals the configured field; fields
            // without a column are skipped.
            Optional<FilterColumn> first = filterColumns.stream().filter(column -> column.getFieldName().equals(metaData.getFieldName())).findFirst();
            if (first.isPresent()) {
                // The test passes when the column's runtime class is CommonFilterColumn or a
                // supertype of it, so a column of a subclass fails this test. Each matching column
                // triggers a fresh query for its items.
                if (first.get().getClass().isAssignableFrom(CommonFilterColumn.class)) {
                    ((CommonFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                } else if(first.get().getClass().isAssignableFrom(SchemeFilterColumn.class)) {
                    ((SchemeFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                }
            }
        }
    }

    /**
     * returnType 1 builds ComboItem, 2 builds ValueMapItem, and any other value returns an empty
     * list, although the query still runs.
     */
    public static List loadInvoiceTypesComboItems(int returnType) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Types numbered "0" are left out of every drop-down built here.
        QFilter nonZeroNumberFilter = new QFilter("number", "!=", "0");
        DynamicObjectCollection values = loadInvoiceTypes(new QFilter[]{qFilter, nonZeroNumberFilter});
        List comboItems = new ArrayList(values.size());
        for (DynamicObject type : values) {
            if (returnType == 1) {
                ComboItem item = new ComboItem();
                item.setValue(type.getString("number"));
                LocaleString cn = new LocaleString();
                // String.valueOf turns a null name into the text "null" instead of failing.
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setCaption(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            } else if (returnType == 2) {
                ValueMapItem item = new ValueMapItem();
                item.setValue(type.getString("number"));
                LocaleString cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setName(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            }
        }
        return comboItems;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ComboItem> loadInvoiceTypesComboItemsMap() {
        // Keyed by type number; Collectors.toMap throws IllegalStateException if two enabled types
        // share a number.
        return ((List<ComboItem>) loadInvoiceTypesComboItems(1)).stream().collect(Collectors.toMap(item -> item.getValue(), item -> item));
    }

    /**
     * Selects only the number and name fields, using the filters exactly as given.
     */
    public static DynamicObjectCollection loadInvoiceTypes(QFilter[] filters) {
        return QueryServiceHelper.query(ER_INVOICE_TYPE, "number,name", filters);
    }

    private static String getEntityId(String entityId) {
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityId);
        if (entityType != null) {
            return entityType.getEntityIds()[0];
        }
        // An id with no known entity type is returned unchanged.
        return entityId;
    }

    public static Set<String> loadEInvoiceTypes() {
        // Returns the numbers of enabled types flagged as e-invoices; the set removes duplicate
        // numbers.
        QFilter filter = QFilter.of("enable='1' and iseinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    public static Set<String> loadSpecialInvoiceTypes() {
        QFilter filter = QFilter.of("enable='1' and isspecialinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    public static Set<String> loadVehicleInvoiceTypes() {
        // Passes the flag column name to the private loadInvoiceTypes, which keeps enabled types
        // whose flag is '1'.
        return loadInvoiceTypes("istransportinvoice");
    }

    public static Set<String> loadVatInvoiceTypes() {
        return loadInvoiceTypes("isvatinvoice");
    }

    private static Set<String> loadInvoiceTypes(String field) {
        // The field name is formatted straight into the filter text, so it must be a column of
        // er_invoicetype.
        QFilter filter = QFilter.of(String.format("enable='1' and %s='1'", field));
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }
}
