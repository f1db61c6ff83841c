/*
 * Holds the data of one invoice item line: its amounts as BigDecimal values, its goods and unit
 * texts, its links to an invoice entry and an expense entry, two offset flags and a map of custom
 * fields. The class only stores and returns values and does no calculation or checking, so every
 * field without an initializer stays null until its setter is called. Callers fill the object
 * through the setters and through the map that getCustomFields returns.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One item line of an invoice, linked to its invoice and optionally to an expense row.
 */
public class InvoiceItemEntryBO {

    /**
     * Null on a new object; nothing here creates an id.
     */
    private Long entryId;
    /**
     * No method of this class assigns it, so getExpenseEntryBO returns null on a new object.
     */
    private ExpenseEntryBO expenseEntryBO;
    /**
     * The invoice entry this item line belongs to, set through setInvoiceEntryBO.
     */
    private InvoiceEntryBO invoiceEntryBO;
    /**
     * Amount fields are null until set; compare them with compareTo, because BigDecimal.equals
     * also compares scale (6 and 6.00 are not equal).
     */
    private BigDecimal unitPrice;
    private BigDecimal taxRate;
    private BigDecimal excludedTaxAmount;
    private BigDecimal taxAmount;
    private BigDecimal num;
    private String unit;
    private String specModel;
    private String goodsCode;
    /**
     * Read and written under this exact name by getGootsName and setGootsName.
     */
    private String gootsName;
    /**
     * Starts as FALSE rather than null, but setIsOffset(null) can still make it null, so code that
     * unboxes it must allow for null.
     */
    private Boolean isOffset = Boolean.FALSE;
    /**
     * Has no initializer and no setter in this class, so it stays null and getInvoiceCloudOffset
     * returns null on a new object.
     */
    private Boolean invoiceCloudOffset;
    /**
     * Created empty for each instance and never reassigned, so it is never null.
     */
    private Map<String, Object> customFields = new HashMap<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public ExpenseEntryBO getExpenseEntryBO() {
        return expenseEntryBO;
    }

    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getExcludedTaxAmount() {
        return excludedTaxAmount;
    }

    public void setExcludedTaxAmount(BigDecimal excludedTaxAmount) {
        this.excludedTaxAmount = excludedTaxAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGootsName() {
        return gootsName;
    }

    public void setGootsName(String gootsName) {
        this.gootsName = gootsName;
    }

    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public Boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    /**
     * Returns the map itself, not a copy: entries that callers put into it stay in this object.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
