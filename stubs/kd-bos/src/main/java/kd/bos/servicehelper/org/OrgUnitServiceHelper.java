// Stand-in for the platform API, written from the project's calls.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Orgs are bos_org rows; a company is an org with iscompany set. */
public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id");
        while (org != null) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
            org = org.getDynamicObject("parent");
        }
        return company;
    }

    public static long getRootOrgId() {
        DynamicObject[] roots = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{new QFilter("parent", "=", QEmptyValue.value)}, "id");
        return roots.length == 0 ? 100000L : (Long) roots[0].getPkValue();
    }
}
