package kd.fi.er.business.invoicecloud.provider.service;

/**
 * Provider service shared by PC and mobile; an implementation is named on the enabled provider.
 */
public interface CommonInvoiceService {
}
