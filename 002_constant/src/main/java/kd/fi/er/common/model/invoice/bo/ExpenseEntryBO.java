package kd.fi.er.common.model.invoice.bo;

/**
 * The expense row that an invoice item maps to.
 */
public class ExpenseEntryBO {

    private Long entryId;

    public Long getEntryId() {
        return entryId;
    }
}
