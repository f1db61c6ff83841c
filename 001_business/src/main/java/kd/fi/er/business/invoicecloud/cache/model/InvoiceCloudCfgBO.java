/*
 * Holds one invoice cloud configuration: client id, secret and encryption key, the title and tax
 * number, five permission flags, and optional tax-type and offset fields. ErCacheUtils fills it
 * from a configuration record, storing the title with full-width parentheses and wrapping it with
 * the tax number as a single InvoiceTitleTax. Credential getters return trimmed values.
 * genTicketParam packs the five flags into a digit string.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.util.List;

public class InvoiceCloudCfgBO {

  /**
   * id and entityName are not set by ErCacheUtils' mapping and appear only in toString and their
   * own accessors.
   */
  private long id;
  private String entityName;
  public static final String SPLIT = "=";
  /**
   * 应用id
   */
  private String clientId;
  /**
   * 应用密钥
   */
  private String clientSecret;
  /**
   * 加密密钥
   */
  private String encryptKey;

  /**
   * 抬头
   */
  private String firmname;

  /**
   *   抬头税号数组
   */
  private List<InvoiceTitleTax> titleTaxList;

  /**
   * 税号
   */
  private String taxRegnum;

  /**
   *
   * 是否允许重复报销 0不允许 1允许
   */
  private Boolean reimedCi;

  /**
   * 是否允许抬头不一致
   */
  private Boolean nameNotMatchCi;
  /**
   * 是否允许税号不一致
   */
  private Boolean taxNumNotMatchCi;
  /**
   * 是否允许查验不通过
   */
  private Boolean checkNotPassCi;

  /**
   * 是否允许个人发票
   */
  private Boolean buyerNameLessEqual5Ci;

  /**
   * 发票组织
   */
  private Long invoiceOrgId;

  /**
   * 纳税人类型
   */
    private String deductibleoftaxpayer;

  /**
   * The three offset fields are copied as strings only when the source record's type declares
   * nonoffsetcomputoutaount. Otherwise they stay null.
   */
  private String nonOffsetComputOutAount;

  private String nonOffsetImportTaxAmout;

  private String offsetOnlyFromInvoice;

  public String getTaxRegnum() {
    return taxRegnum;
  }

  public void setTaxRegnum(String taxRegnum) {
    this.taxRegnum = taxRegnum;
  }


  public String getClientId() {
    // Trimmed on read while the setter stores the raw value, so leading or trailing spaces in the
    // configuration never reach callers. The same holds for the secret and encryption key getters.
    return clientId != null ? clientId.trim() : null;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret != null ? clientSecret.trim() : null;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getEncryptKey() {
    return encryptKey != null ? encryptKey.trim() : null;
  }

  public void setEncryptKey(String encryptKey) {
    this.encryptKey = encryptKey;
  }

  /**
   * The wrapper Boolean can be null if set so, but genTicketParam needs all five flags non-null.
   */
  public Boolean getReimedCi() {
    return reimedCi;
  }

  public void setReimedCi(Boolean reimedCi) {
    this.reimedCi = reimedCi;
  }

  public Boolean getNameNotMatchCi() {
    return nameNotMatchCi;
  }

  public void setNameNotMatchCi(Boolean nameNotMatchCi) {
    this.nameNotMatchCi = nameNotMatchCi;
  }

  public Boolean getTaxNumNotMatchCi() {
    return taxNumNotMatchCi;
  }

  public void setTaxNumNotMatchCi(Boolean taxNumNotMatchCi) {
    this.taxNumNotMatchCi = taxNumNotMatchCi;
  }

  public Boolean getCheckNotPassCi() {
    return checkNotPassCi;
  }

  public void setCheckNotPassCi(Boolean checkNotPassCi) {
    this.checkNotPassCi = checkNotPassCi;
  }

  public Boolean getBuyerNameLessEqual5Ci() {
    return buyerNameLessEqual5Ci;
  }

  public void setBuyerNameLessEqual5Ci(Boolean buyerNameLessEqual5Ci) {
    this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
  }

  public String getFirmname() {
    return firmname;
  }

  public void setFirmname(String firmname) {
    this.firmname = firmname;
  }

  /**
   * Not set by ErCacheUtils' mapping, so it stays null unless a caller sets it.
   */
  public Long getInvoiceOrgId() {
    return invoiceOrgId;
  }

  public void setInvoiceOrgId(Long invoiceOrgId) {
    this.invoiceOrgId = invoiceOrgId;
  }

  /**
   * Emits one digit per flag in a fixed order: reimed, name mismatch, tax number mismatch, check
   * not passed, buyer name ≤5. For true, false, false, true, false it returns "10010". A null flag
   * throws NullPointerException on unboxing.
   */
  public String genTicketParam(){

    return (getReimedCi()?"1":"0")+
        (getNameNotMatchCi()?"1":"0")+
        (getTaxNumNotMatchCi()?"1":"0")+
        (getCheckNotPassCi()?"1":"0")+
        (getBuyerNameLessEqual5Ci()?"1":"0");

  }
    public String getDeductibleoftaxpayer() {
        return deductibleoftaxpayer;
    }
    public void setDeductibleoftaxpayer(String deductibleoftaxpayer) {
        this.deductibleoftaxpayer = deductibleoftaxpayer;
    }

  public String getNonOffsetComputOutAount() {
    return nonOffsetComputOutAount;
  }

  public void setNonOffsetComputOutAount(String nonOffsetComputOutAount) {
    this.nonOffsetComputOutAount = nonOffsetComputOutAount;
  }

  public String getNonOffsetImportTaxAmout() {
    return nonOffsetImportTaxAmout;
  }

  public void setNonOffsetImportTaxAmout(String nonOffsetImportTaxAmout) {
    this.nonOffsetImportTaxAmout = nonOffsetImportTaxAmout;
  }

  public String getOffsetOnlyFromInvoice() {
    return offsetOnlyFromInvoice;
  }

  public void setOffsetOnlyFromInvoice(String offsetOnlyFromInvoice) {
    this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
  }

  /**
   * When filled by ErCacheUtils this is a one-element Collections.singletonList, which does not
   * accept additions.
   */
  public List<InvoiceTitleTax> getTitleTaxList() {
    return titleTaxList;
  }

  public void setTitleTaxList(List<InvoiceTitleTax> titleTaxList) {
    this.titleTaxList = titleTaxList;
  }

  /**
   * Leaves out the client id, secret, encryption key and the three offset fields. The output holds
   * only ids, title, tax number, flags and taxpayer type.
   */
  @Override
  public String toString() {
    return "InvoiceCloudCfgBO{" +
        "id=" + id +
        ", entityName='" + entityName + '\'' +
        ", invoiceOrgId=" + invoiceOrgId +
        ", 抬头firmname='" + firmname + '\'' +
        ", 税号taxRegnum='" + taxRegnum + '\'' +
        ", 抬头税号数组titleTaxList=" + titleTaxList +
        ", 允许重复报销reimedCi=" + reimedCi +
        ", 允许抬头不一致nameNotMatchCi=" + nameNotMatchCi +
        ", 允许税号不一致taxNumNotMatchCi=" + taxNumNotMatchCi +
        ", 允许查验不通过checkNotPassCi=" + checkNotPassCi +
        ", 允许个人发票buyerNameLessEqual5Ci=" + buyerNameLessEqual5Ci +
        ", 纳税人类型deductibleoftaxpayer='" + deductibleoftaxpayer + '\'' +
        '}';
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }
}
