package kd.fi.er.business.invoicecloud.provider.service;

/**
 * Provider service of the PC pages; an implementation is named on the enabled provider.
 */
public interface InvoiceServiceForPC {
}
