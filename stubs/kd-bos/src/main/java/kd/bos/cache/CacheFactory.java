// Stand-in for the platform API, written from the project's calls.
package kd.bos.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.schedule.api.LocalScheduleManager;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final DistributeSessionlessCache DISTRIBUTE = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return DISTRIBUTE;
    }

    /** Stand-in only: empties every cache (and the recorded disabled schedules) between runs. */
    public static void clearAll() {
        DISTRIBUTE.clear();
        AppCache.clearAll();
        ThreadCache.clear();
        LocalScheduleManager.getDisabledSchedules().clear();
    }
}
