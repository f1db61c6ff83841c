package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * An invoice as the invoice chooser returns it: an invoice entry BO read under the chooser's names;
 * its lines are the items.
 */
public class InvoiceVO extends InvoiceEntryBO {

    public void setBuyerName(String buyerName) {
        setBuyerOrgName(buyerName);
    }

    public void setSalerName(String salerName) {
        setMakeOutCompanyName(salerName);
    }

    public void setOffset(Boolean offset) {
        setIsOffset(Boolean.TRUE.equals(offset));
    }

    public void setItems(List<Item> items) {
        getInvoiceItemEntryBOs().addAll(items);
    }

    public static class Item extends InvoiceItemEntryBO {

        public void setGoodsName(String goodsName) {
            setGootsName(goodsName);
        }

        public void setAmount(BigDecimal amount) {
            setExcludedTaxAmount(amount);
        }

        public void setOffset(Boolean offset) {
            setIsOffset(Boolean.TRUE.equals(offset));
        }
    }
}
