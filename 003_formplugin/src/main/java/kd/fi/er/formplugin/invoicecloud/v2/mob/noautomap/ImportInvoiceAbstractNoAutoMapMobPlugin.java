package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

/**
 * Mobile invoice import without automatic mapping to expense rows: the invoice chooser returns the
 * chosen invoices, which become invoice rows and item rows of the bill.
 */
public abstract class ImportInvoiceAbstractNoAutoMapMobPlugin extends AbstractMobBillPlugIn {

    private static final String CHOOSE_INVOICE_FORM = "er_invoice_choose_mob";
    private static final String INVOICE_LABEL = "invoicelabel";

    /**
     * Action id of the invoice chooser's close callback.
     */
    protected abstract String getMobClicKey();

    /**
     * The bill whose expense rows the imported invoices belong to; null when they are not mapped.
     */
    protected abstract BillOfInvoice getBillOfInvoice();

    /**
     * True when the chosen invoices must not be imported.
     */
    protected abstract boolean check(InvoiceContext invoiceContext);

    protected boolean checkBeforeRelate(String entryKey) {
        return getModel().getEntryRowCount(entryKey) > 0;
    }

    protected void openChooseInvoicePage() {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(CHOOSE_INVOICE_FORM);
        showParameter.setCloseCallBack(new CloseCallBack(this, getMobClicKey()));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!getMobClicKey().equals(closedCallBackEvent.getActionId()) || returnData == null) {
            return;
        }
        List<InvoiceVO> invoiceVOs = JSON.parseArray(JSON.toJSONString(returnData), InvoiceVO.class);
        InvoiceContext invoiceContext = new InvoiceContext(getView(), APIHelper.getInvoiceConfig(ErCommonUtils.getPk(getModel().getValue("costcompany"))));
        invoiceContext.getInvoiceVOs().addAll(invoiceVOs);
        for (InvoiceVO invoiceVO : invoiceVOs) {
            invoiceVO.setIsFromInvoiceCloud(Boolean.TRUE);
            invoiceVO.setMapExpenseItem(getBillOfInvoice() != null);
            invoiceContext.getInvoiceEntryBOs().add(invoiceVO);
        }
        if (check(invoiceContext)) {
            return;
        }
        new CreateInvoiceEntryServiceImpl(invoiceContext, getModel()).process();
        loadAfterProcessUpdateData(invoiceContext);
        loadAfterProcessUpdateView();
    }

    /**
     * Updates the bill's data after an import.
     */
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
    }

    protected void loadAfterProcessUpdateView() {
        getView().updateView("invoiceentry");
        getView().updateView("invoiceitementry");
        getView().updateView("invoiceoffsetamount");
    }

    /**
     * Shows how many invoices the bill holds and their total.
     */
    protected void updateInvoiceLabel() {
        BigDecimal total = BigDecimal.ZERO;
        List<DynamicObject> invoices = getModel().getEntryEntity("invoiceentry");
        for (DynamicObject invoice : invoices) {
            total = total.add(invoice.getBigDecimal("totalamount"));
        }
        getModel().setValue(INVOICE_LABEL, ResManager.loadKDString("发票%s张，合计%s", "ImportInvoiceAbstractNoAutoMapMobPlugin_0",
                "fi-er-formplugin", invoices.size(), total.toPlainString()));
        getView().updateView(INVOICE_LABEL);
    }
}
