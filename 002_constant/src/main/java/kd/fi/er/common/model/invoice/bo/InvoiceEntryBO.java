/*
 * Carries one invoice and its item lines as plain fields, each with a getter and setter and no
 * logic or validation between them. A few fields start with values rather than null: isOffset is
 * FALSE and offsetAmount is zero. The item list and the custom-field map are empty containers with
 * getters but no setters, so callers fill them in place. Every other object field is null, and the
 * three primitive booleans are false, until set.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One invoice to be written as a row of the invoice entry, with its item lines.
 */
public class InvoiceEntryBO {

    /**
     * Boxed Long, so an unset entry id is null rather than zero; unboxing it unchecked throws a
     * NullPointerException.
     */
    private Long entryId;
    private String invoiceType;
    /**
     * invoiceCode and invoiceNo are separate strings, and nothing here joins them or checks their
     * format.
     */
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Date setters here store the passed object itself, so changing that Date later changes this
     * field too.
     */
    private Date invoiceDate;
    /**
     * Amounts are BigDecimal and no scale or rounding is applied, so 100 and 100.00 stay distinct
     * for equals.
     */
    private BigDecimal totalAmount;
    private String passengerName;
    /**
     * Defaults to FALSE so an invoice is not offset until told otherwise, but setIsOffset accepts
     * null and would put it back to null.
     */
    private Boolean isOffset = Boolean.FALSE;
    /**
     * taxRate is numeric while allTaxRate below is kept as a String, and nothing here keeps the
     * two in step.
     */
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    /**
     * Starts at zero rather than null, so it can be added to without a null check unless a caller
     * sets null.
     */
    private BigDecimal offsetAmount = BigDecimal.ZERO;
    private BigDecimal inOutAmount;
    private String allTaxRate;
    private String validateMessage;
    private String buyerOrgName;
    private String makeOutCompanyName;
    private String remarkInvoice;
    /**
     * Boxed Boolean with no default: a getter result of null means the flag was never set, which
     * differs from false.
     */
    private Boolean isFromInvoiceCloud;
    private String serialNo;
    /**
     * airportConstructionFee and airConstFee further down are separate fields; setting one leaves
     * the other unchanged.
     */
    private BigDecimal airportConstructionFee;
    /**
     * Primitive flag, false until set; mapExpenseItem, supplement and xbrl cannot hold null.
     */
    private boolean mapExpenseItem;
    /**
     * from and to are plain strings, separate from the city and province fields below.
     */
    private String from;
    private String to;
    private String checkStatus;
    private String startCity;
    private String destCity;
    private String startProvince;
    private String destProvince;
    private String seatGrade;
    private String transportNote;
    private BigDecimal invoiceNoTaxAmount;
    /**
     * invoiceIsChange is a String, not a boolean, so any text can be stored in it.
     */
    private String invoiceIsChange;
    private String buyerTaxNo;
    private String salerTaxNo;
    /**
     * Created once with the object and never replaced, since there is no setter; items are added
     * to the list that getInvoiceItemEntryBOs returns.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    private String ticketChanges;
    /**
     * sequenceNum and sequenceNumInfo are independent strings; setting one never fills the other.
     */
    private String sequenceNum;
    private String sequenceNumInfo;
    /**
     * Held as a single String, not a list.
     */
    private String flightTrainNums;
    private boolean supplement;
    private Date billCreateTime;
    private String passVerifyBuyerName;
    private String passVerifyBuyerTaxNo;
    /**
     * personalInvoice and red are boxed, so each can be true, false or null.
     */
    private Boolean personalInvoice;
    /**
     * Holds a currency id as a boxed Long; null when no currency was given.
     */
    private Long invoiceCurrencyId;
    private String invoiceGoodsName;
    private String invoiceAllTaxCode;
    private String customerIDNumber;
    private BigDecimal airConstFee;
    /**
     * otherTotalTaxAmount is kept apart from taxAmount, and nothing here sums them.
     */
    private BigDecimal otherTotalTaxAmount;
    private BigDecimal insurancePremium;
    private Boolean red;
    private String region;
    private boolean xbrl;
    /**
     * Boxed Long, so null until a sequence number is set.
     */
    private Long uploadSeq;
    /**
     * startDate and endDate are independent; nothing here checks that one comes before the other.
     */
    private Date startDate;
    private Date endDate;
    /**
     * city is its own field, unrelated to startCity and destCity above.
     */
    private String city;
    private String airTime;
    private BigDecimal fuelSurcharge;
    private String buyerAddressPhone;
    private String endorsement;
    /**
     * Open map for extra values, empty at creation; entries are put into the map that
     * getCustomFields returns.
     */
    private Map<String, Object> customFields = new HashMap<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * Returns the boxed value, so a caller testing it in an if must first rule out null after
     * setIsOffset(null).
     */
    public Boolean getIsOffset() {
        return isOffset;
    }

