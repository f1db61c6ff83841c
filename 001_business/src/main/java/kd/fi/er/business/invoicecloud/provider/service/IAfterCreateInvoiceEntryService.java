package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 业务逻辑后置
 * @deprecated see {@link IAfterCreateInvoiceInfoService}
 */
@Deprecated
public interface IAfterCreateInvoiceEntryService {

	/**
	 * 发票分录信息填充后执行
	 *
	 * @param destModel 目标实体
	 * @param invoiceEntryBO 发票分录BO
	 */
	void afterInvoiceHeadEntry(IDataModel destModel, InvoiceEntryBO invoiceEntryBO);


	/**
	 * 发票明细填充后执行
	 * 
	 * @param destModel 目标实体
	 * @param invoiceItemEntryBO 发票明细BO
	 */
	void afterInvoiceItemEntry(IDataModel destModel, InvoiceItemEntryBO invoiceItemEntryBO);

}
