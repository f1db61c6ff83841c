package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls of the invoice cloud, with the credentials of the org's invoice cloud config. The cloud's
 * address is the er_stdconfig value of invoicecloud_url.
 */
public class APIHelper {

    private static final String URL_KEY = "invoicecloud_url";
    private static final String TOKEN_REGION = "invoicecloud_token";
    private static final String SUCCESS = "0000";

    /**
     * The attachments the invoice cloud holds for a bill; an empty list when it holds none.
     */
    public static List<AttachVo> queryInvoiceAttach(String entityName, Long billId, String billNo, Long costCompanyId) {
        InvoiceCloudCfgBO config = getConfig(costCompanyId);
        JSONObject body = new JSONObject();
        body.put("entityName", entityName);
        body.put("billId", billId);
        body.put("billNo", billNo);
        JSONObject result = post("/attach/query?access_token=" + getToken(config), body);
        return JSON.parseArray(result.getString("data"), AttachVo.class);
    }

    /**
     * The org's invoice settings from its invoice-cloud configuration ("1": on); all off when it
     * has none.
     */
    public static InvoiceConfig getInvoiceConfig(Long invoiceOrgId) {
        InvoiceConfig invoiceConfig = new InvoiceConfig();
        InvoiceCloudCfgBO config = findConfig(invoiceOrgId);
        if (config != null) {
            invoiceConfig.setImportNonDeductionTaxAmout("1".equals(config.getNonOffsetImportTaxAmout()));
            invoiceConfig.setOrgOffset("1".equals(config.getDeductibleoftaxpayer()));
        }
        return invoiceConfig;
    }

    /** The org's configuration, in group mode when any group configuration exists; null when it has none. */
    private static InvoiceCloudCfgBO findConfig(Long invoiceOrgId) {
        InvoiceConfigPattern pattern = InvoiceConfigPattern.groupPattern.existConfig() ? InvoiceConfigPattern.groupPattern : InvoiceConfigPattern.orgPattern;
        return pattern.getConfig(invoiceOrgId);
    }

    private static InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
        InvoiceCloudCfgBO config = findConfig(invoiceOrgId);
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("组织%s没有可用的发票云配置。", "APIHelper_0", "fi-er-business", invoiceOrgId));
        }
        return config;
    }

    /**
     * The access token of the config's client, kept in the app cache.
     */
    private static String getToken(InvoiceCloudCfgBO config) {
        String token = ErCacheUtils.get(TOKEN_REGION, config.getClientId(), String.class);
        if (StringUtils.isBlank(token)) {
            JSONObject body = new JSONObject();
            body.put("client_id", config.getClientId());
            body.put("client_secret", config.getClientSecret());
            token = post("/token", body).getJSONObject("data").getString("access_token");
            ErCacheUtils.put(TOKEN_REGION, config.getClientId(), token);
        }
        return token;
    }

    private static JSONObject post(String path, JSONObject body) {
        String url = ErStdConfig.get(URL_KEY);
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("未设置发票云地址（标准配置invoicecloud_url）。", "APIHelper_1", "fi-er-business"));
        }
        JSONObject result = JSON.parseObject(HttpServiceHelper.httpPost(url + path, body));
        if (!SUCCESS.equals(result.getString("errcode"))) {
            throw new KDBizException(ResManager.loadKDString("发票云返回错误：%s", "APIHelper_2", "fi-er-business", result.getString("description")));
        }
        return result;
    }
}
