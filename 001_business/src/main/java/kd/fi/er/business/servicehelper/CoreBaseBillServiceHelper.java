package kd.fi.er.business.servicehelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CoreBaseBillServiceHelper {

    /**
     * The company (legal-entity org) above a department in the org tree; null for no department or
     * when none is found.
     */
    public static Long initCompanyByDept(Long deptId) {
        if (null == deptId || deptId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        return null == company ? null : (Long) company.get("id");
    }

    /**
     * Filter of the users (bos_user list in entry rows) that may be chosen as applier in the org:
     * those with a department in the org or below it. No org (0) gives null: no restriction. The
     * range is the same for every bill type.
     */
    public static QFilter getApplierSelectFilterByCurOrgId(Long orgId, String billType) {
        if (null == orgId || orgId == 0L) {
            return null;
        }
        Set<Long> orgIds = new HashSet<>();
        orgIds.add(orgId);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,parent", new QFilter[0]);
        boolean added = true;
        while (added) {
            added = false;
            for (DynamicObject org : orgs) {
                if (orgIds.contains(org.getLong("parent")) && orgIds.add(org.getLong("id"))) {
                    added = true;
                }
            }
        }
        return new QFilter("entryentity.dpt", "in", orgIds);
    }
}
