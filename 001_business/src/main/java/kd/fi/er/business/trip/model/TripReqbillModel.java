/*
 * Holds the org, company, cost-department and cost-company ids that subclasses fill; any of them
 * may be null.
 */
package kd.fi.er.business.trip.model;

/**
 * 出差申请单,预算中心取值所需的组织
 */
public class TripReqbillModel {
    protected Long deptId;
    protected Long companyId;
    protected Long costdeptId;
    protected Long costCompanyId;

    public Long getDeptId() {
        return deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getCostdeptId() {
        return costdeptId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }
}
