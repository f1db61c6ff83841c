// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Base data an org may use: created by the org or by one of its parents (bos_org.parent), or
 * shared with all (control strategy "7").
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type.getProperty("createorg") == null) {
            return new QFilter("1", "=", 1);
        }
        List<Object> orgIds = new ArrayList<>();
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,parent");
        orgIds.add(orgId);
        while (org != null) {
            orgIds.add(org.getPkValue());
            org = org.getDynamicObject("parent");
        }
        QFilter filter = new QFilter("createorg", "in", orgIds);
        if (type.getProperty("ctrlstrategy") != null) {
            filter.or(new QFilter("ctrlstrategy", "=", "7"));
        }
        return filter;
    }
}
