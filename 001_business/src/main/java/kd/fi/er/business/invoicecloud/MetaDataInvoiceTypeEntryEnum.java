package kd.fi.er.business.invoicecloud;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoice-type combo fields of each bill: the field key on the form, and the same field as a
 * list filter column (entry fields are named with their entry there).
 */
public enum MetaDataInvoiceTypeEntryEnum {

    DailyReimburseBillInvoiceType("er_dailyreimbursebill", "invoicetype"),
    DailyReimburseBillListInvoiceType("er_dailyreimbursebill", "invoiceentry.invoicetype");

    private final String entityId;
    private final String fieldName;

    MetaDataInvoiceTypeEntryEnum(String entityId, String fieldName) {
        this.entityId = entityId;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public static List<MetaDataInvoiceTypeEntryEnum> getInvoiceTypeNode(String entityId) {
        List<MetaDataInvoiceTypeEntryEnum> nodes = new ArrayList<>();
        for (MetaDataInvoiceTypeEntryEnum node : values()) {
            if (node.entityId.equals(entityId)) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
