package kd.fi.er.business.invoicecloud.provider.service;

/**
 * Hook after an invoice import; an implementation is named on the enabled provider.
 */
public interface IAfterProcessExtService {
}
