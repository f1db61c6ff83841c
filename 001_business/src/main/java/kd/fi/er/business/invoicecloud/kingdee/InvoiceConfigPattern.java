/*
 * Resolves the invoice-cloud configuration for an invoice organisation under two lookup modes: a
 * per-organisation entity, or a shared group entity filtered by base-data control. Both constants
 * memoise getConfig per thread in ThreadCache, keyed by mode and org id, and store NULL_OBJECT
 * when nothing is found so a miss is not queried again. The organisation mode maps one enabled
 * record through ErCacheUtils. The group mode ranks all enabled records to pick a main one for its
 * settings, then joins the tax numbers and firm names of every record into the result. existConfig
 * only checks whether the mode's entity holds any row at all.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票配置模式枚举
 */
enum InvoiceConfigPattern {
    /**
     * 组织模式的金蝶发票云配置
     */
    orgPattern {
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // The mode-specific prefix keeps the two constants from sharing a slot, and the org id
            // is formatted with %s, so a null id becomes the text "null" and still gets its own
            // cached entry.
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.orgPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                // NULL_OBJECT marks an earlier lookup that found nothing, so a cached miss returns
                // null without querying again.
                if (value == NULL_OBJECT) {
                    value = null;
                }
            } else {
                value = _getConfig(invoiceOrgId);
                // ThreadCache holds a sentinel rather than null here, so the next call sees the
                // key and skips _getConfig.
                if (value == null)  {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }

            return (InvoiceCloudCfgBO) value;
        }

        // Only records for exactly this org with enable = true qualify, and loadSingleFromCache
        // yields one record. ErCacheUtils fills the settings, and the id, entity name and org id
        // are stamped on afterwards.
        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            // 获得金蝶发票云配置
            QFilter[] filters = new QFilter[]{
                    new QFilter("org.id", "=", invoiceOrgId),
                    new QFilter("enable", "=", true)
            };
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
            if (config == null) return null;

            InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);

            long id = config.getLong("id");
            logger.info("获取组织模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfg");
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            return invoiceCloudCfgBO;
        }

        @Override
        boolean existConfig() {
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfg", new QFilter[0]);
            return configMap != null && configMap.size() > 0;
        }
    },
    /**
     * 集团模式的金蝶发票云配置
     */
    groupPattern {
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // Same per-thread memoisation as orgPattern, under a different key prefix.
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.groupPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                if (value == NULL_OBJECT) {
                    value = null;
                }
            } else {
                value = _getConfig(invoiceOrgId);
                if (value == null)  {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }

            return (InvoiceCloudCfgBO) value;
        }

        // Unlike orgPattern, several enabled records may be visible to the org. One is chosen to
        // supply the settings, while all of them supply the tax titles.
        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            // 基础资料公共控制法人
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", invoiceOrgId);
            QFilter enableQFilter = new QFilter("enable", "=", true);

            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",
                    new QFilter[]{baseDataFilter, enableQFilter});

            // Because an empty map returns here, the stream below always has at least one record
            // to pick from.
            if (configMap == null || configMap.isEmpty()) {
                return null;
            }
            Collection<DynamicObject> configs = configMap.values();
            // 排序规则：创建于本组织的 -> 控制策略为"7"的 -> 最近修改日期 由新到旧排序
            DynamicObject mainConfig = configs.stream()
                    .sorted((c1, c2) -> {
                        Long createOrg1 = ErCommonUtils.getPk(c1.getDynamicObject("createorg"));
                        Long createOrg2 = ErCommonUtils.getPk(c2.getDynamicObject("createorg"));
                        // Example: for org 100, a record created by org 100 sorts before one
                        // created by org 200, whatever their strategy or dates. The later
                        // tie-breakers apply only when both or neither were created by this org.
                        if (Objects.equals(createOrg1, invoiceOrgId) && !Objects.equals(createOrg2, invoiceOrgId)) {
                            return -1;
                        } else if (Objects.equals(createOrg2, invoiceOrgId) && !Objects.equals(createOrg1, invoiceOrgId)) {
                            return 1;
                        } else {
                            String ctlStrategy1 = c1.getString("ctrlstrategy");
                            String ctlStrategy2 = c2.getString("ctrlstrategy");
                            if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7")) {
                                return -1;
                            } else if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7")) {
                                return 1;
                            } else {
                                Date modifyDate1 = c1.getDate("modifytime");
                                Date modifyDate2 = c2.getDate("modifytime");
                                // The arguments are swapped to get newest first. A record with a
                                // null modifytime sorts after one with a date, because dateCompare
                                // treats null as earliest.
                                return dateCompare(modifyDate2, modifyDate1);
                            }
                        }
                    })
                    .findFirst()
                    .orElse(null);

            // The BO is filled field by field from the top-ranked record instead of through
            // ErCacheUtils.
            InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();
            long id = mainConfig.getLong("id");
            logger.info("获取集团模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfgct");
            invoiceCloudCfgBO.setClientId(mainConfig.getString("client_id"));
            invoiceCloudCfgBO.setClientSecret(mainConfig.getString("client_secret"));
            invoiceCloudCfgBO.setEncryptKey(mainConfig.getString("encrypt_key"));
            invoiceCloudCfgBO.setReimedCi(mainConfig.getBoolean("reimed_ci"));
            invoiceCloudCfgBO.setNameNotMatchCi(mainConfig.getBoolean("namenotmatch_ci"));
            invoiceCloudCfgBO.setTaxNumNotMatchCi(mainConfig.getBoolean("taxnumnotmatch_ci"));
            invoiceCloudCfgBO.setCheckNotPassCi(mainConfig.getBoolean("checknotpass_ci"));
            invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(mainConfig.getBoolean("buyernamele5_ci"));

            // These fields are read only when the entity type declares them, so the code also
            // works on types without those properties.
            if (mainConfig.getDynamicObjectType().getProperty("deductibleoftaxpayer") != null) {
                invoiceCloudCfgBO.setDeductibleoftaxpayer( mainConfig.getString( "deductibleoftaxpayer" ) );
            }

            if (mainConfig.getDynamicObjectType().getProperty("nonoffsetcomputoutaount") != null) {
                invoiceCloudCfgBO.setNonOffsetComputOutAount(mainConfig.getString("nonoffsetcomputoutaount"));
                invoiceCloudCfgBO.setNonOffsetImportTaxAmout(mainConfig.getString("nonoffsetimporttaxamout"));
                invoiceCloudCfgBO.setOffsetOnlyFromInvoice(mainConfig.getString("offsetonlyfrominvoice"));
            }

            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            // Values are joined with "=" in map order. Two records with tax numbers A and B give
            // "A=B", and a blank number contributes an empty segment.
            String taxRegNums = configs.stream().map(config -> StringUtils.defaultIfBlank(config.getString("taxregnum"), "")).collect(Collectors.joining("="));
            // Half-width parentheses become full-width ones, so "X(Y)" is stored as "X（Y）". The
            // same conversion is applied to the titles below.
            String firmnames = configs.stream().map(config -> StringUtils.defaultIfBlank(config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)", "）"), "")).collect(Collectors.joining("="));
            // Each record yields one title/tax pair, so the list stays aligned with the joined
            // strings above.
            List<InvoiceTitleTax> titleTaxList = configs.stream().map(config -> new InvoiceTitleTax(config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)", "）"), config.getString("taxregnum")))
                    .collect(Collectors.toList());
            invoiceCloudCfgBO.setTaxRegnum(taxRegNums);
            invoiceCloudCfgBO.setFirmname(firmnames);
            invoiceCloudCfgBO.setTitleTaxList(titleTaxList);
            return invoiceCloudCfgBO;
        }

        @Override
        boolean existConfig() {
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", new QFilter[0]);
            return configMap != null && configMap.size() > 0;
        }
    },

    ;

    private static final Log logger = LogFactory.getLog(InvoiceConfigPattern.class);
    /**
     * Identity sentinel cached in place of null. Only a reference comparison against it detects a
     * cached miss.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * Each constant supplies its own lookup. The result may be null when no enabled configuration
     * applies.
     */
    abstract InvoiceCloudCfgBO getConfig( Long invoiceOrgId);

    /**
     * Default answer for a constant that does not override it.
     */
    boolean existConfig() {
        return false;
    }

    /**
     * Null-aware comparison in which null counts as earlier than any date and two nulls are equal.
     * Otherwise it defers to Date.compareTo.
     */
    static int dateCompare(Date d1, Date d2) {
        if (d1 == null && d2 == null) return 0;
        if (d1 == null) return -1;
        if (d2 == null) return 1;
        return d1.compareTo(d2);
    }
}
