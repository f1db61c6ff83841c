package kd.fi.er.business.invoicecloud.kingdee;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * Switches of the invoice cloud.
 */
public class KingdeeInvoiceCloudConfig {

    private static final String ENABLE_XH_KEY = "invoicecloud_enable_xh";

    /**
     * Whether the newer invoice cloud is in use: er_stdconfig invoicecloud_enable_xh is "true".
     */
    public static boolean isEnableXhInvoiceCloud() {
        return Boolean.parseBoolean(ErStdConfig.get(ENABLE_XH_KEY));
    }
}
