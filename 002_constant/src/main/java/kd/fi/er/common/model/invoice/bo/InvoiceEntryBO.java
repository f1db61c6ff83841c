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

    private Long entryId;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private Date invoiceDate;
    private BigDecimal totalAmount;
    private String passengerName;
    private Boolean isOffset = Boolean.FALSE;
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private BigDecimal offsetAmount = BigDecimal.ZERO;
    private BigDecimal inOutAmount;
    private String allTaxRate;
    private String validateMessage;
    private String buyerOrgName;
    private String makeOutCompanyName;
    private String remarkInvoice;
    private Boolean isFromInvoiceCloud;
    private String serialNo;
    private BigDecimal airportConstructionFee;
    private boolean mapExpenseItem;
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
    private String invoiceIsChange;
    private String buyerTaxNo;
    private String salerTaxNo;
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    private String ticketChanges;
    private String sequenceNum;
    private String sequenceNumInfo;
    private String flightTrainNums;
    private boolean supplement;
    private Date billCreateTime;
    private String passVerifyBuyerName;
    private String passVerifyBuyerTaxNo;
    private Boolean personalInvoice;
    private Long invoiceCurrencyId;
    private String invoiceGoodsName;
    private String invoiceAllTaxCode;
    private String customerIDNumber;
    private BigDecimal airConstFee;
    private BigDecimal otherTotalTaxAmount;
    private BigDecimal insurancePremium;
    private Boolean red;
    private String region;
    private boolean xbrl;
    private Long uploadSeq;
    private Date startDate;
    private Date endDate;
    private String city;
    private String airTime;
    private BigDecimal fuelSurcharge;
    private String buyerAddressPhone;
    private String endorsement;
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

    public Boolean getIsOffset() {
        return isOffset;
    }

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

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    public String getValidateMessage() {
        return validateMessage;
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

    public Boolean getIsFromInvoiceCloud() {
        return isFromInvoiceCloud;
    }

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

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public String getStartCity() {
        return startCity;
    }

    public String getDestCity() {
        return destCity;
    }

    public String getStartProvince() {
        return startProvince;
    }

    public String getDestProvince() {
        return destProvince;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public String getTransportNote() {
        return transportNote;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public String getInvoiceIsChange() {
        return invoiceIsChange;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public String getSequenceNum() {
        return sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public String getPassVerifyBuyerName() {
        return passVerifyBuyerName;
    }

    public String getPassVerifyBuyerTaxNo() {
        return passVerifyBuyerTaxNo;
    }

    public Boolean getPersonalInvoice() {
        return personalInvoice;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public String getInvoiceGoodsName() {
        return invoiceGoodsName;
    }

    public String getInvoiceAllTaxCode() {
        return invoiceAllTaxCode;
    }

    public String getCustomerIDNumber() {
        return customerIDNumber;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public Boolean getRed() {
        return red;
    }

    public String getRegion() {
        return region;
    }

    public boolean isXbrl() {
        return xbrl;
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

    public Date getEndDate() {
        return endDate;
    }

    public String getCity() {
        return city;
    }

    public String getAirTime() {
        return airTime;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