    /**
     * Accepts null, which replaces the FALSE default.
     */
    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Returns zero for a fresh object, and never null unless setOffsetAmount was given null.
     */
    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    /**
     * Accepts null, after which getOffsetAmount no longer returns zero.
     */
    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public String getRemarkInvoice() {
        return remarkInvoice;
    }

    public void setRemarkInvoice(String remarkInvoice) {
        this.remarkInvoice = remarkInvoice;
    }

    public Boolean getIsFromInvoiceCloud() {
        return isFromInvoiceCloud;
    }

    /**
     * Null is accepted and keeps the flag in its unset state.
     */
    public void setIsFromInvoiceCloud(Boolean isFromInvoiceCloud) {
        this.isFromInvoiceCloud = isFromInvoiceCloud;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    /**
     * A plain boolean setter; passing a null Boolean into it would fail on unboxing at the call
     * site.
     */
    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getDestCity() {
        return destCity;
    }

    public void setDestCity(String destCity) {
        this.destCity = destCity;
    }

    public String getStartProvince() {
        return startProvince;
    }

    public void setStartProvince(String startProvince) {
        this.startProvince = startProvince;
    }

    public String getDestProvince() {
        return destProvince;
    }

    public void setDestProvince(String destProvince) {
        this.destProvince = destProvince;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getTransportNote() {
        return transportNote;
    }

    public void setTransportNote(String transportNote) {
        this.transportNote = transportNote;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    public String getInvoiceIsChange() {
        return invoiceIsChange;
    }

    public void setInvoiceIsChange(String invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Returns the live list, not a copy, so adding to or clearing the result changes this
     * invoice's items.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    /**
     * Stores the given Date reference, like every Date setter in this class.
     */
    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public String getPassVerifyBuyerName() {
        return passVerifyBuyerName;
    }

    public void setPassVerifyBuyerName(String passVerifyBuyerName) {
        this.passVerifyBuyerName = passVerifyBuyerName;
    }

    public String getPassVerifyBuyerTaxNo() {
        return passVerifyBuyerTaxNo;
    }

    public void setPassVerifyBuyerTaxNo(String passVerifyBuyerTaxNo) {
        this.passVerifyBuyerTaxNo = passVerifyBuyerTaxNo;
    }

    public Boolean getPersonalInvoice() {
        return personalInvoice;
    }

    /**
     * Setting null here restores the unset state, which differs from false.
     */
    public void setPersonalInvoice(Boolean personalInvoice) {
        this.personalInvoice = personalInvoice;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public String getInvoiceGoodsName() {
        return invoiceGoodsName;
    }

    public void setInvoiceGoodsName(String invoiceGoodsName) {
        this.invoiceGoodsName = invoiceGoodsName;
    }

    public String getInvoiceAllTaxCode() {
        return invoiceAllTaxCode;
    }

    public void setInvoiceAllTaxCode(String invoiceAllTaxCode) {
        this.invoiceAllTaxCode = invoiceAllTaxCode;
    }

    public String getCustomerIDNumber() {
        return customerIDNumber;
    }

    public void setCustomerIDNumber(String customerIDNumber) {
        this.customerIDNumber = customerIDNumber;
    }

    /**
     * Reads airConstFee only; getAirportConstructionFee returns the other field.
     */
    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * Returns null when red was never set, so Boolean.TRUE.equals is the null-tolerant test.
     */
    public Boolean getRed() {
        return red;
    }

    public void setRed(Boolean red) {
        this.red = red;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * False by default and never null.
     */
    public boolean isXbrl() {
        return xbrl;
    }

    public void setXbrl(boolean xbrl) {
        this.xbrl = xbrl;
    }

    public Long getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(Long uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    /**
     * fuelSurcharge is a separate amount; no setter here adds it into totalAmount or any other
     * total.
     */
    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    /**
     * Returns the live map itself, so changes made through it stay on this object.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
