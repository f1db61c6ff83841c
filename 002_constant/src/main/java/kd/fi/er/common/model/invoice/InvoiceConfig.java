/*
 * Two switches for an invoice import, both false until set, that can be copied with clone.
 */
package kd.fi.er.common.model.invoice;

/**
 * Invoice settings of one import.
 */
public class InvoiceConfig implements Cloneable {

    private boolean orgOffset;
    private boolean importNonDeductionTaxAmout;

    public boolean isOrgOffset() {
        return orgOffset;
    }

    public void setOrgOffset(boolean orgOffset) {
        this.orgOffset = orgOffset;
    }

    public boolean isImportNonDeductionTaxAmout() {
        return importNonDeductionTaxAmout;
    }

    public void setImportNonDeductionTaxAmout(boolean importNonDeductionTaxAmout) {
        this.importNonDeductionTaxAmout = importNonDeductionTaxAmout;
    }

    @Override
    public InvoiceConfig clone() {
        try {
            return (InvoiceConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
