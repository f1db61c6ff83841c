/*
 * Wraps the "er" AppCache under composite keys made as region + "::" + key, and stores page-cache
 * values as fastjson strings. It also copies an invoice cloud configuration record into an
 * InvoiceCloudCfgBO.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

public class ErCacheUtils {

  public static final String KEY_SPLIT = "::";

  /**
   * Region "inv" and key "cfg" become the cache key "inv::cfg". The timeout argument is 3600.
   */
  public static void put(String region,String key, Object value) {
    AppCache.get("er").put(region+ KEY_SPLIT +key, value, 3600);
  }

  /**
   * Callers must pass the same region and key used in put. The result is an unchecked cast to T.
   */
  public static <T> T get(String region,String key, Class<T> tClass)  {
    return (T) AppCache.get("er").get(region+ KEY_SPLIT +key,tClass);
  }

  public static void remove(String region, String key) {
    AppCache.get("er").remove(region+ KEY_SPLIT +key);
  }
  /**
   * Returns null for a null record. firmname must be present, since replaceAll on a null value
   * throws.
   */
  public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject config) {
    if (config == null) {
      return null;
    }
    InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();
    invoiceCloudCfgBO.setClientId(config.getString("client_id"));
    invoiceCloudCfgBO.setClientSecret(config.getString("client_secret"));
    invoiceCloudCfgBO.setEncryptKey(config.getString("encrypt_key"));
    invoiceCloudCfgBO.setReimedCi(config.getBoolean("reimed_ci"));
    invoiceCloudCfgBO.setNameNotMatchCi(config.getBoolean("namenotmatch_ci"));
    invoiceCloudCfgBO.setTaxNumNotMatchCi(config.getBoolean("taxnumnotmatch_ci"));
    invoiceCloudCfgBO.setCheckNotPassCi(config.getBoolean("checknotpass_ci"));
    invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(config.getBoolean("buyernamele5_ci"));
    //将抬头中的半角括号替换成全角括号
    String firmName = config.getString("firmname");
    // Half-width parentheses become full-width, so "A(B)" turns into "A（B）". The converted name
    // feeds both the firmname field and the single title/tax entry.
    firmName = firmName.replaceAll("\\(", "（").replaceAll("\\)", "）");
    invoiceCloudCfgBO.setFirmname(firmName);
    invoiceCloudCfgBO.setTaxRegnum(config.getString("taxregnum"));
    InvoiceTitleTax titleTax = new InvoiceTitleTax(firmName, config.getString("taxregnum"));
    invoiceCloudCfgBO.setTitleTaxList(Collections.singletonList(titleTax));
    // These fields are read only when the record's type declares them, so records whose type lacks
    // them leave the fields null instead of failing.
    if (config.getDynamicObjectType().getProperty("deductibleoftaxpayer") != null) {
      invoiceCloudCfgBO.setDeductibleoftaxpayer(config.getString("deductibleoftaxpayer"));
    }
    // One property check gates all three offset fields, so a type must declare
    // nonoffsetcomputoutaount for the other two to be read.
    if (config.getDynamicObjectType().getProperty("nonoffsetcomputoutaount") != null) {
      invoiceCloudCfgBO.setNonOffsetComputOutAount(config.getString("nonoffsetcomputoutaount"));
      invoiceCloudCfgBO.setNonOffsetImportTaxAmout(config.getString("nonoffsetimporttaxamout"));
      invoiceCloudCfgBO.setOffsetOnlyFromInvoice(config.getString("offsetonlyfrominvoice"));
    }
    return invoiceCloudCfgBO;
  }

  public static <T> void putValueToPageCache(IPageCache pageCache, String key, T value) {
    // A null key or value is skipped silently, so nothing is stored and nothing is removed.
    if (key == null || value == null) {
      return;
    }
    pageCache.put(key, JSON.toJSONString(value));
  }

  public static <T> T getValueFromPageCache(IPageCache pageCache, String key, Class<T> valClass) {
    if (key == null || valClass == null) {
      return null;
    }
    String value = pageCache.get(key);
    // Absent or blank entries return null. Otherwise the JSON is parsed back into valClass.
    if (StringUtils.isNotBlank(value)) {
      return JSON.parseObject(value, valClass);
    }
    return null;
  }

  /**
   * 从页面缓存移除
   */
  public static void removeInPage(IPageCache pageCache, String key) {
    // A null key is ignored.
    if (key == null) {
      return;
    }
    pageCache.remove(key);
  }

}
