/*
 * Keeps a per-trace page counter in the application cache. getNextPage advances that counter and
 * returns the next page number to request.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段映射分页插件
 */
public class PagePlugin {

    private static final Log logger = LogFactory.getLog(PagePlugin.class);

    private static class PagePluginHolder {
        private static PagePlugin service = new PagePlugin();
    }

    public static PagePlugin getInstance() {
        return PagePluginHolder.service;
    }

    /**
     * 从缓存中获取下一页页码并回写缓存
     */
    public Integer getNextPage(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        String index = TripCommonUtil.getTraceidIndex(params, tripSyncLogParam);
        Integer pageIndex = 1;

        String pageIndexKey = index + "_pageIndex";
        String pageIndexcache = ErCommonUtils.getKeyValueFromAppCache(pageIndexKey, String.class);
        // With no cached value the page is 1. A cached "2" gives 3, which is written back. Each
        // call advances the counter, so every call consumes one page.
        if (StringUtils.isNotBlank(pageIndexcache)) {
            pageIndex = Integer.parseInt(pageIndexcache) + 1;
        }
        ErCommonUtils.putKeyValueToAppCache(pageIndexKey, pageIndex);

        return pageIndex;
    }
}
