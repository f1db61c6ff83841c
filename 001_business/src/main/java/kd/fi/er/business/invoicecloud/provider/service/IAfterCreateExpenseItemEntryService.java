package kd.fi.er.business.invoicecloud.provider.service;

/**
 * Hook after expense rows are created from invoices; an implementation is named on the enabled provider.
 */
public interface IAfterCreateExpenseItemEntryService {
}
