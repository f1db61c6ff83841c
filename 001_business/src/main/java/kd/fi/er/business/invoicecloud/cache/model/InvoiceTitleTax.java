package kd.fi.er.business.invoicecloud.cache.model;

/**
 * A buyer title (firm name) and its tax number.
 */
public class InvoiceTitleTax {

    private String firmname;
    private String taxRegnum;

    public InvoiceTitleTax(String firmname, String taxRegnum) {
        this.firmname = firmname;
        this.taxRegnum = taxRegnum;
    }
}
