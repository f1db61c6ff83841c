package kd.fi.er.common.model.invoice.bill;

/**
 * The bill family whose expense rows invoices are related to.
 */
public enum BillOfInvoice {

    DailyReimburseBill
}
