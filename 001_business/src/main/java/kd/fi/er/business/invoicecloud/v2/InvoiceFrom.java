package kd.fi.er.business.invoicecloud.v2;

/**
 * Where an invoice row came from; the value is the item of the invoicefrom combo.
 */
public enum InvoiceFrom {

    InvoiceCloud("1");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
